/*
 * Keeps a map in two parallel vectors, where index i of keys and index i of values form one entry.
 * Lookups scan the keys linearly with sameKey, and put places each new key where compare decides.
 * The entry set reads and writes these same vectors, so setValue and iterator removal change the
 * map itself.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A persistent map; its keys and values are stored with it. Subclasses keep the keys in order.
 */
public class OSHashMap extends AbstractMap implements IPersistent, Serializable {
  private OSVector keys = new OSVector();
  private OSVector values = new OSVector();

  public OSHashMap() {
  }

  public OSHashMap(ClassInfo info) {
  }

  /**
   * The order of the keys: none here, so a new key goes last.
   */
  protected int compare(Object a, Object b) {
    return 0;
  }

  protected boolean sameKey(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  private int indexOf(Object key) {
    for (int i = 0; i < keys.size(); i++)
      if (sameKey(keys.get(i), key))
        return i;
    return -1;
  }

  public int size() {
    return keys.size();
  }

  public boolean containsKey(Object key) {
    return indexOf(key) >= 0;
  }

  public Object get(Object key) {
    int i = indexOf(key);
    return i < 0 ? null : values.get(i);
  }

  public Object put(Object key, Object value) {
    int i = indexOf(key);
    if (i >= 0)
      return values.set(i, value);
    // A key already present keeps its slot and only its value changes. Otherwise the scan stops at
    // the first key that compares greater; since compare returns 0 here, keys [a, b] plus c give
    // [a, b, c].
    i = 0;
    while (i < keys.size() && compare(keys.get(i), key) <= 0)
      i++;
    keys.add(i, key);
    values.add(i, value);
    return null;
  }

  public Object remove(Object key) {
    int i = indexOf(key);
    if (i < 0)
      return null;
    keys.remove(i);
    return values.remove(i);
  }

  public Set entrySet() {
    return new AbstractSet() {
      public int size() {
        return keys.size();
      }

      public Iterator iterator() {
        return new Iterator() {
          int next;

          public boolean hasNext() {
            return next < keys.size();
          }

          public Object next() {
            // The index i is fixed for each entry, so its setValue writes to the right slot;
            // remove steps next back so the following entry is not skipped.
            final int i = next++;
            return new SimpleEntry(keys.get(i), values.get(i)) {
              public Object setValue(Object value) {
                super.setValue(value);
                return values.set(i, value);
              }
            };
          }

          public void remove() {
            keys.remove(--next);
            values.remove(next);
          }
        };
      }
    };
  }
}
