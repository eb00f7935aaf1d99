package com.zenvenix.tools.browser;

import com.zenvenix.imp.ObjectReference;

/**
 * This class implements an object reference clipboard.
 */
public class ReferenceClipboard {
	private ObjectReference	objRef;		// reference of the underlying object

	/**
	 * Removes all contents of the clipboard.
	 */
	public void clear() {
		// After clearing, getContents returns null and isEmpty returns true.
		objRef = null;
	}

	/**
	 * Returns the current contents of the clipboard.  Returns <b>null</b> if
	 * the clipboard is empty.
	 */
	public ObjectReference getContents() {
        
        return objRef;
	}

	/**
	 * Returns <b>true</b> if the clipboard is empty, <b>false</b> otherwise.
	 */
	public boolean isEmpty() {
		return objRef == null;
	}

	/**
	 * Sets the current contents of the clipboard.
	 */
	public void setContents(ObjectReference objRef) {
		// Passing null has the same effect as clear.
		this.objRef = objRef;
	}
}
