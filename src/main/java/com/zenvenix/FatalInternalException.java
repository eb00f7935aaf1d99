package com.zenvenix;

/**
 * An internal error of the engine, such as a damaged database file.
 */
public class FatalInternalException extends FatalException {
  /**
   * check throws this after printing every problem it found.
   */
  public FatalInternalException(String message) {
    super(message);
  }
}
