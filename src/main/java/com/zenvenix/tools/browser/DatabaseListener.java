package com.zenvenix.tools.browser;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/** Listens to choices on the File menu of the browser.
 */

public class DatabaseListener implements ActionListener {
	BrowseDB browser;

	DatabaseListener(BrowseDB browser) {
		this.browser = browser;
	}

	/** Method invoked when a menu item is selected.
	 */
	public void actionPerformed(ActionEvent event) {
		String fileCommand = event.getActionCommand();
		Object source = event.getSource();
		// Toolbar buttons are dispatched by their tooltip text, so each tooltip must match one of
		// the command strings below exactly.
		if (source instanceof JButton) {
			// The event comes from a toolbar button rather than a menu item
			fileCommand = ((JButton) source).getToolTipText();
		}
		if (fileCommand.equals(BrowseDB.DATABASE_CREATE_COMMAND)) {
			createDB(true);
		} else if (fileCommand.equals(BrowseDB.DATABASE_OPEN_COMMAND)) {
			openDB(true);
		} else if (fileCommand.equals(BrowseDB.DATABASE_OPENREADONLY_COMMAND)) {
			openDB(false);
		} else if (fileCommand.equals(BrowseDB.DATABASE_SAVE_COMMAND)) {
			saveDB();
		} else if (fileCommand.equals(BrowseDB.DATABASE_RESET_COMMAND)) {
			resetDB();
		} else if (fileCommand.equals(BrowseDB.DATABASE_CLOSE_COMMAND)) {
			closeDB();
		} else if (fileCommand.equals(BrowseDB.DATABASE_DESTROY_COMMAND)) {
			destroyDB();
		} else if (fileCommand.equals(BrowseDB.DATABASE_CREATEROOT_COMMAND)) {
			createRoot();
		} else if (fileCommand.equals(BrowseDB.EXIT_COMMAND)) {
			exitApp();
		} else {
			JOptionPane.showMessageDialog(browser, "Unknown command:" + fileCommand);
		}
	}

	/**
	 * Ends any open transaction. It aborts when a reset or destroy is in progress, and commits a
	 * modified database only if the user agrees. Every other case aborts. The dirty flag is
	 * cleared and the toolbar told the database is ending even when no transaction was open.
	 */
	private void cleanUp() {
		browser.cleanUp();
		if (Transaction.inTransaction()) {
			if (browser.aborting) {
				Transaction.current().abort();
			} else if (browser.isDirty) {
				int option = JOptionPane.YES_OPTION; // Yes (save) is assumed when testing
				if (!BrowseDB.testing) {
					option = JOptionPane.showConfirmDialog(browser, "The current database has been modified. Save Database?", "Close Database", JOptionPane.YES_NO_OPTION);
				}
				// No or closing the dialog aborts the changes.
				if (option == JOptionPane.YES_OPTION) {
					Transaction.current().commit();
				} else {
					Transaction.current().abort();
				}
			} else {
				Transaction.current().abort();
			}
		}
		browser.isDirty = false;
		browser.toolBar.endingDatabase();
	}

	/** Closes the current database, after querying if it has been modified and
	 *  should thus be saved.  If in a transaction, ends that transaction.
	 */
	void closeDB() {
		browser.assureSession();
		if ((browser.db != null) && browser.db.isOpen()) {
			try {
				// The transaction is ended here while the database is still open, and only then is
				// the database closed.
				cleanUp();
				browser.db.close();
			} catch (Throwable t) {
				browser.handleException(t, browser, "Exception during close: ");
			}
		}
		// Runs even when nothing was open or the close threw, so the browser always ends with no
		// current database.
		browser.db = null;
		browser.noCurrentDB();
		browser.show();
	}

	/** Creates a database at an explicitly given path.
	 */
	private void createDB(String dbPath, boolean openForUpdate) {
		browser.assureSession();
		// Only one database is open at a time. After closeDB the field is null, so the recursive
		// call goes straight to creating and recurses at most once.
		if ((browser.db != null) && browser.db.isOpen()) {
			int option = JOptionPane.YES_OPTION; // Yes (close) is assumed when testing
			// Unless in a test, ask the user to close the database.
			if (!BrowseDB.testing) {
				option = JOptionPane.showConfirmDialog(browser, "The current database must be closed before a new database is created. Close the current database?", "Create Database", JOptionPane.YES_NO_OPTION);
			}
			if (option == JOptionPane.YES_OPTION) {
				closeDB();
				// Call createDB recursively now that closeDB has been called once.
				createDB(dbPath, openForUpdate);
			} else {
				browser.show(); // restore state of the menu, toolbar
			}
			return;
		}
		browser.isDirty = false;
		// The creation mode depends only on openForUpdate; the same flag later selects the
		// transaction kind in initialize.
		int dbMode = (openForUpdate) ? 384 : 256;
		try {
			browser.db = Database.create(dbPath, dbMode);
			browser.update = openForUpdate;
		} catch (Throwable t) {
			browser.handleException(t, browser, "Exception during create: ");
			browser.db = null;
		}
		// A failed create leaves db null, so the empty state is shown instead of initializing.
		if (browser.db == null) {
			browser.noCurrentDB();
		} else {
			browser.dbField.setAndAddItem(dbPath);
			initialize();
		}
	}

