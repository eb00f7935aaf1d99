package com.zenvenix.util;

import com.zenvenix.ClassInfo;

/**
 * A persistent map kept in the order of its Long keys.
 */
public class OSTreeMapLong extends OSHashMap {
  public OSTreeMapLong() {
  }

  public OSTreeMapLong(ClassInfo info) {
  }

  protected int compare(Object a, Object b) {
    // Keys must be Long. Another type throws ClassCastException once the map is not empty.
    return ((Long)a).compareTo((Long)b);
  }
}
