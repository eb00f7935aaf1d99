package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * Engine-wide calls, working in the current session.
 */
public class ObjectStore {
  /**
   * Creates a session and joins the calling thread to it.
   */
  public static void initialize(Object host, String properties) {
    // A new session on each call; joining replaces whatever session the thread had.
    Session.create(host, properties).join();
  }

  /**
   * 2: the file-based engine, whose databases can need recovery.
   */
  public static int whichProduct() {
    return 2;
  }

  public static String productName() {
    return "Zenvenix Object Database 6.0";
  }

  /**
   * Kept for the tools; this engine has no references across databases, so it never opens one by
   * itself.
   */
  public static void setAutoOpenMode(int mode) {
  }

  /**
   * Aborts the current session's transaction and closes its databases; with restart the session
   * stays usable, else it ends.
   */
  public static void shutdown(boolean restart) {
    ObjectManager s = ObjectManager.current();
    s.closeAll();
    if (!restart)
      s.terminate();
  }

  /**
   * Makes the object persistent in the database now; what it refers to follows at the next
   * commit.
   */
  public static void migrate(Object object, Database db, boolean deep) {
    ((com.zenvenix.imp.Database)db).migrate(object);
  }

  /**
   * Writes every changed Java object back into the transaction; with RETAIN_HOLLOW they then reload
   * from what was stored.
   */
  public static void evictAll(int retain) {
    // retain is Transaction.RETAIN_HOLLOW or RETAIN_CONTENTS.
    ObjectManager.current().evictAll(retain);
  }

  public static void fetch(Object object) {
    ObjectManager.current().fetchObject(object);
  }

  public static void deepFetch(Object object) {
    // Does exactly what fetch does.
    ObjectManager.current().fetchObject(object);
  }

  public static void destroy(Object object) {
    ObjectManager.current().destroyObject(object);
  }
}
