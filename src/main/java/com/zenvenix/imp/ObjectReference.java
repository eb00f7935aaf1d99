package com.zenvenix.imp;

/**
 * Names a stored object (its database and id, with its type code and element count), an
 * immediate wrapper value, or null. References to the same object are equal.
 */
public class ObjectReference {
  /**
   * NULL has neither a database nor a value, and its type code is 0.
   */
  public static final ObjectReference NULL = new ObjectReference(null);

  Database database;
  long oid;
  int typeCode;
  int elementCount;
  Object value;

  /**
   * value stays null, so a reference made here is never immediate.
   */
  ObjectReference(Database database, long oid, int typeCode, int elementCount) {
    this.database = database;
    this.oid = oid;
    this.typeCode = typeCode;
    this.elementCount = elementCount;
  }

  /**
   * An immediate reference holding a wrapper value; null gives the null reference.
   */
  ObjectReference(Object value) {
    this.value = value;
    // A non-null value that is not a wrapper still counts as immediate, but gets type code 0.
    typeCode = value == null ? 0 : Utilities.getPrimitiveOrWrapperTypeCode(value.getClass());
  }

  public boolean isNull() {
    return database == null && value == null;
  }

  public boolean isImmediate() {
    return value != null;
  }

  /**
   * The type code; 0 for null.
   */
  public int getAFTypeCode() {
    return typeCode;
  }

  /**
   * The length of an array or a String.
   */
  public int getArrayElementCount() {
    return elementCount;
  }

  /**
   * Stored references compare only by database identity and id, so a MutatingObjRef equals the
   * reference it copies. Immediates compare by value, so Integer 1 and Long 1 differ.
   */
  public boolean equals(Object o) {
    if (!(o instanceof ObjectReference))
      return false;
    ObjectReference r = (ObjectReference)o;
    if (database != null)
      return database == r.database && oid == r.oid;
    return r.database == null && (value == null ? r.value == null : value.equals(r.value));
  }

  public int hashCode() {
    // Consistent with equals: a stored reference hashes its id alone, folding 64 bits into 32 (oid
    // 1 gives 1).
    return database != null ? (int)(oid ^ (oid >>> 32)) : value == null ? 0 : value.hashCode();
  }

  public String toString() {
    return ObjRefUtils.typedOIDString(this);
  }
}
