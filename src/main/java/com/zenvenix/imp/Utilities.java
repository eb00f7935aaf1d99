package com.zenvenix.imp;

/**
 * Class names, signatures and type codes. Type codes: 0 null; the primitive element codes 2 byte,
 * 4 short, 6 int, 8 long, 11 boolean, 12 char, 13 float, 14 double; 16 a String's characters;
 * 17 Object; 101 more than a primitive's code for its wrapper held as an immediate; 1000 and up the
 * classes of a database's schema; (d << 16) | e an array of d dimensions of element code e, a
 * String being (1 << 16) | 16.
 */
public class Utilities {
  /**
   * primitiveCodes, primitiveClasses, wrapperClasses and primitiveSignatures are parallel: index i
   * in each names the same primitive, so their orders must match.
   */
  static final int[] primitiveCodes = { 2, 4, 6, 8, 11, 12, 13, 14 };
  static final Class[] primitiveClasses = { Byte.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE,
    Boolean.TYPE, Character.TYPE, Float.TYPE, Double.TYPE };
  static final Class[] wrapperClasses = { Byte.class, Short.class, Integer.class, Long.class,
    Boolean.class, Character.class, Float.class, Double.class };
  static final String primitiveSignatures = "BSIJZCFD";
  /**
   * (1 << 16) | 16 = 65552.
   */
  static final int STRING = (1 << 16) | 16;

  private static ByteArrayClassLoader classLoader;

  /**
   * The loader of the classes made at run time; it delegates to the context class loader.
   */
  public static synchronized ByteArrayClassLoader getClassLoader() {
    if (classLoader == null) {
      // The loader is made once, from the first caller's context loader, and kept for every later
      // caller.
      ClassLoader parent = Thread.currentThread().getContextClassLoader();
      classLoader = new ByteArrayClassLoader(parent != null ? parent : Utilities.class.getClassLoader());
    }
    return classLoader;
  }

  /**
   * Finds a class by its Java name (a.b.C, int, [La.b.C;), among those made at run time too.
   */
  public static Class findClass(String className) throws ClassNotFoundException {
    // Class.forName does not find primitive names like int, so they are matched here.
    for (int i = 0; i < primitiveClasses.length; i++)
      if (primitiveClasses[i].getName().equals(className))
        return primitiveClasses[i];
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    if (context != null)
      try {
        // false leaves the class uninitialized.
        return Class.forName(className, false, context);
      } catch (ClassNotFoundException e) {
        // maybe made at run time
      }
    return Class.forName(className, false, getClassLoader());
  }

  /**
   * The Java name of an array class: makeArrayClassName("a.b.C", 2) is [[La.b.C;.
   */
  public static String makeArrayClassName(String elementTypeName, int dimensions) {
    if (dimensions == 0)
      return elementTypeName;
    String element = primitiveSignature(elementTypeName);
    if (element == null)
      element = elementTypeName.startsWith("[") ? elementTypeName : "L" + elementTypeName + ";";
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < dimensions; i++)
      b.append('[');
    return b.append(element).toString();
  }

  private static String primitiveSignature(String name) {
    for (int i = 0; i < primitiveClasses.length; i++)
      if (primitiveClasses[i].getName().equals(name))
        return primitiveSignatures.substring(i, i + 1);
    return null;
  }

  /**
   * The type signature of a class name: I, La/b/C;, [La/b/C;.
   */
  public static String getClassNameSignature(String className) {
    String p = primitiveSignature(className);
    if (p != null)
      return p;
    // An array name is already a signature, so only its dots change: [La.b.C; becomes [La/b/C;.
    if (className.startsWith("["))
      return className.replace('.', '/');
    return "L" + getClassVMName(className) + ";";
  }

  public static String getClassSignature(Class cls) {
    return getClassNameSignature(cls.getName());
  }

  public static String getClassVMName(String className) {
    return className.replace('.', '/');
  }

  public static Class getArrayClassElementType(Class arrayClass) {
    while (arrayClass.isArray())
      arrayClass = arrayClass.getComponentType();
    return arrayClass;
  }

  public static int getArrayClassDimensions(Class arrayClass) {
    int dims = 0;
    for (; arrayClass.isArray(); arrayClass = arrayClass.getComponentType())
      dims++;
    return dims;
  }

  public static Class getArrayElementType(Object array) {
    return getArrayClassElementType(array.getClass());
  }

  /**
   * The element code of a primitive class, or the immediate code of a wrapper class; 0 for any
   * other class.
   */
  public static int getPrimitiveOrWrapperTypeCode(Class cls) {
    // Integer.TYPE gives 6, and Integer.class gives 6 + 101 = 107.
    for (int i = 0; i < primitiveCodes.length; i++) {
      if (cls == primitiveClasses[i])
        return primitiveCodes[i];
      if (cls == wrapperClasses[i])
        return primitiveCodes[i] + 101;
    }
    return 0;
  }

  public static boolean isPrimitiveWrapperInstance(Object object) {
    return object != null && getPrimitiveOrWrapperTypeCode(object.getClass()) > 100;
  }

  public static boolean isPrimitiveTypeCode(int typeCode) {
    for (int i = 0; i < primitiveCodes.length; i++)
      if (typeCode == primitiveCodes[i])
        return true;
    return false;
  }

  public static boolean isPrimitiveOrWrapperTypeCode(int typeCode) {
    // Wrapper codes run from 103 (Byte) to 115 (Double).
    return isPrimitiveTypeCode(typeCode) || typeCode > 100 && typeCode < 1000 && isPrimitiveTypeCode(typeCode - 101);
  }

  public static boolean isStringTypeCode(int typeCode) {
    return typeCode == STRING;
  }

  public static int getStringTypeCode() {
    return STRING;
  }

  /**
   * True for arrays; a String is not one, though its code has the array form.
   */
  public static boolean isArrayTypeCode(int typeCode) {
    // The unsigned shift reads the dimension count. A String, 65552, has one dimension but is not
    // an array; String[] is (2 << 16) | 16.
    return (typeCode >>> 16) > 0 && typeCode != STRING;
  }

  public static int arrayElementTypeCode(int arrayTypeCode) {
    // The low 16 bits hold the element code: (2 << 16) | 6 has element 6 and 2 dimensions, which
    // is int[][].
    return arrayTypeCode & 0xFFFF;
  }

  public static int arrayDimensions(int arrayTypeCode) {
    return arrayTypeCode >>> 16;
  }
}
