/*
 * Tests VFabricLicenseEngine as a ServerLicenseChecker builds and drives it, with the checker's
 * log going to a RecordingLog and its working directory in a temporary folder. The licensing
 * client refuses every serial number, server request and managed license, so the tests check what
 * follows a refusal: listener order, log lines, the events and state files and the unlicensed
 * result. The after-method resets the JVM-wide state a test can change: system properties,
 * registered listeners and the client log adapter.
 */
package com.obbenix.gemfire.internal.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obbenix.gemfire.distributed.internal.DistributionConfig;
import com.obbenix.gemfire.distributed.internal.InternalDistributedSystem;
import com.obbenix.gemfire.distributed.internal.membership.InternalDistributedMember;
import com.velrerix.vfabric.licensing.client.Config;
import com.velrerix.vfabric.licensing.state.LicenseState;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs E1 to E8: VFabricLicenseEngine as LicenseChecker creates and drives it. */
public class VFabricLicenseEngineTest {
  /**
   * The checker's working directory, where the default events file lands; it is deleted after each
   * test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final RecordingLog log = new RecordingLog();

  /** A replacement engine, named by its class; it grants nothing that its base doesn't. */
  public static class ReplacementEngine extends VFabricLicenseEngine {
    /**
     * Passes the checker to the base, so only the engine's class differs from
     * VFabricLicenseEngine.
     */
    public ReplacementEngine(LicenseChecker licenseChecker) {
      super(licenseChecker);
    }
  }

  @After
  public void clearProperties() {
    for (String property : new String[] {VFabricLicenseEngine.ENABLE_LICENSING_CLIENT_LOG_PROPERTY,
        VFabricLicenseEngine.LICENSING_CLIENT_LOG_VERBOSE_PROPERTY, VFabricLicenseEngine.LICENSING_CLIENT_STATE_FILE_PROPERTY,
        VFabricLicenseEngine.LICENSING_CLIENT_EVENTS_FILE_PROPERTY, LicenseChecker.LICENSE_ENGINE_PROPERTY,
        "vfabric.licensing.server.address", "vfabric.internal.test.cpucount"}) {
      System.clearProperty(property);
    }
    // Listeners are static on LicenseChecker, so without this a RecordingListener from one test
    // would keep receiving later tests' events.
    LicenseChecker.clearLicenseListeners();
    LogWriterAdapter.shutdown();
  }

  private LicenseChecker checker(String serialNumber) {
    // No distributed system, the temporary folder as working directory and the recording log; a
    // null serial number means the default evaluation.
    return new ServerLicenseChecker(null, folder.getRoot(), log, serialNumber);
  }

  private List<String> events(File file) throws Exception {
    // Files.readAllLines decodes the file as UTF-8, one entry per line.
    return Files.readAllLines(file.toPath());
  }

  @Test
  public void defaultEvaluationMakesNoRequest() {
    // With no serial number the checker stays unlicensed with quantity 0, and the missing events
    // file shows it never called the licensing client.
    LicenseChecker checker = checker(null);
    checker.acquireLicense();
    assertTrue(checker.unlicensed());
    assertTrue(checker.isDefaultEvaluation());
    assertEquals(0, checker.getQuantity());
    assertFalse(new File(folder.getRoot(), VFabricLicenseEngine.DEFAULT_EVENTS_FILE_NAME).exists());
    assertTrue(log.text.toString(), log.contains(" activated default evaluation license with quantity 0 and no addons"));
  }

  @Test
  public void refusedSerialNumbersFailTheListenersAndReleaseTheLicense() throws Exception {
    RecordingListener listener = new RecordingListener(false);
    LicenseChecker.addLicenseListener(listener);
    // The listener sees one failure for the whole two-number string, then the release, then
    // acquired, in that order.
    LicenseChecker checker = checker("SN-1,SN-2");
    checker.acquireLicense();
    assertTrue(checker.unlicensed());
    assertFalse(checker.isDefaultEvaluation());
    assertEquals(Arrays.asList("failed " + checker.getSerialNumber(), "released", "acquired"), listener.calls);
    assertTrue(log.contains("[info] The specified serial number \"" + checker.getSerialNumber()
        + "\" may be expired or invalid for Data Management Node license. Remove serial number from configuration"));
    List<String> events = events(new File(folder.getRoot(), VFabricLicenseEngine.DEFAULT_EVENTS_FILE_NAME));
    assertTrue(events.get(0).endsWith("acquire vf.gf.dmn serial number \"" + checker.createSerialNumberArray()[0] + "\" for version 1.0.0"));
    assertTrue(events.get(4).endsWith("release vf.gf.dmn license"));
  }

