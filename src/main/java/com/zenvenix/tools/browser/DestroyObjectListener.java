package com.zenvenix.tools.browser;

import com.zenvenix.ObjectStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/** 
*  The DestroyObjectListener destroys a given object, if a Yes answer is
*  given when a request for confirmation of its destruction is asked, and
*  tells the AllowsDestruction component showing it.
*
*/

public class DestroyObjectListener implements ActionListener {
	Object object;	// The object to destroy, held directly rather than
					// obtained through the AllowsDestruction component.
	AllowsDestruction allowsDes;
	BrowseDB browser;

	DestroyObjectListener(BrowseDB browser, AllowsDestruction allowsDes, Object object) {
		this.browser = browser;
		this.allowsDes = allowsDes;
		this.object = object;
	}

	public void actionPerformed(ActionEvent event) {
		int option = JOptionPane.YES_OPTION; // Yes (destroy) is assumed when testing
		if (!BrowseDB.testing) {
			option = JOptionPane.showConfirmDialog(browser, "Really destroy object?", "Destroy Object", JOptionPane.YES_NO_OPTION);
		}
		if (option == JOptionPane.YES_OPTION) {
			try {
				// The browser and the showing component are told before ObjectStore.destroy, while
				// the object is still valid. The view refresh and the dirty flag follow only if
				// destroy succeeds; a failure is reported and leaves the database unmarked.
				browser.noteObjectAsDestroyed(object);
				allowsDes.noteObjectAsDestroyed(object);
				ObjectStore.destroy(object);
				allowsDes.refreshAfterDestroy();
				browser.isDirty = true;
			} catch (Throwable t) {
				browser.handleException(t, browser, "Exception while destroying object: ");
			}
		}
	}
}
