package com.zenvenix;

/**
 * A write without update access: to a read-only database or in a read-only transaction.
 */
public class AccessViolationException extends RuntimeException {
  /**
   * The exception is unchecked, so writes need not be wrapped in a try block.
   */
  public AccessViolationException(String message) {
    super(message);
  }
}
