package com.zenvenix.imp;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * The one segment of a database: it holds all its objects.
 */
public class Segment extends com.zenvenix.Segment {
  Database database;

  Segment(Database database) {
    this.database = database;
  }

  /**
   * The Java objects of the class and its subclasses.
   */
  public Iterator getObjects(Class type) {
    synchronized (database.om) {
      // Runs under the session lock, and writeBack runs before the ids are listed.
      database.writeBack();
      Vector v = new Vector();
      Vector oids = new Vector(database.state.records.keySet());
      // The ids are Longs, so the objects come in ascending id order.
      java.util.Collections.sort(oids);
      for (Enumeration e = oids.elements(); e.hasMoreElements(); ) {
        Object o = database.getObject(((Long)e.nextElement()).longValue());
        // Ids that give no object are skipped. isInstance includes subclasses.
        if (o != null && type.isInstance(o))
          v.addElement(o);
      }
      return v.iterator();
    }
  }
}