	/** Puts up a dialog box that allows the user to do browsing for a database
	 *  filename.  From the user-selected file, calls createDB(String dbPath).
	 */
	private void createDB(boolean openForUpdate) {
		// Create the file choosing dialog box
		ExtensionFilter defaultFilter = new ExtensionFilter(".odb", "Just ObjectStore Databases (*.odb)");
		// A null file means the chooser was cancelled, and nothing changes.
		File selected = browser.chooseFile(defaultFilter, "Create Database", "Create", null);
		if (selected == null) {
			return;
		}
		createDB(selected.getAbsolutePath(), openForUpdate);
	}

	/** Creates a new root with a user-specified name if there is not already a
	 *  root with this name.
	 */
	void createRoot() {
		// Requires a current database, since browser.db is used without a null check. Null means
		// the dialog was cancelled; an empty name is still passed on.
		String rootName = JOptionPane.showInputDialog(browser, "Root Name");
		if (rootName == null) {
			return;
		}
		// getRoot returning normally means the name is taken. Only DatabaseRootNotFoundException
		// leads to a new root. Any other failure is reported and no root is created.
		try {
			browser.db.getRoot(rootName);
		} catch (DatabaseRootNotFoundException re) {
			// The new root starts with a null value, and the roots panel is refreshed only while
			// it is showing.
			browser.db.createRoot(rootName, null);
			browser.isDirty = true;
			if (browser.rootsFrame.isShowing()) {
				try {
					browser.rootsFrame.rootsPanel.revalidateRoots();
				} catch (Throwable t) {
					browser.handleException(t, browser, "Exception while creating root: ");
				}
			}
			return;
		} catch (Throwable t) {
			browser.handleException(t, browser, "Exception while creating root: ");
			return;
		}
		JOptionPane.showMessageDialog(browser, "Root name already exists.");
	}

	/** Closes the current database and tries to destroy it.
	 */
	public void destroyDB() {
		int option = JOptionPane.YES_OPTION; // Yes (destroy) is assumed when testing
		// Unless in a test, ask the user to confirm destruction of the database.
		if (!BrowseDB.testing) {
			option = JOptionPane.showConfirmDialog(browser, "Are you sure you want to destroy this database?", "Destroy Database", JOptionPane.YES_NO_OPTION);
		}
		if (option == JOptionPane.YES_OPTION) {
			// aborting makes cleanUp abort instead of offering to save; it is cleared once the
			// database is gone. Requires a current database.
			browser.aborting = true;
			browser.isDirty = false;
			cleanUp();
			browser.db.destroy();
			browser.db = null;
			browser.aborting = false;
			browser.noCurrentDB();
			browser.show();
		}
	}

	/** Ends the application.
	 */
	void exitApp() {
		// Closing first gives the user a chance to save a modified database before the JVM exits.
		closeDB();
		System.exit(0);
	}

	/** Called after an open or create.  Initializes global state then
	 *  does whatever is required to make each internal frame represent
	 *  the current database.
	 */
	private void initialize() {
		try {
			// The transaction kind follows browser.update, as the open mode in openDB does.
			Transaction.begin(browser.update ? Transaction.UPDATE : Transaction.READONLY);
		} catch (Throwable t) {
			browser.handleException(t, browser, "Exception during initialize: ");
			browser.db = null;
			browser.noCurrentDB();
			return;
		}
		browser.initializeDBComponents();
		browser.importCollectionsAndMaps();
		browser.initializeSchemaClasses();
		browser.enableMenuChoices();
		browser.rootsFrame.update();
		browser.createSchemaPanel(SchemaTreePanel.PACKAGE_VIEW);
		browser.toolBar.startingDatabase();
	}

