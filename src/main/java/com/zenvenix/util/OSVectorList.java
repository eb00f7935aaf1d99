package com.zenvenix.util;

import com.zenvenix.ClassInfo;

/**
 * A persistent list, as OSVector.
 */
public class OSVectorList extends OSVector {
  /**
   * Adds nothing to OSVector, and the ClassInfo is ignored.
   */
  public OSVectorList() {
  }

  public OSVectorList(ClassInfo info) {
  }
}
