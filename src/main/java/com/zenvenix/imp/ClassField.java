package com.zenvenix.imp;

import com.zenvenix.Field;

/**
 * A field that refers to an instance of a class or interface.
 */
public class ClassField extends Field {
  private String className;

  public ClassField(String name, int type, String className) {
    super(name, type);
    this.className = className;
  }

  public String getClassName() {
    return className;
  }

  /**
   * The type name is the referenced class's name, whatever the type code.
   */
  public String getTypeName() {
    return className;
  }
}
