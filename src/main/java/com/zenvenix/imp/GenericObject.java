package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;

import java.util.Vector;

/**
 * A stored object seen by value: a copy of its stored bytes, read and written through field
 * numbers (1-based, as in ClassInfo.getFields()) of any of its class levels. store writes the
 * copy back in the current transaction.
 */
public class GenericObject {
  private Database database;
  private ObjectReference ref;
  private byte[] data;
  private int type;
  private int count;

  private GenericObject(ObjectReference ref) {
    this.database = ref.database;
    this.ref = ref;
  }

  public static GenericObject allocate(ObjectManager om, ObjectReference ref) {
    if (ref == null || ref.database == null)
      throw new com.zenvenix.ObjectStoreException("Not a stored object");
    GenericObject go = new GenericObject(ref);
    go.fetch();
    return go;
  }

  /**
   * Copies the stored bytes, after the changes made to the Java object are written back.
   */
  public void fetch() {
    synchronized (database.om) {
      database.checkOpen();
      database.writeBack();
      // Reads the record only after writeBack, so unsaved changes to the Java object are in the
      // copy.
      Database.Record r = (Database.Record)database.state.records.get(new Long(ref.oid));
      if (r == null)
        throw new com.zenvenix.ObjectStoreException("Object " + ref.oid + " was destroyed");
      // A clone, so setters change only this copy until store is called.
      data = (byte[])r.data.clone();
      type = r.type;
      count = r.count;
    }
  }

  /**
   * Stores the bytes in place of the object's (the where argument, a segment, must be null: the
   * object stays where it is), and reloads its Java object.
   */
  public void store(Object where) {
    synchronized (database.om) {
      database.checkUpdate();
      // Cloned again so later setters on this object do not change the stored record.
      database.state.records.put(new Long(ref.oid), new Database.Record(type, count, (byte[])data.clone()));
      // A Java object already loaded for this oid is reloaded so it matches the bytes just stored.
      Object o = database.objectOf(ref.oid);
      if (o != null)
        database.load(ref.oid, o);
    }
  }

  public void deallocate() {
    // After this, store and field access fail on the null data.
    data = null;
  }

  public byte[] getData() {
    // The live copy, not a clone: writes into it are what store writes.
    return data;
  }

  public ObjectReference getObjRef() {
    return ref;
  }

  /**
   * The bytes the object takes in the file: its record header and its data.
   */
  public int serverStorageSize() {
    // A 20-byte header is added, so 12 data bytes take 32.
    return 20 + data.length;
  }

  /**
   * The offset of a field in the data: the fields of the levels above the ClassInfo's class come
   * first.
   */
  public int getFieldOffset(int fieldNumber, ClassInfo classInfo) {
    String className;
    try {
      className = classInfo.getClassDescriptor().getName();
    } catch (ClassNotFoundException e) {
      throw new com.zenvenix.ClassNotRegisteredException(e.getMessage());
    }
    // fieldNumber is 1-based; 0 or a number past the field count throws
    // ArrayIndexOutOfBoundsException.
    String name = classInfo.getFields()[fieldNumber - 1].getName();
    int offset = 0;
    // Levels come in layout order, so a field's offset is the sum of the sizes of all fields
    // before it. With 4-byte and 8-byte fields ahead of it, the offset is 12.
    Vector levels = database.schema().levels(type);
    for (int l = 0; l < levels.size(); l++) {
      Schema.Entry e = (Schema.Entry)levels.elementAt(l);
      for (int i = 0; i < e.fields.length; i++) {
        // Matching on both class and field name tells apart same-named fields at different levels.
        if (e.name.equals(className) && e.fields[i].getName().equals(name))
          return offset;
        offset += Database.fieldSize(e.fields[i]);
      }
    }
    throw new com.zenvenix.ClassNotRegisteredException("No field " + name + " of " + className + " in this object");
  }

  private int at(int n, ClassInfo ci) {
    return getFieldOffset(n, ci);
  }

  public boolean getBooleanField(int n, ClassInfo ci) { return ObjectAccess.decodeBoolean(data, at(n, ci)); }
  public byte getByteField(int n, ClassInfo ci) { return ObjectAccess.decodeByte(data, at(n, ci)); }
  public char getCharField(int n, ClassInfo ci) { return ObjectAccess.decodeChar(data, at(n, ci)); }
  public short getShortField(int n, ClassInfo ci) { return ObjectAccess.decodeShort(data, at(n, ci)); }
  public int getIntField(int n, ClassInfo ci) { return ObjectAccess.decodeInt(data, at(n, ci)); }
  public long getLongField(int n, ClassInfo ci) { return ObjectAccess.decodeLong(data, at(n, ci)); }
  public float getFloatField(int n, ClassInfo ci) { return ObjectAccess.decodeFloat(data, at(n, ci)); }
  public double getDoubleField(int n, ClassInfo ci) { return ObjectAccess.decodeDouble(data, at(n, ci)); }

  public void setBooleanField(int n, boolean v, ClassInfo ci) { ObjectAccess.encodeBoolean(data, at(n, ci), v); }
  public void setByteField(int n, byte v, ClassInfo ci) { ObjectAccess.encodeByte(data, at(n, ci), v); }
  public void setCharField(int n, char v, ClassInfo ci) { ObjectAccess.encodeChar(data, at(n, ci), v); }
  public void setShortField(int n, short v, ClassInfo ci) { ObjectAccess.encodeShort(data, at(n, ci), v); }
  public void setIntField(int n, int v, ClassInfo ci) { ObjectAccess.encodeInt(data, at(n, ci), v); }
  public void setLongField(int n, long v, ClassInfo ci) { ObjectAccess.encodeLong(data, at(n, ci), v); }
  public void setFloatField(int n, float v, ClassInfo ci) { ObjectAccess.encodeFloat(data, at(n, ci), v); }
  public void setDoubleField(int n, double v, ClassInfo ci) { ObjectAccess.encodeDouble(data, at(n, ci), v); }

  /**
   * A String field holds a reference to a String object.
   */
  public String getStringField(int n, ClassInfo ci) {
    return (String)getClassField(n, ci);
  }

  /**
   * Points the field at a new String object, stored now.
   */
  public void setStringField(int n, String v, ClassInfo ci) {
    setClassField(n, v, ci);
  }

  /**
   * Sets a reference field to a wrapper (held as an immediate), a String or another object.
   */
  public void setClassField(int n, Object v, ClassInfo ci) {
    synchronized (database.om) {
      // Needs an update transaction because the value may be stored as a new object now. Only this
      // copy's slot changes until store.
      database.checkUpdate();
      database.storeSlot(data, at(n, ci), v);
    }
  }

  public Object getClassField(int n, ClassInfo ci) {
    synchronized (database.om) {
      return database.decodeSlot(data, at(n, ci));
    }
  }

  public Object getInterfaceField(int n, ClassInfo ci) {
    return getClassField(n, ci);
  }

  public Object getArrayField(int n, ClassInfo ci) {
    return getClassField(n, ci);
  }

  public ObjectReference getObjectReferenceField(int n, ClassInfo ci) {
    return database.slotReference(data, at(n, ci));
  }

  public ObjectReference getLocalLazyObjectReferenceField(int n, ClassInfo ci) {
    return getObjectReferenceField(n, ci);
  }

  /**
   * The reference in the slot at a byte offset of the data.
   */
  public ObjectReference getLocalLazyObjectReferenceField(int byteOffset) {
    // The offset is not checked against the schema, so it must point at a reference slot.
    return database.slotReference(data, byteOffset);
  }
}
