package com.zenvenix.tools.browser;

import com.zenvenix.imp.ObjectReference;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * The "View Object History" window: the objects shown so far, the latest first. A double-click
 * opens one again.
 */
public class History extends JInternalFrame {
	BrowseDB browser;
	/**
	 * The list rows are rebuilt from this vector in the same order, so a row index from the list
	 * selects the matching reference.
	 */
	Vector objRefs = new Vector();
	JList list = new JList();

	History(BrowseDB browser) {
		super("Object History");
		this.browser = browser;
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		BrowseDB.addODIIcon(this);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = list.locationToIndex(e.getPoint());
				if (BrowseDB.isNavigationEvent(e) && row >= 0)
					History.this.browser.showObject((ObjectReference) objRefs.elementAt(row));
			}
		});
	}

	/**
	 * Puts the reference first, once.
	 */
	void addObjectReference(ObjectReference objRef) {
		// removeElement matches by equals, so a reference that is already present moves to the
		// front instead of appearing twice.
		objRefs.removeElement(objRef);
		objRefs.insertElementAt(objRef, 0);
		// While the window is hidden only the vector changes; update refills the list before it is
		// shown.
		if (isShowing())
			fill();
	}

	private void fill() {
		Vector names = new Vector();
		for (int i = 0; i < objRefs.size(); i++)
			names.addElement(browser.refDisplayString((ObjectReference) objRefs.elementAt(i)));
		list.setListData(names);
	}

	/**
	 * Shows the window with the history as it is now.
	 */
	public void update() {
		fill();
		setPreferredSize(new Dimension(400, 200));
		browser.positionFrame(this, this);
	}
}
