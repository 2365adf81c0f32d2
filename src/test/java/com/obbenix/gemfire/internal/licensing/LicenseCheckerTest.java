/*
 * Tests LicenseChecker through ServerLicenseChecker and CacheLicenseChecker, using a recording
 * log, a temporary folder as working directory, and a system whose own member is self. Tests set
 * system properties and listeners as they need, and clearProperties resets both afterwards because
 * they are JVM-wide. Together they fix directory fallback, serial-number parsing, hidden-file
 * lookup, listener isolation, license properties, membership checks, alert levels, LicenseContext
 * and peer order.
 */
package com.obbenix.gemfire.internal.licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbenix.gemfire.LicenseException;
import com.obbenix.gemfire.distributed.internal.DistributionConfig;
import com.obbenix.gemfire.distributed.internal.DistributionManager;
import com.obbenix.gemfire.distributed.internal.InternalDistributedSystem;
import com.obbenix.gemfire.distributed.internal.MembershipManager;
import com.obbenix.gemfire.distributed.internal.membership.InternalDistributedMember;
import com.obbenix.gemfire.distributed.internal.membership.NetView;
import com.obbenix.gemfire.internal.SystemAdmin;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs L1 to L9: LicenseChecker as a node of a distributed system uses it. */
public class LicenseCheckerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit makes a new instance for each test method, so each test's contains checks see only that
   * test's output.
   */
  private final RecordingLog log = new RecordingLog();
  private final InternalDistributedMember self = new InternalDistributedMember("localhost", 40404, 10);

  @After
  public void clearProperties() {
    // These properties and the listener list are global. Leaving them set would change how later
    // checkers read serial numbers, annotate messages or pick alert levels.
    for (String property : new String[] {SystemAdmin.GEMFIRE_HOME_PROPERTY, LicenseChecker.IGNORE_HIDDEN_PROPERTY,
        LicenseChecker.ADD_EXPECTED_EXCEPTION_ANNOTATIONS, LicenseChecker.ALERT_LEVEL_PROPERTY}) {
      System.clearProperty(property);
    }
    LicenseChecker.clearLicenseListeners();
  }

  private LicenseChecker checker(File dir, String serialNumber) {
    // This system has no DistributionManager, so checkers built here can't reach a membership
    // view. The config supplies the 10000 ms default.
    InternalDistributedSystem ids = new InternalDistributedSystem(self, null, new DistributionConfig(DistributionConfig.DEFAULT_LICENSE_SERVER_TIMEOUT));
    return new ServerLicenseChecker(ids, dir, log, serialNumber);
  }

  private LicenseChecker checker(String serialNumber) {
    return checker(folder.getRoot(), serialNumber);
  }

  @Test
  public void workingDirectoryIsKeptOrFallsBackToTheCurrentDirectory() {
    // An existing directory is kept as given. Null, the default working dir and a missing folder
    // all fall back to user.dir, and each fallback is logged.
    assertEquals(folder.getRoot(), checker(folder.getRoot(), null).getDirectory());
    File current = new File(System.getProperty("user.dir"));
    for (File dir : new File[] {null, DistributionConfig.DEFAULT_LICENSE_WORKING_DIR, new File(folder.getRoot(), "missing")}) {
      assertEquals(current, checker(dir, null).getDirectory());
    }
    assertTrue(log.contains("[info] Defaulting license-working-dir to current working directory \"" + current + "\".\n"));
    assertTrue(log.contains("missing\" does not exist or is read-only. Defaulting to current working directory"));
  }

  @Test
  public void serialNumbersAreTrimmedAndDeduplicated() {
    // Spaces and the newline are trimmed. For " SN-1 , SN-2 ,SN-1" the second SN-1 is dropped,
    // leaving two entries whose order is not fixed.
    assertEquals("SN-1", checker(" SN-1 \n").getSerialNumber());
    String[] list = checker(" SN-1 , SN-2 ,SN-1").getSerialNumber().split(",");
    assertEquals(new HashSet<String>(Arrays.asList("SN-1", "SN-2")), new HashSet<String>(Arrays.asList(list)));
    assertEquals(2, list.length);
    // "dynamic" on its own turns on dynamic requests. Mixed with a serial number,
    // createSerialNumberArray returns null, and a lone blank gives one empty entry.
    LicenseChecker dynamic = checker(" dynamic ");
    assertTrue(dynamic.requestDynamicSerialNumber());
    assertEquals("dynamic", dynamic.getSerialNumber());
    assertNull(LicenseChecker.createSerialNumberArray("SN-1,dynamic"));
    assertArrayEquals(new String[] {""}, LicenseChecker.createSerialNumberArray(" "));
    // A null serial number and an empty one both end up as the default evaluation serial number.
    assertTrue(LicenseChecker.isDefaultEvaluationSerialNumber(checker(null).getSerialNumber()));
    assertTrue(LicenseChecker.isDefaultEvaluationSerialNumber(new CacheLicenseChecker(null, folder.getRoot(), log, "").getSerialNumber()));
  }

  @Test
  public void hiddenSerialFileIsReadUnlessIgnored() throws Exception {
    File hidden = folder.newFolder(".hidden");
    // The data management file holds SN-1 and SN-2 with a blank line between them. The application
    // cache path is made a folder so reading it fails.
    Files.write(new File(hidden, "vf.gf.dmn-serial-numbers.txt").toPath(), "SN-1\n\n SN-2\n".getBytes());
    new File(hidden, "vf.gf.acn-serial-numbers.txt").mkdir(); // can't be read
    System.setProperty(SystemAdmin.GEMFIRE_HOME_PROPERTY, folder.getRoot().getPath());
    // With gemfire.home set to this folder, a checker with no serial number takes the file's
    // numbers joined by commas. An explicit serial number wins over the file.
    assertEquals("SN-1,SN-2", checker(null).getSerialNumber());
    assertEquals("SN-3", checker("SN-3").getSerialNumber());
    // The unreadable cache file yields the default evaluation serial number instead of an
    // exception.
    assertTrue(LicenseChecker.isDefaultEvaluationSerialNumber(new CacheLicenseChecker(null, folder.getRoot(), log, null).getSerialNumber()));
    // With the ignore property set, the readable file is skipped too.
    System.setProperty(LicenseChecker.IGNORE_HIDDEN_PROPERTY, "true");
    assertTrue(LicenseChecker.isDefaultEvaluationSerialNumber(checker(null).getSerialNumber()));
  }

  @Test
  public void failingListenerIsLoggedAndOthersStillRun() {
    RecordingListener failing = new RecordingListener(true);
    RecordingListener listener = new RecordingListener(false);
    LicenseChecker.addLicenseListener(failing);
    LicenseChecker.addLicenseListener(listener);
    LicenseChecker checker = checker(null);
    // The failing listener was added first, yet the second one still hears acquired. The failure
    // is logged with the method name and the exception message.
    checker.acquireLicense();
    assertEquals(Collections.singletonList("acquired"), listener.calls);
    assertTrue(log.contains(" acquiredLicense threw listener failed on acquired\n"));
    // After removal, only the failing listener hears the release.
    LicenseChecker.removeLicenseListener(listener);
    checker.releaseLicense();
    assertEquals(Arrays.asList("acquired", "released"), failing.calls);
    assertEquals(Collections.singletonList("acquired"), listener.calls);
    LicenseChecker.clearLicenseListeners();
    assertTrue(LicenseChecker.getLicenseListeners().isEmpty());
  }

  @Test
  public void licensePropertiesLeaveOutTheDefaultEvaluationSerialNumber() {
    LicenseChecker evaluation = checker(null);
    // The license is acquired before the properties are read. The evaluation checker sets no
    // serial-number property. For SN-1, serial-number is added while unlicensed stays true.
    evaluation.acquireLicense();
    Properties expected = new Properties();
    expected.setProperty("unlicensed", "true");
    expected.setProperty("component-type", "DATA_MANAGEMENT");
    assertEquals(expected, evaluation.getLicenseProperties());
    LicenseChecker refused = checker("SN-1");
    refused.acquireLicense();
    expected.setProperty("serial-number", "SN-1");
    assertEquals(expected, refused.getLicenseProperties());
  }

  @Test
  public void membershipRequestIsRejectedOnlyForAnotherLicenseState() {
    LicenseChecker checker = checker(null);
    checker.acquireLicense();
    // A null or empty property set passes, and so does an unlicensed peer of another component
    // type. A licensed peer facing this evaluation node is refused.
    checker.checkMembershipRequest(null, null);
    checker.checkMembershipRequest(null, new Properties());
    Properties peer = new Properties();
    peer.setProperty("unlicensed", "true");
    peer.setProperty("component-type", "APPLICATION_CACHE");
    checker.checkMembershipRequest(null, peer);
    peer.setProperty("unlicensed", "false");
    peer.setProperty("serial-number", "SN-1");
    // The message quotes the peer's component short name, its serial number, and self's host:port
    // form.
    String msg = "Could not connect using your Application Cache Node license \"SN-1\" because the existing distributed system node "
        + self + " is using the default evaluation license.";
    try {
      checker.checkMembershipRequest(null, peer);
      fail();
    } catch (LicenseException e) {
      assertEquals(msg, e.getMessage());
    }
    // With annotations on, the message is wrapped in an add marker and a remove marker, each of
    // the three parts ending in a newline.
    System.setProperty(LicenseChecker.ADD_EXPECTED_EXCEPTION_ANNOTATIONS, "true");
    try {
      checker.checkMembershipRequest(null, peer);
      fail();
    } catch (LicenseException e) {
      assertEquals("<ExpectedException action=add>" + msg + "</ExpectedException>\n" + msg + "\n"
          + "<ExpectedException action=remove>" + msg + "</ExpectedException>\n", e.getMessage());
    }
  }

  @Test
  public void alertLevelComesFromItsName() {
    // A level name in lower case is accepted, and logViolation writes at that level. An unknown
    // name gives 1000, the severe code.
    System.setProperty(LicenseChecker.ALERT_LEVEL_PROPERTY, "warning");
    LicenseChecker checker = checker(null);
    checker.logViolation("violation");
    assertTrue(log.contains("[warning] violation\n"));
    System.setProperty(LicenseChecker.ALERT_LEVEL_PROPERTY, "loud");
    assertEquals(1000, checker(null).getAlertLevel());
  }

  @Test
  public void licenseContextIsSetAndCleared() {
    // set is a static call, so the context outlives this test unless clear runs.
    LicenseContext.set(true, "SN-1", ComponentType.SQLFIRE_DATASTORE, null);
    LicenseContext context = LicenseContext.get();
    assertTrue(context.getAcquireLicense());
    assertEquals("SN-1", context.getSerialNumber());
    assertSame(ComponentType.SQLFIRE_DATASTORE, context.getComponentType());
    LicenseContext.clear();
    assertNull(LicenseContext.get());
  }

  @Test
  public void peerOrderSkipsLocatorsAndAdminMembers() {
    InternalDistributedMember a = new InternalDistributedMember("localhost", 1, 10);
    InternalDistributedMember c = new InternalDistributedMember("localhost", 3, 10);
    // The view's kind-12 and kind-11 members are not counted. Of the three kind-10 members, a is
    // first and c is third. self is not in the view and gets 4.
    NetView view = new NetView(new InternalDistributedMember("localhost", 10334, 12), a,
        new InternalDistributedMember("localhost", 7070, 11), new InternalDistributedMember("localhost", 2, 10), c);
    InternalDistributedSystem ids = new InternalDistributedSystem(self, new DistributionManager(new MembershipManager(view)), null);
    // The limiter is an inner class, so it comes from a checker whose system has this view; the
    // helper checkers have no manager.
    LicenseChecker.DefaultUnlicensedPeerLimiter limiter = new ServerLicenseChecker(ids, folder.getRoot(), log, null).new DefaultUnlicensedPeerLimiter();
    assertEquals(1, limiter.calcPeerOrder(a));
    // A fresh member equal to c by host and port finds c's place.
    assertEquals(3, limiter.calcPeerOrder(new InternalDistributedMember("localhost", 3, 10)));
    assertEquals(4, limiter.calcPeerOrder(self));
    // The limit is 3, and the failure message quotes both the count and the limit.
    assertEquals(3, limiter.getUnlicensedPeerLimit());
    assertEquals("The number of peers, 4, exceeds the limit of 3 allowed by the default evaluation license.", limiter.createFailureMessage(4, 3));
  }
}
