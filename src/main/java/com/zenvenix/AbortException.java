package com.zenvenix;

/**
 * A transaction was aborted; the caller may begin a new one.
 */
public class AbortException extends RuntimeException {
  /**
   * The exception is unchecked, so callers need not declare it.
   */
  public AbortException(String message) {
    super(message);
  }
}
