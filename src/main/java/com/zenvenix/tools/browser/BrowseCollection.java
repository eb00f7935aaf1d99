package com.zenvenix.tools.browser;

import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * A window listing the elements of a collection: a persistent collection, or the result of a
 * query with its element type. A double-click opens an element.
 */
public class BrowseCollection extends JInternalFrame implements Browsable {
	BrowseDB browser;
	Collection collection;
	Class elementType;
	/**
	 * Holds the objects in the same order as the names given to the list, so a list row indexes
	 * straight into it.
	 */
	Vector elements = new Vector();
	JList list = new JList();

	BrowseCollection(BrowseDB browser, Collection collection, String title, Component parent) {
		this(browser, collection, title, parent, null);
	}

	BrowseCollection(BrowseDB browser, Collection collection, String title, Component parent, Class elementType) {
		super(title);
		this.browser = browser;
		this.collection = collection;
		this.elementType = elementType;
		BrowseDB.addODIIcon(this);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = list.locationToIndex(e.getPoint());
				// locationToIndex gives -1 on an empty list, hence the row check.
				if (BrowseDB.isNavigationEvent(e) && row >= 0)
					open(elements.elementAt(row));
			}
		});
		// Filled before the size is computed, so the height matches the element count. For
		// example, 3 elements give 20 * 5 + 20 = 120 pixels.
		refresh();
		// Room for the elements plus two spare rows, at most 20.
		setPreferredSize(new Dimension(400, 20 * Math.min(elements.size() + 2, 20) + 20));
		browser.positionFrame(this, parent);
	}

	/**
	 * Opens a stored element; wrappers and Strings have no window of their own.
	 */
	void open(Object element) {
		if (element == null || element instanceof String || Utilities.isPrimitiveWrapperInstance(element))
			return;
		browser.showObject(browser.om.getObjRef(element), this);
	}

	/**
	 * A stored element as the browser shows references; one not stored yet by its toString.
	 */
	private String display(Object element) {
		try {
			return browser.refDisplayString(browser.om.getObjRef(element));
		} catch (com.zenvenix.ObjectStoreException e) {
			return element.toString();
		}
	}

	public void refresh() {
		browser.assureSession();
		// Rebuilt from scratch on each refresh; the collection's iterator order decides the row
		// order.
		elements.removeAllElements();
		Vector names = new Vector();
		for (Iterator i = collection.iterator(); i.hasNext(); ) {
			Object element = i.next();
			elements.addElement(element);
			// Strings are shown in quotes, matching how refDisplayString shows stored strings.
			names.addElement(element == null ? BrowseDB.nullString
			                 : element instanceof String ? "\"" + element + "\""
			                 : Utilities.isPrimitiveWrapperInstance(element) ? element.toString()
			                 : display(element));
		}
		list.setListData(names);
	}
}
