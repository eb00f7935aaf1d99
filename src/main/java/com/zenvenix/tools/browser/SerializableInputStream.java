package com.zenvenix.tools.browser;

import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 * This class extends ObjectInputStream so that classes the default
 * resolution cannot find are looked up through Utilities.findClass.
 */
class SerializableInputStream
    extends ObjectInputStream
{

    SerializableInputStream(InputStream is) throws IOException, StreamCorruptedException
    {
	super(is);
    }
    
    protected Class resolveClass(ObjectStreamClass classDesc)
	throws IOException, ClassNotFoundException
    {
	ClassNotFoundException save_exception = null;

	// First, try the normal way:
	try {
	    // The default resolution is tried first, so classes it can see are loaded through it.
	    return super.resolveClass(classDesc);
	}
	catch (ClassNotFoundException ex) {
	    save_exception = ex;	// Remember this for the second try.
	}
	
	// Fall back to the utility class lookup:
	try {
	    return Utilities.findClass(classDesc.getName());
	}
	catch (ClassNotFoundException ex) {
	}
	
	// If the fallback also fails, the first exception is thrown and the fallback's own exception
	// is discarded.
	throw save_exception;
    }
}
