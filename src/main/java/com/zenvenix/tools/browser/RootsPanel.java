/*
 * Panel with a two-column table of the open database's named roots, showing each name and a
 * display string for its value. RootTableModel caches the root names, which its update() reloads,
 * and looks up each value from the database when a cell is read. RootTable turns clicks on the
 * value column into either a popup of copy, paste, destroy and set-to-null actions or navigation
 * to the root's object. Name cells use normal editing, and an edit renames the root. Each action
 * that changes the database marks the browser dirty and reloads the table.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootEnumeration;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * This class is used by the browser to represent the database roots.
 */
public class RootsPanel extends JPanel {

	BrowseDB	browser;	// root browser
	RootTable	table;

	static class RootTableModel extends AbstractTableModel {
		private final RootsPanel rootsPanel;

		RootTableModel(RootsPanel rootsPanel) {
			this.rootsPanel = rootsPanel;
			columnNames = new String[] { "Name" ,
										 "Value" };
			rootNames = new Vector(10);
		}

		final String[] columnNames;

		/**
		 * Root names as of the last update(); table row i is rootNames element i.
		 */
		Vector rootNames;

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		/**
		 * Looks up the root by its cached name and converts it to an object reference. A root set
		 * to null yields the factory's null reference, not null. A lookup failure goes to
		 * handleFatalOrAbort and returns null, which callers treat as absent.
		 */
		ObjectReference getRootValue(int row) {
			Object obj = null;
			try {
				obj = rootsPanel.browser.db.getRoot((String)(rootNames.elementAt(row)));
			} catch (Throwable e) {
				rootsPanel.browser.handleFatalOrAbort(e);
				return null;
			}
			return (obj != null)
				? rootsPanel.browser.om.getObjRef(obj)
				: rootsPanel.browser.om.objRefFactory.getNull();
		}

		public int getRowCount() {
			return rootNames.size();
		}

		public Object getValueAt(int row, int column) {
			rootsPanel.browser.assureSession();
			if (column == NameColumn)
				return (String) rootNames.elementAt(row);
			else if (column == ValueColumn) {
				try {
					ObjectReference ref = getRootValue(row);
					// A failed lookup and a destroyed reference both display as "<destroyed>".
					return ((ref == null) || ObjRefUtils.isDestroyed(ref))  
						? "<destroyed>"
 						: rootsPanel.browser.refDisplayString(ref);
				} catch (Throwable e) {
					rootsPanel.browser.handleFatalOrAbort(e);
					return "<destroyed>";
				}
			}
			else
				return null;
		}

		/**
		 * Every cell reports itself editable, but RootTable.editCellAt decides what happens, and
		 * only the name column opens an editor.
		 */
		public boolean isCellEditable(int row, int column) {
			return true;
		}

		public void setValueAt(Object value, int row, int column) {
			rootsPanel.browser.assureSession();
			if (column == NameColumn && value instanceof String) {
				String newName = (String) value;
				String oldName = (String) rootNames.elementAt(row);	
				if (newName.equals(oldName)) 
					return;

				try {
					// The new root is created with the old root's value before the old one is
					// destroyed. If the name is taken, the create throws, the old root stays and
					// nothing changes.
					rootsPanel.browser.db.createRoot(newName, rootsPanel.browser.db.getRoot(oldName));
					rootsPanel.browser.db.destroyRoot(oldName);
					rootsPanel.browser.isDirty = true;
					// This is the model's own update(), which reloads the cached names from the
					// database.
					update();
				}
				catch (DatabaseRootAlreadyExistsException dbe) {
					JOptionPane.showMessageDialog(rootsPanel.browser, "Root name "+newName+" already exists.");
				}
				catch (Throwable e) {
					rootsPanel.browser.handleException(e, rootsPanel.browser,
												"Exception while setting root name: ");
				} 
			}
		}

		void update() {
			// With no open database, the cached names are left as they were.
			if (rootsPanel.browser.db == null)
				return;
			rootsPanel.browser.assureSession();
			rootNames.removeAllElements();
			DatabaseRootEnumeration r = rootsPanel.browser.db.getRoots();
			while (r.hasMoreElements()) {
				rootNames.addElement(r.nextElement());
			}
		}

	}

	RootTableModel rootModel = new RootTableModel(this);

	static class RootTable extends JTable {
		private final RootsPanel rootsPanel;
		
		RootTable(RootsPanel rootsPanel, RootTableModel dm) {
			super(dm);
			this.rootsPanel = rootsPanel;
			model = dm;
		}

		RootTableModel model;

		/**
		 * Only name cells reach the normal editor. For the value column the root is resolved to an
		 * object. A popup trigger opens the action menu, and a navigation event on a non-null
		 * object whose class is not edited in place opens that object. Every value-column case
		 * returns false, so no editor starts.
		 */
		public boolean editCellAt (int row, int column, EventObject e) {
			rootsPanel.browser.assureSession();
			if (column == NameColumn)
				return super.editCellAt(row, column, e);

			if (column != ValueColumn)
				return false;

			Object obj = null;
			ObjectReference ref;
			// A failure reports and stops the edit.
			try {
				ref = rootsPanel.rootModel.getRootValue(row);
			} catch (Throwable t) {
				rootsPanel.browser.handleException(t, rootsPanel.browser,
											"Exception while getting root: ");
				return false;
			}

			if (ref != null)
				obj = rootsPanel.browser.om.findObject(ref);

			if (e instanceof MouseEvent && BrowseDB.isPopupEvent((MouseEvent)e))
				return handlePopupEvent(row, column, obj, ref, (MouseEvent) e);
			else if (obj == null) {
			} else if (BrowseDB.isEditableInPlace(obj.getClass())) {
			} else if (BrowseDB.isNavigationEvent(e)) {
				rootsPanel.displayRootObject(row);
			}
			return false;

		}

