package com.zenvenix.util;

import com.zenvenix.ClassInfo;

/**
 * A persistent map kept in the order of its Float keys.
 */
public class OSTreeMapFloat extends OSHashMap {
  public OSTreeMapFloat() {
  }

  public OSTreeMapFloat(ClassInfo info) {
  }

  protected int compare(Object a, Object b) {
    // Keys must be Float; -0.0f sorts before 0.0f, and NaN sorts last.
    return ((Float)a).compareTo((Float)b);
  }
}
