package com.obbenix.gemfire.internal.licensing;

import com.obbenix.gemfire.CancelCriterion;
import com.obbenix.gemfire.LicenseException;
import com.obbenix.gemfire.LogWriter;
import com.obbenix.gemfire.distributed.internal.DistributionConfig;
import com.obbenix.gemfire.distributed.internal.InternalDistributedSystem;
import com.obbenix.gemfire.distributed.internal.membership.InternalDistributedMember;
import com.obbenix.gemfire.distributed.internal.membership.NetView;
import com.obbenix.gemfire.internal.ClassPathLoader;
import com.obbenix.gemfire.internal.GemFireVersion;
import com.obbenix.gemfire.internal.LogWriterImpl;
import com.obbenix.gemfire.internal.SystemAdmin;
import com.velrerix.vfabric.licensing.client.LocalLicenseConfigurationException;
import com.velrerix.vfabric.licensing.client.SerialNumberReader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A LicenseChecker handles <code>LICENSE_REQUEST_MESSAGE</code>s by reading
 * the respective license information to determine whether or not the
 * request is acceptable.
 */
public abstract class LicenseChecker {
// ---  default unlicensed limits ---------------------------------------------
  static final int UNLICENSED_PEER_LIMIT = 3;
  static final int UNLICENSED_CLIENT_LIMIT = 3;

// ---  defines the properties handled by LicenseChecker ----------------------
  /** the property for the serial number which key of LicenseProperties */
  public static final String PROPERTY_SERIAL_NUMBER = "serial-number";
  /** the property in which to state whether the license is unlicensed or not */
  public static final String PROPERTY_UNLICENSED = "unlicensed";
  /** the property for the component type */
  public static final String PROPERTY_COMPONENT_TYPE = "component-type";

// ---  system property for vFabric LicenseEngine -----------------------------
  /** system property to override default license engine class name */
  static final String LICENSE_ENGINE_PROPERTY = "gemfire.licensing.LicenseEngine";
  /** the default license engine class name */
  static final String DEFAULT_LICENSE_ENGINE = "com.obbenix.gemfire.internal.licensing.VFabricLicenseEngine";

// --- system properties ----------------------------------------------------
  /** system property for ignoring the serial number file in the hidden dir of installation */
  public static final String IGNORE_HIDDEN_PROPERTY = "gemfire.licensing.ignoreHidden";

  /** system property for annotating license related exceptions */
  public static final String ADD_EXPECTED_EXCEPTION_ANNOTATIONS = "gemfire.licensing.addExpectedExceptions";

  /** system property for overriding log level for license violations */
  public static final String ALERT_LEVEL_PROPERTY = "gemfire.licensing.alertLevel";
  /** the default log level for license violations */
  public static final String DEFAULT_ALERT_LEVEL = "info";

  /** system property for causing every gemfire.jar instance to check a license */
  static final String TEST_LICENSE_EVERY_INSTANCE_PROPERTY = "gemfire.licensing.test.licenseEveryInstance";

  /** system property for using the vFabric directory as the license working directory */
  static final String USE_VFABRIC_WORKING_DIR_PROPERTY = "gemfire.licensing.useVFabricWorkingDir";
  static final boolean useVFabricWorkingDir = Boolean.getBoolean(USE_VFABRIC_WORKING_DIR_PROPERTY);

  /** system property for falling back to the default evaluation license if the serial number fails */
  static final String USE_EVAL_IF_SERIAL_NUMBER_FAILS_PROPERTY = "gemfire.licensing.useEvalIfSerialNumberFails";
  static final boolean useEvalIfSerialNumberFails = Boolean.getBoolean(USE_EVAL_IF_SERIAL_NUMBER_FAILS_PROPERTY);

// --- special special serial numbers recognized by LicenseEngine -----------------
  /** the special serial number for requesting a dynamic DataManagement license (from vFabric License Server) */
  public static final String DYNAMIC_SERIAL_NUMBER = "dynamic";

// --- static fields ---------------------------------------------------------
  /** listeners of license acquisition */
  private static Set<LicenseListener> licenseListeners;

// --- instance fields -------------------------------------------------------
  /** the InternalDistributedSystem which needs to have a license */
  private final InternalDistributedSystem ids;
  /** location of special file which can contain additional license information */
  private final File dir;
  /** the LogWriter for logging license failure messages */
  private final LogWriterImpl log;
  /** the log level used for alerts on violations of license terms and conditions */
  private final int alertLevel;
  /** indicates that this JVM needs to dynamically acquire a license */
  private final boolean requestDynamicSerialNumber;
  /** indicates that this JVM needs to check a license regardless if not is required */
  private final boolean licenseEveryInstance;
  /** limiter for unlicensed peers (always null) */
  private final UnlicensedPeerLimiter unlicensedPeerLimiter;
  /** indicates type of GemFire component (DataManagement or Client) being licensed */
  protected final ComponentType componentType;

