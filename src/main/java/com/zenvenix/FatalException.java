package com.zenvenix;

/**
 * An error after which the session cannot go on.
 */
public class FatalException extends RuntimeException {
  /**
   * FatalInternalException extends this, so catching this catches both.
   */
  public FatalException(String message) {
    super(message);
  }
}
