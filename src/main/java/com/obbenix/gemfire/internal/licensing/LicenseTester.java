/*
 * Command-line tool that takes a serial number and a component type, builds the matching license
 * checker, tries to acquire a license and prints what it finds. main parses key=value arguments
 * and sets licensing-client system properties that point the state and events files into the
 * current directory. useSerialNumber then picks the checker, and checkLicense acquires, reports
 * and releases the license. It deletes both files afterwards, even when the check fails.
 */
package com.obbenix.gemfire.internal.licensing;

import com.obbenix.gemfire.LogWriter;
import com.obbenix.gemfire.distributed.internal.DistributionConfig;
import com.obbenix.gemfire.internal.PureLogWriter;
import com.velrerix.vfabric.licensing.state.LicenseState;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * LicenseTester is used for testing serial numbers with the licensing client.
 *
 */
public class LicenseTester {
  /**
   * Type identifiers accepted by the type= argument; main matches them case-insensitively and
   * lower-cases the value so useSerialNumber can compare with equals.
   */
  private static final String TYPE_ACN = "vf.gf.acn";
  private static final String TYPE_DMN = "vf.gf.dmn";
  private static final String TYPE_SQLF = "vf.sf";
  
  /**
   * Both files are placed in the user.dir directory, passed to the client through system
   * properties, and deleted at the end of checkLicense.
   */
  private static final String LICENSE_TESTER_CLIENT_STATE_FILE = System.getProperty("user.dir") + File.separator + "LicenseTester-license.cfg";
  private static final String LICENSE_TESTER_CLIENT_EVENTS_FILE = System.getProperty("user.dir") + File.separator + "LicenseTester-events.txt";
  
  private final String serialNumber;
  
  private final int logLevel;

  
  public static void main(String[] args) throws Exception {
    // Needs a serial number of at least two non-blank characters plus at least one more argument;
    // otherwise it prints usage and checks nothing.
    if (args.length < 2 || args[0] == null || args[0].trim().length() < 2) {
      usage();
    } else {
      String serialNumber = args[0].trim();
      boolean verbose = false;
      String componentId = null;
      
      for (int i = 1; i < args.length; i++) {
        if (args[i] != null && args[i].trim().length() > 0) {
          // Splits each argument on '=', so "type=vf.sf" gives command "type" and value "vf.sf";
          // an argument with no value, such as "verbose", leaves value null and ends in usage.
          StringTokenizer tokenizer = new StringTokenizer(args[i], "=");
          String command = null;
          String value = null;
          if (tokenizer.hasMoreTokens()) {
            command = tokenizer.nextToken();
          }
          if (tokenizer.hasMoreTokens()) {
            value = tokenizer.nextToken();
          }
          if (command != null && value != null) {
            if (command.equalsIgnoreCase("verbose") && value.equalsIgnoreCase("true")) {
              verbose = true;
            } else if (command.equalsIgnoreCase("type")) {
              // An unrecognized type value leaves componentId null, so useSerialNumber matches no
              // branch and no license is checked.
              if (value.equalsIgnoreCase(TYPE_DMN) || value.equalsIgnoreCase(TYPE_ACN) || value.equalsIgnoreCase(TYPE_SQLF)) {
                componentId = value.toLowerCase();
              }
            } else {
              usage();
              return;
            }
          } else {
            usage();
            return;
          }
        }
      }
      // Integer.MAX_VALUE marks non-verbose mode; checkLicense tests for it to decide whether to
      // print a blank separating line.
      int logLevel = Integer.MAX_VALUE; 
      if (verbose) {
        logLevel = 0;
        System.setProperty("gemfire.licensing.licensingClientLogVerbose", "true");
      }
      // These properties are set before the tester and its checker are created.
      System.setProperty("gemfire.licensing.enableLicensingClientLog", "true"); // always make sure this is true
      System.setProperty("gemfire.licensing.licensingClientStateFile", LICENSE_TESTER_CLIENT_STATE_FILE);
      System.setProperty("gemfire.licensing.licensingClientEventsFile", LICENSE_TESTER_CLIENT_EVENTS_FILE);
      LicenseTester tester = new LicenseTester(serialNumber, logLevel);
      
      tester.useSerialNumber(componentId);
    }
  }
  