	/** Opens an ObjectStore database, querying if another database is open.
	 */
	void openDB(String dbPath, boolean openForUpdate) {
		browser.assureSession();
		// After closeDB the field is null, so the recursive call opens directly and recurses at
		// most once.
		if ((browser.db != null) && browser.db.isOpen()) {
			int option = JOptionPane.YES_OPTION; // Yes (close) is assumed when testing
			// Unless in a test, ask the user to close the database.
			if (!BrowseDB.testing) {
				option = JOptionPane.showConfirmDialog(browser, "The current database must be closed before a new database is opened. Close the current database?", "Open Database", JOptionPane.YES_NO_OPTION);
			}
			// Call openDB again
			if (option == JOptionPane.YES_OPTION) {
				closeDB();
				openDB(dbPath, openForUpdate);
			} else {
				browser.show(); // restore state of the menu, toolbar
			}
			return;
		}
		browser.isDirty = false;
		try {
			browser.db = Database.open(dbPath, openForUpdate ? Database.UPDATE : Database.READONLY);
			browser.update = openForUpdate;
		} catch (DatabaseNotFoundException e) {
			// Creating reuses the same path and update flag; declining falls through to the check
			// below.
			int option = JOptionPane.YES_OPTION; // Yes (create) is assumed when testing
			// Unless in a test, ask the user whether to create the database.
			if (!BrowseDB.testing) {
				option = JOptionPane.showConfirmDialog(browser, "The database was not found.  Create the database?", "Open Database", JOptionPane.YES_NO_OPTION);
			}
			if (option == JOptionPane.YES_OPTION)
			{
				createDB(dbPath, openForUpdate);
				return;
			}
		} catch (DatabaseNeedsRecoveryException e) {
			// The runtime is shut down and a fresh global session created, with the default abort
			// retain set, before the user is asked to reopen.
			ObjectStore.shutdown(true); // Restart
			Session.createGlobal(null, null);
			Transaction.setDefaultAbortRetain(Transaction.RETAIN_HOLLOW);
			int option = JOptionPane.YES_OPTION; // Yes (reopen) is assumed when testing
			if (!BrowseDB.testing) {
				option = JOptionPane.showConfirmDialog(browser, "The database needs to be recovered. Reopen the database for update?", "Recover Database", JOptionPane.YES_NO_OPTION);
			}
			// Call openDB again
			if (option == JOptionPane.YES_OPTION) {
				// The retry always opens for update, whatever openForUpdate was.
				openDB(dbPath, true);
				return;
			}
			browser.db = null;
		} catch (Throwable t) {
			browser.handleException(t, browser, "Exception during open: ");
			browser.db = null;
		}
		if (browser.db == null) {
			browser.noCurrentDB();
		} else {
			browser.dbField.setAndAddItem(dbPath);
			initialize();
		}
	}

	/** Opens a database, putting up a dialog box that allows the user to do
	 *  browsing for the database filename.
	 */
	void openDB(boolean openForUpdate) {
		openDBAtPath(null, openForUpdate);
	}

	/** Opens a database, putting up a dialog box that allows the user to do
	 *  browsing for the database filename.  Starts looking in a given
	 *  directory.  From the user-selected file, calls openDB(String dbPath).
	 */
	void openDBAtPath(File curDir, boolean openForUpdate) {
		// Create the file choosing dialog box
		ExtensionFilter defaultFilter = new ExtensionFilter(".odb", "Just ObjectStore Databases (*.odb)");
		File selected = browser.chooseFile(defaultFilter, "Open Database", "Open", curDir);
		if (selected == null)
		{
			return;
		}
		openDB(selected.getAbsolutePath(), openForUpdate);
	}

	/** Resets the current database, aborting and then restarting a new
	 *  transaction.
	 */
	void resetDB() {
		browser.assureSession();
		if ((browser.db != null) && browser.db.isOpen()) {
			try {
				// aborting is set around browser.cleanUp, and the abort is done here instead of
				// through cleanUp, so no save prompt appears on reset.
				browser.aborting = true;
				browser.cleanUp();
				// Make sure abort happens before we call initialize.
				if (Transaction.inTransaction()) {
					Transaction.current().abort();
				}
				browser.aborting = false;
				browser.isDirty = false;
				// Begins a fresh transaction of the same kind on the still-open database.
				initialize();
			} catch (Throwable t) {
				browser.handleException(t, browser, "Exception during reset: ");
			}
		}
	}

	/** Saves the current database, if it has been modified.
	 */
	void saveDB() {
		browser.assureSession();
		if ((browser.db != null) && browser.db.isOpen()) {
			try {
				// A checkpoint is taken only inside a transaction and only when something was
				// modified.
				if (Transaction.inTransaction() && browser.isDirty) {
					Transaction.current().checkpoint(Transaction.RETAIN_HOLLOW);
				}
				// Objects are refetched only when whichProduct returns 3.
				if (ObjectStore.whichProduct() == 3) {
					browser.refetchObjects();
				}
				// Cleared even when no checkpoint was needed.
				browser.isDirty = false;
			} catch (Throwable t) {
				browser.handleException(t, browser, "Exception during open: ");
			}
		}
	}
}
