package com.obbenix.gemfire.internal.licensing;

import com.obbenix.gemfire.distributed.internal.membership.InternalDistributedMember;

/**
 * UnlicensedPeerLimiter is an optional strategy which handles calculating
 * peer location for optional unlicensed limits on peer counts.
 *
 */
public interface UnlicensedPeerLimiter {
  
  /**
   * Calculates and returns the ordinal location of a member in the system.
   * @param peerMember
   * @return the ordinal location of a member in the system.
   */
  public int calcPeerOrder(final InternalDistributedMember peerMember);
  
  /**
   * Returns the limit for unlicensed peers.
   * @return the limit for unlicensed peers.
   */
   public int getUnlicensedPeerLimit();
   
  /**
   * Creates the message for peers that are over the limit allowed.
   * @param peerCount
   * @param unlicensedLimit
   */
  public String createFailureMessage(final int peerCount, final int unlicensedLimit);
}