  static void usage() {
    System.out.println("Usage: com.obbenix.gemfire.internal.licensing.LicenseTester SERIAL-NUMBER type=ID [verbose=true | false]");
    System.out.println("SERIAL-NUMBER is dynamic | #####-#####-#####-#####-##### | <anything>");
    System.out.println("ID is vf.gf.acn | vf.gf.dmn | vf.sf");
  }

  
  LicenseTester(final String serialNumber, final int logLevel) {
    this.serialNumber = serialNumber;
    this.logLevel = logLevel;
  }
  
  /**
   * Only one of the three flags can be true, since componentId equals at most one constant; a null
   * componentId leaves all false.
   */
  void useSerialNumber(final String componentId) throws Exception {
    final File writableWorkingDir = DistributionConfig.DEFAULT_LICENSE_WORKING_DIR;
    final LogWriter logWriter = new PureLogWriter(this.logLevel);
    boolean acn = false;
    boolean dmn = false;
    boolean sqlf = false;
    
    if (componentId != null) {
      acn = (componentId.equals(TYPE_ACN));
      dmn = (componentId.equals(TYPE_DMN));
      sqlf = (componentId.equals(TYPE_SQLF));
    }
    if (acn) {
      System.out.println("Using component type " + TYPE_ACN);
      
      // No distributed system is passed; the checker gets only the working directory, log writer
      // and serial number.
      final LicenseChecker cacheLicenseChecker = new CacheLicenseChecker(null, writableWorkingDir, logWriter, this.serialNumber);
      checkLicense(cacheLicenseChecker);
      
    } else if (dmn) {
      System.out.println("Using component type " + TYPE_DMN);
      
      final LicenseChecker serverLicenseChecker = new ServerLicenseChecker(null, writableWorkingDir, logWriter, this.serialNumber);
      checkLicense(serverLicenseChecker);
      
    } else if (sqlf) {
      System.out.println("Using component type " + TYPE_SQLF);
        
      // load the SQLFire version properties (requires the sqlfire jar on the classpath)
      Class sqlfVersion = Class.forName("com.vmware.sqlfire.internal.SqlFireVersion");
      Method loadProperties = sqlfVersion.getMethod("loadProperties"); // static no arg
      // Invoked with a null receiver because the method is static; it throws if the SQLFire class
      // is not on the classpath.
      loadProperties.invoke(null);
      
      // Reuses ServerLicenseChecker with the SQLFIRE_DATASTORE component type and no unlicensed
      // peer limiter.
      final LicenseChecker serverLicenseChecker = new ServerLicenseChecker(null, writableWorkingDir, logWriter, this.serialNumber, ComponentType.SQLFIRE_DATASTORE, null);
      checkLicense(serverLicenseChecker);
    }
  }
  