		/**
		 * Builds the popup for one row. Copy by Value needs a resolved object, and Copy by
		 * Reference needs a non-null reference that is not the null reference and whose type code
		 * is not edited in place. Paste and Destroy Root are enabled only when browser.update is
		 * set, and Set to Null also needs an object.
		 */
		private boolean handlePopupEvent(int row, int column, Object obj, ObjectReference ref, MouseEvent e) {
			String name = (String) model.getValueAt(row, NameColumn);
			JPopupMenu menu = new JPopupMenu();
			JMenuItem item;
			if (obj != null) {
				item = new JMenuItem("Copy by Value");
				item.setEnabled(obj != null);
				item.addActionListener(new CopyListener(rootsPanel.browser, obj));
				menu.add(item);
			}
			if (ref == null || BrowseDB.isEditableInPlace(ref.getAFTypeCode()) || ObjRefUtils.isNull(ref)) {
			} else {
				item = new JMenuItem("Copy by Reference");
				item.addActionListener(new CopyReferenceListener(rootsPanel.browser, ref));
				menu.add(item);
			}
			item = new JMenuItem("Paste");
			item.addActionListener(rootsPanel.new PasteRootListener(this, (String)rootsPanel.rootModel.rootNames.elementAt(row)));
			item.setEnabled(rootsPanel.browser.update);
			menu.add(item);

			item = new JMenuItem("Destroy Root");
			item.addActionListener(rootsPanel.new DestroyRootListener(name));
			item.setEnabled(rootsPanel.browser.update);
			menu.add(item);

			item = new JMenuItem("Set to Null");
			item.setEnabled((obj != null) && rootsPanel.browser.update);
			item.addActionListener(rootsPanel.new SetRootNullListener(name));
			menu.add(item);

			Component comp = e.getComponent();
			menu.show(comp, e.getX(), e.getY());
			return false;
		}

		void revalidateRoots() {
			model.update();
			resizeAndRepaint();
		}
	}

	/**
	 * Column indexes shared by the model and the table.
	 */
	static final int NameColumn = 0;
	static final int ValueColumn = 1;


	static final int 	NAME_MIN_WIDTH = 25;
	static final int 	VALUE_MIN_WIDTH = 50;

	RootsPanel(BrowseDB browser) {
		super(new BorderLayout());
		this.browser = browser;

		table = new RootTable(this, rootModel);
		table.addMouseListener(new TableMouseListener(browser, table));

		table.getColumnModel().getColumn(NameColumn).setMinWidth(NAME_MIN_WIDTH);

		table.getColumnModel().getColumn(ValueColumn).setMinWidth(VALUE_MIN_WIDTH);

		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Invoke a display for the specified object.
	 */
	public void displayRootObject(int index) {
		Object ref = null;
		try {
			ref = rootModel.getRootValue(index);
		} catch (Throwable e) {
			browser.handleException(e, browser, "Exception while getting root: ");
			return;
		}

		if (ref == null)
			return;

		// A root whose reference has a string type code is not opened in an object view.
		if (Utilities.isStringTypeCode(((ObjectReference)ref).getAFTypeCode()))
			return;

		browser.showObject((ObjectReference)ref, browser.rootsFrame);
	}

	/**
	 * Reloads the names through the table, then repaints. The listeners below call this after each
	 * change.
	 */
	public void revalidateRoots() {
		if (table != null)
			table.revalidateRoots();
		super.repaint();
	}

	/**
	 * Sets the named root to the object on the browser clipboard; if the clipboard yields null,
	 * nothing happens.
	 */
	class PasteRootListener implements ActionListener {
		Component	from;	// window we came from
		String 		rootName;

		public PasteRootListener(Component from, String	rootName) {
			super();
			this.from = from;
			this.rootName = rootName;
		}

		public void actionPerformed(ActionEvent e) {
			browser.assureSession();
			final Object obj = browser.getObjectFromClipboard();
			if (obj != null) {
				try {
					browser.db.setRoot(rootName, obj);
					browser.isDirty = true;
					revalidateRoots();
				} catch (Throwable ex) {
					browser.handleException(ex, browser, "Exception while pasting root: ");
				}
			}
		}
	}

	/**
	 * Clears the named root's value but keeps the root itself.
	 */
	class SetRootNullListener implements ActionListener {
		String 		rootName;

		public SetRootNullListener(String rootName) {
			super();
			this.rootName = rootName;
		}

		public void actionPerformed(ActionEvent e) {
			try {
				browser.assureSession();
				browser.db.setRoot(rootName, null);
				browser.isDirty = true;
				revalidateRoots();
			} catch (Throwable ex) {
				browser.handleException(ex, browser, "Exception while setting root to null: ");
			}
		}
	}

	/**
	 * Removes the named root from the database.
	 */
	class DestroyRootListener implements ActionListener {
		String 		rootName;

		public DestroyRootListener(String rootName) {
			super();
			this.rootName = rootName;
		}

		public void actionPerformed(ActionEvent e) {
			try {
				browser.assureSession();
				browser.db.destroyRoot(rootName);
				browser.isDirty = true;
				revalidateRoots();
			} catch (Throwable ex) {
				browser.handleException(ex, browser, "Exception while destroying root: ");
			}
		}
	}

	void update() {
		// Warns when no database is open but still revalidates, and the model then keeps its old
		// names.
		if (browser.db == null) {
			JOptionPane.showMessageDialog(null, "There is no currently open database.");
		}
		table.revalidateRoots();
	}

}
