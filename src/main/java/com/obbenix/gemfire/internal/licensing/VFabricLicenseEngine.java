/*
 * Default license engine working for one LicenseChecker. It reads the checker's serial numbers,
 * component id, version, directory, log writer and config. acquireLicense stores the client's
 * answer in licenseState, and every query reads that one field. So the queries report nothing
 * before a request and nothing again after releaseLicense clears it. Managed licenses are tracked
 * in a separate map keyed by licensee. Methods that touch this state are synchronized on the
 * engine.
 */
package com.obbenix.gemfire.internal.licensing;

import com.obbenix.gemfire.distributed.internal.DistributionConfig;
import com.velrerix.vfabric.licensing.client.Config;
import com.velrerix.vfabric.licensing.client.LicenseClient;
import com.velrerix.vfabric.licensing.log.Logger;
import com.velrerix.vfabric.licensing.state.LicenseState;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * VFabricLicenseEngine is the default LicenseEngine. It hands the serial
 * numbers of its LicenseChecker, or a dynamic request, to the vFabric
 * licensing client and answers from the LicenseState that the client returns.
 *
 */
public class VFabricLicenseEngine implements LicenseEngine {
// --- system properties for the licensing client ----------------------------
  /** system property for sending the licensing client's log to the checker's LogWriter */
  static final String ENABLE_LICENSING_CLIENT_LOG_PROPERTY = "gemfire.licensing.enableLicensingClientLog";
  /** system property for letting the licensing client's debug and info output through */
  static final String LICENSING_CLIENT_LOG_VERBOSE_PROPERTY = "gemfire.licensing.licensingClientLogVerbose";
  /** system property naming the licensing client's state file */
  static final String LICENSING_CLIENT_STATE_FILE_PROPERTY = "gemfire.licensing.licensingClientStateFile";
  /** system property naming the licensing client's events file */
  static final String LICENSING_CLIENT_EVENTS_FILE_PROPERTY = "gemfire.licensing.licensingClientEventsFile";

  /** the file names used in the license working directory when no property names them */
  static final String DEFAULT_STATE_FILE_NAME = "licensing-client-license.cfg";
  static final String DEFAULT_EVENTS_FILE_NAME = "licensing-client-events.txt";

  private final LicenseChecker licenseChecker;
  private final LicenseClient licenseClient;
  /** what the licensing client returned for the last request, null if none */
  private LicenseState licenseState;
  /** the granted managed licenses by licensee */
  private final Map<Object, LicenseState> managedLicenses = new HashMap<Object, LicenseState>();
  /**
   * Recomputed on every acquireLicense, including the evaluation case, and null before the first
   * call.
   */
  private String hostToken;

  public VFabricLicenseEngine(final LicenseChecker licenseChecker) {
    this.licenseChecker = licenseChecker;
    // The client's files are resolved through the checker's directory at this point. The checker
    // must therefore already know its directory when the engine is built.
    this.licenseClient = new LicenseClient(
        clientFile(LICENSING_CLIENT_STATE_FILE_PROPERTY, DEFAULT_STATE_FILE_NAME),
        clientFile(LICENSING_CLIENT_EVENTS_FILE_PROPERTY, DEFAULT_EVENTS_FILE_NAME));
  }

  /**
   * @param config the configuration, or null for the default
   * @return the license-server-timeout in milliseconds
   */
  public static int determineLicenseServerTimeout(final DistributionConfig config) {
    // A null config gives 10000 ms. Any configured value, including 0 or a negative, is used
    // unchanged.
    return config == null ? DistributionConfig.DEFAULT_LICENSE_SERVER_TIMEOUT : config.getLicenseServerTimeout();
  }

  private File clientFile(final String property, final String defaultName) {
    String fileName = System.getProperty(property);
    // A relative path given by the property resolves against the process's working directory, not
    // the license directory.
    return fileName != null ? new File(fileName) : new File(this.licenseChecker.getDirectory(), defaultName);
  }

