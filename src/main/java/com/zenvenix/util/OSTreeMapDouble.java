package com.zenvenix.util;

import com.zenvenix.ClassInfo;

/**
 * A persistent map kept in the order of its Double keys.
 */
public class OSTreeMapDouble extends OSHashMap {
  public OSTreeMapDouble() {
  }

  public OSTreeMapDouble(ClassInfo info) {
  }

  protected int compare(Object a, Object b) {
    // Keys must be Double; -0.0 sorts before 0.0, and NaN sorts last.
    return ((Double)a).compareTo((Double)b);
  }
}