  /** the serial number used by this member (even if its just the default) */
  protected String serialNumber;
  /** the license engine instance which actually handles the acquisition and validation of license */
  private LicenseEngine licenseEngine;

// --- static methods --------------------------------------------------------
  /**
   * Perform checks related to the writable working directory to determine
   * which directory to use as the license working directory.
   *
   * @return the directory that will be used by the constructor of LicenseChecker
   */
  public static File determineLicenseWorkingDir() {
    // pretend to be a vFabric product by using the vFabric directory
    if (useVFabricWorkingDir) {
      // assume its windows if System property "os.name" contains "win"
      boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");

      // windows: %ALLUSERSPROFILE%\VMware\vFabric
      // linux: /opt/vmware/vFabric
      String path;
      if (isWindows) {
        path = System.getenv("ALLUSERSPROFILE") + "\\VMware\\vFabric";
      } else { // linux
        path = "/opt/vmware/vFabric";
      }

      File writableWorkingDir = new File(path);

      // if it doesn't exist, default to the current working directory
      if (!writableWorkingDir.exists()) {
        // An empty path is passed on deliberately, because the constructor treats "" the same as
        // null and uses user.dir.
        writableWorkingDir = new File("");
      }
      return writableWorkingDir;

    } else {
      return new File("");
    }
  }

  /**
   * Adds a LicenseListener to listen for acquiredLicense and releasedLicense.
   *
   * @param listener the listener to add.
   */
  public synchronized static void addLicenseListener(LicenseListener listener) {
    // The set is created on first use; clearLicenseListeners sets it back to null.
    if (LicenseChecker.licenseListeners == null) {
      LicenseChecker.licenseListeners = new HashSet<LicenseListener>(1);
    }
    LicenseChecker.licenseListeners.add(listener);
  }

  /**
   * Removes a LicenseListener from listening for acquiredLicense and 
   * releasedLicense.
   *
   * @param listener the listener to remove.
   */
  public synchronized static void removeLicenseListener(LicenseListener listener) {
    if (LicenseChecker.licenseListeners == null) {
      return;
    }
    LicenseChecker.licenseListeners.remove(listener);
  }

  /**
   * Clears all added license listeners.
   */
  public synchronized static void clearLicenseListeners() {
    if (LicenseChecker.licenseListeners == null) {
      return;
    }
    LicenseChecker.licenseListeners.clear();
    LicenseChecker.licenseListeners = null;
  }

