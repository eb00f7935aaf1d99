package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;

/**
 * The base class of persistence-capable classes made at run time; it adds no stored fields.
 */
public class DynamicPersistent implements IPersistent, java.io.Serializable {
  public DynamicPersistent() {
  }

  /**
   * The ClassInfo is ignored, so both constructors build the same object.
   */
  public DynamicPersistent(ClassInfo info) {
  }

  /**
   * The class name and the values of the public fields.
   */
  public String toString() {
    StringBuffer b = new StringBuffer(getClass().getName()).append('{');
    java.lang.reflect.Field[] fields = getClass().getFields();
    for (int i = 0; i < fields.length; i++)
      try {
        // Only public fields are listed, inherited ones included; a field that cannot be read is
        // skipped.
        b.append(i > 0 ? ", " : "").append(fields[i].getName()).append('=').append(fields[i].get(this));
      } catch (IllegalAccessException e) {
      }
    return b.append('}').toString();
  }
}
