/*
 * A LicenseListener that records acquired, released and failed-serial-number events in call order
 * and ignores every checked-limit callback; when built with fail true it throws
 * IllegalStateException after recording each event.
 */
package com.obbenix.gemfire.internal.licensing;

import java.util.ArrayList;
import java.util.List;

/** Keeps the license events it is told of; with fail set, throws after keeping each. */
class RecordingListener implements LicenseListener {
  /**
   * Tests compare it directly with the expected order, such as failed, released, acquired.
   */
  final List<String> calls = new ArrayList<String>();
  private final boolean fail;

  RecordingListener(boolean fail) {
    this.fail = fail;
  }

  /**
   * The event is added before the throw, so a failing listener still shows every call it received.
   */
  private void call(String event) {
    calls.add(event);
    if (fail) {
      throw new IllegalStateException("listener failed on " + event);
    }
  }

  public void acquiredLicense() { call("acquired"); }
  public void releasedLicense() { call("released"); }
  public void serialNumberFailed(String serialNumber) { call("failed " + serialNumber); }
  public void checkedPeerLimit(boolean withinLimit, int peerCount, int peerLimit) {}
  public void checkedBridgeEnabled(boolean enabled) {}
  public void checkedUnlimitedClients(boolean unlimited) {}
  public void checkedWanEnabled(boolean enabled) {}
  public void checkedClientLimit(boolean withinLimit, int clientCount, int clientLimit) {}
}
