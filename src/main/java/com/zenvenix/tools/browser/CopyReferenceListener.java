/*
 * Copies an object reference into the shared reference clipboard when its action fires. The
 * internal object clipboard is cleared first, the mirror image of CopyListener, so only one
 * clipboard holds content.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.imp.ObjectReference;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CopyReferenceListener implements ActionListener
{
    BrowseDB browser;
    ObjectReference objRef;

    public CopyReferenceListener(BrowseDB b, ObjectReference o)
    {
        browser = b;
	objRef = o;
    }

    public void actionPerformed(ActionEvent e)
    {
	// Clear the internal object clipboard
	TransferObject.clearClipboard(browser);
	// Set the reference clipboard
	BrowseDB.referenceClipboard.setContents(objRef);
    }
}
