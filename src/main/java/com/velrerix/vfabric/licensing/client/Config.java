/*
 * Reads licensing client settings from JVM system properties, and each lookup falls back to a
 * built-in default when its property is unset. addFromFile copies entries from a properties file
 * into the system properties, so it must run before the getters for its values to take effect. The
 * numeric getters share one parser, which logs unparsable text and returns the default.
 */
package com.velrerix.vfabric.licensing.client;

import com.velrerix.vfabric.licensing.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class Config {
	private static final Logger LOG = Logger.getLogger(Config.class);
	
	// Forces the number of CPUs in test cases
    static final String MACHINE_CPUS_PROP = "vfabric.internal.test.cpucount";
    static final String HEARTBEAT_INTERVAL_PROP = "vfabric.internal.test.heartbeatinterval";

    // Used to load an alternative /proc/cpuinfo file for testing various configurations.
    static final String FAKE_PROC_CPUINFO = "vfabric.internal.test.fakeproccpuinfo";

    static final String FAKE_CORES_PER_SOCKET = "vfabric.internal.test.fakecorespersocket";

    static final String VFLICENSE_SERVER_ADDRESS = "vfabric.licensing.server.address";

    static final String EC2METADATA_CONNECT_TIMEOUT = "vfabric.licensing.ec2connecttimeout";
    static final String EC2METADATA_READ_TIMEOUT = "vfabric.licensing.ec2readtimeout";
    static final String EC2METADATA_URL = "vfabric.licensing.ec2metadataurl";

    /**
     * One hour in seconds (60 * 60 = 3600), used when the heartbeat property is absent.
     */
    private static final long DEFAULT_HEARTBEAT_INTERVAL_SECONDS = 60 * 60;

    /**
     * The whole file is loaded and closed before any system property is touched, so a missing or
     * unreadable file only logs and returns, leaving system properties unchanged; loaded keys
     * overwrite existing system properties of the same name.
     */
    public static void addFromFile(File file) {
        Properties newProps = new Properties();
        FileReader reader = null;
        try {
	        reader = new FileReader(file);
            newProps.load(reader);
        } catch (FileNotFoundException e) {
			LOG.info(file.getAbsolutePath() + " configuration file not found.");
			return;
		} catch (IOException e) {
			LOG.warn(file.getAbsolutePath() + " configuration file read failure " + e);
			return;
		}
		finally {
			// reader stays null if the FileReader constructor threw, so only an opened reader is
			// closed; a close failure is logged and the loaded properties are still applied.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LOG.error(file.getAbsolutePath() + " failed to close file: " + e);
				}
			}
		}
        
        for (Object key : newProps.keySet()) {
        	System.setProperty((String)key, (String)newProps.get(key));
        }
    }

    public static long getHeartbeatInterval() {
        return getLongProperty(HEARTBEAT_INTERVAL_PROP, DEFAULT_HEARTBEAT_INTERVAL_SECONDS);
    }

    public static long getCpuCount() {
        // -1 comes back both when the property is unset and when its text is unparsable.
        return getLongProperty(MACHINE_CPUS_PROP, -1);
    }

    public static String getLinuxRuntimeInfo() {
        final String option = System.getProperty(FAKE_PROC_CPUINFO);
        return option == null ? "/proc/cpuinfo" : option;
    }

    public static long getMaxCoresPreSocket() {
        return getLongProperty(FAKE_CORES_PER_SOCKET, 6);
    }

    /**
     * Returns the parsed property or defaultVal: for example "abc" logs an error and yields
     * defaultVal, while an unset property yields it silently; text with surrounding spaces also
     * fails Long.parseLong and falls back.
     */
    private static long getLongProperty(final String propName, final long defaultVal) {
        String option = System.getProperty(propName);

        long retVal = defaultVal;
        if (option != null) {
            try {
                retVal = Long.parseLong(option);
            } catch (NumberFormatException e) {
                LOG.error("Could not parse '" + option + "' from " + propName + ", using default value of " + defaultVal);
            }
        }
        return retVal;
    }

    public static String getLicenseServerAddress() {
        // Returns null when the property is unset, since no default address is supplied.
        return System.getProperty(VFLICENSE_SERVER_ADDRESS);
    }

    public static int getEc2ConnectTimeout() {
        // Passed to HttpURLConnection as milliseconds, defaulting to 1000 (one second); the long
        // result is narrowed to int.
        return (int)(getLongProperty(EC2METADATA_CONNECT_TIMEOUT, 1000));
    }

    public static int getEc2ReadTimeout() {
    	return (int)(getLongProperty(EC2METADATA_READ_TIMEOUT, 1000));
    }

    public static String getEc2MetadataUrl() {
        final String option = System.getProperty(EC2METADATA_URL);
        return option == null ? "http://169.254.169.254/latest/meta-data/instance-type" : option;
    }

}
