package com.zenvenix;

/**
 * No root of that name.
 */
public class DatabaseRootNotFoundException extends RuntimeException {
  /**
   * Unchecked; carries only a message, no cause.
   */
  public DatabaseRootNotFoundException(String message) {
    super(message);
  }
}
