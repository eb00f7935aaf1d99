package com.zenvenix;

/**
 * A base class for persistence-capable classes; it adds no stored fields. Its subclasses can be
 * copied by value (serialized).
 */
public class Persistent implements IPersistent, java.io.Serializable {
  public Persistent() {
  }

  /**
   * The ClassInfo is ignored; generated create methods call a constructor of this shape.
   */
  public Persistent(ClassInfo info) {
  }
}
