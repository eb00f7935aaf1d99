package com.zenvenix.tools.browser;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Builds the menus that list the schema's classes: the Extents menu, and the New Instance and New
 * Array Instance menus. It also keeps the browser's lists of known types and packages.
 */
public class ClassMenuBuilder {
	/**
	 * The BrowseDB this builder fills menus for and whose knownTypes and knownPackages it
	 * replaces.
	 */
	BrowseDB browser;
	JMenu extentsMenu = new JMenu(BrowseDB.DATABASE_EXTENTS_COMMAND);
	JMenu newInstanceMenu = new JMenu(BrowseDB.OBJECT_NEW_INSTANCE_COMMAND);
	JMenu newArrayMenu = new JMenu(BrowseDB.OBJECT_NEW_ARRAY_COMMAND);

	ClassMenuBuilder(BrowseDB browser) {
		this.browser = browser;
		// Empty lists are set at once so the browser's knownTypes and knownPackages are never null
		// before the first update; the schema frame clones both when it builds its type menu.
		browser.knownTypes = new Vector();
		browser.knownPackages = new Vector();
	}

	void createExtentsMenu(JMenu viewMenu) {
		viewMenu.add(extentsMenu);
		// Clearing here also puts the All Objects item and its separator into the newly attached
		// Extents menu.
		removeAll();
	}

	void createInsertMenus(JMenu insertMenu) {
		insertMenu.add(newInstanceMenu);
		insertMenu.add(newArrayMenu);
	}

	/**
	 * Empties the class menus, leaving All Objects in the Extents menu.
	 */
	void removeAll() {
		extentsMenu.removeAll();
		JMenuItem item = new JMenuItem(BrowseDB.ALLOBJECTS_EXTENT_COMMAND);
		item.addActionListener(browser.extentsListener);
		extentsMenu.add(item);
		extentsMenu.addSeparator();
		newInstanceMenu.removeAll();
		newArrayMenu.removeAll();
	}

	/**
	 * Rebuilds the menus and the known types and packages from the database's schema.
	 */
	void update() {
		removeAll();
		Vector types = new Vector();
		Vector packages = new Vector();
		// The browser's db must be a com.zenvenix.imp.Database, or this cast throws.
		String[] names = ((com.zenvenix.imp.Database) browser.db).serverGetSchemaClasses();
		for (int i = 0; i < names.length; i++) {
			Class type;
			try {
				// Names that cannot be found, or that resolve to null, are skipped, so they appear
				// in no menu and not in knownTypes.
				type = browser.findClass(names[i], false);
			} catch (ClassNotFoundException e) {
				continue;
			}
			if (type == null)
				continue;
			types.addElement(type);
			String packageName = TypeTreeModel.getPackageName(type.getName());
			if (!packageName.equals(TypeTreeModel.noPackage) && !packages.contains(packageName))
				packages.addElement(packageName);
			addItem(extentsMenu, type.getName(), browser.extentsListener);
			// Interfaces and abstract classes cannot be instantiated, so they get no New Instance
			// item, but arrays of them can still be created.
			if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers()))
				addItem(newInstanceMenu, type.getName(), new NewInstanceListener(type, false));
			addItem(newArrayMenu, type.getName(), new NewInstanceListener(type, true));
		}
		// New vectors replace the old ones instead of being filled in place, so a list taken
		// earlier is left unchanged.
		browser.knownTypes = types;
		browser.knownPackages = packages;
	}

	private void addItem(JMenu menu, String text, ActionListener listener) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(listener);
		menu.add(item);
	}

	/**
	 * Creates an instance, or an array of a length the user gives, stores it and opens it.
	 */
	class NewInstanceListener implements ActionListener {
		Class type;
		boolean array;

		NewInstanceListener(Class type, boolean array) {
			this.type = type;
			this.array = array;
		}

		public void actionPerformed(ActionEvent e) {
			browser.assureSession();
			try {
				Object o;
				if (array) {
					// In testing mode a fixed length of 3 is used and no dialog is shown.
					String length = BrowseDB.testing ? "3"
						: JOptionPane.showInputDialog(browser, "Length of the " + type.getName() + " array");
					// Null means the dialog was cancelled, so nothing is created.
					if (length == null)
						return;
					// A negative length throws NegativeArraySizeException, which is reported
					// through the Throwable handler below.
					o = Array.newInstance(type, Integer.parseInt(length.trim()));
				} else
					o = ClassInfo.get(type.getName()).create();
				ObjectStore.migrate(o, browser.db, false);
				// The browser is marked dirty only once migrate has returned without throwing.
				browser.isDirty = true;
				browser.extentsListener.noteNewInstance(o.getClass());
				browser.showObject(browser.om.getObjRef(o));
			} catch (NumberFormatException x) {
				JOptionPane.showMessageDialog(browser, "The length must be a number.");
			} catch (Throwable x) {
				browser.handleException(x, browser, "Cannot create a " + type.getName() + ":");
			}
		}
	}
}
