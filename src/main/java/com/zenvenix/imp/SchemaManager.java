package com.zenvenix.imp;

import com.zenvenix.ClassNotRegisteredException;

import java.util.Enumeration;

/**
 * The schema of the session's open database: type codes of classes, and their names.
 */
public class SchemaManager {
  private ObjectManager om;

  SchemaManager(ObjectManager om) {
    this.om = om;
  }

  private Schema schema() {
    // Uses the same first open database as ObjectManager.database().
    Enumeration e = om.openDatabases();
    if (!e.hasMoreElements())
      throw new com.zenvenix.ObjectStoreException("No database is open");
    return ((Database)e.nextElement()).schema();
  }

  /**
   * The code of a class, entering it into the schema if need be (stored at commit).
   */
  public synchronized int getClassAFTypeCode(Class cls) {
    return schema().codeOf(cls);
  }

  /**
   * The code a value of the type is stored under; this engine keeps no other.
   */
  public int getDefaultAVTypeCode(int typeCode) {
    // Always returns its argument unchanged.
    return typeCode;
  }

  public String getTypeName(int typeCode) {
    return schema().typeName(typeCode);
  }

  /**
   * Makes sure the class of a type code is known and can be loaded.
   */
  public void noteAFTypeCode(int typeCode) {
    String name = getTypeName(typeCode);
    try {
      // Code 0 names "null" and a code missing from the schema names "unknown". Both are reported
      // as not registered rather than looked up.
      if (typeCode == 0 || name.equals("unknown"))
        throw new ClassNotFoundException("type code " + typeCode);
      Utilities.findClass(name);
    } catch (ClassNotFoundException e) {
      // Only the message of the ClassNotFoundException is carried over.
      throw new ClassNotRegisteredException(e.getMessage());
    }
  }
}
