/*
 * Copies an object into the transfer clipboard when its action fires. The reference clipboard is
 * cleared first, so only one of the two clipboards holds content at a time.
 */
package com.zenvenix.tools.browser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CopyListener implements ActionListener
{
    BrowseDB browser;
    Object object;

    CopyListener(BrowseDB b, Object o)
    {
        browser = b;
		object = o;
    }

    public void actionPerformed(ActionEvent e)
    {
		// Clear the reference clipboard
		BrowseDB.referenceClipboard.clear();
		// Set the transfer clipboard
        TransferObject.setClipboardObject(browser, object);
    }
}
