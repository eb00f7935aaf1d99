package com.zenvenix.tools.browser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** Listens to choices on the Extents menu.
 */

public class ExtentListener implements ActionListener {
	BrowseDB browser;
	/**
	 * Maps each extent class to its one ExtentsFrame.
	 */
	Hashtable classToFrame = new Hashtable();

	public ExtentListener(BrowseDB browser) {
		this.browser = browser;
	}

	/** Method invoked when a menu item is selected.  Shows the extent of
	 *  the chosen class.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() instanceof JMenuItem) {
			String menuName = ((JMenuItem) event.getSource()).getText();
			Class elementType = null;
			if (menuName.equals("All Objects")) {
				// All Objects uses Object.class, which ExtentCollection stores as a null element
				// type.
				elementType = Object.class;
			} else {
				try {
					elementType = browser.findClass(menuName);
				} catch (ClassNotFoundException e) {
					JOptionPane.showMessageDialog(null, "Extent class not found.");
					return;
				}
			}
			// Since these calls are initiated by the user, the
			// ExtentsFrame window will be shown.
			recompute(elementType, false);
		}
	}

	/** Closes all of the ExtentsFrames for the extent classes.
	 */
	void closeAll() {
		for (Enumeration e = classToFrame.keys(); e.hasMoreElements();) {
			Class type = (Class) e.nextElement();
			JInternalFrame frame = (JInternalFrame) classToFrame.get(type);
			// Skip the class if its frame was not created.
			if (frame == null) {
				continue;
			}
			frame.hide();
			frame.dispose();
			classToFrame.remove(type);
		}
	}

	/** If an ExtentsFrame window for the class passed in has been created,
	 *  refreshes the ExtentsFrame.
	 */
	void lazyUpdate(Class extentType) {
		// Objects can be added to extents by creation in schema view or
		// they can be destroyed in objects views or references views.
		// The parameter newInstance is set to false since we are now 
		// invoking lazyUpdate on the extents that are *already* shown.
		update(extentType, true, false);
	}

	/** In addition to what lazyUpdate does, refreshes the ExtentsFrame by
	 *  recording the fact that there is a new instance of this class.
	 */
	void noteNewInstance(Class extentType) {
		// Objects can be added to extents by creation in schema view or
		// they can be destroyed in objects views or references views.
		// The parameter newInstance is set to true since we are now 
		// invoking noteNewInstance on the extents that were already 
		// shown.
		update(extentType, true, true);
	}

	void recompute(Class extentType) {
		// Since these calls are initiated by the user, the
		// ExtentsFrame window will be shown.
		recompute(extentType, true);
	}

	/** Shows the extent of the given class, first discarding any existing
	 *  ExtentsFrame for it if bringToFront is true.
	 */
	private void recompute(Class elementType, boolean bringToFront) {
		// Discard the existing frame so that it is built anew.
		if (bringToFront) { 
			ExtentsFrame extentsFrame = (ExtentsFrame) classToFrame.get(elementType);
			if (extentsFrame != null) {
				extentsFrame.dispose();
				classToFrame.remove(elementType);
			}
		}		
		updateExtent(elementType, false, false);
	}

	private void update(Class newElementType, boolean lazyUpdate, boolean newInstance) {
		// First update the ExtentsFrame instances for its superclasses.
		for (Enumeration e = classToFrame.keys(); e.hasMoreElements();) {
			Class elementType = (Class) e.nextElement();
			// A new or destroyed instance also belongs to every proper superclass's extent, so
			// those open frames are updated too. The class's own frame is handled last.
			if (elementType.isAssignableFrom(newElementType) && !(elementType==newElementType)) {
				updateExtent(elementType, lazyUpdate, newInstance);
			}
		}
		// Then note the new instance or lazy update in the ExtentsFrame
		// which corresponds to the class itself -- not to a superclass.
		updateExtent(newElementType, lazyUpdate, newInstance);
	}

	private void updateExtent(Class elementType, boolean lazyUpdate, boolean newInstance) {
		ExtentsFrame extentsFrame = (ExtentsFrame) classToFrame.get(elementType);
		if (extentsFrame == null) {
			// Lazy updates never create a frame; only a recompute builds one.
			if (lazyUpdate) {
				return;
			}
			extentsFrame = new ExtentsFrame(browser, elementType, "Extent of "+ elementType.getName());
			classToFrame.put(elementType, extentsFrame);
			if (newInstance) {
				extentsFrame.noteNewInstance();
			}
			extentsFrame.initialize(true);
		} else {
			// Since the frame exists, refresh the display of the extent. 
			if (newInstance) {
				extentsFrame.noteNewInstance();
			}
			extentsFrame.lazyUpdate();
			// This call brings the extent to the front of the other frames.
			if (!lazyUpdate) {
				browser.showChildFrame(extentsFrame);
			}
		}
	}
}
