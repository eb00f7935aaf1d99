package com.zenvenix;

/**
 * Thrown when no ClassInfo is registered for a class and none can be loaded.
 */
public class ClassNotRegisteredException extends RuntimeException {
  /**
   * Carries only a message; no cause constructor is offered.
   */
  public ClassNotRegisteredException(String message) {
    super(message);
  }
}
