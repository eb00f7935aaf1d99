/*
 * Caches opened zip archives in a static table keyed by path, so each path is opened once and
 * later lookups return the same ZipFile instance.
 */
package com.zenvenix.filter.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipFile;

public class ZipFileRegistry {

    private static Hashtable zipFileMap = new Hashtable(11);

    public static ZipFile getZipFile(String zipFileName) {
	return (ZipFile)zipFileMap.get(zipFileName);
    }

    public static ZipFile openZipFile(File f) throws FileNotFoundException, IOException {
	ZipFile zipFile = (ZipFile)zipFileMap.get(f.getPath());
	if (zipFile == null) {
	    zipFile = new ZipFile(f);
	    // For a ZipFile built from a File, getName() is that File's getPath(), which matches the
	    // lookup key used above.
	    zipFileMap.put(zipFile.getName(), zipFile);
	}
	return zipFile;
    }

    public static Enumeration zipFiles() {
	return zipFileMap.elements();
    }
}
