package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A persistent set; subclasses keep their elements in order.
 */
public class OSHashSet extends AbstractSet implements IPersistent, Serializable {
  private OSVector elements = new OSVector();

  public OSHashSet() {
  }

  public OSHashSet(ClassInfo info) {
  }

  public int size() {
    return elements.size();
  }

  public Iterator iterator() {
    return elements.iterator();
  }

  /**
   * Membership is by equals and scans the whole list.
   */
  public boolean contains(Object o) {
    return elements.contains(o);
  }

  /**
   * Duplicates are refused by equals before the ordered insert, so compare never decides sameness.
   */
  public boolean add(Object o) {
    if (contains(o))
      return false;
    // Insert after every element ordered at or before o, so equally ordered elements keep their
    // arrival order.
    int i = 0;
    while (i < elements.size() && compare(elements.get(i), o) <= 0)
      i++;
    elements.add(i, o);
    return true;
  }

  /**
   * The order of the elements: none here, so a new element goes last.
   */
  protected int compare(Object a, Object b) {
    return 0;
  }
}
