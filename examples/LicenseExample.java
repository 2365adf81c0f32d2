/*
 * Runs one node through the license life cycle. It builds a two-member system, registers a
 * listener, acquires the default evaluation license through a ServerLicenseChecker, and prints the
 * properties it would send to peers. It then checks a licensed peer and an evaluation peer, and
 * finally releases the license.
 */
import com.obbenix.gemfire.LicenseException;
import com.obbenix.gemfire.distributed.internal.DistributionConfig;
import com.obbenix.gemfire.distributed.internal.DistributionManager;
import com.obbenix.gemfire.distributed.internal.InternalDistributedSystem;
import com.obbenix.gemfire.distributed.internal.MembershipManager;
import com.obbenix.gemfire.distributed.internal.membership.InternalDistributedMember;
import com.obbenix.gemfire.distributed.internal.membership.NetView;
import com.obbenix.gemfire.internal.LogWriterImpl;
import com.obbenix.gemfire.internal.PureLogWriter;
import com.obbenix.gemfire.internal.licensing.LicenseChecker;
import com.obbenix.gemfire.internal.licensing.LicenseListener;
import com.obbenix.gemfire.internal.licensing.ServerLicenseChecker;

import java.util.Properties;

/**
 * A node of a distributed system acquires its license with LicenseChecker, tells its peers about
 * it, and accepts or rejects their membership requests.
 * Run: java -cp target/classes examples/LicenseExample.java
 */
public class LicenseExample {
  public static void main(String[] args) {
    // this node and a peer, both cache members (vm kind 10)
    InternalDistributedMember self = new InternalDistributedMember("localhost", 40404, 10);
    InternalDistributedMember peer = new InternalDistributedMember("localhost", 40405, 10);
    // The view holds self and then the peer, both of kind 10. The checker's peer limiter counts
    // members from this view through the DistributionManager.
    MembershipManager membership = new MembershipManager(new NetView(self, peer));
    InternalDistributedSystem system = new InternalDistributedSystem(self,
        new DistributionManager(membership), new DistributionConfig(DistributionConfig.DEFAULT_LICENSE_SERVER_TIMEOUT));

    // LicenseChecker keeps its listeners statically, so this one stays registered for the rest of
    // the run. It must be added before acquireLicense to hear the acquired event. A listener that
    // throws is logged, and the others still run.
    LicenseChecker.addLicenseListener(new LicenseListener() {
      public void acquiredLicense() { System.out.println("listener: acquired license"); }
      public void releasedLicense() { System.out.println("listener: released license"); }
      public void serialNumberFailed(String serialNumber) { System.out.println("listener: failed " + serialNumber); }
      public void checkedPeerLimit(boolean withinLimit, int peerCount, int peerLimit) {}
      public void checkedBridgeEnabled(boolean enabled) {}
      public void checkedUnlimitedClients(boolean unlimited) {}
      public void checkedWanEnabled(boolean enabled) {}
      public void checkedClientLimit(boolean withinLimit, int clientCount, int clientLimit) {}
    });

    // no serial number: the node runs on the default evaluation license
    LicenseChecker checker = new ServerLicenseChecker(system, DistributionConfig.DEFAULT_LICENSE_WORKING_DIR,
        new PureLogWriter(LogWriterImpl.INFO_LEVEL), null);
    checker.acquireLicense();
    // With no serial number this prints only unlicensed=true and component-type=DATA_MANAGEMENT.
    // The default evaluation serial number is left out.
    System.out.println("license properties: " + checker.getLicenseProperties());

    // This peer reports itself licensed, which differs from this node's evaluation state. So
    // checkMembershipRequest throws LicenseException, and the catch prints the message.
    Properties licensedPeer = new Properties();
    licensedPeer.setProperty(LicenseChecker.PROPERTY_UNLICENSED, "false");
    licensedPeer.setProperty(LicenseChecker.PROPERTY_COMPONENT_TYPE, "DATA_MANAGEMENT");
    licensedPeer.setProperty(LicenseChecker.PROPERTY_SERIAL_NUMBER, "PEER-SERIAL-NUMBER");
    try {
      checker.checkMembershipRequest(peer, licensedPeer);
    } catch (LicenseException e) {
      System.out.println("rejected: " + e.getMessage());
    }

    // This peer is unlicensed like this node, so the request passes and needs no try. As the tests
    // show, a different component type would pass too.
    Properties evaluationPeer = new Properties();
    evaluationPeer.setProperty(LicenseChecker.PROPERTY_UNLICENSED, "true");
    evaluationPeer.setProperty(LicenseChecker.PROPERTY_COMPONENT_TYPE, "DATA_MANAGEMENT");
    checker.checkMembershipRequest(peer, evaluationPeer);
    System.out.println("accepted: " + peer + " on the default evaluation license");

    // Releasing the license calls the listener's releasedLicense.
    checker.releaseLicense();
  }
}
