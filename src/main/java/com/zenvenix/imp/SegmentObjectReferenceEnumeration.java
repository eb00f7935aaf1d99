package com.zenvenix.imp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The references of a segment's objects whose class is the given one or a subclass of it; with
 * null, of every object.
 */
public class SegmentObjectReferenceEnumeration {
  private Enumeration refs;

  public SegmentObjectReferenceEnumeration(Segment segment, Class elementType) {
    Database db = segment.database;
    Vector v = new Vector();
    // Every reference is gathered at once under the session lock, so later changes do not show in
    // the enumeration.
    synchronized (db.om) {
      db.writeBack();
      Vector oids = new Vector(db.state.records.keySet());
      java.util.Collections.sort(oids);
      for (int i = 0; i < oids.size(); i++) {
        long oid = ((Long)oids.elementAt(i)).longValue();
        ObjectReference ref = db.reference(oid);
        try {
          // With a null elementType, every object is taken.
          if (elementType == null || elementType.isAssignableFrom(db.javaClass(ref.typeCode)))
            v.addElement(ref);
        } catch (ClassNotFoundException e) {
          // a class not on the class path has no Java subclass
        }
      }
    }
    refs = v.elements();
  }

  public boolean hasMoreElements() {
    return refs.hasMoreElements();
  }

  public ObjectReference nextElement() {
    return (ObjectReference)refs.nextElement();
  }
}
