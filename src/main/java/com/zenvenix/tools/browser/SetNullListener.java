package com.zenvenix.tools.browser;

import com.zenvenix.imp.GenericObject;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action Listener that handles a "Set to Null" event.
 */
public class SetNullListener
    implements ActionListener
{
    private BrowseDB browser;

    /** Reference to the component that we are popping up from */
    private Component from;

    /** Reference to the GenericObject involved in this popup */
    private GenericObject go;

    /** Byte offset of the field involved in this popup */
    private int offset;

    /** Create a SetNullListener for a given GenericObject, etc. */
    public SetNullListener(BrowseDB b, Component f, GenericObject g, int o) {
	browser = b;
	from = f;
	go = g;
	offset = o;
    }

    public void actionPerformed(ActionEvent e) {
	// Does nothing when there is no object or browser.update is false, so the stored data is
	// changed only in update mode.
	if (go != null && browser.update) {
	    browser.om.objectAccess.encodeNull(go.getData(), offset);

            // mark the cached object as changed
            browser.getCachedObject(go.getObjRef()).dirty();

	    // Repaint so the field is redrawn from the newly nulled data.
	    from.repaint();
	}

    }

}
