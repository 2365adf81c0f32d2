/*
 * Identifies a member by host and port. The vm kind travels with it but takes no part in equality,
 * so two members at the same address are equal whatever their kinds.
 */
package com.obbenix.gemfire.distributed.internal.membership;

/**
 * InternalDistributedMember identifies a member of the distributed system by
 * its host and port; its vm kind tells what sort of member it is.
 *
 */
public class InternalDistributedMember {
  private final String host;
  private final int port;
  private final int vmKind;

  public InternalDistributedMember(final String host, final int port, final int vmKind) {
    this.host = host;
    this.port = port;
    this.vmKind = vmKind;
  }

  public int getVmKind() {
    return this.vmKind;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof InternalDistributedMember)) {
      return false;
    }
    InternalDistributedMember member = (InternalDistributedMember) other;
    return this.port == member.port && this.host.equals(member.host);
  }

  @Override
  public int hashCode() {
    // Uses only host and port, matching equals. The tests rely on this when they look up a member
    // with a fresh object that has the same host and port.
    return this.host.hashCode() * 31 + this.port;
  }

  @Override
  public String toString() {
    return this.host + ":" + this.port;
  }
}
