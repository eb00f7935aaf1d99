package com.zenvenix.util;

import com.zenvenix.ClassInfo;

/**
 * A persistent map kept in the order of its String keys.
 */
public class OSTreeMapString extends OSHashMap {
  public OSTreeMapString() {
  }

  public OSTreeMapString(ClassInfo info) {
  }

  protected int compare(Object a, Object b) {
    // Orders by UTF-16 code units, so "B" sorts before "a".
    return ((String)a).compareTo((String)b);
  }
}
