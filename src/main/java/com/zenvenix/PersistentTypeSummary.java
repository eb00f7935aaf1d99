package com.zenvenix;

/**
 * Lists the persistence-capable classes of a program, and the other summaries it includes. The
 * postprocessor writes a subclass with a no-argument constructor.
 */
public class PersistentTypeSummary {
  private String[] classes;
  private String[] summaries;

  public PersistentTypeSummary(String[] classes, String[] summaries) {
    // The arrays are kept as given, not copied; the getters return the same arrays.
    this.classes = classes;
    this.summaries = summaries;
  }

  public String[] getPersistentClasses() {
    return classes;
  }

  public String[] getIncludedSummaries() {
    return summaries;
  }
}
