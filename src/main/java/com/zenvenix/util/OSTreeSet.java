package com.zenvenix.util;

import com.zenvenix.ClassInfo;

/**
 * A persistent set kept in the elements' natural order.
 */
public class OSTreeSet extends OSHashSet {
  public OSTreeSet() {
  }

  public OSTreeSet(ClassInfo info) {
  }

  protected int compare(Object a, Object b) {
    // Elements must be mutually Comparable, or add throws once the set is not empty.
    return ((Comparable)a).compareTo(b);
  }
}
