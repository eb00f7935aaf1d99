/*
 * Prints the contents of each named database, opened read-only inside a read-only transaction,
 * after ClassBuilder makes its schema classes loadable. Options are matched by prefix, such as
 * "-showO" for "-showObjs", and apply to every database named after them; a query, once set, is
 * passed to every later show call.
 */
package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.query.Query;

class ShowDB {	
    public static void main( String args[] ) {
        if (args.length < 1) {
            System.err.println("usage: osjshowdb [-showObjs] [-showData] [-query \"elementType::expression\"] dbname.odb...");
            System.exit(1);
        }
        Session s = Session.create(null, null);
        s.join();
        ObjectStore.setAutoOpenMode(Database.READONLY);
        boolean showObjs = false;
        boolean showData = false;
        Query query = null;
        try {
            for (int i = 0; i < args.length; i++) {
		if (args[i].startsWith("-showO")) {
		    showObjs = true;
		    continue;
		} else if (args[i].startsWith("-showD")) {
		    showData = true;
		    continue;
		} else if (args[i].startsWith("-q")) {
                    // The query value is the next argument, so the loop index moves past it before
                    // the continue.
                    i++;
                    if (i == args.length) {
                        System.err.println("-query needs a value: elementType::expression");
                        System.exit(1);
                    }
                    try {
                        String queryString = args[i];
                        // For "com.x.Person::age > 30" the element type is loaded from
                        // "com.x.Person" and the expression is "age > 30".
                        Class collectionType = getElementType(queryString);
                        String expr = getQueryExpression(queryString);
                        query = new Query(collectionType, expr);
                        continue;
                    } catch (StringIndexOutOfBoundsException e) {
                        System.err.println("Invalid Query String.  Needs \"::\"between the elementType and expression");
                        System.exit(1);
                    } catch (ClassNotFoundException e) {
                        System.err.println("Invalid element type threw exception: " + e);
                        System.exit(1);
                    }
                }
		
		Database db = Database.open(args[i], Database.READONLY);
		Transaction txn = Transaction.begin(Transaction.READONLY);
		ClassBuilder.findAllClasses(db);
                if (query == null) {
                    db.show(System.out, showObjs, showData);
                } else {
                    db.show(System.out, showObjs, showData, query);
                }
                txn.commit();
                db.close();
            }
        }
        finally {
            s.terminate();
        }
        // Reached only when every database was shown; an exception from open or show propagates
        // after the finally block ends the session.
        System.exit(0);
    }

    // The query argument has the form "elementType::expression".
    private static Class getElementType(String query) throws ClassNotFoundException, StringIndexOutOfBoundsException {
	  return Class.forName(query.substring(0, query.indexOf("::")));
    }

    private static String getQueryExpression(String query) throws StringIndexOutOfBoundsException {
	return query.substring(query.indexOf("::") + 2);
    }
}
