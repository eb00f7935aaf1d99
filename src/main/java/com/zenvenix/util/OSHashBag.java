package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * A persistent collection that may hold an element more than once, in no order.
 */
public class OSHashBag extends AbstractCollection implements IPersistent, Serializable {
  /**
   * A plain list keeps duplicates, and the inherited contains and remove scan it in order.
   */
  private OSVector elements = new OSVector();

  public OSHashBag() {
  }

  /**
   * The ClassInfo is ignored.
   */
  public OSHashBag(ClassInfo info) {
  }

  public int size() {
    return elements.size();
  }

  public boolean add(Object o) {
    return elements.add(o);
  }

  public Iterator iterator() {
    return elements.iterator();
  }
}