  /**
   * Returns a Set of the LicenseListeners still registered.
   *
   * @return a Set of the LicenseListeners still registered
   */
  synchronized static Set<LicenseListener> getLicenseListeners() {
    if (LicenseChecker.licenseListeners == null) {
      // The empty set returned here is immutable; once listeners exist, the registered set itself
      // is returned.
      return Collections.emptySet();
    }
    return LicenseChecker.licenseListeners;
  }

// --- constructors ----------------------------------------------------------
  /**
   * Constructs an instance of LicenseChecker.
   *
   * @param ids the InternalDistributedSystem which needs to be licensed
   * @param dir the directory to use when searching for license files
   * @param log the LogWriter to use for logging license information
   * @param serialNumber the serial number to use for validation; if null or 
   *    empty then the default value is used
   * @param componentType the type of GemFire component being used
   * @param unlicensedPeerLimiter the limiter to use for unlicensed peers (not used)
   */
  LicenseChecker(final InternalDistributedSystem ids, File dir, LogWriter log,
          String serialNumber, ComponentType componentType, UnlicensedPeerLimiter unlicensedPeerLimiter) {
    this.componentType = componentType;
    this.unlicensedPeerLimiter = null;
    // The property is read once here, so changing it later has no effect on this instance.
    this.licenseEveryInstance = Boolean.getBoolean(TEST_LICENSE_EVERY_INSTANCE_PROPERTY);
    this.ids = ids;
    // The cast requires callers to pass a LogWriterImpl; any other LogWriter fails here with a
    // ClassCastException.
    this.log = (LogWriterImpl) log;

    // set alertLevel to log level for alerts on license violations...
    int alertLevelInt = LogWriterImpl.SEVERE_LEVEL;
    try {
      // An unknown level name makes levelNameToCode throw, and the catch restores the value from
      // the initializer above.
      String alertLevelValue = System.getProperty(ALERT_LEVEL_PROPERTY, DEFAULT_ALERT_LEVEL);
      alertLevelInt = LogWriterImpl.levelNameToCode(alertLevelValue);
    } catch (Exception e) {
      alertLevelInt = LogWriterImpl.SEVERE_LEVEL;
    }
    this.alertLevel = alertLevelInt;

    // Rule for the working directory: null or "" means the current directory; an existing,
    // writable path is kept; a missing or read-only path also falls back to the current directory,
    // even when that directory is itself read-only.
    if (dir != null && !dir.toString().equals("") && (!dir.exists() || !dir.canWrite())) {
      this.dir = new File(System.getProperty("user.dir")); // default to PWD
      // This compares absolute paths, so a relative path naming the current directory also counts
      // as the same directory.
      if (dir.getAbsolutePath().equals(this.dir.getAbsolutePath())) {
        this.log.info("The license-working-dir \"" + dir + "\" is the current working directory which is read-only.");
      } else {
        this.log.info("The license-working-dir \"" + dir + "\" does not exist or is read-only. Defaulting to current working directory \"" + this.dir + "\".");
      }
    } else if (dir != null && !dir.toString().equals("")) {
      this.dir = dir;
      this.log.info("Using license-working-dir \"" + this.dir + "\".");
    } else {
      this.dir = new File(System.getProperty("user.dir")); // default to PWD
      this.log.info("Defaulting license-working-dir to current working directory \"" + this.dir + "\".");
    }

    // ------ Order of precedence for serial numbers ------
    // 1) serial-number specified in gemfire
    // 2) serial numbers in the hidden serial file
    // 3) default evaluation serial number

    // ------ try to load license from hidden serial file ------
    if (serialNumber == null || serialNumber.equals("")) {
      File serialFile = this.getHiddenSerialFile();
      if (serialFile != null) {
        boolean success = false;
        try {
          this.log.info("LicenseChecker found hidden serial file \"" + serialFile + "\".");
          SerialNumberReader reader = new SerialNumberReader(serialFile);
          Collection<String> serials = reader.getSerialNumbers();
          boolean comma = false;
          StringBuilder sb = new StringBuilder();
          for (String serial : serials) {
            if (comma) {
              sb.append(",");
            }
            sb.append(serial);
            comma = true;
          }
          // Entries are joined with commas in the reader's order, e.g. "A" and "B" give "A,B".
          this.serialNumber = sb.toString();
          success = true;
        } catch (LocalLicenseConfigurationException e) {
          // success will already be false
        }

        if (success) {
          this.log.info("LicenseChecker using hidden serial number \"" + this.serialNumber + "\".");
          this.requestDynamicSerialNumber = false;
          // A readable hidden serial file ends construction here, so a configured serial number
          // never overrides it. A file with no entries leaves serialNumber as "", which
          // acquireLicense then skips when it handles serial number failures.
          return; // no need to set another serial number...
        }
      }
    }

    // ------ construct this.serialNumber ------
    
    // this.serialNumber is being set to the default value if serialNumber
    // is null or empty, or it is being reformatted to clean up any 
    // newlines caused by sloppy config editing. The serialNumber will get
    // validated by the LicenseEngine when acquireLicense is called.
    
    if (serialNumber != null && serialNumber.trim().equals(LicenseChecker.DYNAMIC_SERIAL_NUMBER)) {
      // special value of "dynamic" for serial-number indicates that you want a dynamic
      // license from the vFabric cloud or load from an available vfabric.license/.vmware.license file
      this.requestDynamicSerialNumber = true;
      // The value is stored trimmed, so " dynamic " is kept as "dynamic".
      this.serialNumber = serialNumber.trim();

    } else { // does not contain "dynamic"
      this.requestDynamicSerialNumber = false;
      if (serialNumber != null && !serialNumber.trim().equals("")) {
        if (serialNumber.contains(",")) {
          StringBuilder sb = new StringBuilder();
          // The helper drops duplicates and does not keep order, so " A , B ,A" becomes "A,B" or
          // "B,A".
          String[] snArray = createSerialNumberArray(serialNumber);
          for (int i=0; i<snArray.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(snArray[i].trim());
          }
          this.serialNumber = sb.toString();
        } else {
          this.serialNumber = serialNumber.trim(); // provide serial number
        }
      } else {
        // otherwise use the default eval
        if (this.componentType.equals(ComponentType.DATA_MANAGEMENT)) {
          // These two defaults must match the values tested in isDefaultEvaluationSerialNumber, or
          // the default license would be reported as a failed explicit serial number.
          this.serialNumber = "G04E0-MFK43-M8E1H-0ZARK-AV25A";
        } else {
          this.serialNumber = "C10EH-H4LD1-48DKR-04AKK-2PHQF";
        }
      }
    }
  }

// --- sub-class api ---------------------------------------------------------
  /**
   * Acquires the license that governs this JVM. If a serial number is not 
   * available then the default evaluation license will be used.
   */
  public void acquireLicense() {
    // The whole acquire sequence (engine creation, acquisition, failure handling and listener
    // calls) runs under this lock, so checks in other threads never see a partly acquired state.
    synchronized(this) { // ensure atomic state transition

      // only do this once when we don't already have a LicenseEngine...
      if (this.licenseEngine == null) {
        // construct the LicenseEngine one time in this one place...
        ensureLicenseEngineExists();
      }

      // Log the license resolution process if configuration is at INFO level.
      // This prevents confusion caused when using multiple serial numbers or 
      // properties files (gemfire vs vfabric.license vs gemfire.properties)...
      if (this.log.configEnabled()) {
        if (!isDefaultEvaluationSerialNumber()) {
          this.log.info("Acquiring " + getComponentType().getShortName() +
            " license with serial number \"" + this.serialNumber + "\".");

        } else if (this.requestDynamicSerialNumber) {
          this.log.info("Acquiring " + getComponentType().getShortName() + 
            " license dynamically from vFabric installation or vFabric License Server.");

        } else {
          this.log.info("Acquiring default evaluation license.");
        }
      }

      // perform the actual acquisition of the license
      acquireLicense(this.licenseEngine); // (sub-class api)

      // handle serial number failure as deemed necessary...
      if (unlicensed() && !this.serialNumber.equals("") && !isDefaultEvaluationSerialNumber()) {
        String msg = null;

        if (LicenseChecker.useEvalIfSerialNumberFails) {
          if (this.requestDynamicSerialNumber) {
            msg = "Failed to dynamically acquire a " + 
              getComponentType().getShortName() + 
                  " license within the " + (getLicenseEngine().getLicenseServerTimeout()/1000) + 
                      " second timeout. Consider increasing license-server-timeout. Using " + 
                      "default evaluation license."; 
          } else { // using serial number from configuration property
            msg = "The specified serial number \"" + this.serialNumber + "\" " + 
                  "may be expired or invalid for " + getComponentType().getShortName() + 
                  " license. Using default evaluation license."; 
          }
        } else {
          if (this.requestDynamicSerialNumber) {
            msg = "Failed to dynamically acquire a " + 
              getComponentType().getShortName() +
                " license within the " + (getLicenseEngine().getLicenseServerTimeout()/1000) + 
                    " second timeout. Consider increasing license-server-timeout or remove \"" + 
                    DYNAMIC_SERIAL_NUMBER + "\" from configuration in order to use the default evaluation license."; 
          } else { // using serial number from configuration property
            msg = "The specified serial number \"" + this.serialNumber + "\" " + 
                "may be expired or invalid for " + getComponentType().getShortName() + 
                " license. Remove serial number from configuration in order to use " + 
                "the default evaluation license."; 
          }
        }

        // log the serial number failure...
        logError(msg);

        // notify serialNumberFailed for any registered listeners...
        for (LicenseListener listener : getLicenseListeners()) {
          try {
            listener.serialNumberFailed(this.serialNumber);
          } catch (Exception e) {
            this.log.info("LicenseListener " + listener + " serialNumberFailed threw " + e.getMessage(), e);
          }
        } // for

        // With no fallback to evaluation, the license is released here, and that also shuts the
        // engine down.
        if (!useEvalIfSerialNumberFails) {
          // release license because there was serial number failure
          releaseLicense();
        }
      }

      // diagnostics...
      if (this.log.fineEnabled()) {
        // eval or permanent with quantity with addons
        boolean hasUnlimitedClients = includesUpgrade(UpgradeType.UNLIMITED_CLIENT);
        boolean isWanEnabled = isWanEnabled();
        boolean hasAddons = hasUnlimitedClients || isWanEnabled;

        // An expiration is fetched only for a real license. null then means a permanent license.
        Date expiration = unlicensed() ? null : getExpiration();
        if (this.log.fineEnabled()) {
          // adding a fine log message which summarizes each node's license state
          this.log.fine(this + 
              " activated " + 
              (unlicensed() ? 
                "default evaluation license with quantity " : 
                     ((expiration == null ? "permanent " : "evaluation ") + "license with quantity ")) + 
              getQuantity() + 
              (hasAddons ? " and addons" : " and no addons") +
              (hasUnlimitedClients ? " unlimited-clients-upgrade" : "") + 
              (isWanEnabled ? " global-wan-upgrade" : "") +
              (expiration != null ? " which expires on " + expiration : "")
          );
        }

      } else if (unlicensed() && isDefaultEvaluationSerialNumber()) {
        this.log.info("Using the default evaluation license.");
      }

      // dynamic drop-in enablement message...
      if (this.requestDynamicSerialNumber && getLicenseEngine().isServerLicense()) {
        this.log.info("Using " + getComponentType().getShortName() + " license acquired from vFabric License Server.");
      }

      // notify acquiredLicense for any registered listeners...
      for (LicenseListener listener : getLicenseListeners()) {
        try {
          listener.acquiredLicense();
        } catch (Exception e) {
          this.log.info("LicenseListener " + listener + " acquiredLicense threw " + e.getMessage(), e);
        }
      } // for
    }
  }

