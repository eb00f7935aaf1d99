package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;
import com.zenvenix.Persistent;
import com.zenvenix.util.DynamicPersistent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The classes a database knows, each with its type code (from 1000), its persistent superclass
 * and the fields it declares. Stored instances hold the fields of each class level, the top-most
 * first.
 */
class Schema {
  /**
   * code is always 1000 plus the entry's index in entries, and byCode depends on that.
   */
  static class Entry {
    int code;
    String name;
    String superName;
    boolean isInterface;
    Field[] fields;
  }

  Vector entries = new Vector();

  Schema copy() {
    Schema s = new Schema();
    // The copy is shallow. Both schemas share the Entry objects, but an entry added to one does
    // not appear in the other.
    s.entries = (Vector)entries.clone();
    return s;
  }

  Entry byName(String name) {
    for (int i = 0; i < entries.size(); i++)
      if (((Entry)entries.elementAt(i)).name.equals(name))
        return (Entry)entries.elementAt(i);
    return null;
  }

  Entry byCode(int code) {
    // Code 1000 is index 0. Codes below 1000 or past the last entry give null.
    int i = code - 1000;
    return i >= 0 && i < entries.size() ? (Entry)entries.elementAt(i) : null;
  }

  /**
   * True for a class whose own fields are stored: persistence-capable, and not one of the base
   * classes, which add none.
   */
  static boolean isLevel(Class c) {
    // A null class is not a level, so callers passing a superclass or field type need no null
    // check.
    return c != null && IPersistent.class.isAssignableFrom(c) && !c.isInterface()
      && c != Persistent.class && c != DynamicPersistent.class;
  }

  /**
   * The code of a class, which enters the schema with its persistent superclasses and the
   * persistence-capable classes of its fields if it is not in it yet.
   */
  int codeOf(Class c) {
    Entry e = byName(c.getName());
    if (e != null)
      return e.code;
    // An interface, or a class whose superclass adds no fields, gets an empty superName, and that
    // ends the walk in levels.
    String superName = isLevel(c) && isLevel(c.getSuperclass()) ? c.getSuperclass().getName() : "";
    if (superName.length() > 0)
      codeOf(c.getSuperclass());
    e = new Entry();
    e.name = c.getName();
    e.superName = superName;
    e.isInterface = c.isInterface();
    e.fields = isLevel(c) ? ClassInfo.get(c.getName()).getFields() : new Field[0];
    // The 1st entry gets 1000. The entry is added before its field types are visited, so a field
    // of its own class, or a cycle of classes, finds it by name and stops.
    e.code = 1000 + entries.size();
    entries.addElement(e);
    for (int i = 0; i < e.fields.length; i++)
      try {
        Class type = className(e.fields[i]) == null ? null : Utilities.findClass(className(e.fields[i]));
        if (isLevel(type))
          codeOf(type);
      } catch (ClassNotFoundException ex) {
        // a field type this JVM cannot load enters the schema when an instance of it is stored
      }
    return e.code;
  }

  /**
   * The class named by a reference field or an array field's elements, or null.
   */
  static String className(Field field) {
    return field instanceof ClassField ? ((ClassField)field).getClassName()
      : field instanceof ArrayField ? ((ArrayField)field).getElementClassName() : null;
  }

  /**
   * The class levels of a class code, the top-most first.
   */
  Vector levels(int code) {
    Vector levels = new Vector();
    // An empty superName matches no entry, which ends the walk.
    for (Entry e = byCode(code); e != null; e = byName(e.superName))
      levels.insertElementAt(e, 0);
    return levels;
  }

  /**
   * The Java name of a type code: int, a.b.C, java.lang.String, [[I.
   */
  String typeName(int code) {
    int dims = Utilities.arrayDimensions(code);
    int element = Utilities.arrayElementTypeCode(code);
    String name;
    // A String is one dimension of code 16, so that dimension is dropped: String[], (2 << 16) |
    // 16, gives [Ljava.lang.String;.
    if (element == 16) {
      name = "java.lang.String";
      dims--;
    } else if (element == 17)
      name = "java.lang.Object";
    else if (element >= 1000)
      name = byCode(element) == null ? "unknown" : byCode(element).name;
    else if (element > 100)
      name = Utilities.wrapperClasses[index(element - 101)].getName();
    else if (element == 0)
      return "null";
    else
      name = Utilities.primitiveClasses[index(element)].getName();
    return Utilities.makeArrayClassName(name, dims);
  }

  /**
   * A code not in the table falls back to index 0, which is byte.
   */
  private static int index(int primitiveCode) {
    for (int i = 0; i < Utilities.primitiveCodes.length; i++)
      if (Utilities.primitiveCodes[i] == primitiveCode)
        return i;
    return 0;
  }

  /**
   * read expects exactly this order. Codes are not written, because they follow from each entry's
   * position.
   */
  void write(DataOutputStream out) throws IOException {
    out.writeInt(entries.size());
    for (int i = 0; i < entries.size(); i++) {
      Entry e = (Entry)entries.elementAt(i);
      out.writeUTF(e.name);
      out.writeUTF(e.superName);
      out.writeBoolean(e.isInterface);
      out.writeInt(e.fields.length);
      for (int f = 0; f < e.fields.length; f++) {
        Field field = e.fields[f];
        out.writeUTF(field.getName());
        out.writeByte(field.getType());
        out.writeUTF(className(field) == null ? "" : className(field));
        out.writeInt(field instanceof ArrayField ? ((ArrayField)field).getDimensions() : 0);
        out.writeByte(field instanceof ArrayField ? ((ArrayField)field).getElementType() : 0);
        out.writeInt(field.getEmbeddedLength());
        out.writeBoolean(field.isIndexable());
      }
    }
  }

  void read(DataInputStream in) throws IOException {
    // Entries are appended, so codes match the written ones only when reading into an empty
    // schema.
    for (int n = in.readInt(); n > 0; n--) {
      Entry e = new Entry();
      e.name = in.readUTF();
      e.superName = in.readUTF();
      e.isInterface = in.readBoolean();
      e.fields = new Field[in.readInt()];
      for (int f = 0; f < e.fields.length; f++) {
        String name = in.readUTF();
        int type = in.readByte();
        String className = in.readUTF();
        int dims = in.readInt();
        int elementType = in.readByte();
        // Type 14 makes an array field, 12 and 13 a class field, and anything else a plain field.
        // dims and elementType are read for every field but used only for arrays.
        Field field = type == 14 ? new ArrayField(name, elementType, className.length() == 0 ? null : className, dims)
          : type == 12 || type == 13 ? new ClassField(name, type, className) : new Field(name, type);
        int embedded = in.readInt();
        // A negative stored length leaves the field not embedded.
        if (embedded >= 0)
          field.makeEmbedded(embedded);
        if (in.readBoolean())
          field.makeIndexable();
        e.fields[f] = field;
      }
      e.code = 1000 + entries.size();
      entries.addElement(e);
    }
  }
}
