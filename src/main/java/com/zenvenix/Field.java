package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;

/**
 * A persistent field of a class: its name and type code (1 byte, 2 char, 3 short, 4 int, 5 long,
 * 6 float, 7 double, 8 boolean, 9 String, 12 class, 13 interface, 14 array). The generated
 * ClassInfo classes call the static factories.
 */
public class Field {
  /**
   * Indexed by type code: slot 0 is null and slots 1 to 9 match codes 1 to 9. Codes 12 to 14 fall
   * past the end, so typeName is valid only for 1 to 9.
   */
  private static final String[] typeNames = { null, "byte", "char", "short", "int", "long",
    "float", "double", "boolean", "java.lang.String" };

  private String name;
  private byte type;
  private boolean indexable;
  /**
   * -1 marks not embedded; isEmbedded treats any length of 0 or more as embedded.
   */
  private int embeddedLength = -1;

  public Field(String name, int type) {
    this.name = name;
    // Narrowed to a byte; every code up to 14 fits without loss.
    this.type = (byte)type;
  }

  public static Field createByte(String name) { return new Field(name, 1); }
  public static Field createChar(String name) { return new Field(name, 2); }
  public static Field createShort(String name) { return new Field(name, 3); }
  public static Field createInt(String name) { return new Field(name, 4); }
  public static Field createLong(String name) { return new Field(name, 5); }
  public static Field createFloat(String name) { return new Field(name, 6); }
  public static Field createDouble(String name) { return new Field(name, 7); }
  public static Field createBoolean(String name) { return new Field(name, 8); }
  public static Field createString(String name) { return new Field(name, 9); }
  public static Field createClass(String name, String className) { return new ClassField(name, 12, className); }
  public static Field createInterface(String name, String className) { return new ClassField(name, 13, className); }

  public static Field createByteArray(String name, int dims) { return new ArrayField(name, 1, null, dims); }
  public static Field createCharArray(String name, int dims) { return new ArrayField(name, 2, null, dims); }
  public static Field createShortArray(String name, int dims) { return new ArrayField(name, 3, null, dims); }
  public static Field createIntArray(String name, int dims) { return new ArrayField(name, 4, null, dims); }
  public static Field createLongArray(String name, int dims) { return new ArrayField(name, 5, null, dims); }
  public static Field createFloatArray(String name, int dims) { return new ArrayField(name, 6, null, dims); }
  public static Field createDoubleArray(String name, int dims) { return new ArrayField(name, 7, null, dims); }
  public static Field createBooleanArray(String name, int dims) { return new ArrayField(name, 8, null, dims); }
  public static Field createStringArray(String name, int dims) { return new ArrayField(name, 9, null, dims); }
  public static Field createClassArray(String name, String className, int dims) { return new ArrayField(name, 12, className, dims); }

  /**
   * Returns this so generated code can chain it onto the factory call and keep the Field on the
   * stack.
   */
  public Field makeIndexable() {
    indexable = true;
    return this;
  }

  /**
   * Stores the value inside the object, in room for length elements, rather than as a reference.
   */
  public Field makeEmbedded(int length) {
    // A negative length leaves the field not embedded; returns this for chaining.
    embeddedLength = length;
    return this;
  }

  public boolean isIndexable() {
    return indexable;
  }

  public boolean isEmbedded() {
    return embeddedLength >= 0;
  }

  public int getEmbeddedLength() {
    return embeddedLength;
  }

  public String getName() {
    return name;
  }

  public byte getType() {
    return type;
  }

  /**
   * The Java name of the field's type: int, java.lang.String, a.b.C, int[][].
   */
  public String getTypeName() {
    return typeName(type);
  }

  protected static String typeName(int type) {
    return typeNames[type];
  }

  /**
   * The type code of a primitive or String type name; 0 for any other.
   */
  static int typeCode(String typeName) {
    // Starts at 1 because slot 0 is null and calling equals on it would throw. For example, "int"
    // gives 4 and "java.lang.String" gives 9; a null name matches nothing and gives 0.
    for (int i = 1; i < typeNames.length; i++)
      if (typeNames[i].equals(typeName))
        return i;
    // Names such as a.b.C or int[] also give 0.
    return 0;
  }
}
