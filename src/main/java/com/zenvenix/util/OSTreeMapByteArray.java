package com.zenvenix.util;

import com.zenvenix.ClassInfo;

import java.util.Arrays;

/**
 * A persistent map kept in the order of its byte[] keys, compared byte by byte; keys are equal
 * when their contents are.
 */
public class OSTreeMapByteArray extends OSHashMap {
  public OSTreeMapByteArray() {
  }

  public OSTreeMapByteArray(ClassInfo info) {
  }

  protected int compare(Object a, Object b) {
    // Bytes compare as signed values, and an array that is a prefix of another sorts first.
    return Arrays.compare((byte[])a, (byte[])b);
  }

  protected boolean sameKey(Object a, Object b) {
    // byte[] equals is identity, so without this an equal copy would be added as a new key.
    return Arrays.equals((byte[])a, (byte[])b);
  }
}
