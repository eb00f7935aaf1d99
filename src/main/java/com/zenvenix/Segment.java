package com.zenvenix;

import java.util.Iterator;

/**
 * A part of a database that holds objects.
 */
public abstract class Segment {
  /**
   * The Java objects of the class and its subclasses stored here.
   */
  public abstract Iterator getObjects(Class type);
}