  /**
   * Releases the license that governs this JVM.
   */
  public void releaseLicense() {
    synchronized(this) { // ensure atomic state transition
      // Releasing before any acquisition does nothing: no listener is called and no engine is
      // created.
      if (this.licenseEngine != null) {
        try {
          // perform the actual release of the license
          releaseLicense(this.licenseEngine); // (sub-class api)

          // notify releasedLicense for any registered listeners...
          for (LicenseListener listener : getLicenseListeners()) {
            try {
              listener.releasedLicense();
            } catch (Exception e) {
              this.log.info("LicenseListener " + listener + " releasedLicense threw " + e.getMessage(), e);
            }
          } // for
        } finally {
          // shutdown the engine to cleanup and stop threads
          shutdown();
        }
      }
    }
  }

  /**
   * Returns a Properties describing the license for this LicenseChecker.
   *
   * @return Properties describing the license for this LicenseChecker
   */
  public Properties getLicenseProperties() {
    synchronized(this) {
      Properties props = new Properties();
      props.setProperty(PROPERTY_UNLICENSED, String.valueOf(unlicensed()));
      props.setProperty(PROPERTY_COMPONENT_TYPE, getComponentType().name());
      // The default evaluation serial number is never put in the properties, so such a member
      // sends only the unlicensed flag and the component type.
      if (this.serialNumber != null && this.serialNumber.trim().length() > 0 && !isDefaultEvaluationSerialNumber()) {
        props.setProperty(PROPERTY_SERIAL_NUMBER, this.serialNumber);
      }
      return props;
    }
  }

