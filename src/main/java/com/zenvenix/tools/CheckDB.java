/*
 * Command-line check that joins a session, opens each named database in the chosen mode, makes its
 * schema classes loadable through ClassBuilder, and writes db.check output to standard output
 * inside a transaction.
 */
package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

class CheckDB {	

    public static void main( String args[] ) {
	int openMode = Database.READONLY;  // default is read-only
	int exitStatus = 0;
	Session s = Session.create(null, null);
	s.join();
	if (args.length < 1) {
	    if (ObjectStore.whichProduct() == 2) 
		System.err.println("usage: osjcheckdb [-openUpdateForRecovery] dbname.odb...");
	    else
		System.err.println("usage: osjcheckdb dbname.odb...");
	    s.terminate();
	    System.exit(1);
	}
	ObjectStore.setAutoOpenMode(openMode);
	int i = 0;
	// The option is recognized only as the first argument; it switches both the auto-open mode and
	// the mode used to open databases and begin transactions to update.
	if(args[0].startsWith("-openUpdateForRecovery")) {
	    i = 1;
	    openMode = Database.UPDATE;
	    ObjectStore.setAutoOpenMode(openMode);
	}
	try {
	    for ( ; i < args.length; i++) {
		Database db = null;
		try {
		    db = Database.open(args[i], openMode);
		} 
		catch (DatabaseNeedsRecoveryException e) {
		    System.err.println("The database " + args[i] +
			" requires recovery but\n" +
			"has only been opened for readonly by osjcheckdb.\n" +
			"Use the -openUpdateForRecovery option to open it\n" +
			"for update and recover the database.");
		    // A database that needs recovery is skipped while the rest are still checked, and the
		    // tool then exits with status 1.
		    exitStatus = 1;
		    continue;
		}
		Transaction txn = Transaction.begin(openMode);
		ClassBuilder.findAllClasses(db);
		db.check(System.out);
		txn.commit();
		db.close();
	    }
	}
	finally {
	    s.terminate();
	}
	// Set exit status to nonzero on error 
	System.exit(exitStatus);
    }
}
