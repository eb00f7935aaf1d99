/*
 * Each table operation hands off to the inner OSHashMap, so lookups are linear scans and new keys
 * go last. The table's toString prints that map instead of DynamicPersistent's listing of public
 * fields.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;

import java.util.Map;
import java.util.Set;

/**
 * A persistent table of keys and values; not a java.util.Map, it holds one.
 */
public class OSHashtable extends DynamicPersistent {
  private OSHashMap map = new OSHashMap();

  public OSHashtable() {
  }

  public OSHashtable(ClassInfo info) {
    super(info);
  }

  public int size() {
    return map.size();
  }

  public Set keySet() {
    return map.keySet();
  }

  public Object get(Object key) {
    return map.get(key);
  }

  public Object put(Object key, Object value) {
    return map.put(key, value);
  }

  public Object remove(Object key) {
    return map.remove(key);
  }

  public void putAll(Map m) {
    map.putAll(m);
  }

  public String toString() {
    return map.toString();
  }
}
