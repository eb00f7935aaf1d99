package com.zenvenix;

/**
 * Brings database files up to date: their format release, and the String hash version their
 * hashed collections were built with.
 */
public class Upgrade {
  /**
   * Rebuilds the hashed collections (unless upgradeObjects is false) and records today's String
   * hash version; with multipleTransactions it commits as it goes.
   */
  public static void upgradeDatabaseStringHash(String path, boolean upgradeObjects, boolean multipleTransactions) {
    com.zenvenix.imp.Database.upgradeStringHash(path, upgradeObjects, multipleTransactions);
  }

  /**
   * Rewrites a database of an earlier release in the form of release 6.
   */
  public static void upgradeDatabaseR6(String path) {
    com.zenvenix.imp.Database.upgradeRelease(path);
  }
}
