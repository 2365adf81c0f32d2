/*
 * Holds this node's MembershipManager and a CancelCriterion. Licensing reaches the membership view
 * through getMembershipManager.
 */
package com.obbenix.gemfire.distributed.internal;

import com.obbenix.gemfire.CancelCriterion;

/**
 * DistributionManager runs this node's part of the distributed system.
 *
 */
public class DistributionManager {
  /**
   * Created with the manager and returned unchanged by every call.
   */
  private final CancelCriterion cancelCriterion = new CancelCriterion();
  private final MembershipManager membershipManager;

  public DistributionManager(final MembershipManager membershipManager) {
    this.membershipManager = membershipManager;
  }

  public CancelCriterion getCancelCriterion() {
    return this.cancelCriterion;
  }

  public MembershipManager getMembershipManager() {
    return this.membershipManager;
  }
}
