/*
 * Listens for an object window closing and then drops that object's entry from the browser's
 * cache. After removing the entry it calls dispose(), which may ask whether to save unsaved
 * changes.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.imp.ObjectReference;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CloseWindowListener extends InternalFrameAdapter
{
    BrowseDB browser;
    ObjectReference objRef;

    CloseWindowListener(BrowseDB b, ObjectReference o)
    {
        browser = b;
        objRef = o;
    }
    
    public void internalFrameClosing(InternalFrameEvent e)
    {
        if (browser.objRefToCachedObject.containsKey(objRef)) {
            CachedObject co = (CachedObject) browser.objRefToCachedObject.get(objRef);
            // The entry is removed before dispose() so that no lookup during the save prompt or
            // cleanup finds it.
            browser.objRefToCachedObject.remove(objRef);
            co.dispose();
        }
    }
}
