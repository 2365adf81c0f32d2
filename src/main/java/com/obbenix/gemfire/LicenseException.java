/*
 * Unchecked, message-only exception that checkMembershipRequest throws when a peer's license state
 * differs from this node's.
 */
package com.obbenix.gemfire;

/**
 * LicenseException is thrown when a license term is violated, such as a
 * member joining with a license state that differs from the system's.
 *
 */
public class LicenseException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public LicenseException(String message) {
    super(message);
  }
}