  /**
   * Handles a LICENSE_REQUEST_MESSAGE by performing some simple validations.
   *
   * @param other the DM to validate against this controller
   * @param props the Properties to validate against this controller
   */
  public void checkMembershipRequest(InternalDistributedMember other, Properties props) {

    synchronized(this) { // ensure atomic state transition

      // A request with no properties at all is accepted without any check.
      if (props == null || props.keySet().isEmpty()) {
        return;
      }

      getLogWriter().fine(this + " performing checkMembershipRequest for "
                               + other + " with " + props);

      boolean unlicensed = Boolean.parseBoolean(props.getProperty(PROPERTY_UNLICENSED));
      String componentName = props.getProperty(PROPERTY_COMPONENT_TYPE);
      // valueOf throws for a missing or unknown component name, so such a request fails with that
      // exception rather than a LicenseException.
      ComponentType componentType = ComponentType.valueOf(componentName);
      String otherSerialNumber = props.getProperty(PROPERTY_SERIAL_NUMBER);

      // Only a difference in licensed versus unlicensed state rejects a join. Serial numbers and
      // component types are not compared.
      if (unlicensed != unlicensed()) { // join not allowed
        String msg = "Could not connect using " +
          (unlicensed ? "the default evaluation license" :
                        "your " + componentType.getShortName() + " license \"" + otherSerialNumber + "\"") + 
                        " because the existing distributed system node " + this.ids.getDistributedMember() + " is using " +
          (unlicensed() ? "the default evaluation license."
                        : ("your " + getComponentType().getShortName() + " license \"" + this.serialNumber + "\"."));

        if (getLogWriter().fineEnabled()) {
          logFine("throwing LicenseException " + msg);
        }
        
        boolean annotate = Boolean.getBoolean(ADD_EXPECTED_EXCEPTION_ANNOTATIONS);
        if (annotate) {
          // When annotation is on, the message is repeated three times: inside an add marker,
          // bare, and inside a remove marker.
          msg = "<ExpectedException action=add>" + msg + "</ExpectedException>\n" +
                  msg + "\n" +
                  "<ExpectedException action=remove>" + msg + "</ExpectedException>\n";
        }
        
        throw new LicenseException(msg);
      }
    }
  }

  /**
   * Handles a LICENSE_REQUEST_MESSAGE by validating the serial number.
   * Currently performs no check.
   *
   * @param other the DM to validate against this controller
   * @param props the Properties to validate against this controller
   */
  public void checkSerialNumber(InternalDistributedMember other, Properties props) {
  }

  /**
   * Performs no check.
   *
   * @param other the DM to validate against this controller
   * @param props the Properties to validate against this controller
   */
  private void doCheckSerialNumber(InternalDistributedMember other,
                                     Properties props) {
  }

  /**
   * A DistributionManager needs to report to the endpoint LicenseChecker every
   * time a new peer member joins. Currently performs no check.
   *
   * @param member the member which is joining
   * @throws LicenseException declared for the peer limitation
   */
  public void checkPeerLimit(InternalDistributedMember member)
  throws LicenseException {
  }

  /**
   * Checks the quantity of peers in the distributed system. Currently performs
   * no check.
   *
   * @param peers the quantity of peers in the distributed system
   * @throws LicenseException declared for the peer limitation
   */
  void checkPeerLimit(int peers) throws LicenseException {
  }

  /**
   * A DistributionManager needs to report to the endpoint LicenseChecker every
   * time a new bridge client attempts to connect to cache server. Currently
   * performs no check.
   *
   * @throws LicenseException declared for the bridge client limitation
   */
  public void checkBridgeEnabled()
  throws LicenseException {
  }

