/*
 * These tests drive the BrowseDB Swing browser over the sample library. Each test builds it again
 * on the event thread and closes and disposes it afterwards. The helpers find components
 * recursively, including menu popups, and poll for newly shown windows, because actions that open
 * modal dialogs are started with invokeLater and would otherwise block the test thread. The file
 * dialog is answered with Robot keystrokes, so the tests need a real display with keyboard focus.
 */
package com.zenvenix.tools.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvenix.AbortException;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.samples.Library;
import com.zenvenix.util.OSHashtable;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BrowserTest {
    static {
        // The file dialog of AWT itself, which keyboard input can answer.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    }

    @TempDir
    Path tmp;
    String library;
    BrowseDB browser;

    /**
     * testing is set before the browser is built. invokeAndWait ensures browser is assigned before
     * the test body runs.
     */
    @BeforeEach
    void start() throws Exception {
        BrowseDB.testing = true;
        library = tmp.resolve("library.odb").toString();
        Library.main(new String[] { library });
        SwingUtilities.invokeAndWait(() -> browser = new BrowseDB(new String[] { library }));
    }

    @AfterEach
    void end() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            browser.databaseListener.closeDB();
            browser.dispose();
        });
    }

    /**
     * A JMenu's items live in its popup, which getComponents does not return, so getMenuComponents
     * is used instead. The search is depth-first and includes every nested match.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }

    /**
     * The last top-level menu whose text equals menu is taken. Each path step moves into the first
     * item with that text; a step that matches nothing leaves c where it was.
     */
    private JMenuItem item(String menu, String... path) {
        JMenu m = null;
        for (int i = 0; i < browser.getJMenuBar().getMenuCount(); i++)
            if (browser.getJMenuBar().getMenu(i).getText().equals(menu))
                m = browser.getJMenuBar().getMenu(i);
        Container c = m;
        for (String p : path)
            for (JMenuItem item : find(c, JMenuItem.class))
                if (item.getText().equals(p)) {
                    c = item;
                    break;
                }
        return (JMenuItem) c;
    }

    /**
     * doClick runs on the event thread and returns when the click has been handled, unless it
     * opens a modal dialog.
     */
    private void click(AbstractButton b) throws Exception {
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Starts an action, and waits for the window of that type it opens. */
    private static <W extends Window> W opens(Runnable action, Class<W> type) throws Exception {
        // The action is queued rather than waited for, since a modal dialog would block
        // invokeAndWait. Polling every 20 ms for 200 rounds gives about four seconds.
        SwingUtilities.invokeLater(action);
        for (int i = 0; i < 200; i++) {
            Thread.sleep(20);
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
        }
        return fail("no " + type.getSimpleName());
    }

    /** Starts an action that opens an input dialog, and answers it with text. */
    private void answer(Runnable action, String text) throws Exception {
        // The first text field is filled and OK is clicked on the event thread. The empty
        // invokeAndWait then waits for the events that the click queued.
        JDialog d = opens(action, JDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            find(d, JTextField.class).get(0).setText(text);
            for (AbstractButton b : find(d, AbstractButton.class))
                if (b.getText().equals("OK"))
                    b.doClick();
        });
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** Starts an action that opens the file dialog, and chooses the file name there. */
    private FileDialog chooseFile(Runnable action, String name) throws Exception {
        // The pause lets the dialog take keyboard focus. End followed by eight backspaces clears
        // the end of any prefilled name before the path and Enter are typed.
        FileDialog dialog = opens(action, FileDialog.class);
        Thread.sleep(500);
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_END);
        robot.keyRelease(KeyEvent.VK_END);
        for (int i = 0; i < 8; i++) {
            robot.keyPress(KeyEvent.VK_BACK_SPACE);
            robot.keyRelease(KeyEvent.VK_BACK_SPACE);
        }
        for (char c : (name + "\n").toCharArray()) {
            int key = KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        for (int i = 0; i < 200 && dialog.isShowing(); i++)
            Thread.sleep(20);
        SwingUtilities.invokeAndWait(() -> {});
        return dialog;
    }

    /** Starts an action that reports an error in a dialog, and closes the dialog. */
    private static void reportsError(Runnable action) throws Exception {
        // Only the appearance of a dialog is checked; it is disposed, and queued events are
        // flushed.
        JDialog d = opens(action, JDialog.class);
        SwingUtilities.invokeAndWait(d::dispose);
        SwingUtilities.invokeAndWait(() -> {});
    }

    /**
     * Returns the first internal frame of the type whose title starts with the prefix, or null.
     */
    private <T extends JInternalFrame> T frame(Class<T> type, String titleStart) {
        for (JInternalFrame f : browser.desktopPane.getAllFrames())
            if (type.isInstance(f) && f.getTitle().startsWith(titleStart))
                return type.cast(f);
        return null;
    }

    /**
     * String.valueOf turns null cells into "null", so every row gives an entry.
     */
    private static List<String> column(JTable table, int column) {
        List<String> values = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++)
            values.add(String.valueOf(table.getValueAt(row, column)));
        return values;
    }

    /**
     * The roots table lists names in column 0 and values in column 1, where strings are shown
     * quoted.
     */
    @Test
    public void opensTheDatabaseAndReadsTheRoots() throws Exception {
        JTable roots = browser.rootsFrame.rootsPanel.table;
        assertEquals(List.of("name", "ratings", "series", "years"), column(roots, 0));
        assertEquals("\"My library\"", column(roots, 1).get(0));
        assertTrue(column(roots, 1).get(2).startsWith("The Fellowship of the Ring (1954)"));
        assertTrue(item("View", "Extents", "com.zenvenix.samples.Book").isEnabled());
    }

    /**
     * The test aborts the transaction and hands the abort to the browser. It then edits a book and
     * a map, saves, reopens, and checks both edits.
     */
    @Test
    public void changesAFieldSavesAndReopens() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Transaction.current().abort();
            browser.handleFatalOrAbort(new AbortException("aborted"));
        });
        ObjectReference ref = browser.om.getObjRef(browser.db.getRoot("series"));
        SwingUtilities.invokeAndWait(() -> browser.showObject(ref));
        JInternalFrame object = frame(JInternalFrame.class, "Object The Fellowship");
        JTable fields = find(object, JTable.class).get(0);
        assertEquals(List.of("title", "year", "sequel"), column(fields, 1));
        // Row 1, column 2 is the year. Row 0 (title) is then set to its own value.
        SwingUtilities.invokeAndWait(() -> fields.setValueAt("1960", 1, 2));
        SwingUtilities.invokeAndWait(() -> fields.setValueAt(fields.getValueAt(0, 2), 0, 2));
        click(item("File", "Save"));
        SwingUtilities.invokeAndWait(() -> browser.showObject(browser.om.getObjRef(browser.db.getRoot("years"))));
        JTable map = find(frame(BrowseMap.class, "Object"), JTable.class).get(0);
        // The map key is entered as a quoted literal.
        SwingUtilities.invokeAndWait(() -> map.setValueAt("\"Fellowship\"", 0, 0));
        SwingUtilities.invokeAndWait(() -> {
            browser.databaseListener.closeDB();
            browser.databaseListener.openDB(library, false);
        });
        assertTrue(browser.db.getRoot("series").toString().startsWith("The Fellowship of the Ring (1960)"));
        assertTrue(((java.util.Map) browser.db.getRoot("years")).containsKey("Fellowship"));
        // After this reopen, New Instance is disabled.
        assertFalse(item("Insert", "New Instance").isEnabled());
    }

    /**
     * The test creates a database and a root. It then makes a class whose name has an empty
     * segment and checks that Done rejects it, makes a valid class, adds it to the schema, and
     * creates an instance and an array.
     */
    @Test
    public void createsADatabaseRootClassAndInstance() throws Exception {
        SwingUtilities.invokeAndWait(() -> browser.databaseListener.closeDB());
        String created = tmp.resolve("new.odb").toString();
        SwingUtilities.invokeAndWait(() -> browser.databaseListener.openDB(created, true));
        answer(() -> item("Insert", "Create Root").doClick(), "top");
        click(item("File", "Save"));
        SwingUtilities.invokeAndWait(() -> {
            browser.databaseListener.closeDB();
            browser.databaseListener.openDB(created, true);
        });
        assertEquals(List.of("top"), column(browser.rootsFrame.rootsPanel.table, 0));
        answer(() -> item("Schema", "Create New Class").doClick(), "store..Item");
        CreateSchemaFrame typo = frame(CreateSchemaFrame.class, "Schema for store..Item");
        for (AbstractButton b : find(typo, AbstractButton.class))
            if (b.getText().equals("Add Field"))
                click(b);
        // Setting a type cell to int opens a dialog asking for the field name, which is answered
        // with count.
        answer(() -> find(typo, JTable.class).get(0).setValueAt("int", 0, CreateSchemaFrame.TYPE_COL), "count");
        for (AbstractButton b : find(typo, AbstractButton.class))
            if (b.getText().equals("Done"))
                reportsError(b::doClick);
        assertTrue(typo.isShowing());
        assertEquals(List.of("count"), column(find(typo, JTable.class).get(0), CreateSchemaFrame.NAME_COL));
        answer(() -> item("Schema", "Create New Class").doClick(), "store.Item");
        CreateSchemaFrame schema = frame(CreateSchemaFrame.class, "Schema for store.Item");
        JTable table = find(schema, JTable.class).get(0);
        for (AbstractButton b : find(schema, AbstractButton.class))
            if (b.getText().equals("Add Field"))
                click(b);
        answer(() -> table.setValueAt("int", 0, CreateSchemaFrame.TYPE_COL), "count");
        for (AbstractButton b : find(schema, AbstractButton.class))
            if (b.getText().equals("Done"))
                click(b);
        // Add to Schema adds an entry to the New Instance submenu.
        int before = ((JMenu) item("Insert", "New Instance")).getItemCount();
        answer(() -> item("Schema", "Add to Schema").doClick(), "store.Item");
        assertEquals(before + 1, ((JMenu) item("Insert", "New Instance")).getItemCount());
        click(item("Insert", "New Instance", "store.Item"));
        JInternalFrame object = frame(JInternalFrame.class, "Object store.Item#");
        assertEquals(List.of("count"), column(find(object, JTable.class).get(0), 1));
        click(item("Insert", "New Array Instance", "store.Item"));
        assertEquals(3, find(frame(BrowseArray.class, "Object [Lstore.Item;#"), JTable.class).get(0).getRowCount());
        SwingUtilities.invokeAndWait(() -> {
            browser.databaseListener.closeDB();
            browser.databaseListener.openDB(created, false);
        });
        // After the reopen, the stored schema string records store.Item with its count field.
        assertTrue(((com.zenvenix.imp.Database) browser.db).serverGetSchemaString().contains("Cstore.Item;{Fcount;f}"));
        assertNull(browser.db.getRoot("top"));
    }

    /**
     * The Book extent shows three rows, with 1955 in row 2, column 1. The query over the extent
     * matches only The Fellowship of the Ring.
     */
    @Test
    public void extentAndQuery() throws Exception {
        click(item("View", "Extents", "com.zenvenix.samples.Book"));
        ExtentsFrame extent = frame(ExtentsFrame.class, "Extent of com.zenvenix.samples.Book");
        assertEquals(3, extent.table.getRowCount());
        assertEquals("1955", String.valueOf(extent.table.getValueAt(2, 1)));
        Class book = browser.findClass("com.zenvenix.samples.Book");
        Browsable result = browser.performQuery(extent, new DynamicDatabaseExtent(browser, book), book,
                                                "year < 1955 && title != \"The Two Towers\"", false, false, false);
        JList list = find((Container) result, JList.class).get(0);
        assertEquals(1, list.getModel().getSize());
        assertTrue(String.valueOf(list.getModel().getElementAt(0)).startsWith("The Fellowship of the Ring"));
        // All Objects is the extent of java.lang.Object. Its 13 rows match the object count that
        // ToolsTest's CheckDB reports for the same sample.
        click(item("View", "Extents", "All Objects"));
        assertEquals(13, frame(ExtentsFrame.class, "Extent of java.lang.Object").table.getRowCount());
        click(item("View", "View Object History"));
        assertEquals(0, find(browser.history, JList.class).get(0).getModel().getSize());
    }

    /**
     * The table is copied through the clipboard by value: the copy read back is a different
     * instance with the same entries.
     */
    @Test
    public void copiesAnOSHashtableByValue() throws Exception {
        OSHashtable table = new OSHashtable();
        table.put("key", "value");
        SwingUtilities.invokeAndWait(() -> {
            browser.db.createRoot("table", table);
            new CopyListener(browser, table).actionPerformed(null);
        });
        OSHashtable copy = (OSHashtable) TransferObject.getClipboardObject(browser);
        assertNotSame(table, copy);
        assertEquals("value", copy.get("key"));
        // The private encoder is reached by reflection so that a Date can be put on the system
        // clipboard in the browser's own format. Reading it back fails with InvalidClassException.
        java.lang.reflect.Method encode = TransferObject.class.getDeclaredMethod("convertObjectToString", Object.class);
        encode.setAccessible(true);
        java.awt.datatransfer.StringSelection date = new java.awt.datatransfer.StringSelection((String) encode.invoke(null, new java.util.Date()));
        browser.getToolkit().getSystemClipboard().setContents(date, date);
        assertThrows(java.io.InvalidClassException.class, () -> TransferObject.getClipboardObject(browser));
    }

    @Test
    public void exportsAnExtentWithoutItsFirstColumn() throws Exception {
        click(item("View", "Extents", "com.zenvenix.samples.Book"));
        // Column 0 is added to the table's ignored columns, so the exported CSV has four lines and
        // none starts with an empty first cell.
        ExtentsFrame extent = frame(ExtentsFrame.class, "Extent of com.zenvenix.samples.Book");
        ((TypeTable) extent.table).ignoreColumns.add(0);
        String csv = tmp.resolve("books.csv").toString();
        FileDialog dialog = chooseFile(() -> extent.getJMenuBar().getMenu(0).getItem(0).doClick(), csv);
        assertEquals("Export", dialog.getTitle());
        List<String> lines = java.nio.file.Files.readAllLines(Path.of(csv));
        assertEquals(4, lines.size());
        for (String line : lines)
            assertFalse(line.startsWith(","), line);
        // Exporting into a directory that does not exist makes each of the three exporters report
        // an error in a dialog.
        String missing = tmp.resolve("missing/books").toString();
        javax.swing.table.TableModel model = extent.table.getModel();
        for (FileFormatExport export : List.of(new ExcelExport(browser, model), new HTMLExport(browser, model),
                                               new XMLExport(browser, model, "Books")))
            reportsError(() -> export.generate(missing));
    }

    /**
     * The series root is cleared, the browser is marked dirty and the database is closed. GC
     * Database is then run on the library through the Tools menu.
     */
    @Test
    public void gcThroughTheToolsMenu() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            browser.db.setRoot("series", null);
            browser.isDirty = true;
            browser.databaseListener.closeDB();
        });
        assertTrue(item("Tools", "GC Database").isEnabled());
        String[] message = new String[1];
        // The file dialog blocks the event thread, so a separate thread watches for the result
        // dialog. Every 20 ms, for up to 500 rounds, it looks for a JLabel starting with
        // "Reclaimed", records its text and disposes the dialog.
        Thread watcher = new Thread(() -> {
            for (int i = 0; i < 500 && message[0] == null; i++) {
                try {
                    Thread.sleep(20);
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing())
                            SwingUtilities.invokeAndWait(() -> {
                                message[0] = find(w, javax.swing.JLabel.class).stream().map(l -> l.getText())
                                    .filter(t -> t != null && t.startsWith("Reclaimed")).findFirst().orElse(null);
                                if (message[0] != null)
                                    ((JDialog) w).dispose();
                            });
                } catch (Exception e) {
                    return;
                }
            }
        });
        watcher.start();
        chooseFile(() -> item("Tools", "GC Database").doClick(), library);
        watcher.join();
        assertNotNull(message[0]);
        // Three objects are reclaimed, as GCDB reports in ToolsTest for the same cleared root, and
        // the database is open again afterwards.
        assertTrue(message[0].startsWith("Reclaimed 3 objects."), message[0]);
        assertTrue(browser.db.isOpen());
    }
}
