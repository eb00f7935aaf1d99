/*
 * Keeps a two-level registry of fields, keyed by class name and then field name, where each field
 * carries a marked flag, plus a separate two-level table of values attached to fields. Fields
 * enter unmarked through addField, markField sets the flag, and isMarked or the Enumerator read it
 * back. Names in "Class.field" form are split at the last dot, and the class part goes through
 * ClassControl.vmClassFromUserClass. The other methods take the class name already in that form.
 * The value table is filled only by associateValue and never consulted by the marked registry.
 */
package com.zenvenix.filter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class FieldMap {
  /**
   * Maps a class name to a Hashtable of field name to Boolean marked flag; every stored value is a
   * Boolean, so a non-null lookup means the field is registered.
   */
  Hashtable classTable;
  /**
   * Maps a class name to a Hashtable of field name to associated value, kept independent of
   * classTable.
   */
  Hashtable classValueTable;

  /**
   * Walks every registered field class by class; the position is held in fieldName, which becomes
   * null once all fields are consumed, and each accessor then throws NoSuchElementException.
   */
  class Enumerator implements Enumeration {
    private Enumeration classEnumeration;
    private String className;
    private Hashtable currentClassFields;
    private Enumeration fieldEnumeration;
    private String fieldName;

    Enumerator() {
      classEnumeration = classTable.keys();
      // Primes the first field so hasMoreElements is right before any nextElement call; an empty
      // map leaves fieldName null at once.
      checkNext();
    }

    // Advances to the next field across all classes; clears fieldName when exhausted.
    private boolean checkNext() {
      if (classEnumeration == null) {
        return false;
      }
      boolean found = false;

      // A class whose field table has no keys is skipped: its enumeration ends, both cursors
      // reset, and the loop pulls the next class.
      while (!found) {
        if (currentClassFields == null) {
          if (!classEnumeration.hasMoreElements()) {
            // Nulling classEnumeration makes any later call return false at once without touching
            // the finished enumeration.
            classEnumeration = null;
            fieldName = null;
            return false;
          }
          className = (String) classEnumeration.nextElement();
          currentClassFields = (Hashtable) classTable.get(className);
        }
        if (fieldEnumeration == null) {
          fieldEnumeration = currentClassFields.keys();
        }
        if (fieldEnumeration.hasMoreElements()) {
          fieldName = (String) fieldEnumeration.nextElement();
          found = true;
        } else {
          currentClassFields = null;
          fieldEnumeration = null;
        }
      }
      return true;
    }

    public String className() {
      if (fieldName == null) {
        throw new NoSuchElementException("No more elements");
      }
      return className;
    }

    public String fieldName() {
      if (fieldName == null) {
        throw new NoSuchElementException("No more elements");
      }
      return fieldName;
    }

    public boolean hasMoreElements() {
      return fieldName != null;
    }

    public boolean isMarked() {
      if (fieldName == null) {
        throw new NoSuchElementException("No more elements");
      }
      // Reads from the live table of the current class, so the flag reflects markField calls made
      // after this enumerator was created.
      return ((Boolean) currentClassFields.get(fieldName)).booleanValue();
    }

    public Object nextElement() {
      // The name is built before advancing, since nextField moves className and fieldName on to
      // the next entry.
      String result = userFieldName();
      nextField();
      return result;
    }

    public void nextField() {
      if (fieldName == null) {
        throw new NoSuchElementException("No more elements");
      }
      checkNext();
    }

    public String userFieldName() {
      if (fieldName == null) {
        throw new NoSuchElementException("No more elements");
      }
      return ClassControl.userClassFromVMClass(className) + "." + fieldName;
    }
  }

  public FieldMap() {
    classTable = new Hashtable(7);
    classValueTable = new Hashtable(7);
  }

  /**
   * The name is split at its last dot, so "a.b.C.count" gives class part "a.b.C" and field
   * "count"; a name with no dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
   */
  public void addField(String userName) {
    int i = userName.lastIndexOf('.');

    addField(ClassControl.vmClassFromUserClass(userName.substring(0, i)),
        userName.substring(i + 1));
  }

  public void addField(String vmName, String fieldName) {
    Hashtable fieldTable = (Hashtable) classTable.get(vmName);

    if (fieldTable == null) {
      fieldTable = new Hashtable(7);
      classTable.put(vmName, fieldTable);
    }
    // Re-adding an existing field overwrites its flag with false, so a duplicate add clears an
    // earlier mark.
    fieldTable.put(fieldName, new Boolean(false));
  }

  public void associateValue(String userName, Object aValue) {
    int i = userName.lastIndexOf('.');
    String vmClassName = ClassControl.vmClassFromUserClass(userName.substring(
        0, i));
    String fieldName = userName.substring(i + 1);
    Hashtable fieldTable = (Hashtable) classValueTable.get(vmClassName);

    if (fieldTable == null) {
      fieldTable = new Hashtable(7);
      classValueTable.put(vmClassName, fieldTable);
    }
    // Hashtable rejects null, so a null aValue throws NullPointerException; a later call for the
    // same field replaces the earlier value.
    fieldTable.put(fieldName, aValue);
  }

  public boolean classHasEntry(String vmClassName) {
    return (classTable.get(vmClassName) != null);
  }

  boolean containsField(String vmClassName, String fieldName) {
    Hashtable fieldTable = (Hashtable) classTable.get(vmClassName);

    if (fieldTable == null) {
      return false;
    }
    return (fieldTable.get(fieldName) != null);
  }

  public Enumerator entries() {
    return new Enumerator();
  }

  Object getValue(String vmClassName, String fieldName) {
    Hashtable fieldTable = (Hashtable) classValueTable.get(vmClassName);

    // Returns null both when the class has no values and when the field has none, and these two
    // cases can't be told apart.
    if (fieldTable == null) {
      return null;
    }
    return fieldTable.get(fieldName);
  }

  /**
   * An unregistered class or field counts as unmarked instead of failing.
   */
  boolean isMarked(String vmClassName, String fieldName) {
    Hashtable fieldTable = (Hashtable) classTable.get(vmClassName);

    if (fieldTable != null) {
      Boolean marked = (Boolean) fieldTable.get(fieldName);

      if (marked != null) {
        return marked.booleanValue();
      }
    }
    return false;
  }

  public void markField(String vmClassName, String fieldName) {
    Hashtable fieldTable = (Hashtable) classTable.get(vmClassName);

    if (fieldTable != null) {
      Boolean marked = (Boolean) fieldTable.get(fieldName);

      // Only fields already added can be marked; unknown classes or fields are ignored, and an
      // already-marked field is left as it is.
      if (marked != null && !(marked.booleanValue())) {
        fieldTable.put(fieldName, new Boolean(true));
      }
    }
  }
}
