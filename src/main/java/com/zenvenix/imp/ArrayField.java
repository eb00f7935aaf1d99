package com.zenvenix.imp;

import com.zenvenix.Field;

/**
 * A field holding an array: the element type code, the element class for arrays of objects, and
 * the number of dimensions.
 */
public class ArrayField extends Field {
  private byte elementType;
  private String elementClassName;
  private int dimensions;

  public ArrayField(String name, int elementType, String elementClassName, int dimensions) {
    // Every array field reports Field type 14, whatever its element type.
    super(name, 14);
    this.elementType = (byte)elementType;
    this.elementClassName = elementClassName;
    this.dimensions = dimensions;
  }

  public byte getElementType() {
    return elementType;
  }

  public String getElementClassName() {
    return elementClassName;
  }

  public int getDimensions() {
    return dimensions;
  }

  /**
   * The number of elements stored inside the object for an embedded array.
   */
  public int getEmbeddedElementCount() {
    return getEmbeddedLength();
  }

  public String getTypeName() {
    // An element class name, when there is one, is used instead of the element type's name:
    // java.lang.String with 2 dimensions gives java.lang.String[][].
    StringBuffer name = new StringBuffer(elementClassName != null ? elementClassName : typeName(elementType));
    for (int i = 0; i < dimensions; i++)
      name.append("[]");
    return name.toString();
  }
}
