/*
 * Walks a Vector of root names in the Vector's order, passing each call through to an enumeration
 * taken once.
 */
package com.zenvenix;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The names of a database's roots.
 */
public class DatabaseRootEnumeration implements Enumeration {
  private Enumeration names;

  public DatabaseRootEnumeration(Vector names) {
    // The enumeration is taken here, so each instance walks the names only once.
    this.names = names.elements();
  }

  public boolean hasMoreElements() {
    return names.hasMoreElements();
  }

  public Object nextElement() {
    return names.nextElement();
  }
}
