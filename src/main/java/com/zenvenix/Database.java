package com.zenvenix;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

import com.zenvenix.util.query.Query;

/**
 * A database: one file holding a schema, named roots and the objects they reach. The static
 * create and open work in the current session.
 */
public abstract class Database {
  /**
   * Same values as Transaction.READONLY and UPDATE, so either set of constants gives the same mode
   * number.
   */
  public static final int READONLY = 6;
  public static final int UPDATE = 7;

  /**
   * Creates the file with the permission bits given (0600 for update, 0400 read-only) and opens
   * it.
   */
  public static Database create(String path, int mode) {
    // Delegates to the implementation class of the same simple name, hence the fully qualified
    // call.
    return com.zenvenix.imp.Database.createDatabase(path, mode);
  }

  public static Database open(String path, int mode) {
    // Mode is READONLY or UPDATE; the implementation class does the opening.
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

  /**
   * Checks the schema, the roots, every stored object and every reference in them, printing each
   * problem and a summary; throws FatalInternalException after printing when there were problems.
   */
  public abstract void check(PrintStream out);

  /**
   * Prints the path, the roots, the schema, and the count and size of the objects of each type;
   * with showObjects a line per object, with showData its values too.
   */
  public abstract void show(PrintStream out, boolean showObjects, boolean showData);

  /**
   * As show, for the objects of the query's element type that it selects.
   */
  public abstract void show(PrintStream out, boolean showObjects, boolean showData, Query query);

  /**
   * Removes, from a closed database, every object that no root reaches.
   */
  public abstract Properties GC();
}
