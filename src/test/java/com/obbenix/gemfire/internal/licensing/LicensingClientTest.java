/*
 * Exercises the licensing client's Config getters, its Ec2Metadata lookup and the path by which
 * the client's Logger output reaches a LogWriter through LogWriterAdapter. Before each test the
 * client's log factory is pointed at an adapter over a RecordingLog with verbose on, so tests can
 * assert on "[level] Licensing Client: ..." lines. After each test the adapter is shut down, the
 * factory is reset and the client properties are cleared, because Config reads its settings from
 * JVM-wide system properties.
 */
package com.obbenix.gemfire.internal.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.velrerix.vfabric.licensing.client.Config;
import com.velrerix.vfabric.licensing.client.Ec2Metadata;
import com.velrerix.vfabric.licensing.client.LicenseException;
import com.velrerix.vfabric.licensing.log.Logger;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs C1 to C4: the licensing client's settings, EC2 metadata and its log through LogWriterAdapter. */
public class LicensingClientTest {
  /**
   * Gives each test a fresh directory for its settings file, deleted when the test ends.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit creates a new test instance for every test method, so each test starts with an empty
   * recording.
   */
  private final RecordingLog log = new RecordingLog();

  @Before
  public void joinTheClientLog() {
    // The true argument turns verbose on, which is why debug lines reach the log as [fine] in the
    // adapter test.
    Logger.setLogFactory(LogWriterAdapter.getLogWriterAdapter(log, true));
  }

  @After
  public void clearProperties() {
    for (String property : new String[] {"vfabric.internal.test.cpucount", "vfabric.internal.test.heartbeatinterval",
        "vfabric.licensing.ec2readtimeout", "vfabric.licensing.ec2metadataurl"}) {
      System.clearProperty(property);
    }
    // Without these two steps the static factory would keep writing into this instance's
    // RecordingLog during later tests.
    LogWriterAdapter.shutdown();
    Logger.setLogFactory(null);
  }

  @Test
  public void settingsFileBecomesSystemProperties() throws Exception {
    File file = folder.newFile("licensing.properties");
    // After addFromFile both entries come back through the getters as ints, so the file's entries
    // become system properties, which the after-method then clears.
    Files.write(file.toPath(), "vfabric.internal.test.cpucount=4\nvfabric.licensing.ec2readtimeout=250\n".getBytes());
    Config.addFromFile(file);
    assertEquals(4, Config.getCpuCount());
    assertEquals(250, Config.getEc2ReadTimeout());
    // A file that does not exist is not an error: it only logs an info line with its absolute
    // path.
    File missing = new File(folder.getRoot(), "missing.properties");
    Config.addFromFile(missing);
    assertTrue(log.contains("[info] Licensing Client: " + missing.getAbsolutePath() + " configuration file not found.\n"));
  }

  @Test
  public void gettersGiveTheirDefaultsForMissingAndBadValues() {
    // With nothing set, every getter falls back to its built-in default.
    assertEquals(-1, Config.getCpuCount());
    assertEquals("/proc/cpuinfo", Config.getLinuxRuntimeInfo());
    assertEquals(6, Config.getMaxCoresPreSocket());
    assertEquals(1000, Config.getEc2ConnectTimeout());
    assertEquals("http://169.254.169.254/latest/meta-data/instance-type", Config.getEc2MetadataUrl());
    // A value that doesn't parse doesn't throw: the getter logs an error naming the text and the
    // property and returns the default, here 3600.
    System.setProperty("vfabric.internal.test.heartbeatinterval", "hourly");
    assertEquals(3600, Config.getHeartbeatInterval());
    assertTrue(log.contains("[error] Licensing Client: Could not parse 'hourly' from vfabric.internal.test.heartbeatinterval, using default value of 3600\n"));
  }

  @Test
  public void ec2MetadataMapsTheInstanceTypeToComputeUnits() throws Exception {
    // Port 0 lets the system pick a free port, read back through getAddress. /known serves a
    // two-line body, every other path serves the unknown type "t9.huge", and only /missing answers
    // 404.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = (path.equals("/known") ? "m2.xlarge\nsecond line" : "t9.huge").getBytes();
      exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      System.setProperty("vfabric.licensing.ec2metadataurl", base + "/known");
      // The constructor fetches the URL at once and keeps only the first line of the body as the
      // instance type, so "m2.xlarge\nsecond line" gives "m2.xlarge", which maps to 6 compute
      // units.
      Ec2Metadata metadata = new Ec2Metadata();
      assertEquals("m2.xlarge", metadata.getInstanceType());
      assertEquals(6, metadata.getNumComputeUnits());
      // An instance type missing from the map and a non-200 status each make the constructor throw
      // LicenseException with a different message.
      assertRefused(base + "/unknown", "No instance type 't9.huge' in instance map");
      assertRefused(base + "/missing", "Bad response from ec2 metadata url.");
    } finally {
      server.stop(0);
    }
    // Runs after the server has stopped, so the same URL now fails to connect; only the prefix is
    // matched, since the message goes on past the comma.
    assertRefused(base + "/known", "No connection to ec2 metadata, ");
  }

  /**
   * fail() catches a constructor that returns normally; any exception other than LicenseException
   * ends the test as an error.
   */
  private void assertRefused(String url, String message) {
    System.setProperty("vfabric.licensing.ec2metadataurl", url);
    try {
      new Ec2Metadata();
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  @Test
  public void adapterPrefixesGatesOnVerboseAndDemotesCpuinfoWarnings() {
    // The logger comes from the factory set in the before-method, so every call below goes through
    // the adapter.
    Logger logger = Logger.getLogger(LicensingClientTest.class);
    // With verbose on, debug is written at fine level, and the known cpuinfo warning is demoted
    // from warning to fine.
    logger.debug("debug");
    logger.warn(LogWriterAdapter.CLIENT_1_1_CPUINFO_WARNING);
    assertEquals("[fine] Licensing Client: debug\n[fine] Licensing Client: " + LogWriterAdapter.CLIENT_1_1_CPUINFO_WARNING + "\n", log.text.toString());
    // Asking for the adapter again with verbose off changes what the logger obtained earlier lets
    // through.
    log.text.setLength(0);
    LogWriterAdapter.getLogWriterAdapter(log, false);
    // With verbose off, debug and info are dropped, and so is the known CPU count warning sent as
    // an error; only the plain warning is written.
    logger.debug("debug");
    logger.info("info");
    logger.error(LogWriterAdapter.CLIENT_1_2_CPU_COUNT_WARNING);
    logger.warn("warn");
    assertEquals("[warning] Licensing Client: warn\n", log.text.toString());
    // After shutdown even an error from the logger no longer reaches the log.
    LogWriterAdapter.shutdown();
    logger.error("error");
    assertFalse(log.contains("error"));
  }
}
