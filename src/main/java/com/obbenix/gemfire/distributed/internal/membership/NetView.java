/*
 * Membership list in the order the members are passed. Being an ArrayList, it can still be changed
 * after construction.
 */
package com.obbenix.gemfire.distributed.internal.membership;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * NetView is a view of the distributed system's members, in view order.
 *
 */
public class NetView extends ArrayList<InternalDistributedMember> {
  private static final long serialVersionUID = 1L;

  public NetView(final InternalDistributedMember... members) {
    super(Arrays.asList(members));
  }
}
