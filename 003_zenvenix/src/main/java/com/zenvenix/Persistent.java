package com.zenvenix;

/**
 * A base class for persistence-capable classes; it adds no stored fields.
 */
public class Persistent implements IPersistent {
  public Persistent() {
  }

  public Persistent(ClassInfo info) {
  }
}