  @Test
  public void evaluationFallbackIsTakenWhenConfigured() throws Exception {
    // useEvalIfSerialNumberFails is read once, when LicenseChecker loads: a JVM of its own
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Dgemfire.licensing.useEvalIfSerialNumberFails=true", "-cp", "target/classes",
        LicenseTester.class.getName(), "SN-1", "type=vf.gf.dmn", "verbose=true").redirectErrorStream(true).start();
    // Output and error are merged and read to the end before waitFor, so the child cannot block on
    // a full pipe.
    String out = new String(process.getInputStream().readAllBytes());
    // Exit code 0 means main returned normally although the serial number was refused.
    assertEquals(0, process.waitFor());
    assertTrue(out, out.contains("may be expired or invalid for Data Management Node license. Using default evaluation license."));
  }

  @Test
  public void dynamicRequestGoesToTheLicenseServerWithinTheTimeout() {
    // The address and both client-log switches are set before the checker is built, so the
    // client's info lines reach the RecordingLog.
    System.setProperty("vfabric.licensing.server.address", "localhost:7070");
    System.setProperty(VFabricLicenseEngine.ENABLE_LICENSING_CLIENT_LOG_PROPERTY, "true");
    System.setProperty(VFabricLicenseEngine.LICENSING_CLIENT_LOG_VERBOSE_PROPERTY, "true");
    // The DistributionConfig value 20000 becomes the timeout: the client is asked for 20000 ms,
    // and the failure names a 20 second timeout.
    InternalDistributedSystem ids = new InternalDistributedSystem(new InternalDistributedMember("localhost", 40404, 10), null, new DistributionConfig(20000));
    LicenseChecker checker = new ServerLicenseChecker(ids, folder.getRoot(), log, "dynamic");
    checker.acquireLicense();
    assertTrue(log.contains("[info] Licensing Client: Refused license server localhost:7070 within 20000 ms for vf.gf.dmn."));
    assertTrue(log.contains("Failed to dynamically acquire a Data Management Node license within the 20 second timeout."));
    assertTrue(checker.unlicensed());
    assertFalse(checker.getLicenseEngine().isServerLicense());
  }

  @Test
  public void licensingClientLogReachesTheCheckerUntilShutdown() {
    System.setProperty(VFabricLicenseEngine.ENABLE_LICENSING_CLIENT_LOG_PROPERTY, "true");
    // A CPU count that can't be parsed, so that reading it produces an error line from the client.
    System.setProperty("vfabric.internal.test.cpucount", "many");
    LicenseChecker checker = checker(null);
    checker.acquireLicense();
    // The missing-file info line is absent while the parse error is present: with the client log
    // on but verbose not set, only the error passes.
    Config.addFromFile(new File(folder.getRoot(), "missing.properties"));
    assertEquals(-1, Config.getCpuCount());
    assertFalse(log.contains("configuration file not found"));
    assertTrue(log.contains("[error] Licensing Client: Could not parse 'many' from vfabric.internal.test.cpucount, using default value of -1\n"));
    // releaseLicense detaches the client log, so a getCpuCount that logged an error before now
    // adds nothing.
    checker.releaseLicense();
    int length = log.text.length();
    Config.getCpuCount();
    assertEquals(length, log.text.length());
  }

  @Test
  public void clientKeepsItsStateAndEventsInTheNamedFiles() throws Exception {
    // Both files are named through system properties instead of the working-directory defaults.
    File stateFile = new File(folder.getRoot(), "state.cfg");
    File eventsFile = new File(folder.getRoot(), "events.txt");
    System.setProperty(VFabricLicenseEngine.LICENSING_CLIENT_STATE_FILE_PROPERTY, stateFile.getPath());
    System.setProperty(VFabricLicenseEngine.LICENSING_CLIENT_EVENTS_FILE_PROPERTY, eventsFile.getPath());
    checker("SN-1").acquireLicense();
    List<String> events = events(eventsFile);
    // One serial number gives three lines: acquire, refused and release, with the refusal at index
    // 1.
    assertEquals(3, events.size());
    assertTrue(events.get(1).endsWith("refused vf.gf.dmn serial number \"SN-1\" for version 1.0.0"));
    // The state file holds the single LicenseState the client serialized for the refusal: the
    // serial number, and granted false.
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile))) {
      LicenseState state = (LicenseState) in.readObject();
      assertEquals("SN-1", state.getSerialNumber());
      assertFalse(state.isGranted());
    }
  }

  @Test
  public void managedLicensesGoThroughTheClient() throws Exception {
    // The engine of a checker that never acquired a license still sends managed licenses to the
    // client, as the events file shows.
    LicenseEngine engine = checker(null).getLicenseEngine();
    engine.acquireManagedLicense("client-1");
    // The refused managed license leaves acquiredManagedLicenses false, and the release still
    // writes its line at index 2.
    assertFalse(engine.acquiredManagedLicenses());
    engine.releaseManagedLicense("client-1");
    List<String> events = events(new File(folder.getRoot(), VFabricLicenseEngine.DEFAULT_EVENTS_FILE_NAME));
    assertTrue(events.get(1).endsWith("refused vf.gf.dmn managed license for client-1"));
    assertTrue(events.get(2).endsWith("release vf.gf.dmn managed license for client-1"));
  }

  @Test
  public void hostTokenIsComputedOnAcquisition() {
    LicenseChecker checker = checker(null);
    // The token stays null until acquireLicense runs; two checkers on the same host then get equal
    // tokens.
    assertNull(checker.getHostToken());
    checker.acquireLicense();
    assertNotNull(checker.getHostToken());
    LicenseChecker other = checker(null);
    other.acquireLicense();
    assertEquals(checker.getHostToken(), other.getHostToken());
  }

  @Test
  public void replacementEngineIsLoadedByNameOrFallsBack() {
    // A class name in LICENSE_ENGINE_PROPERTY makes the checker create that engine class.
    System.setProperty(LicenseChecker.LICENSE_ENGINE_PROPERTY, ReplacementEngine.class.getName());
    assertSame(ReplacementEngine.class, checker(null).getLicenseEngine().getClass());
    // A name that can't be loaded falls back to VFabricLicenseEngine and logs "Unable to find"
    // with the name at info.
    System.setProperty(LicenseChecker.LICENSE_ENGINE_PROPERTY, "no.such.Engine");
    assertSame(VFabricLicenseEngine.class, checker(null).getLicenseEngine().getClass());
    assertTrue(log.contains("[info] Unable to find no.such.Engine\n"));
  }
}