  /**
   * Asks the licensing client for a license unless the checker uses the
   * default evaluation license, which needs no request.
   */
  public synchronized void acquireLicense() {
    // The adapter is installed through the static Logger, so it redirects every Logger of the
    // client, not only this engine's. It goes in before the requests so they are logged.
    if (Boolean.getBoolean(ENABLE_LICENSING_CLIENT_LOG_PROPERTY)) {
      Logger.setLogFactory(LogWriterAdapter.getLogWriterAdapter(this.licenseChecker.getLogWriter(),
          Boolean.getBoolean(LICENSING_CLIENT_LOG_VERBOSE_PROPERTY)));
    }
    // The token is set before the evaluation check so it exists even when no request is made.
    // Returning early leaves licenseState null, so acquiredLicense reports false and getQuantity
    // reports 0.
    this.hostToken = computeHostToken();
    if (isDefaultEvaluation()) {
      return;
    }
    String componentId = this.licenseChecker.getComponentType().getId();
    // Dynamic mode makes one server request bounded by the timeout. Otherwise each listed serial
    // number is tried in order.
    if (this.licenseChecker.requestDynamicSerialNumber()) {
      this.licenseState = this.licenseClient.acquireFromServer(Config.getLicenseServerAddress(), componentId, getLicenseServerTimeout());
    } else {
      String version = this.licenseChecker.getVersion();
      // With "SN-1,SN-2" where only SN-2 is granted, SN-1 is refused, then SN-2 is granted and the
      // loop stops. If none is granted, licenseState keeps the last refusal.
      for (String serialNumber : this.licenseChecker.createSerialNumberArray()) {
        this.licenseState = this.licenseClient.acquire(componentId, version, serialNumber);
        if (this.licenseState.isGranted()) {
          break;
        }
      }
    }
  }

  public synchronized void releaseLicense() {
    // Only null is tested, so a refused state is released as well. Clearing the field afterwards
    // makes a second release a no-op.
    if (this.licenseState != null) {
      this.licenseClient.release(this.licenseState.getComponentId(), "license");
      this.licenseState = null;
    }
  }

  public synchronized boolean acquiredLicense() {
    // Only the last answer counts, so a refused final try means not acquired.
    return this.licenseState != null && this.licenseState.isGranted();
  }

  public synchronized boolean includesUpgrade(UpgradeType featureId) {
    // Looks for the upgrade's id among the add-on features of the last state, whether that state
    // was granted or not.
    return this.licenseState != null && this.licenseState.getAddonFeatures().contains(featureId.getId());
  }

  public synchronized int getQuantity() {
    // Reports the total the state offers, not the number in use, and 0 when there is no state.
    return this.licenseState == null ? 0 : this.licenseState.getTotalAvailable();
  }

  public synchronized String getSerialNumber() {
    return this.licenseState == null ? null : this.licenseState.getSerialNumber();
  }

  public synchronized Date getExpiration() {
    return this.licenseState == null ? null : this.licenseState.getExpiration();
  }

  public synchronized Date getTimestamp() {
    return this.licenseState == null ? null : this.licenseState.getTimestamp();
  }

  public synchronized String getHostToken() {
    return this.hostToken;
  }

  public boolean isExpired() {
    Date expiration = getExpiration();
    // A null expiration, for a permanent license or no state, never counts as expired. The date is
    // read under the lock but compared outside it.
    return expiration != null && expiration.before(new Date());
  }

  public boolean isDefaultEvaluation() {
    // Asks the checker rather than the state, so the answer is the same before and after
    // acquireLicense.
    return LicenseChecker.isDefaultEvaluationSerialNumber(this.licenseChecker.getSerialNumber());
  }

  public synchronized boolean isServerLicense() {
    return this.licenseState != null && this.licenseState.isServerLicense();
  }

  /**
   * Detaches the licensing client's log from the checker's LogWriter.
   */
  public void shutdown() {
    LogWriterAdapter.shutdown();
  }

  public int getLicenseServerTimeout() {
    return determineLicenseServerTimeout(this.licenseChecker.getDistributionConfig());
  }

  public synchronized boolean acquiredManagedLicenses() {
    // True once any managed license has been granted and not yet released.
    return !this.managedLicenses.isEmpty();
  }

  public synchronized void acquireManagedLicense(Object licensee) {
    LicenseState state = this.licenseClient.acquireManaged(this.licenseChecker.getComponentType().getId(), licensee);
    // Only a granted state is kept. A refusal leaves the map unchanged and is not reported to the
    // caller.
    if (state.isGranted()) {
      this.managedLicenses.put(licensee, state);
    }
  }

  public synchronized void releaseManagedLicense(Object licensee) {
    // The licensee is removed and a release is sent even if nothing was granted for it. The client
    // call names the component, not the licensee.
    this.managedLicenses.remove(licensee);
    this.licenseClient.release(this.licenseChecker.getComponentType().getId(), "managed license for " + licensee);
  }

  /**
   * @return what the licensing client returned for the last request, or null
   */
  public synchronized LicenseState getLicenseState() {
    return this.licenseState;
  }

  /**
   * @return a token for this machine from its host name, system and processors
   */
  private static String computeHostToken() {
    String hostName;
    try {
      hostName = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      hostName = "localhost";
    }
    String host = hostName + "/" + System.getProperty("os.name") + "/" + System.getProperty("os.arch")
        + "/" + Runtime.getRuntime().availableProcessors();
    // A name-based UUID of host name, OS name, architecture and processor count joined by slashes.
    // It stays the same across runs on an unchanged machine and changes if, say, the processor
    // count changes. An unresolvable host becomes "localhost".
    return UUID.nameUUIDFromBytes(host.getBytes()).toString();
  }
}