  /**
   * Returns whether unlimited clients are allowed.
   *
   * @return always true
   */
  public boolean allowsUnlimitedClients() {
    return true;
  }

  /**
   * A DistributionManager needs to report to the endpoint LicenseChecker every
   * time the set of WAN gateways changes. Currently performs no check.
   *
   * @throws LicenseException declared for the global WAN upgrade
   */
  public void checkWanEnabled()
  throws LicenseException {
  }

  /**
   * Returns the host token.
   *
   * @return the host token
   */
  public String getHostToken() {
    synchronized(this) {
      // This returns null until an engine exists; unlike getLicenseEngine, it does not create one.
      return this.licenseEngine == null ? null : this.licenseEngine.getHostToken();
    }
  }

  /** 
   * Returns a string representation of the object. 
   * 
   * @return a string representation of the object
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(getClass().getName());
    sb.append("@").append(System.identityHashCode(this)).append("{");
    sb.append("componentType=").append(getComponentType());
    sb.append(", dir=").append(this.dir);
    sb.append(", serialNumber=").append(getSerialNumber());
    sb.append(", acquiredLicense=").append(acquiredLicense());
    // unlicensed() throws while there is no engine; acquiredLicense() is true only when an engine
    // exists, so this guard keeps toString from throwing.
    if (acquiredLicense()) {
      sb.append(", licensed=").append(!unlicensed());
    }
    return sb.append("}").toString();
  }

  /**
   * A DistributionManager needs to report to the endpoint LicenseChecker every
   * time a new client attempts to connect to cache server. Currently performs
   * no check.
   *
   * @param clients the quantity of clients in the distributed system
   */
  public void checkUnlicensedClientLimit(int clients) throws LicenseException {
  }

// --- sub-class api ---------------------------------------------------------
  /**
   * Invokes acquireLicense on the specified LicenseEngine instance.
   *
   * @param le the LicenseEngine to use for acquisition of the license
   */
  abstract void acquireLicense(LicenseEngine le);

  /**
   * Invokes releaseLicense on the specified LicenseEngine instance.
   *
   * @param le the LicenseEngine to use for release of the license
   */
  abstract void releaseLicense(LicenseEngine le);

  /**
   * Returns the quantity of this license or else zero if unlicensed.
   *
   * @return the quantity of this license or else zero if unlicensed
   */
  public abstract int getQuantity();

// --- internal implementation -----------------------------------------------
  public ComponentType getComponentType() {
    return this.componentType;
  }

  boolean isBridgeEnabled() {
    synchronized(this) {
      // Unlicensed members and DATA_MANAGEMENT members are always bridge-enabled.
      return unlicensed() || getComponentType() == ComponentType.DATA_MANAGEMENT;
    }
  }

  public boolean isWanEnabled() {
    synchronized(this) {
      // Either of these two upgrades enables WAN.
      return includesUpgrade(UpgradeType.GLOBAL_WAN) || 
        includesUpgrade(UpgradeType.SQLF_ENTERPRISE);
    }
  }

  boolean isExpired() {
    synchronized(this) {
      return getLicenseEngine().isExpired();
    }
  }

  boolean isDefaultEvaluation() {
    synchronized(this) {
      return getLicenseEngine().isDefaultEvaluation();
    }
  }

  /**
   * Returns the serial number that this LicenseChecker is using. This may have 
   * come from the gemfire.properties configuration file, from the 
   * hidden serial file, or from the default serial number.
   *
   * @return the serial number that this LicenseChecker is using
   */
  public String getSerialNumber() {
    synchronized(this) {
      return this.serialNumber;
    }
  }

  /**
   * Returns the version of this installation -- instance fields have 
   * visibility for unit tests.
   *
   * @return the version of this installation
   */
  String getVersion() {
    return GemFireVersion.getGemFireVersion();
  }

  /**
   * Returns the License instance which is governing this JVM -- instance 
   * fields have visibility for unit tests.
   *
   * @return the License instance which is governing this JVM
   */
  LicenseEngine getLicenseEngine() {
    synchronized(this) {
      // The engine is created lazily, so any caller of this method, such as isExpired or
      // getExpiration, creates an engine even before acquireLicense runs.
      ensureLicenseEngineExists();
      return this.licenseEngine;
    }
  }

  /**
   * Returns the expiration date for this license or null if there is no 
   * expiration date -- instance fields have visibility for unit tests.
   *
   * @return the expiration date for this license
   */
  Date getExpiration() {
    synchronized(this) {
      return getLicenseEngine().getExpiration();
    }
  }

