package com.zenvenix.util;

import com.zenvenix.ClassInfo;

/**
 * A persistent map kept in the order of its Integer keys.
 */
public class OSTreeMapInteger extends OSHashMap {
  public OSTreeMapInteger() {
  }

  public OSTreeMapInteger(ClassInfo info) {
  }

  protected int compare(Object a, Object b) {
    // Keys must be Integer. Another type throws ClassCastException once the map is not empty.
    return ((Integer)a).compareTo((Integer)b);
  }
}
