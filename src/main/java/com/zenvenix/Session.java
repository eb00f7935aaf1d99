package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * A session holds the databases a program has opened, and at most one transaction. Threads take
 * part in a session by joining it.
 */
public abstract class Session {
  /**
   * One session per thread; a thread that has joined none reads null.
   */
  private static ThreadLocal current = new ThreadLocal();
  private static ObjectManager global;

  /**
   * Creates a session; host must be null (the engine is local), properties names a properties
   * file or is null.
   */
  public static Session create(Object host, String properties) {
    // host and properties are not used here; each call makes a new, unjoined session.
    return new ObjectManager();
  }

  /**
   * Returns the global session, created if there is none live, joined to the calling thread.
   */
  public static synchronized Session createGlobal(Object host, String properties) {
    // A terminated global session is replaced, not revived.
    if (global == null || !global.isActive())
      global = new ObjectManager();
    global.join();
    return global;
  }

  /**
   * The session joined to the calling thread, or null.
   */
  public static Session getCurrent() {
    Session s = (Session)current.get();
    // A terminated session still held by the thread reads as null.
    return s != null && s.isActive() ? s : null;
  }

  public void join() {
    current.set(this);
  }

  public abstract boolean isActive();

  /**
   * Aborts the session's transaction, closes its databases and ends it; a second call does
   * nothing.
   */
  public abstract void terminate();
}
