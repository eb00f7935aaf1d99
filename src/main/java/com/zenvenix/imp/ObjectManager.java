package com.zenvenix.imp;

import com.zenvenix.Session;
import com.zenvenix.Transaction;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The session: its databases, one per path, and its transaction. Each database keeps the Java
 * objects read from it or stored in it.
 */
public class ObjectManager extends Session {
  public Transaction transaction;
  public SchemaManager schemaManager = new SchemaManager(this);
  public ObjectAccess objectAccess = new ObjectAccess();
  public ObjRefFactory objRefFactory = new ObjRefFactory(this);
  /**
   * Databases stay in this table after they close, so each loop over it checks isOpen.
   */
  Hashtable databases = new Hashtable();
  private boolean active = true;

  /**
   * The session joined to the calling thread; there must be one.
   */
  public static ObjectManager current() {
    ObjectManager s = (ObjectManager)Session.getCurrent();
    if (s == null)
      throw new com.zenvenix.ObjectStoreException("No session is joined to this thread");
    return s;
  }

  public boolean isActive() {
    return active;
  }

  public synchronized void terminate() {
    // A second call does nothing. A first call aborts the transaction and closes the databases
    // before the session stops being active.
    if (!active)
      return;
    closeAll();
    active = false;
  }

  /**
   * Aborts the transaction and closes every database.
   */
  public synchronized void closeAll() {
    // The transaction is aborted before any database closes.
    if (transaction != null)
      transaction.abort();
    for (Enumeration e = databases.elements(); e.hasMoreElements(); ) {
      Database db = (Database)e.nextElement();
      if (db.isOpen())
        db.close();
    }
  }

  boolean inUpdateTransaction() {
    return transaction != null && transaction.isUpdate();
  }

  public synchronized void beginTransaction() {
    for (Enumeration e = openDatabases(); e.hasMoreElements(); )
      ((Database)e.nextElement()).snapshot();
  }

  /**
   * Writes the changes of an update transaction into each database's file.
   */
  public synchronized void commitTransaction(boolean end) {
    for (Enumeration e = openDatabases(); e.hasMoreElements(); ) {
      Database db = (Database)e.nextElement();
      // transaction must be set. A read-only transaction, or a database whose update flag is off,
      // has its changes reverted instead of committed.
      if (transaction.isUpdate() && db.update)
        db.commit();
      else
        db.revert();
    }
  }

  public synchronized void abortTransaction() {
    for (Enumeration e = openDatabases(); e.hasMoreElements(); )
      ((Database)e.nextElement()).revert();
  }

  public synchronized void evictAll(int retain) {
    for (Enumeration e = openDatabases(); e.hasMoreElements(); ) {
      Database db = (Database)e.nextElement();
      // Every retain mode writes back; only RETAIN_HOLLOW also makes the objects hollow, and only
      // after the write-back.
      db.writeBack();
      if (retain == Transaction.RETAIN_HOLLOW)
        db.makeHollow();
    }
  }

  /**
   * The copy follows Hashtable order, not the order the databases were opened, and later changes
   * to databases do not show in it.
   */
  Enumeration openDatabases() {
    java.util.Vector open = new java.util.Vector();
    for (Enumeration e = databases.elements(); e.hasMoreElements(); ) {
      Database db = (Database)e.nextElement();
      if (db.isOpen())
        open.addElement(db);
    }
    return open.elements();
  }

  /**
   * The open database that holds the Java object, or null.
   */
  Database databaseOf(Object object) {
    for (Enumeration e = openDatabases(); e.hasMoreElements(); ) {
      Database db = (Database)e.nextElement();
      // An id of 0 counts as "not held by this database".
      if (db.oidOf(object) != 0)
        return db;
    }
    return null;
  }

  public synchronized ObjectReference getObjRef(Object object) {
    if (object == null)
      return ObjectReference.NULL;
    // A wrapper becomes an immediate reference with no database. Any other object must already be
    // held by an open database.
    if (Utilities.isPrimitiveWrapperInstance(object))
      return new ObjectReference(object);
    Database db = databaseOf(object);
    if (db == null)
      throw new com.zenvenix.ObjectStoreException("Not a persistent object: " + object.getClass().getName());
    return db.reference(db.oidOf(object));
  }

  /**
   * The Java object of a reference, read from the database when need be; null for a null
   * reference or a destroyed object.
   */
  public synchronized Object getJavaReference(ObjectReference ref) {
    if (ref == null || ref.isNull())
      return null;
    if (ref.isImmediate())
      return ref.value;
    return ref.database.getObject(ref.oid);
  }

  /**
   * The open database raw data comes from.
   */
  Database database() {
    // With several databases open, which one comes first is set by Hashtable order.
    Enumeration e = openDatabases();
    if (!e.hasMoreElements())
      throw new com.zenvenix.ObjectStoreException("No database is open");
    return (Database)e.nextElement();
  }

  /**
   * The Java object of a slot of raw data.
   */
  public synchronized Object getJavaReference(byte[] data, int offset) {
    return database().decodeSlot(data, offset);
  }

  /**
   * The wrapper of an immediate slot.
   */
  public Object decodeImmediateObject(byte[] data, int offset) {
    return Database.decodeImmediate(data, offset);
  }

  public Object findObject(ObjectReference ref) {
    return getJavaReference(ref);
  }

  public synchronized boolean isHollowObject(Object object) {
    Database db = databaseOf(object);
    return db != null && db.isHollow(object);
  }

  /**
   * Reloads the object's fields from what is stored.
   */
  public synchronized void forceFetchObject(Object object) {
    Database db = databaseOf(object);
    // An object that no open database holds is left unchanged.
    if (db != null)
      db.load(db.oidOf(object), object);
  }

  /**
   * Reloads the object if it is hollow.
   */
  public synchronized void fetchObject(Object object) {
    if (isHollowObject(object))
      forceFetchObject(object);
  }

  public synchronized void destroyObject(Object object) {
    Database db = databaseOf(object);
    if (db == null)
      throw new com.zenvenix.ObjectStoreException("Not a persistent object");
    db.destroyObject(db.oidOf(object));
  }
}
