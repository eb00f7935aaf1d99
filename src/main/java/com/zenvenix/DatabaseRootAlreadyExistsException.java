package com.zenvenix;

/**
 * A root of that name exists already.
 */
public class DatabaseRootAlreadyExistsException extends RuntimeException {
  /**
   * Unchecked, as a RuntimeException; callers need not declare it.
   */
  public DatabaseRootAlreadyExistsException(String message) {
    super(message);
  }
}
