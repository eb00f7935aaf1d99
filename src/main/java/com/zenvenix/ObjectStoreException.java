package com.zenvenix;

/**
 * A call the engine cannot carry out in the present state, such as a transaction begun inside
 * another.
 */
public class ObjectStoreException extends RuntimeException {
  /**
   * Transaction.begin and current throw this when the transaction state does not allow the call.
   */
  public ObjectStoreException(String message) {
    super(message);
  }
}
