package com.zenvenix;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A database: one file holding a schema, named roots and the objects they reach. The static
 * create and open work in the current session.
 */
public abstract class Database {
  public static final int READONLY = 6;
  public static final int UPDATE = 7;

  /**
   * Creates the file with the permission bits given (0600 for update, 0400 read-only) and opens
   * it.
   */
  public static Database create(String path, int mode) {
    return com.zenvenix.imp.Database.createDatabase(path, mode);
  }

  public static Database open(String path, int mode) {
    return com.zenvenix.imp.Database.openDatabase(path, mode);
  }

  public abstract void open(int mode);
  public abstract boolean isOpen();
  public abstract void close();
  public abstract void destroy();
  public abstract String getPath();

  public abstract Object getRoot(String name);
  public abstract void createRoot(String name, Object value);
  public abstract void setRoot(String name, Object value);
  public abstract void destroyRoot(String name);
  public abstract DatabaseRootEnumeration getRoots();
  public abstract Enumeration getSegments();
}
