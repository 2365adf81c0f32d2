/*
 * Runs LicenseTester's main with standard output captured and checks the exact text it prints for
 * bad arguments, refused serial numbers of each component type, a dynamic request, verbose
 * logging, the evaluation placeholders and an unknown type. Every test goes through run. The
 * after-method clears the four licensing-client properties, whoever set them, so a value left from
 * one test cannot change the next test's output.
 */
package com.obbenix.gemfire.internal.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** Jobs T1 to T8: LicenseTester run from its main, its output read back. */
public class LicenseTesterTest {
  /**
   * Runs after every test, passing or failing; system properties are JVM-wide, so any left set
   * would carry into later tests in the same JVM.
   */
  @After
  public void clearProperties() {
    System.clearProperty(VFabricLicenseEngine.ENABLE_LICENSING_CLIENT_LOG_PROPERTY);
    System.clearProperty(VFabricLicenseEngine.LICENSING_CLIENT_LOG_VERBOSE_PROPERTY);
    System.clearProperty(VFabricLicenseEngine.LICENSING_CLIENT_STATE_FILE_PROPERTY);
    System.clearProperty(VFabricLicenseEngine.LICENSING_CLIENT_EVENTS_FILE_PROPERTY);
  }

  /**
   * The autoflushing PrintStream writes straight into the buffer, and the finally puts the real
   * System.out back even when main throws, so later tests still print normally. The text is
   * decoded with the platform charset, which is enough for the ASCII messages compared here.
   */
  static String run(String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      LicenseTester.main(args);
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void badArgumentsPrintUsageOnly() throws Exception {
    // With no arguments main prints only its usage, three lines long; that text is then the
    // expected output of every bad case.
    String usage = run();
    assertTrue(usage.startsWith("Usage: com.obbenix.gemfire.internal.licensing.LicenseTester SERIAL-NUMBER"));
    assertEquals(3, usage.split("\n").length);
    // Each case must print exactly the usage: a serial number with no type, a serial number padded
    // with spaces, a key other than type, and a type with an empty value.
    String[][] bad = {{"SN-1"}, {" X ", "type=vf.gf.dmn"}, {"SN-1", "color=red"}, {"SN-1", "type="}};
    for (String[] args : bad) {
      assertEquals(usage, run(args));
    }
  }

  /**
   * The checker instance is printed with its hash after @, which varies, so only the text up to @
   * is matched. The type is expected lowercased, so "VF.GF.ACN" must be echoed as "vf.gf.acn".
   * Each assertion passes the whole output as its message, so a mismatch shows what was printed.
   */
  private static String runRefused(String serialNumber, String type, String longName, String checker, String shortName) throws Exception {
    String out = run(serialNumber, "type=" + type);
    assertTrue(out, out.startsWith("Using component type " + type.toLowerCase() + "\n"
        + "Attempting to use serial number \"" + serialNumber + "\" for " + longName + ".\n"
        + "Using com.obbenix.gemfire.internal.licensing." + checker + "@"));
    assertTrue(out, out.endsWith("Serial number \"" + serialNumber + "\" failed for " + shortName
        + ". If the serial number is valid for the current release, it may have expired.\n"));
    return out;
  }

  @Test
  public void dataManagementSerialNumbersAreRefusedAndClientFilesDeleted() throws Exception {
    // Two comma-separated numbers still give one failure line naming the whole "SN-1,SN-2" string,
    // and no LicenseTester state or events file may be left in the working directory.
    runRefused("SN-1,SN-2", "vf.gf.dmn", "vFabric GemFire Data Management Node", "ServerLicenseChecker", "Data Management Node");
    String dir = System.getProperty("user.dir");
    assertFalse(new File(dir, "LicenseTester-license.cfg").exists());
    assertFalse(new File(dir, "LicenseTester-events.txt").exists());
  }

  @Test
  public void applicationCacheSerialNumberIsRefused() throws Exception {
    // The upper-case type checks the lowercasing in the first expected line.
    runRefused("SN-1", "VF.GF.ACN", "vFabric GemFire Application Cache Node", "CacheLicenseChecker", "Application Cache Node");
  }

  @Test
  public void sqlDatastoreSerialNumberIsRefused() throws Exception {
    // vf.sf goes through the same ServerLicenseChecker as vf.gf.dmn; the componentType text ties
    // this output to the SQL datastore type.
    String out = runRefused("SN-1", "vf.sf", "vFabric SQLFire Datastore", "ServerLicenseChecker", "SQLFire Datastore");
    assertTrue(out, out.contains("componentType=SQLFIRE_DATASTORE"));
  }

  @Test
  public void dynamicRequestIsRefusedByTheLicenseServer() throws Exception {
    // The literal serial number "dynamic" makes main ask the license server, with a 10 second
    // wait, instead of checking a number.
    String out = run("dynamic", "type=vf.gf.dmn");
    assertTrue(out, out.contains("Attempting to acquire license from vFabric License Server for vFabric GemFire Data Management Node within 10 seconds.\n"));
    assertTrue(out, out.endsWith("Failed to acquire license from vFabric License Server for vFabric GemFire Data Management Node.\n"));
  }

  @Test
  public void verboseAddsCheckerAndLicensingClientLogLines() throws Exception {
    // verbose=true interleaves "[info] ..." lines from the checker and the licensing client; a
    // blank line must come before the final failure line.
    String out = run("SN-1", "type=vf.gf.dmn", "verbose=true");
    assertTrue(out, out.contains("\n[info] Defaulting license-working-dir to current working directory"));
    assertTrue(out, out.contains("\n[info] Acquiring Data Management Node license with serial number \"SN-1\".\n"));
    assertTrue(out, out.contains("\n[info] Licensing Client: Refused serial number \"SN-1\""));
    assertTrue(out, out.contains("\n[info] The specified serial number \"SN-1\" may be expired or invalid for Data Management Node license."));
    assertTrue(out, out.endsWith("\n\nSerial number \"SN-1\" failed for Data Management Node. If the serial number is valid for the current release, it may have expired.\n"));
  }

  @Test
  public void evaluationPlaceholdersPrintTheirOwnLine() throws Exception {
    // Each placeholder gets its own line saying it is the default evaluation number, never a
    // failure line; the acn line names a different edition from the dmn one.
    assertTrue(run("DMN-EVALUATION-SERIAL-NUMBER", "type=vf.gf.dmn").endsWith(
        "Serial number \"DMN-EVALUATION-SERIAL-NUMBER\" is the default evaluation serial number for VMware vFabric GemFire Data Management Node.\n"));
    assertTrue(run("ACN-EVALUATION-SERIAL-NUMBER", "type=vf.gf.acn").endsWith(
        "Serial number \"ACN-EVALUATION-SERIAL-NUMBER\" is the default evaluation serial number for VMware vFabric Advanced.\n"));
  }

  @Test
  public void unknownTypeChecksNothing() throws Exception {
    // A type matching none of the known ones makes main print nothing, not even the usage.
    assertEquals("", run("SN-1", "type=vf.other"));
  }
}