  /**
   * Returns true if unlicensed ( ie using the default evaluation 
   * license ) or if the license acquisition failed.
   */
  boolean unlicensed() {
    synchronized(this) {
      // Precondition: acquireLicense (or getLicenseEngine) must have run first.
      if (this.licenseEngine == null) {
        throw new LicenseException("Must acquire license first.");
      }

      // A member counts as unlicensed on the default evaluation, on expiry, or when it holds
      // neither a license nor managed licenses.
      return this.licenseEngine.isDefaultEvaluation() ||
             isExpired() ||
             (!this.licenseEngine.acquiredLicense() && 
              !this.licenseEngine.acquiredManagedLicenses());
    }
  }

  boolean acquiredLicense() {
    synchronized(this) {
      return 
        this.licenseEngine != null && this.licenseEngine.acquiredLicense();
    }
  }

  boolean acquiredManagedLicenses() {
    synchronized(this) {
      return 
        this.licenseEngine != null && this.licenseEngine.acquiredManagedLicenses();
    }
  }

  /**
   * Returns true if limits should be enforced, which is when unlicensed.
   */
  boolean enforceLimits() {
    // unlicensed takes care of isExpired, null license, etc...
    return unlicensed();
  }

  LogWriter getLogWriter() {
    return this.log;
  }

  boolean requestDynamicSerialNumber() {
    return this.requestDynamicSerialNumber;
  }

  File getDirectory() {
    return this.dir;
  }

  void logViolation(String msg) {
    // The annotation property is read on every call, so it can be switched at runtime.
    boolean annotate = Boolean.getBoolean(ADD_EXPECTED_EXCEPTION_ANNOTATIONS);
    if (annotate) {
      this.log.info("<ExpectedException action=add>" + msg + "</ExpectedException>");
    }
    // Violations use the configured alert level, whereas errors below always go to info.
    this.log.log(this.alertLevel, msg);
    if (annotate) {
      this.log.info("<ExpectedException action=remove>" + msg + "</ExpectedException>");
    }
  }
  
  void logError(String msg) {
    boolean annotate = Boolean.getBoolean(ADD_EXPECTED_EXCEPTION_ANNOTATIONS);
    if (annotate) {
      this.log.info("<ExpectedException action=add>" + msg + "</ExpectedException>");
    }
    this.log.info(msg);
    if (annotate) {
      this.log.info("<ExpectedException action=remove>" + msg + "</ExpectedException>");
    }
  }
  
  void logFine(String msg) {
    boolean annotate = Boolean.getBoolean(ADD_EXPECTED_EXCEPTION_ANNOTATIONS);
    if (annotate) {
      this.log.info("<ExpectedException action=add>" + msg + "</ExpectedException>");
    }
    this.log.fine(toString() + "  " + msg);
    if (annotate) {
      this.log.info("<ExpectedException action=remove>" + msg + "</ExpectedException>");
    }
  }

  int getAlertLevel() {
    return this.alertLevel;
  }

  Map<String, Set<InternalDistributedMember>> getSerialNumberUsageSnapshot() {
    return null;
  }

  CancelCriterion getCancelCriterion() {
    return this.ids.getDistributionManager().getCancelCriterion();
  }

  public InternalDistributedSystem getInternalDistributedSystem() {
    return this.ids;
  }

  private void shutdown() {
    // The engine is assumed to exist; the only caller checks for null first.
    this.licenseEngine.shutdown();
  }

  boolean includesUpgrade(UpgradeType type) {
    synchronized(this) { 
      // This does not create the engine, so it needs a prior acquireLicense.
      return this.licenseEngine.includesUpgrade(type);
    }
  }

  private File getHiddenSerialFile() {
    // try to load license from hidden serial file
    try {
      // A SecurityException while reading the property is ignored, and the hidden directory is
      // then searched as if the property were unset.
      boolean ignoreHidden = Boolean.getBoolean(IGNORE_HIDDEN_PROPERTY);
      if (ignoreHidden) {
        return null;
      }
    } catch (SecurityException e) { 
    }
    
    try {
      File hiddenDir = SystemAdmin.getHiddenDir();
      if (hiddenDir == null || !hiddenDir.exists()) {
        return null;
      }
      
      // get the component type and construct the serial file name
      String serialFileName = getComponentType().getId() + "-serial-numbers.txt";
      File serialFile = new File(hiddenDir, serialFileName);
      if (!serialFile.exists()) {
        return null;
      }
      return serialFile;
      
    } catch (IOException ignore) { 
    }
    return null;
  }

  void ensureLicenseEngineExists() {
    if (licenseEngine == null) {
      try {
        String className = System.getProperty(LICENSE_ENGINE_PROPERTY);
        // A property naming the default class is skipped here and built directly below. A
        // reflective creation that fails also falls through to the default engine.
        if (className != null && !className.equals(DEFAULT_LICENSE_ENGINE)) {
          this.licenseEngine = createLicenseEngine(className);
        }
      } catch (SecurityException e) { 
      }
      if (this.licenseEngine == null) {
        this.licenseEngine = new VFabricLicenseEngine(this);
      }
    }
  }

