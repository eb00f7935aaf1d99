package com.zenvenix;

/**
 * No database file at the path.
 */
public class DatabaseNotFoundException extends RuntimeException {
  /**
   * Unchecked, as a RuntimeException, so callers need not declare it.
   */
  public DatabaseNotFoundException(String message) {
    super(message);
  }
}
