package com.zenvenix.tools.browser;

import com.zenvenix.imp.GenericObject;
import com.zenvenix.imp.ObjectReference;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * This class is used to define callback methods for the browser's
 * Paste actions.
 *
 * It pastes the contents of the clipboard into the ref field.
 */
public class PasteListener implements ActionListener {
	private BrowseDB		browser;
	private Component		from;		// window we came from
	private GenericObject	go;
	private int				offset;
	private Class			type;

	/**
	 *
	 * @param browser the browser owning the clipboard
	 * @param from window we came from
	 * @param go object containing the ref field being pasted into
	 * @param offset of ref field in the object
	 * @param type expected type of an object reference being pasted into this ref
	 */
	public PasteListener(BrowseDB browser, Component from,
						 GenericObject go, int offset, Class type) {

		super();
		this.browser	= browser;
		this.from		= from;
		this.go			= go;
		this.offset		= offset;
		this.type		= type;
	}

	public void actionPerformed(ActionEvent e) {
		// Pasting is ignored when no expected type was given or the browser is not in update mode,
		// so read-only sessions never write a reference.
		if (type == null || ! browser.update)
			return;

		ObjectReference ref = browser.getObjectReferenceFromClipboard();
		if (go == null || ref == null)
			return;

		// verify compatiblity
		Object obj = browser.om.getJavaReference(ref);
		// A referent whose class is not a subtype of the field's declared type is refused, so the
		// field never holds an incompatible object.
		if (! type.isAssignableFrom(obj.getClass()))
			JOptionPane.showMessageDialog(null, "Invalid Assignment.");
		else {
			// The reference is written straight into the object's raw data at the field offset, so
			// the cached view must then be flushed and refreshed.
			browser.om.objectAccess.encodeObjRef(go.getData(), offset, ref);
			CachedObject cobj = browser.getCachedObject(go.getObjRef());
			cobj.flush();
			cobj.refresh();
			from.repaint(); 
		}
	}
}