  /**
   * Returns a String[] for the specified serialNumbers string. The string 
   * is deciphered by splitting it into String[] using comma. If there are
   * no comma's then there will be one license. Leading and trailing
   * whitespace will be trimmed on each element and duplicates will be
   * ignored. The order of the elements is not preserved.
   *
   * @param serialNumbers a comma-delimited String of serial numbers to examine
   * @return the String[] or null if serialNumbers is null or contains "dynamic"
   */
  public static String[] createSerialNumberArray(final String serialNumbers) {
    // "dynamic" anywhere in the string, not only the whole value, gives null.
    if (serialNumbers == null || serialNumbers.contains(LicenseChecker.DYNAMIC_SERIAL_NUMBER)) {
      return null;
    }
    String comma = ",";
    if (serialNumbers.contains(comma)) {
      Set<String> serials = new HashSet<String>();
      // StringTokenizer skips empty tokens, so "A,,B" gives A and B. A blank token such as " "
      // still yields "" after the trim.
      StringTokenizer st = new StringTokenizer(serialNumbers, comma);
      while (st.hasMoreTokens()) {
        serials.add(st.nextToken().trim());
      }
      return serials.toArray(new String[serials.size()]);

    } else {
      // With no comma there is exactly one element, trimmed and possibly "".
      return new String[]{serialNumbers.trim()};
    }
  }

  String[] createSerialNumberArray() {
    return LicenseChecker.createSerialNumberArray(this.serialNumber);
  }

  DistributionConfig getDistributionConfig() {
    // The system may be null here, e.g. when the checker is built without one; callers then get
    // null.
    if (this.ids == null) {
      return null;
    } else {
      return this.ids.getConfig();
    }
  }

  private LicenseEngine createLicenseEngine(String className) {
    LicenseEngine result = null;

    if (className != null) {
      try {
        ClassPathLoader cl = ClassPathLoader.getLatest();
        Class<?> clazz = cl.forName(className);
        // A replacement engine needs a public constructor that takes a single LicenseChecker.
        Constructor<?> constructor = clazz.getConstructor(LicenseChecker.class);
        if (constructor != null) {
          result = (LicenseEngine) constructor.newInstance(this);
        }

      } catch (ClassNotFoundException e) {
        this.log.info("Unable to find " + className);

      } catch (NoSuchMethodException e) {
        this.log.info("Unable to construct " + className);

      } catch (NoClassDefFoundError e) {
        this.log.info("Unable to link to classes for " + className);

      } catch (IllegalArgumentException e) {
        this.log.info("Unable to use " + className, e);

      } catch (InstantiationException e) {
        this.log.info("Unable to use " + className, e);

      } catch (IllegalAccessException e) {
        this.log.info("Unable to use " + className, e);

      } catch (InvocationTargetException e) {
        this.log.info("Unable to use " + className, e);
      }
    }

    return result;
  }

  private boolean isDefaultEvaluationSerialNumber() {
    return isDefaultEvaluationSerialNumber(this.serialNumber);
  }
  
  public static boolean isDefaultEvaluationSerialNumber(String serial) {
    return ("G04E0-MFK43-M8E1H-0ZARK-AV25A".equals(serial))
            || ("C10EH-H4LD1-48DKR-04AKK-2PHQF".equals(serial));
  }
  
// --- inner class DefaultUnlicensedPeerLimiter ------------------------------
  class DefaultUnlicensedPeerLimiter implements UnlicensedPeerLimiter {
    static final int UNLICENSED_PEER_LIMIT = 3;

    public DefaultUnlicensedPeerLimiter() {
    }

    @Override
    public int calcPeerOrder(InternalDistributedMember member) {
      NetView view =
        getInternalDistributedSystem().getDistributionManager().getMembershipManager().getView();
      // The order is 1-based: the count of members ahead of this one, plus one. Example: view
      // [locator, A, B, C] with member C gives 3. A member missing from the view gets the count of
      // all counted members plus one.
      int peerOrder = 1;

      Iterator<InternalDistributedMember> iter = view.iterator();
      while (iter.hasNext()) {
        InternalDistributedMember other = iter.next();

        // locators and admin members don't count...
        if (other.getVmKind() == 12 ||
            other.getVmKind() == 11) {
          continue;
  
        } else if (member.equals(other)) {
          break;
  
        } else {
          peerOrder++;
        }
      }
      return peerOrder;
    }

    @Override
    public int getUnlicensedPeerLimit() {
      // This is the inner class's own constant, which hides the outer one of the same name.
      return UNLICENSED_PEER_LIMIT;
    }

    @Override
    public String createFailureMessage(int peerOrder, int peerLimit) {
      return
        "The number of peers, " + peerOrder + ", exceeds the limit of " + peerLimit +
        " allowed by the default evaluation license.";
    }
  }
}
