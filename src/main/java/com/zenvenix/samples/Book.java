package com.zenvenix.samples;

import com.zenvenix.ClassInfo;
import com.zenvenix.Persistent;

/**
 * A persistence-capable class of the example: a book, and the next one in its series.
 */
public class Book extends Persistent {
  String title;
  int year;
  Book sequel;

  /**
   * Hands the ClassInfo to Persistent and sets no field.
   */
  public Book(ClassInfo info) {
    super(info);
  }

  public Book(String title, int year, Book sequel) {
    this.title = title;
    this.year = year;
    this.sequel = sequel;
  }

  public String toString() {
    // Prints the whole chain of sequels by recursion through each sequel's toString.
    return title + " (" + year + ")" + (sequel != null ? ", then " + sequel : "");
  }
}
