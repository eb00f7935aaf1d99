package com.zenvenix.samples;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseRootEnumeration;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.OSHashMap;

/**
 * The example: the first run creates the database with a few roots (a String, a series of books,
 * an int array, a map of titles to years) and commits; a later run reads the roots back and
 * prints them.
 * <pre>
 * java com.zenvenix.samples.Library library.odb
 * </pre>
 */
public class Library {
  public static void main(String[] args) {
    if (args.length != 1) {
      System.out.println("Usage: java com.zenvenix.samples.Library db.odb");
      System.exit(1);
    }
    Session session = Session.create(null, null);
    session.join();
    try {
      Database db;
      try {
        // Only DatabaseNotFoundException leads to the create branch. A database that opens is read
        // back and printed instead.
        db = Database.open(args[0], Database.READONLY);
      } catch (DatabaseNotFoundException e) {
        db = Database.create(args[0], 0600);
        // The roots are created inside an update transaction and are written by the commit below,
        // before the database is closed.
        Transaction t = Transaction.begin(Transaction.UPDATE);
        db.createRoot("name", "My library");
        Book third = new Book("The Return of the King", 1955, null);
        Book first = new Book("The Fellowship of the Ring", 1954, new Book("The Two Towers", 1954, third));
        db.createRoot("series", first);
        db.createRoot("ratings", new int[] { 5, 4, 5 });
        OSHashMap years = new OSHashMap();
        // The loop follows the sequel links, so the map gets three entries. Two books share the
        // year 1954 but have different titles, so no entry is overwritten.
        for (Book b = first; b != null; b = b.sequel)
          years.put(b.title, new Integer(b.year));
        db.createRoot("years", years);
        t.commit();
        db.close();
        System.out.println("Created " + db.getPath());
        return;
      }
      Transaction t = Transaction.begin(Transaction.READONLY);
      for (DatabaseRootEnumeration e = db.getRoots(); e.hasMoreElements(); ) {
        String name = (String)e.nextElement();
        Object value = db.getRoot(name);
        // An int[] is formatted with Arrays.toString, since printing the array directly shows only
        // its identity string.
        System.out.println(name + ": " + (value instanceof int[] ? java.util.Arrays.toString((int[])value) : value));
      }
      t.commit();
      db.close();
    } finally {
      // This runs on both paths, including the early return after the database is created.
      session.terminate();
    }
  }
}
