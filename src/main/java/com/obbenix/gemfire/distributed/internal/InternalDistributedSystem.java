/*
 * Groups what licensing needs from a connected node: its own member, its DistributionManager and
 * its DistributionConfig, all fixed at construction.
 */
package com.obbenix.gemfire.distributed.internal;

import com.obbenix.gemfire.distributed.internal.membership.InternalDistributedMember;

/**
 * InternalDistributedSystem is this node's connection to a distributed
 * system: its own member, its DistributionManager and its configuration.
 *
 */
public class InternalDistributedSystem {
  private final InternalDistributedMember member;
  private final DistributionManager distributionManager;
  private final DistributionConfig config;

  /**
   * No argument is checked. The tests pass a null manager or config where their path never reads
   * it, and a null config makes the engine use the default timeout.
   */
  public InternalDistributedSystem(final InternalDistributedMember member, final DistributionManager distributionManager, final DistributionConfig config) {
    this.member = member;
    this.distributionManager = distributionManager;
    this.config = config;
  }

  public InternalDistributedMember getDistributedMember() {
    return this.member;
  }

  public DistributionManager getDistributionManager() {
    return this.distributionManager;
  }

  public DistributionConfig getConfig() {
    return this.config;
  }
}
