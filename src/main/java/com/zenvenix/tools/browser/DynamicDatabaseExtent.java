/*
 * Gives a live view of one class's stored objects, subclasses included: each call to iterator asks
 * the database's first segment for them again, so nothing is cached between iterations.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.Segment;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Vector;

/**
 * The Java objects of a class extent, subclasses included, read when it is iterated.
 */
public class DynamicDatabaseExtent extends AbstractCollection {
    BrowseDB browser;
    Class elementType;

    DynamicDatabaseExtent(BrowseDB browser, Class elementType) {
        this.browser = browser;
        this.elementType = elementType;
    }

    public Iterator iterator() {
        browser.assureSession();
        return ((Segment) browser.db.getSegments().nextElement()).getObjects(elementType);
    }

    public int size() {
        int size = 0;
        // Counting walks a whole iteration, so each size call reads the segment in full again.
        for (Iterator i = iterator(); i.hasNext(); i.next())
            size++;
        return size;
    }
}