  private void checkLicense(final LicenseChecker licenseChecker) {
    // The literal serial number "dynamic" switches the messages to license-server mode.
    if (this.serialNumber.equals("dynamic")) {
      final int timeout = VFabricLicenseEngine.determineLicenseServerTimeout(null);
      // The timeout is divided by 1000 and printed as seconds, so 120000 prints "120 seconds" and
      // 1500 truncates to "1 seconds".
      System.out.println("Attempting to acquire license from vFabric License Server for " + licenseChecker.getComponentType().getLongName() + " within " + ((timeout/1000) + " seconds."));
    }
    else {
      System.out.println("Attempting to use serial number \"" + this.serialNumber + "\" for " + licenseChecker.getComponentType().getLongName() + ".");
    }

    try {
      System.out.println("Using " + licenseChecker);
      licenseChecker.acquireLicense();

      // In verbose mode a blank line separates the client's log output from this report.
      if (this.logLevel < Integer.MAX_VALUE) {
        System.out.println();
      }
      // The two evaluation serial numbers stop after acquisition without printing details; the
      // finally block still releases and cleans up.
      if ("DMN-EVALUATION-SERIAL-NUMBER".equals(this.serialNumber)) {
        System.out.println("Serial number \"" + this.serialNumber + "\" is the default evaluation serial number for VMware vFabric GemFire Data Management Node.");
        return;
      }
      if ("ACN-EVALUATION-SERIAL-NUMBER".equals(this.serialNumber)) {
        System.out.println("Serial number \"" + this.serialNumber + "\" is the default evaluation serial number for VMware vFabric Advanced.");
        return;
      }
      // An unlicensed result prints a failure message and returns; release and file deletion still
      // run in finally.
      if (licenseChecker.unlicensed()) {
        if (this.serialNumber.equals("dynamic")) {
          System.out.println("Failed to acquire license from vFabric License Server for " + licenseChecker.getComponentType().getLongName() + ".");
          return;
        }
        else {
          System.out.println("Serial number \"" + this.serialNumber + "\" failed for " + licenseChecker.getComponentType().getShortName() + ". If the serial number is valid for the current release, it may have expired.");
          return;
        }
      }
      
      if (this.serialNumber.equals("dynamic")) {
        System.out.println("Dynamically acquired license from vFabric License Server for " + licenseChecker.getComponentType().getLongName() + ".");
      }
      else {
        System.out.println("Serial number \"" + this.serialNumber + "\" is valid for " + licenseChecker.getComponentType().getLongName() + ".");
      }
      
      System.out.println("quantity: " + licenseChecker.getQuantity());
      
      final Date expiration = licenseChecker.getExpiration();
      // A null expiration is reported as "permanent".
      System.out.println("expiration: " + (expiration == null ? "permanent" : expiration));
      if (expiration != null) {
        System.out.println("(Note: expiration may be floating or absolute.)");
      }
      
      System.out.println("isDefaultEvaluation: " + licenseChecker.isDefaultEvaluation());
      System.out.println("isExpired: " + licenseChecker.isExpired());
      System.out.println("isBridgeEnabled: " + licenseChecker.isBridgeEnabled());
      System.out.println("isWanEnabled: " + licenseChecker.isWanEnabled());
      System.out.println("allowsUnlimitedClients: " + licenseChecker.allowsUnlimitedClients());
      
      LicenseState licenseState = null;
      synchronized (licenseChecker) {
        // The engine is cast to VFabricLicenseEngine to read its full LicenseState while holding
        // the checker's lock.
        licenseState = ((VFabricLicenseEngine)licenseChecker.getLicenseEngine()).getLicenseState();
      }
      System.out.println("componentId: " + licenseState.getComponentId());
      System.out.println("licenseType: " + licenseState.getLicenseType());
      
      System.out.println("totalAvailable: " + licenseState.getTotalAvailable());
      System.out.println("totalUsed: " + licenseState.getTotalUsed());

      final Set<String> addons = licenseState.getAddonFeatures();
      System.out.println("addons: " + addons);
      // Client quantity is reported only for the DATA_MANAGEMENT component type.
      if (licenseChecker.getComponentType() == ComponentType.DATA_MANAGEMENT) {
        System.out.println("clientQuantity: " + (licenseChecker.allowsUnlimitedClients() ? "unlimited" : "requires Application Cache Node or Unlimited Client Upgrade serial number"));
      }
      System.out.println("extendedParams: " + licenseState.getExtendedParameters());
      System.out.println("enforcement: " + licenseState.getEnforcement());
      System.out.println("licenseTimestamp: " + licenseState.getTimestamp());
      
    } finally {
      // Errors from releasing are swallowed so both files are still deleted.
      try {
        licenseChecker.releaseLicense();
      } catch (Throwable t) {
        // ignore error as we want to clean up files
      }
      deleteFile(LICENSE_TESTER_CLIENT_STATE_FILE);
      deleteFile(LICENSE_TESTER_CLIENT_EVENTS_FILE);
    }
  }
  
  /**
   * Ignores the result of delete and any SecurityException, so a file that does not exist is not
   * an error.
   */
  private void deleteFile(final String fileName) {
    File file = new File(fileName);
    try {
      file.delete();
      
    } catch (SecurityException e) {
    }
  }
}
