package com.zenvenix.imp;

/**
 * Questions about references.
 */
public class ObjRefUtils {
  public static boolean isNull(ObjectReference ref) {
    return ref == null || ref.isNull();
  }

  /**
   * True when the object was destroyed, or never stored.
   */
  public static boolean isDestroyed(ObjectReference ref) {
    // A null or immediate reference has no database, so it is never reported destroyed.
    return ref != null && ref.database != null && !ref.database.exists(ref.oid);
  }

  /**
   * The Java class name of the referenced object.
   */
  public static String typeString(ObjectReference ref) {
    if (isNull(ref))
      return "null";
    if (ref.isImmediate())
      return ref.value.getClass().getName();
    // A stored object's type name comes from its own database's schema, since codes from 1000
    // differ between databases.
    return ref.database.schema().typeName(ref.typeCode);
  }

  /**
   * The type and id of the referenced object (x.Person#12), or an immediate's value.
   */
  public static String typedOIDString(ObjectReference ref) {
    if (isNull(ref))
      return "null";
    if (ref.isImmediate())
      return String.valueOf(ref.value);
    return typeString(ref) + "#" + ref.oid;
  }
}
