/*
 * Keeps a growable list in a backing array for AbstractList: get, set, add and remove check the
 * index against size, add grows the array when it is full, and add and remove shift the later
 * elements and bump modCount so AbstractList's iterators can detect changes made while they run.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;

import java.io.Serializable;
import java.util.AbstractList;

/**
 * A persistent list; its elements are stored with it.
 */
public class OSVector extends AbstractList implements IPersistent, Serializable {
  private Object[] elements = new Object[8];
  private int size;

  public OSVector() {
  }

  public OSVector(ClassInfo info) {
  }

  public int size() {
    return size;
  }

  public Object get(int index) {
    if (index < 0 || index >= size)
      throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
    return elements[index];
  }

  public Object set(int index, Object element) {
    Object old = get(index);
    elements[index] = element;
    return old;
  }

  public void add(int index, Object element) {
    if (index < 0 || index > size)
      throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
    if (size == elements.length) {
      // Grows to 2*size+1 slots, so a full array of 8 becomes 17.
      Object[] grown = new Object[2 * size + 1];
      System.arraycopy(elements, 0, grown, 0, size);
      elements = grown;
    }
    System.arraycopy(elements, index, elements, index + 1, size - index);
    elements[index] = element;
    size++;
    modCount++;
  }

  public Object remove(int index) {
    Object old = get(index);
    System.arraycopy(elements, index + 1, elements, index, size - index - 1);
    // Clears the freed last slot so the array holds no reference to the removed element.
    elements[--size] = null;
    modCount++;
    return old;
  }
}
