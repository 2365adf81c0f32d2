/*
 * Wraps a fixed NetView. getView returns the same list object every time, so a change made to it
 * is seen by every later caller.
 */
package com.obbenix.gemfire.distributed.internal;

import com.obbenix.gemfire.distributed.internal.membership.NetView;

/**
 * MembershipManager holds the current view of the distributed system's
 * membership.
 *
 */
public class MembershipManager {
  private final NetView view;

  public MembershipManager(final NetView view) {
    this.view = view;
  }

  public NetView getView() {
    return this.view;
  }
}
