package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * A transaction of the current session over all its open databases. Mode 6 reads, 7 updates.
 */
public class Transaction {
  /**
   * Same values as Database.READONLY and UPDATE.
   */
  public static final int READONLY = 6;
  public static final int UPDATE = 7;
  /** Retain values: the Java objects reload from the database, or keep their contents. */
  public static final int RETAIN_HOLLOW = 2;
  public static final int RETAIN_CONTENTS = 3;

  private ObjectManager session;
  private int mode;

  private Transaction(ObjectManager session, int mode) {
    this.session = session;
    this.mode = mode;
  }

  public static Transaction begin(int mode) {
    // The mode is checked before any session state changes.
    if (mode != READONLY && mode != UPDATE)
      throw new IllegalArgumentException("Transaction mode " + mode);
    ObjectManager s = ObjectManager.current();
    // No nesting: a session holds at most one transaction at a time.
    if (s.transaction != null)
      throw new ObjectStoreException("A transaction is in progress");
    s.transaction = new Transaction(s, mode);
    s.beginTransaction();
    return s.transaction;
  }

  public static Transaction current() {
    Transaction t = ObjectManager.current().transaction;
    if (t == null)
      throw new ObjectStoreException("No transaction is in progress");
    return t;
  }

  public static boolean inTransaction() {
    Session s = Session.getCurrent();
    // Returns false rather than throwing when no live session is joined.
    return s != null && ((ObjectManager)s).transaction != null;
  }

  /**
   * After an abort the Java objects are read again from what was last committed, whatever the
   * retain value: keeping their changed contents would store the dropped changes at the next
   * commit.
   */
  public static void setDefaultAbortRetain(int retain) {
  }

  public boolean isUpdate() {
    return mode == UPDATE;
  }

  public void commit() {
    session.commitTransaction(true);
    // Cleared only after commitTransaction returns; if it throws, the transaction stays current.
    session.transaction = null;
  }

  /**
   * Commits the changes so far and goes on with the transaction.
   */
  public void checkpoint(int retain) {
    // retain is not used; unlike commit, the transaction stays set afterwards.
    session.commitTransaction(false);
  }

  /**
   * Drops every change since the last commit or checkpoint.
   */
  public void abort() {
    session.abortTransaction();
    // Cleared only after abortTransaction returns.
    session.transaction = null;
  }
}
