package com.zenvenix;

/**
 * A database could not be upgraded, or does not require upgrading.
 */
public class DatabaseUpgradeException extends RuntimeException {
  /**
   * One class for both cases; callers tell them apart only by the message.
   */
  public DatabaseUpgradeException(String message) {
    super(message);
  }
}
