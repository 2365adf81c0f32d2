/*
 * Finds the compute-unit count of the running EC2 instance by requesting the instance type from
 * the metadata URL given by Config and looking that type up in a bundled ec2-instances.properties
 * map. All work happens in the constructor, which either assigns both final fields or throws
 * LicenseException, so the getters only return values fixed at construction.
 */
package com.velrerix.vfabric.licensing.client;

import com.velrerix.vfabric.licensing.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class Ec2Metadata {
	
	private static Logger LOG = Logger.getLogger(Ec2Metadata.class);
    /**
     * Read from Config each time an instance is built, so a changed system property affects later
     * instances.
     */
    private final String INSTANCETYPE_URL = Config.getEc2MetadataUrl();

    private final String instanceType;
    private final int numComputeUnits;

    // Load the ec2 metadata describing this instance
    public Ec2Metadata() throws LicenseException {

    		InputStream stream = null;
    		
    	    // getClassLoader returns null for classes loaded by the bootstrap loader, hence the
    	    // fallback to the system class loader.
    	    ClassLoader cl = Ec2Metadata.class.getClassLoader();
    	    if (cl == null) {
    	    	cl = ClassLoader.getSystemClassLoader();
    	    }
    		if (cl != null) {
    			stream = cl.getResourceAsStream("ec2-instances.properties");
    		}
			// The map resource is checked before any network call, so a missing file fails without
			// contacting the endpoint.
			if (stream == null) {
				throw new LicenseException("Could not load EC2 instance type map");
			}

    	    try {
	    		final URL url = new URL(INSTANCETYPE_URL);
	    		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    		conn.setConnectTimeout(Config.getEc2ConnectTimeout());
	    		conn.setReadTimeout(Config.getEc2ReadTimeout());

	    		// getResponseMessage already sends the request, so the timeouts must be set before
	    		// this line.
	    		LOG.debug("GET reponse message: " + conn.getResponseMessage());
                final int responseCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK != responseCode) {
                	throw new LicenseException("Bad response from ec2 metadata url.");
                }
    			final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    		// Only the first line of the response body is used as the instance type and map
	    		// key.
	    		instanceType = reader.readLine();
                reader.close();
                conn.disconnect();
                
                final Properties instanceMap = new Properties();
            	instanceMap.load(stream);
        		String computeUnitsStr = instanceMap.getProperty(instanceType);
        		if (computeUnitsStr == null) {
        			throw new LicenseException("No instance type '" + instanceType + "' in instance map");
        		}
                try {
        			float num = Float.parseFloat(computeUnitsStr);
        			// Fractional compute units are rounded down, for example 6.5 becomes 6.
        			numComputeUnits = (int) Math.floor(num);
                } catch (NumberFormatException  e) {
                	throw new LicenseException("Could not parse compute units number string '" + computeUnitsStr + "'");
                }

    	    } catch (IOException e) {
                // Any I/O failure, including connect or read timeouts and map loading errors,
                // becomes a LicenseException carrying the cause text.
                throw new LicenseException("No connection to ec2 metadata, " + e);
    	    }
    }


    public String getInstanceType() {
		return instanceType;
	}


	public int getNumComputeUnits() {
		return numComputeUnits;
	}
    

}
