package com.zenvenix;

/**
 * A commit was interrupted; the database must be opened for update, which recovers it.
 */
public class DatabaseNeedsRecoveryException extends RuntimeException {
  /**
   * Opening READONLY does not recover, so callers reopen with UPDATE.
   */
  public DatabaseNeedsRecoveryException(String message) {
    super(message);
  }
}
