package com.zenvenix.util.query;

/**
 * A query expression that cannot be parsed, or names a field or class that does not exist.
 */
public class QueryException extends RuntimeException {
  /**
   * Unchecked. It is also thrown during evaluation when two values cannot be ordered.
   */
  public QueryException(String message) {
    super(message);
  }
}
