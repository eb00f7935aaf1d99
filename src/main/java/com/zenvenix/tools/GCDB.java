/*
 * Runs garbage collection on each named database, opened for update, and prints how many
 * unreferenced objects were reclaimed.
 */
package com.zenvenix.tools;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.Database;

import java.util.Properties;

class GCDB {
    public static void main(String args[])
    {
	if (args.length < 1) {
	    System.err.println("usage: [-detail] dbname.odb ...");
	    System.exit(1);
	}
	ObjectStore.initialize(null, null);
	boolean detailed = false;
	for (int i = 0; i < args.length; i++) {
	    // "-detail" affects only the databases listed after it, because the arguments are handled
	    // in order.
	    if (args[i].startsWith("-detail")) {
		detailed = true;
		continue;
	    }
	    Database db = (Database)Database.open(args[i], Database.UPDATE);
	    db.close();
	    Properties props = db.GC(null);
	    if(props == null) {
		System.err.println("GC is not available");
		continue;
	    }
	    String unrefCount = props.getProperty("Unreferenced Objects");
	    if(unrefCount == null)
		System.err.println("Unable to determine outcome of GC operation.");
	    else
		System.out.println("Reclaimed " + unrefCount + " unreachable objects.");
	    // Detailed mode lists every property the GC call returned, not only the reclaimed count.
	    if(detailed) {
		props.list(System.out);
	    }
	}
    }
}
