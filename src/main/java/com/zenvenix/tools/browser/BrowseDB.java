/*
 * Runs a Swing browser window for a persistent object database. The constructor builds a menu bar,
 * a path box and a toolbar, and shows a logo panel; initializeDBComponents later swaps in a split
 * pane with a schema tree on the left and a desktop of internal frames on the right. Objects are
 * displayed through one CachedObject per ObjectReference in objRefToCachedObject: showObject fills
 * it, doneWithCachedObject and noteObjectAsDestroyed drop entries, and cleanUp empties it. Menu
 * state follows whether a database is open, through enableMenuChoices and disableMenuChoices.
 * Errors go through handleException, and fatal or abort exceptions go on to handleFatalOrAbort,
 * which clears the caches and either resets to no database or begins a new transaction.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.AbortException;
import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.FatalException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.Upgrade;
import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.tools.ClassBuilder;
import com.zenvenix.util.DynamicPersistent;
import com.zenvenix.util.OSHashBag;
import com.zenvenix.util.OSHashMap;
import com.zenvenix.util.OSHashSet;
import com.zenvenix.util.OSHashtable;
import com.zenvenix.util.OSTreeMapByteArray;
import com.zenvenix.util.OSTreeMapDouble;
import com.zenvenix.util.OSTreeMapFloat;
import com.zenvenix.util.OSTreeMapInteger;
import com.zenvenix.util.OSTreeMapLong;
import com.zenvenix.util.OSTreeMapString;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.OSVector;
import com.zenvenix.util.OSVectorList;
import com.zenvenix.util.query.Query;
import com.zenvenix.util.query.QueryException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * The frame holds the state that all of the browser's windows and listeners share: the open
 * database, the cached objects, the clipboards and the menu state.
 */
public class BrowseDB extends JFrame {


  ////////// TUNABLES ////////////////////////////////

  final static int DB_FIELD_WIDTH = 50;
  ////////////////////////////////////////////////////



  final static int CONTENT_PANE_HEIGHT = 600;
  /**
   * Together with CONTENT_PANE_HEIGHT this is only the preferred size of the content pane; the
   * frame's own bounds come from the screen size in the constructor.
   */
  final static int CONTENT_PANE_WIDTH = 800;

  /**
   * These strings are both menu labels and action commands: a JMenuItem built from text returns
   * that text from getActionCommand, so the set*MenuChoices methods match items by comparing
   * against these constants, and changing a label changes what matches.
   */
  final static String DATABASE_CLOSE_COMMAND = "Close";
  final static String DATABASE_CREATE_COMMAND = "New";
  final static String DATABASE_DESTROY_COMMAND = "Destroy";
  final static String DATABASE_OPEN_COMMAND = "Open";
  final static String DATABASE_OPENREADONLY_COMMAND = "Open Read-Only";
  final static String DATABASE_SAVE_COMMAND = "Save";
  final static String DATABASE_RESET_COMMAND = "Reset";
  final static String EXIT_COMMAND = "Exit";
  final static String DATABASE_ROOTS_COMMAND = "Roots";
  final static String DATABASE_EXTENTS_COMMAND = "Extents";
  final static String ALLOBJECTS_EXTENT_COMMAND = "All Objects";
  final static String DATABASE_SEGMENTS_COMMAND = "Segments";
  final static String CLASS_CREATE_COMMAND = "Create New Class";
  final static String SCHEMA_IMPORT_COMMAND = "Add to Schema";
  final static String PACKAGE_VIEW_COMMAND = "View Schema by Package";
  final static String INHERITANCE_VIEW_COMMAND = "View Schema by Inheritance";
  final static String DATABASE_CREATEROOT_COMMAND = "Create Root";
  final static String OBJECT_NEW_INSTANCE_COMMAND = "New Instance";
  final static String OBJECT_NEW_ARRAY_COMMAND = "New Array Instance";
  final static String OBJECT_HISTORY_COMMAND = "View Object History";
  final static String OBJECT_NAVIGATION_COMMAND = "Use Single Window in Navigation";
  final static String TOOLS_UPGRADE_COMMAND = "Upgrade Database for JDK 1.2";
  final static String TOOLS_GC_COMMAND = "GC Database";
  final static String HELP_ABOUT_COMMAND = "About";

  /**
   * Shown in the path box when no database is open; DBField.actionPerformed ignores a selection
   * equal to it, so clearing the box opens nothing.
   */
  final static String UNKNOWN_DB = "";
  /**
   * Display text for a null, destroyed or untyped reference, and for any reference shown while the
   * thread has no current session.
   */
  final static String nullString = "<null>";

  final static Color BACKGROUND_COLOR = Color.gray;

  final static String ABOUT_MSG =
    "Java Database Browser 0.14 \n" + 
    " \n";
 
  /**
   * Null while no database is open; checkClasses returns early on null, and handleFatalOrAbort
   * sets it back to null after a fatal exception.
   */
  public Database db = null;

  // Caches, per class, whether the class has its own toString()
  // implementation that is worth showing while browsing.
  private static final Hashtable toStringClasses = new Hashtable(100);
  /**
   * Editable path box at the top of the window; its model is built on the static dbHistory vector,
   * so recent paths are shared by every BrowseDB instance.
   */
  DBField dbField = new DBField (this);
  ClassMenuBuilder classMenuBuilder;
  /**
   * The last schema class count read from the server; checkClasses rebuilds the class menus only
   * when the server reports a different count.
   */
  int schemaClassCount;

  /**
   * Static, so a reference copied in one browser instance can be pasted in another; both clipboard
   * getters fall back to it when the system clipboard yields nothing.
   */
  static ReferenceClipboard referenceClipboard = new ReferenceClipboard ();
  /**
   * Created in initializeDBComponents; getStartingPoint and locationOccupied dereference it, so
   * window placement needs that method to have run first.
   */
  public RootsFrame rootsFrame = null;
  ODILogoPanel logoPanel;

  JPanel contentPane = new JPanel(new BorderLayout());
  JPanel northPanel = new JPanel(new BorderLayout());

  JPanel schemaPanel = null;
  /**
   * Created in initializeDBComponents; addChildFrame adds to it, so no internal frame can be shown
   * before then.
   */
  JDesktopPane desktopPane;
  JSplitPane splitPane;

  BrowserToolBar toolBar;

  public ExtentListener extentsListener = null;
  
  /**
   * The component currently in the CENTER of the content pane: the logo panel when no database is
   * open, the split pane otherwise.
   */
  JComponent currentPanel = null;

  boolean isDirty = false;
  /**
   * handleFatalOrAbort restarts the transaction as UPDATE when this is true and as READONLY
   * otherwise; it also gates the Insert items and Add to Schema.
   */
  boolean update;

  public DatabaseListener databaseListener;

  /**
   * Keyed by ObjectReference, so equal references share one CachedObject; getCachedObject adds
   * entries, doneWithCachedObject and noteObjectAsDestroyed remove them, and cleanUp disposes and
   * clears them all.
   */
  Hashtable objRefToCachedObject = new Hashtable();

  Vector knownTypes;
  Vector knownPackages;

  /**
   * Raised only while handleFatalOrAbort runs cleanUp and restarts, then lowered again.
   */
  boolean aborting = false;
  /**
   * Keeps handleException from stacking a second message dialog while one is up; an error raised
   * while that modal dialog is open is dropped rather than shown.
   */
  boolean exceptionLock = false;

  /**
   * First built in addMenus, then replaced in initializeDBComponents; HistoryListener reads the
   * field at click time, so it always uses the current instance.
   */
  public History history;

  /**
   * Mirrors the navigation checkbox in the View menu; ObjectNavigationOptionListener copies the
   * checkbox state here on each click.
   */
  boolean replaceObjectOnNavigation = false;

  /**
   * Created as a global session in the constructor and again after a fatal exception;
   * assureSession joins it on threads that have no current session.
   */
  ObjectManager om = null;
  public static boolean testing = false;
  
  /**
   * Loaded lazily and shared by both addODIIcon overloads; it stays null if the resource is
   * missing, and the next call then tries the load again.
   */
  private static Image iconImage;

  /**
   * Used by the file dialogs; its extension also seeds the dialog's initial file name.
   */
  ExtensionFilter odbFilter =
    new ExtensionFilter(".odb", "Just ObjectStore Databases (*.odb)");

  //
  // Recently used database paths
  //
  static Vector dbHistory = new Vector (10);

  // Directory last chosen in the file dialog.
  private String currentDirectory = ".";

  /**
   * The start: java com.zenvenix.tools.browser.BrowseDB [db.odb]
   */
  public static void main(String[] args) {
    // The constructor does all the work, including showing the frame and opening a database path
    // given as the first argument.
    new BrowseDB(args);
  }

public 
  BrowseDB(String[] args) {
    super("ObjectStore Java Browser");

    // The frame fills the screen less a 50-pixel margin on each side: on a 1920x1080 screen the
    // bounds are (50, 50, 1820, 980).
    int indent = 50;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setBounds(indent, indent, screenSize.width-indent*2, screenSize.height-indent*2);

    BrowseDB.addODIIcon(this);

    // Must exist before addMenus runs, because the File and Insert items are given it as their
    // listener there.
    databaseListener = new DatabaseListener(this);

    if (logoPanel == null)
      logoPanel = new ODILogoPanel(this);

    // The session exists before any database work; assureSession later joins it wherever
    // Session.getCurrent() is null.
    om = (ObjectManager)Session.createGlobal(null, null);

    // Sets the default retain mode for later aborts to RETAIN_HOLLOW; the abort path in
    // handleFatalOrAbort begins a new transaction rather than reusing the old one.
    Transaction.setDefaultAbortRetain(Transaction.RETAIN_HOLLOW);
    // Closing the window closes the database through the listener before the JVM exits.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        databaseListener.closeDB();
        System.exit(0);
      }
    });
    
    JMenuBar menuBar = new JMenuBar();
    addMenus(menuBar);
    setJMenuBar(menuBar);

    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout());
    // With BorderLayout the label takes West, a blank label pads East, and the path box takes the
    // remaining width in Center.
    topPanel.add("West", new JLabel("  Database: "));
    topPanel.add("East", new Label(" "));
    topPanel.add("Center", dbField);
    topPanel.setBorder(new EmptyBorder(4, 4, 4, 4));

    northPanel.add(topPanel, "North");
    // northPanel stacks the path row above the toolbar, which is added to its South further down.
    contentPane.add(northPanel, "North");
    setContentPane(contentPane);

    
    contentPane.setPreferredSize(new Dimension(CONTENT_PANE_WIDTH, CONTENT_PANE_HEIGHT));

    setBackground(BACKGROUND_COLOR);
    contentPane.setBackground(BACKGROUND_COLOR);

    toolBar = new BrowserToolBar(this);
    toolBar.setFloatable(false);
    northPanel.add(toolBar, "South");

    // The logo stays in the center until a database opens; initializeDBComponents later replaces
    // it with the split pane.
    this.replacePanel(logoPanel);

    // A path on the command line is opened with the same call and flag that DBField uses for a
    // typed .odb path.
    if (args.length > 0)
       databaseListener.openDB(args[0], true);

    // replacePanel above already calls show(), so this only shows the frame if it is still not
    // showing.
    if (!isShowing())
      this.show();
  }

/**
 * Add the JInternalFrame as a child to the desktop pane
 */
  void addChildFrame (JInternalFrame frame) {
    // Clears the closed flag of a frame closed earlier so it can be added back to the desktop; a
    // veto is ignored.
    try { frame.setClosed (false); } catch (PropertyVetoException e) {}
    frame.setClosable (true);
    frame.setMaximizable (true);
    frame.setIconifiable (true);
    frame.setResizable (true);
    // The frame is appended at the end of the desktop's children; showChildFrame then calls show()
    // on it.
    int count = desktopPane.getComponentCount();
    desktopPane.add (frame, count);
  }

//
// HELPER METHODS
//
  private
    void addMenuItem(JMenu menu, String description, ActionListener listener) {
        // Items added this way start disabled; enableMenuChoices or the set*MenuChoices methods
        // turn them on when a database is open.
        addMenuItem(menu, description, listener, false);
    }

  private
    void addMenuItem(JMenu menu, String description, ActionListener listener,
                     boolean enableAlways)
  {
      JMenuItem item = new JMenuItem(description);
      menu.add(item);
      // enableAlways sets only the initial state; later calls such as setToolsMenuChoices may
      // still change it, even for items created enabled.
      item.setEnabled(enableAlways);
      item.addActionListener(listener);
  }

/**
 *	Add menus to Application.
 */
  private
    void addMenus(JMenuBar menuBar) {
      JMenu menu;

      // New, Open and Open Read-Only start enabled because they need no open database; Close,
      // Destroy, Save and Reset start disabled.
      menu = new JMenu("File");
      menu.setEnabled(true);
      menuBar.add(menu);
      addMenuItem(menu, DATABASE_CREATE_COMMAND, databaseListener, true);
      addMenuItem(menu, DATABASE_OPEN_COMMAND, databaseListener, true);
      addMenuItem(menu, DATABASE_OPENREADONLY_COMMAND, databaseListener, true);
      addMenuItem(menu, DATABASE_CLOSE_COMMAND, databaseListener);
      addMenuItem(menu, DATABASE_DESTROY_COMMAND, databaseListener);
      menu.addSeparator();      
      addMenuItem(menu, DATABASE_SAVE_COMMAND, databaseListener);
      addMenuItem(menu, DATABASE_RESET_COMMAND, databaseListener);
      menu.addSeparator();      
      addMenuItem(menu, EXIT_COMMAND, databaseListener, true);

      // View, Insert and Schema are disabled as whole menus until enableMenuChoices runs.
      menu = new JMenu("View");
      menu.setEnabled(false);
      menuBar.add(menu);
      addMenuItem(menu, DATABASE_ROOTS_COMMAND, new RootsListener());

      // The class menu builder needs the extents listener and fills extent items into View and,
      // further down, class items into Insert.
      extentsListener = new ExtentListener(this);
      classMenuBuilder = new ClassMenuBuilder(this);
      classMenuBuilder.createExtentsMenu(menu);
      history = new History(this);
      addMenuItem(menu, OBJECT_HISTORY_COMMAND, new HistoryListener());

      menu.addSeparator();
      // The checkbox starts from replaceObjectOnNavigation, which is false at this point, and
      // stays disabled until enableMenuChoices enables the items of View.
      JCheckBoxMenuItem checkbox = new JCheckBoxMenuItem(OBJECT_NAVIGATION_COMMAND, replaceObjectOnNavigation);
      menu.add(checkbox);
      checkbox.setEnabled(false);
      checkbox.addActionListener(new ObjectNavigationOptionListener(checkbox));

      menu = new JMenu("Insert");
      menu.setEnabled(false);
      menuBar.add(menu);
      addMenuItem(menu, DATABASE_CREATEROOT_COMMAND, databaseListener);
      menu.addSeparator();
      classMenuBuilder.createInsertMenus(menu);

      menu = new JMenu("Schema");
      menu.setEnabled(false);
      menuBar.add(menu);
      addMenuItem(menu, CLASS_CREATE_COMMAND, new CreateSchemaListener());
      addMenuItem(menu, SCHEMA_IMPORT_COMMAND, new ImportClassListener());
      addMenuItem(menu, PACKAGE_VIEW_COMMAND, new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent event) {
          createSchemaPanel(SchemaTreePanel.PACKAGE_VIEW);
        }
      });
      addMenuItem(menu, INHERITANCE_VIEW_COMMAND, new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent event) {
          createSchemaPanel(SchemaTreePanel.INHERITANCE_VIEW);
        }
      });

      // The Tools menu is always enabled; setToolsMenuChoices enables its items only while no
      // database is open.
      menu = new JMenu("Tools");
      menuBar.add(menu);
      addMenuItem(menu, TOOLS_GC_COMMAND, new GCDatabaseListener(), true);
      addMenuItem(menu, TOOLS_UPGRADE_COMMAND, new UpgradeDatabaseListener(), true);

      menu = new JMenu("Help");
      menuBar.add(menu);
      JMenuItem menuItem = new JMenuItem(HELP_ABOUT_COMMAND);      
      menuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          BrowseDB.this.showAboutBox();
        }
      });
      menu.add(menuItem);
    }

  /**
   * Reads the icon from the class path once; any failure is swallowed, which leaves the frame
   * without an icon.
   */
  static void addODIIcon(JFrame frame) {
    if (iconImage == null)
      try {      
        URL iconURL =
          ClassLoader.getSystemResource("com/zenvenix/tools/browser/images/odi16.gif");

        if (iconURL != null)
          iconImage = frame.getToolkit().getImage(iconURL);
      } catch (Throwable ex) {}

    if (iconImage != null)
      try {
        frame.setIconImage(iconImage);
      } catch (Throwable ex) {}
  }

  /**
   * Same lazy load as the JFrame overload, but an internal frame takes an Icon, so the image is
   * wrapped in an ImageIcon.
   */
  static void addODIIcon(JInternalFrame frame) {
    if (iconImage == null)
      try {      
        URL iconURL =
          ClassLoader.getSystemResource("com/zenvenix/tools/browser/images/odi16.gif");

        if (iconURL != null)
          iconImage = frame.getToolkit().getImage(iconURL);
      } catch (Throwable ex) {}

    if (iconImage != null)
      try {
        frame.setFrameIcon(new ImageIcon(iconImage));
      } catch (Throwable ex) {}
  }

  /**
   * Joins the current thread to the session in om when the thread has none; called before library
   * work in upgradeDB and the upgrade listener.
   */
  void assureSession() {
    if (Session.getCurrent() == null)
      om.join();
  }

  /**
   * Rebuilds the class menus only when the server's schema class count changed: with a cached 12
   * and a server count of 13 after an import, update() runs and the cache becomes 13.
   */
  void checkClasses() {
    if (db == null)
      return;

    int newSchemaClassCount
      = ((com.zenvenix.imp.Database)db).serverGetSchemaClassCount();

    if (schemaClassCount != newSchemaClassCount) {
      schemaClassCount = newSchemaClassCount;
      classMenuBuilder.update();
    }
  }

/**
 * Keeps the higher of two points: a showing window's location replaces currentPoint when
 * currentPoint is null or lower down. At equal y the smaller x is written into currentPoint
 * itself, so current (30,40) against a window at (10,40) yields (10,40). A hidden window leaves
 * currentPoint unchanged.
 */
private
  Point checkStartingPoint(JInternalFrame window, Point currentPoint) {
    Point newPoint;
    if (window.isShowing()) {
      newPoint = window.getLocation();
      if (currentPoint == null)
        return newPoint;

      if (currentPoint.y < newPoint.y)
        return currentPoint;
      else if (currentPoint.y == newPoint.y) {
        currentPoint.x = Math.min(currentPoint.x, newPoint.x);
        return currentPoint;
      } else
        return newPoint;
    } else
      return currentPoint;
  }

  /**
   * Choose a file, from which a database path is read.
   */
  File chooseFile(ExtensionFilter filter, String windowTitle,
                  String actionLabel, File mightBeInDirectory)
  {
    // FileDialog is modal, so show() below returns only after the user picks a file or cancels.
    FileDialog dialog = new FileDialog(this, windowTitle);
    positionDialog(dialog, this);
    dialog.setFile(filter.extension);

    try {
      // Starts in the given directory when it exists, otherwise in the last directory used; a
      // failure to canonicalize leaves the dialog's default directory.
      dialog.setDirectory((mightBeInDirectory != null && mightBeInDirectory.isDirectory())
        ? mightBeInDirectory.getCanonicalPath()
        : currentDirectory);
    } catch (Exception exc) {}

    dialog.setFilenameFilter(filter);
    dialog.show();
    requestFocus();

    String name = dialog.getFile(), path = dialog.getDirectory();
    // The directory is remembered even when the user cancels.
    currentDirectory = path;

    // A null file name means the dialog was cancelled.
    if (name == null)
      return null;

    return new File(path + name);
  }


  /**
   * Disposes each CachedObject before emptying the map, then clears the reference clipboard,
   * disposes the history and closes the extent windows; handleFatalOrAbort calls it on both the
   * fatal and abort paths.
   */
  void cleanUp() {
    Enumeration e = objRefToCachedObject.elements();

    while (e.hasMoreElements()) {
      CachedObject cachedObject = (CachedObject) e.nextElement();
      cachedObject.dispose();
    }

    objRefToCachedObject.clear();
    referenceClipboard.clear();
    
    history.dispose();
    extentsListener.closeAll();
  }

  /**
   * Each call builds a new SchemaTreePanel and puts it in the left side of the split pane, so
   * splitPane must already exist from initializeDBComponents.
   */
  void createSchemaPanel(int viewType) {
    SchemaTreePanel schemaPanel = new SchemaTreePanel(this, viewType);
    splitPane.setLeftComponent(schemaPanel);
    schemaPanel.update();
    show();
  }

  /**
   * The loop stops one short of the menu count, so the last menu added, Help, keeps its state.
   * File and Tools stay enabled with their items switched for no database; every other menu is
   * disabled as a whole.
   */
  void disableMenuChoices() {
    classMenuBuilder.removeAll();
    int menuCount = getJMenuBar().getMenuCount();

    for (int i = 0; i < menuCount-1; i++) {
      JMenu m = getJMenuBar().getMenu(i);

      if (m.getActionCommand().equals("File"))
        setFileMenuChoices(m, true);
      else if (m.getActionCommand().equals("Tools"))
        setToolsMenuChoices(m, true);
      else
        m.setEnabled(false);
    }
  }

  /**
   * Discard the CachedObject (if there is one) for a given
   * <code>ObjectReference</code>.
   */
  void doneWithCachedObject(ObjectReference objRef) {
    // The entry is removed only when free() returns true; otherwise the cached object stays in the
    // map.
    CachedObject cachedObject =
      (CachedObject) objRefToCachedObject.get(objRef);
    if (cachedObject == null)
      return;

    if (cachedObject.free())
      objRefToCachedObject.remove(objRef);
  }

  /**
   *	Enable menu choices.
   */
  void enableMenuChoices() {
    // Enables every menu. File, Tools, Insert and Schema go through their setters with noDB false;
    // any other menu has each item enabled. It then records the server's schema class count and
    // rebuilds the class menus, so a following checkClasses sees no change until the count moves.
    // It requires db to be open, since db is cast and queried.
    int menuCount = getJMenuBar().getMenuCount();

    for (int i = 0; i < menuCount; i++) {
      JMenu m = getJMenuBar().getMenu(i);
      m.setEnabled(true);

      if (m.getActionCommand().equals("File"))
        setFileMenuChoices(m, false);
      else if (m.getActionCommand().equals("Tools"))
        setToolsMenuChoices(m, false);
      else if (m.getActionCommand().equals("Insert"))
        setInsertMenuChoices(m, false);
      else if (m.getActionCommand().equals("Schema"))
        setSchemaMenuChoices(m, false);
      else {
        for (int c=0; c < m.getItemCount(); c++) {
          JMenuItem item = m.getItem(c);
          if (item != null) {
            item.setEnabled(true);
          }
        }
      }
    }

    schemaClassCount
      = ((com.zenvenix.imp.Database)db).serverGetSchemaClassCount();

    classMenuBuilder.removeAll();
    classMenuBuilder.update();

  }

  Class findClass(String className) throws ClassNotFoundException {
    // The one-argument form always checks that the class has a usable definition.
    return findClass(className, true);
  }

  Class findClass(String className, boolean checkDefinition)
    throws ClassNotFoundException
  {
    // A null from ClassBuilder is passed straight back to the caller.
    Class cls = ClassBuilder.findClass(className, db);
    if (cls == null)
      return null;

    // For array classes the checks apply to the element type: for String[] the element String is
    // editable in place, so String[] is returned with no definition check.
    Class elementClass = cls.isArray() ? Utilities.getArrayClassElementType(cls) : cls;

    if (isEditableInPlace(elementClass)
        || elementClass
           == Object.class) {
      return cls;
    }

    // When checkDefinition is set, a failure to get ClassInfo shows a message (chosen by whether
    // cls is an array or implements IPersistent) and returns null instead of throwing.
    if (checkDefinition)
      try {
        ClassInfo.get(elementClass.getName());
      } catch (Throwable e) {
        if (!(cls.isArray()
              || IPersistent.class.isAssignableFrom(cls))) {
          handleException(e, this, "Class "
                          + cls.getName() + " does not implement com.zenvenix.Persistent; "
                          + " it is not the post-processed definition."
                          + " Please correct the CLASSPATH.");
        } else {
          handleException(e, this, "Class "
                          + elementClass.getName() + " contains an invalid definition.");
        }
        return null;
      }

    return cls;      
  }

  /**
   * Creates and records a CachedObject the first time a reference is seen; later calls with an
   * equal reference return that same instance.
   */
  CachedObject
    getCachedObject(ObjectReference objRef) {
    CachedObject cachedObject;
    if (objRefToCachedObject.containsKey(objRef)) {
      cachedObject = (CachedObject)objRefToCachedObject.get(objRef);
    } else {
      cachedObject = new CachedObject(this, objRef);
      objRefToCachedObject.put(objRef, cachedObject);
    }

    return cachedObject;
  }

  /**
   * Cuts the array type name at the first bracket, so "int[][]" gives "int"; a name with no
   * bracket is returned whole.
   */
  static String getElementTypeName(ArrayField field) {
    String fullArrayTypeName = field.getTypeName();
    int bracketIndex = fullArrayTypeName.indexOf("[");
    if (bracketIndex < 0)
      return fullArrayTypeName;
    else
      return fullArrayTypeName.substring(0, bracketIndex);
  }

  /**
   * Tries the system clipboard first: a found object is migrated into db and the cache is evicted
   * with RETAIN_CONTENTS, whereas getObjectReferenceFromClipboard uses RETAIN_HOLLOW. Any
   * exception falls through to the reference clipboard. The result is null when neither source
   * yields an object.
   */
  public
    Object getObjectFromClipboard() {
      Object object = null;

      if (!TransferObject.clipboardEmpty(this))
        try {
          object = TransferObject.getClipboardObject(this);

          if (object != null) {
            ObjectStore.migrate(object, db, false);
            ObjectStore.evictAll(Transaction.RETAIN_CONTENTS);
            return object;
          }
        } catch (Throwable e) {}

      ObjectReference objRef = referenceClipboard.getContents();
      if (objRef == null)
        return null;

      object = om.getJavaReference(objRef);

      if (object == null)
        return null;

      // An object reached through the reference clipboard is fetched before it is returned.
      ObjectStore.fetch(object);
      return object;
    }

  /**
   * Follows the same order as getObjectFromClipboard but returns a reference; a migrated clipboard
   * object gets its reference from om after eviction.
   */
  public
    ObjectReference getObjectReferenceFromClipboard() {

      if (!TransferObject.clipboardEmpty(this))
        try {
          Object object = TransferObject.getClipboardObject(this);

          if (object != null) {
            ObjectStore.migrate(object, db, false);
            ObjectStore.evictAll(Transaction.RETAIN_HOLLOW);
            return om.getObjRef(object);
          }
        } catch (Throwable e) {}

      return referenceClipboard.getContents();
    }

/**
 * Starts at the top-most showing window and steps 10 pixels down and right while the roots or
 * history frame sits exactly there, at most three steps. With the roots frame at (20,10) and the
 * history at (30,20), it tries (30,20), then returns (40,30). If the point is still occupied after
 * three steps, it returns (20,10).
 */
private
  Point getPositionAgainstBrowser(JInternalFrame frame) {
    Point newPoint = getStartingPoint();

    int i = 0;
    while (locationOccupied(newPoint) && ++i < 4) {
      newPoint.x += 10;
      newPoint.y += 10;
    }

    if (i == 4)
      return new Point(20, 10);
    else
      return newPoint;
  }

  /**
   * Returns the top-most location of the showing roots and history frames, or (20,10) when neither
   * is showing; both frames must be non-null.
   */
  private
    Point getStartingPoint() {
      Point topWindowPoint = null;

      topWindowPoint = checkStartingPoint(rootsFrame, topWindowPoint);
      topWindowPoint = checkStartingPoint(history, topWindowPoint);

      return
        topWindowPoint == null
        ? new Point(20, 10)
        : topWindowPoint;
    }

  /**
   * Same as handleQuery but passes dumb as true to the dialog and to performQuery.
   */
  Browsable handleDumbQuery(Component parent, Collection objects, boolean selectOneOnly,
                            boolean showIndex)
  {
    return handleQuery(parent, objects, selectOneOnly, showIndex, true);
  }

  void handleException(Throwable exc) {
    handleException(exc, this, "");
  }

  void handleException(Throwable exc, Component parent) {
    handleException(exc, parent, "");
  }

  /**
   * Fatal and abort exceptions get no dialog and go to handleFatalOrAbort; any other exception
   * shows succinct text above the exception's toString. A null parent falls back to the main
   * frame.
   */
  void handleException(Throwable exc, Component parent, String succinct) {
    Component dialogParent = parent == null ? this : parent;
    String errorMessage = succinct == null ? "" : succinct;

    if (!(exc instanceof FatalException) && !(exc instanceof AbortException)) {
      if (!exceptionLock) {
        exceptionLock = true;
        JOptionPane.showMessageDialog(dialogParent, errorMessage + "\n" + exc);
        exceptionLock = false;
      }
    } else
      handleFatalOrAbort(exc);
  }

  /**
   * Returns true when exc was fatal or abort and has been handled, false otherwise. The fatal path
   * drops db, shows the logo with menus disabled and creates a new global session. The abort path
   * clears the caches and begins a new transaction in the mode given by update.
   */
  boolean handleFatalOrAbort(Throwable exc) {
    if (exc instanceof FatalException) {
      aborting = true;
      cleanUp();
      db = null;

      noCurrentDB();
      this.show();

      om = (ObjectManager)Session.createGlobal(null, null);

      aborting = false;
      exc.printStackTrace();
    } else if (exc instanceof AbortException) {
      try {
        aborting = true;

        cleanUp();
        Transaction.begin(update ? Transaction.UPDATE : Transaction.READONLY);
        aborting = false;
      } catch (Throwable restartExc) {
        exc.printStackTrace();
        // If the new transaction cannot begin, the failure is escalated by handling a
        // FatalInternalException instead, and true is returned.
        handleFatalOrAbort(new FatalInternalException("Closing database immediately"));
        return true;
      }
      exc.printStackTrace();
    } else
      return false;

    return true;
  }

  Browsable handleQuery(Component parent, Collection objects, boolean selectOneOnly,
                        boolean showIndex) {
    return handleQuery(parent, objects, selectOneOnly, showIndex, false);
  }

private
  Browsable handleQuery(Component parent, Collection objects, boolean selectOneOnly,
                        boolean showIndex, boolean dumb) {
    
    String originalTypeName = "";

    try {
      // Pre-fills the type box with the class of the first element; an empty collection throws
      // here, which leaves "" unless handleFatalOrAbort takes the exception, in which case null is
      // returned.
      originalTypeName = objects.iterator().next().getClass().getName();
    } catch (Throwable e) {
      if (handleFatalOrAbort(e))
        return null;
    }

    QueryDialog dialog = new QueryDialog(this, parent, dumb);
    dialog.typeField.setText(originalTypeName);
    dialog.show();

    // Cancelling the dialog, a null text or an unknown type ends with null; ClassNotFoundException
    // and IllegalArgumentException each get their own message.
    if (dialog.result != JOptionPane.OK_OPTION)
      return null;

    String typeName = dialog.typeField.getText();
    if (typeName == null)
      return null;

    Class elementClass = null;

    try {
      elementClass = findClass(typeName);
    } catch (ClassNotFoundException e) {
      JOptionPane.showMessageDialog(parent, "Element type not found.");
      return null;
    } catch (IllegalArgumentException e) {
      JOptionPane.showMessageDialog(parent, "Invalid element type.");
      return null;
    }

    String queryExpression = dialog.expressionField.getText();
    if (queryExpression == null)
      return null;

    return performQuery(parent, objects, elementClass, queryExpression,
                        selectOneOnly, showIndex, dumb);
  }

/**
 * Results are cached per class in toStringClasses. A toString declared only by Object or
 * DynamicPersistent counts as not overriding, so a class that inherits it from DynamicPersistent
 * yields false.
 */
private
  boolean hasOverridingToStringMethod(Class cls) {
    Boolean result = (Boolean) toStringClasses.get(cls);

    if (result == null) {
      try {
        Method m = cls.getMethod("toString", null);

        // toString inherited from Object or DynamicPersistent doesn't count.
        Class toStringClass = m == null
          ? null : m.getDeclaringClass();

        result = new Boolean(toStringClass != null
                             && toStringClass != Object.class
                             && toStringClass != DynamicPersistent.class);

        toStringClasses.put(cls, result);
      } catch (NoSuchMethodException e) {
        result = new Boolean(false);
      }
    }

    return result.booleanValue();
  }

  /**
   * Registers the class's ClassInfo, then asks the schema manager for its type code. When
   * whichProduct() returns 3, it also installs the default type for that code on the server,
   * paired with the class's own code. Any failure shows one message naming the class.
   */
  void importClass(Class cls) {
    try {
      ClassInfo.register(ClassInfo.get(cls.getName()));

      int type = om.schemaManager.getClassAFTypeCode(cls);

      if (ObjectStore.whichProduct() == 3) {
        int defaultType = om.schemaManager.getDefaultAVTypeCode(type);

        int [] types = { defaultType };
        int [] parentTypes = { type };

        ((com.zenvenix.imp.Database) db).serverInstallTypes(parentTypes, types);
      }

    } catch (Throwable e) {
      JOptionPane.showMessageDialog(this, "Class type " + cls.getName()
                                    + " could not be registered.");
    }
  }

  void importCollectionsAndMaps() {
    // Each importClass call reports its own failure, so a class that fails does not stop the rest
    // from being imported.
    importClass(OSHashBag.class);
    importClass(OSHashSet.class);
    importClass(OSTreeSet.class);
    importClass(OSHashMap.class);
    importClass(OSTreeSet.class);
    importClass(OSTreeMapByteArray.class);
    importClass(OSTreeMapDouble.class);
    importClass(OSTreeMapFloat.class);
    importClass(OSTreeMapInteger.class);
    importClass(OSTreeMapLong.class);
    importClass(OSTreeMapString.class);
    importClass(OSVector.class);
    importClass(OSVectorList.class);
  }

  /**
   * Replaces the logo with the split pane: an empty panel on the left until createSchemaPanel
   * runs, and the desktop on the right. It also creates rootsFrame and a new history, which the
   * placement methods use.
   */
  void initializeDBComponents() {
    desktopPane = new JDesktopPane ();
    desktopPane.setBackground (BACKGROUND_COLOR);
    splitPane = new JSplitPane();
    splitPane.setLeftComponent(new JPanel());
    splitPane.setOneTouchExpandable(true);
    splitPane.setRightComponent(desktopPane);
    this.replacePanel(splitPane);
    rootsFrame = new RootsFrame(this);
    this.history = new History(this);
  }

/**
 * Register the class info of every schema class that can be found.
 */
  void initializeSchemaClasses() {
    // Works in two passes: first each server-named class is resolved without a definition check,
    // and a ClassNotFoundException leaves that slot null. Then each class that was found is
    // registered, and a registration failure goes to handleFatalOrAbort while the loop continues.
    String[] names = ((com.zenvenix.imp.Database) db).serverGetSchemaClasses();

    int count = names.length;

    Class classArray[] = new Class[count];

    for (int i = 0; i < count; i++)
      try {
        classArray[i] = findClass(names[i], false);
      } catch (ClassNotFoundException e) {}

    for (int i = 0; i < count; i++)
      if (classArray[i] != null)
        try {
          ClassInfo.register(ClassInfo.get(classArray[i].getName()));
        } catch (Throwable e) {
          handleFatalOrAbort(e);
        } 
  }

/**
 * Indicates whether the javaType is one that can easily be
 * viewed and edited in the table representation of a collection
 */
  static boolean isEditableInPlace(int primitiveOrStringTypeCode) {
    // True for primitive, wrapper or string type codes.
    return
      Utilities.isPrimitiveOrWrapperTypeCode(primitiveOrStringTypeCode)
      || Utilities.isStringTypeCode(primitiveOrStringTypeCode);
  }

  static boolean isEditableInPlace(Field field) {
    byte type = field.getType();

    // Type codes 1 through 9 are accepted as they are; a code 12 field is cast to ClassField and
    // accepted only when it names one of the eight wrapper classes or String.
    if ((type == 1) ||
        (type == 2) ||
        (type == 3) ||
        (type == 4) ||
        (type == 5) ||
        (type == 6) ||
        (type == 7) ||
        (type == 8) ||
        (type == 9))
      return true;

    if (type == 12) {
      ClassField classField = (ClassField) field;

      if (classField.getTypeName().equals("java.lang.Byte") ||
          classField.getTypeName().equals("java.lang.Character") ||
          classField.getTypeName().equals("java.lang.Short") ||
          classField.getTypeName().equals("java.lang.Integer") ||
          classField.getTypeName().equals("java.lang.Long") ||
          classField.getTypeName().equals("java.lang.Float") ||
          classField.getTypeName().equals("java.lang.Double") ||
          classField.getTypeName().equals("java.lang.Boolean") ||
          classField.getTypeName().equals("java.lang.String"))
        return true;
    }

    return false;
  }

  /**
   * The text of a String cell without the quotes it is shown in, which are not part of the value.
   */
  static String unquote(String text) {
    // Strips one pair of surrounding double quotes, the form refDisplayString gives strings:
    // "\"abc\"" gives abc. A lone quote character stays, since the length must exceed 1.
    if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
      return text.substring(1, text.length() - 1);
    return text;
  }

  static boolean isEditableInPlace(Class cls) {
    // True when the class has a nonzero primitive or wrapper type code, or is String.
    return
      Utilities.getPrimitiveOrWrapperTypeCode(cls) != 0
      || cls == String.class;
  }

/**
  A multi-click mouse event counts as navigation.
*/
  static boolean isNavigationEvent(EventObject event) {
    if (event instanceof MouseEvent)
      return ((MouseEvent) event).getClickCount() > 1;
    else
      return false;
  }

  static boolean isPopupEvent(MouseEvent event) {

    // Platforms differ on whether the popup trigger is set on press or on release, so modifier
    // bits are checked as well.
    if (event.isPopupTrigger())
      return true;

    return ((event.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK)
      || ((event.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.ALT_MASK);
  }

private
  boolean locationOccupied(Point pointToTest) {
    // Counts as occupied only on an exact location match with a showing frame; a frame one pixel
    // off does not count.
    return locationOccupied(rootsFrame, pointToTest) ||
      locationOccupied(history, pointToTest);
  }

private
  boolean locationOccupied(JInternalFrame frame, Point pointToTest) {
    return frame.isShowing()
      && frame.getLocation().equals(pointToTest);
  }

  /**
   * Returns the window to its no-database state (menus disabled, path box blank, logo shown); it
   * does not close the database itself.
   */
  void noCurrentDB() {
    disableMenuChoices();
    dbField.setUnknownDB();
    this.replacePanel(logoPanel);
  }

  void noteObjectAsDestroyed(Object o) {
    // References with no cache entry are ignored; otherwise the cached object is told it was
    // destroyed and its entry is dropped.
    ObjectReference objRef = om.getObjRef(o);

    if (!objRefToCachedObject.containsKey(objRef))
      return;

    ((CachedObject) objRefToCachedObject.get(objRef)).destroy();

    objRefToCachedObject.remove(objRef);
  }

  /**
   * With selectOneOnly, one element is picked and shown through showObject; otherwise the selected
   * set is shown in a BrowseCollection titled with the expression and type. Only the pick or
   * select call is timed. On any error the result stays null.
   */
  public
    Browsable performQuery(Component parent, Collection objects, Class cls, String queryExpression,
                           boolean selectOneOnly, boolean showIndex, boolean dumb)
  {
    Browsable browsable = null;

    try {
      Query query = new Query(cls, queryExpression);
      long time = -1;

      if (selectOneOnly) {

        long startTime = System.currentTimeMillis();
        Object result = query.pick(objects);
        time = System.currentTimeMillis() - startTime;

        ObjectReference objRef = om.getObjRef(result);
        browsable = showObject(objRef, parent);
      } else {

        long startTime = System.currentTimeMillis();
        Set set = query.select(objects);
        time = System.currentTimeMillis() - startTime;

        browsable = new BrowseCollection(this, set, "Result of Query \""
                                       + queryExpression + "\" on element type "
                                       + cls.getName(), parent, cls);
      }

      if (showIndex) {
        Set potentialIndexes = query.getDesirableIndexes();
        Iterator potentialIndexIterator = potentialIndexes.iterator();
        // Two index entries A and B build "Potential Indexes:\nA\nB\n"; no entries give "No
        // Potential Indexes\n". The used-index text below is built the same way.
        String potentialIndexesString = "";
        while (potentialIndexIterator.hasNext())
          potentialIndexesString += potentialIndexIterator.next().toString() + "\n";

        if (potentialIndexesString.equals(""))
          potentialIndexesString =
            "No Potential Indexes\n";
        else
          potentialIndexesString =
            "Potential Indexes:\n"
            + potentialIndexesString;

        Set indexesUsed = query.getRequiredIndexes();
        Iterator indexesUsedIterator = indexesUsed.iterator();
        String indexesUsedString = "";
        while (indexesUsedIterator.hasNext())
          indexesUsedString += indexesUsedIterator.next().toString() + "\n";

        if (indexesUsedString.equals(""))
          indexesUsedString =
            "No Indexes Used\n";
        else
          indexesUsedString =
            "Indexes Used:\n"
            + indexesUsedString;

        JOptionPane.showMessageDialog(parent, "Element Type: " + cls.getName() + "\n"
                                           + "Query Expression: " + queryExpression + "\n\n"
                                           + "Query Time: " + time + " milliseconds\n\n"
                                           + potentialIndexesString + "\n"
                                           + indexesUsedString);
      }
    } catch (QueryException e) {
      // Both catch branches go through handleException, so fatal and abort exceptions still reach
      // handleFatalOrAbort.
      handleException(e, this, "Invalid Query: ");
    } catch (Throwable e) {
      handleException(e, this, "exception while accessing collection: ");
    }

    return browsable;
  }

  /**
   * Places the dialog at the parent's content area on screen, shifted 5 pixels right; any parent
   * that is not an internal frame uses the main frame's content pane. getLocationOnScreen needs
   * that component to be showing.
   */
  void positionDialog(Dialog dialog, Component parent) {
    Point parentPoint = null;

    if (parent instanceof JInternalFrame)
      parentPoint = ((JInternalFrame) parent).getContentPane().getLocationOnScreen();
    else
      parentPoint = this.getContentPane().getLocationOnScreen();
    parentPoint.x += 5;
    dialog.setLocation(parentPoint);
  }

  /**
   * Same placement as the Dialog overload.
   */
  void positionDialog(JDialog dialog, Component parent) {
    Point parentPoint = null;

    if (parent instanceof JInternalFrame)
      parentPoint = ((JInternalFrame) parent).getContentPane().getLocationOnScreen();
    else
      parentPoint = this.getContentPane().getLocationOnScreen();
    parentPoint.x += 5;
    dialog.setLocation(parentPoint);
  }

  /**
   * pack() runs first so the frame has its preferred size. A frame opened from an internal frame
   * cascades 10 pixels down and right, so a parent at (100,50) places it at (110,60); any other
   * frame goes through getPositionAgainstBrowser.
   */
  void positionFrame(JInternalFrame frame, Component parent) {
    Point startingPoint = null;

    frame.pack();

    if (parent instanceof JInternalFrame) {
      startingPoint = ((JInternalFrame) parent).getLocation();
      startingPoint.x += 10;
      startingPoint.y += 10;
    } else {
      startingPoint = getPositionAgainstBrowser(frame);
    }

    frame.setLocation(startingPoint);
    showChildFrame (frame);
  }

  /**
   * Without a session, or for a null, destroyed or zero-typed reference, the result is nullString.
   * Strings are decoded from raw data and quoted, so three chars abc show as "\"abc\"". Other
   * arrays, collections, maps and OSHashtable show the typed OID, while other objects show their
   * own toString if they override it. A toString that throws falls back to the OID.
   */
  String refDisplayString(ObjectReference objRef) {
    if (Session.getCurrent() == null)
      return nullString;

    if (objRef == null
        || ObjRefUtils.isDestroyed(objRef)
        || objRef.getAFTypeCode() == 0)

      return nullString;

    if (Utilities.isStringTypeCode(objRef.getAFTypeCode()))
      try {
        GenericObject g = GenericObject.allocate(om, objRef);
        g.fetch();

        // The element count sizes both the decode length and the char buffer.
        int length = objRef.getArrayElementCount();
        String string = ObjectAccess.decodeString(g.getData(), 0, length, new char[length]);

        g.deallocate();
        return "\"" + string + "\"";
      } catch (Throwable e) {
        handleFatalOrAbort(e);
        return nullString;
      }
    else if (Utilities.isArrayTypeCode(objRef.getAFTypeCode()))
      return ObjRefUtils.typedOIDString(objRef);

    Object o = om.getJavaReference(objRef);

    if (o instanceof Collection
        || o instanceof Map
        || o instanceof OSHashtable)
      
      return ObjRefUtils.typedOIDString(objRef);
    else if (hasOverridingToStringMethod(o.getClass()))
      try {
        return o.toString();
      } catch (Throwable e) {
        handleFatalOrAbort(e);
      }

    return ObjRefUtils.typedOIDString(objRef);
  }

  /**
   * A null slot gives nullString and an immediate value shows its own toString; any other slot
   * becomes a reference and goes through the reference overload.
   */
  String refDisplayString(byte [] data, int offset) {
    if (Session.getCurrent() == null)
      return nullString;

    if (om.objectAccess.isNull(data, offset))
      return nullString;
    else if (om.objectAccess.isImmediateObject(data, offset))
      return om.getJavaReference(data, offset).toString();
    
    ObjectReference objRef = om.objRefFactory.createMutating(data, offset);

    return refDisplayString(objRef);
  }

  void refetchObjects() {
    Enumeration cachedObjects = objRefToCachedObject.elements();

    while (cachedObjects.hasMoreElements()) {
      CachedObject cachedObject = (CachedObject)cachedObjects.nextElement();
      cachedObject.refresh();
    }
  }

  /**
   * Ignores null and the panel already shown, so repeated calls with the same panel do nothing;
   * the old panel is removed from CENTER before the new one is added.
   */
  void replacePanel(JComponent newPanel) {
    if (newPanel == null || currentPanel == newPanel)
      return;
    if (currentPanel != null)
      contentPane.remove(currentPanel);

    currentPanel = newPanel;
    contentPane.add(currentPanel, BorderLayout.CENTER);
    currentPanel.repaint();
    this.show();
  }

  /**
   * Sets the Insert menu choices.
   *
   * @param menu The Insert instance of JMenu.
   * @param noDB Indicates whether there is no database.
   */
  private
    void setInsertMenuChoices(JMenu menu, boolean noDB) {
      // With a database the menu is enabled, but its items also need update; for a read-only
      // database the menu opens with every item disabled.
      menu.setEnabled( ! noDB);
      for (int c = 0; c < menu.getItemCount(); c++) {
        JMenuItem item = menu.getItem(c);
        if (item != null) {
          item.setEnabled(! noDB && update);
        }
      }
  }

  /**
   * Sets the Schema menu choices (create classes, schema for package...).
   *
   * @param menu The Schema instance of JMenu.
   * @param noDB Indicates whether there is no database.
   */
  private
    void setSchemaMenuChoices(JMenu menu, boolean noDB) {
      menu.setEnabled( ! noDB);
      for (int c = 0; c < menu.getItemCount(); c++) {
        JMenuItem item = menu.getItem(c);
        if (item != null) {
          // Only Add to Schema needs update; the other schema items need just an open database.
          if(item.getActionCommand().equals(SCHEMA_IMPORT_COMMAND))
            item.setEnabled(! noDB && update);
          else
            item.setEnabled(! noDB);
        }
      }
    }

  /**
   * Sets the File menu choices (Open, Create...).
   *
   * @param menu The File instance of JMenu.
   * @param noDB Indicates whether there is no database.
   */
  private
    void setFileMenuChoices(JMenu menu, boolean noDB) {
      // The File menu itself stays enabled. Open, Open Read-Only and New are available only
      // without a database, Close, Destroy, Save and Reset only with one, and Exit always.
      // Separators come back from getItem as null and are skipped.
      menu.setEnabled(true);
      int c = menu.getItemCount();
      for (int i = 0; i < c; i++) {
        JMenuItem item = menu.getItem(i);
        if (item != null) {
          String str = item.getActionCommand();
          if (DATABASE_OPEN_COMMAND.equals(str) || DATABASE_OPENREADONLY_COMMAND.equals(str) || DATABASE_CREATE_COMMAND.equals(str)) {
            item.setEnabled(noDB);
          } else if( (DATABASE_DESTROY_COMMAND.equals(str) || DATABASE_SAVE_COMMAND.equals(str) || DATABASE_RESET_COMMAND.equals(str) || DATABASE_CLOSE_COMMAND.equals(str))) {
            item.setEnabled(!noDB);
          } else if(EXIT_COMMAND.equals(item.getActionCommand())) {
            item.setEnabled(true);
          }
        }
      }
    }

  /**
   * Sets the Tools menu choices.
   *
   * @param menu The Tools instance of JMenu.
   * @param noDB Indicates whether there is no database.
   */
  private
    void setToolsMenuChoices(JMenu menu, boolean noDB) {
      menu.setEnabled(true);
      for (int c=0; c<menu.getItemCount(); c++) {
        JMenuItem item = menu.getItem(c);
        if (item != null) {
          // Tools items are enabled only while no database is open, since noDB true enables them.
          item.setEnabled(noDB);
        }
      }
    }

  public void showAboutBox() {
    // The message is ABOUT_MSG followed by the library's product name.
    JOptionPane.showMessageDialog(this,
                                  BrowseDB.ABOUT_MSG +
                                  ObjectStore.productName() + "\n\n" +
                                  "Object Design, Inc."
                                 );
  }

  void showChildFrame (JInternalFrame frame) {
    // A frame not on screen is first added to the desktop, so the same frame object can be shown
    // again after it has been closed.
    if (!frame.isShowing())
      addChildFrame (frame);
    frame.show();
  }

  public Browsable showObject(ObjectReference objRef) {
    return showObject(objRef, (Component) null);
  }

  /**
   * Navigating from an object to itself returns null without touching the history; otherwise the
   * reference is added to the history and shown through its single cached wrapper.
   */
  public Browsable showObject(ObjectReference objRef, CachedObject fromObject) {
    // Don't show an object from itself.
    if (objRef.equals(fromObject.objRef))
      return null;

    history.addObjectReference(objRef);
    history.repaint();

    CachedObject cachedObject = getCachedObject(objRef);

    return cachedObject.show(fromObject);
  }

  /**
   * Unlike the CachedObject overload there is no self check; the one-argument showObject passes a
   * null parent.
   */
  public Browsable showObject(ObjectReference objRef, Component parent) {

    history.addObjectReference(objRef);
    history.repaint();

    CachedObject cachedObject = getCachedObject(objRef);

    return cachedObject.show(parent);
  }

  /**
   * Elapsed time is shown in seconds, so 2500 ms shows as 2.5. On failure it reports the error and
   * aborts any open transaction.
   */
  void upgradeDB(String dbPath) {
    assureSession();
    try {
      long start = System.currentTimeMillis();
      Upgrade.upgradeDatabaseStringHash(dbPath, true, true);

      long endTime = System.currentTimeMillis();
      JOptionPane.showMessageDialog(this, "Upgrade Complete. Elapsed time:"
                                                  + ((endTime - start) / 1000.0)
                                                  + " seconds.");
    } catch (Throwable e) {
      handleException(e, this, "Exception while upgrading database");
      if (Transaction.inTransaction())
        Transaction.current().abort();
    }
  }

  /**
   * Editable combo box over the shared dbHistory; choosing or typing a path opens the database.
   */
  static class DBField extends JComboBox implements ActionListener {
    private final BrowseDB browser;
    Object selectedItem;

    DBField(BrowseDB browseDB) {
      // The JComboBox model is built on dbHistory itself, so addItem grows that vector and
      // setAndAddItem's contains check sees earlier additions.
      super(dbHistory);
      browser = browseDB;

      addActionListener(this);
      setEditable(true);
      setBorder(new EtchedBorder());
    }

    public
      void actionPerformed(ActionEvent event) {
        String dbPath = null;

        if (event.getSource() instanceof JComboBox) {
          dbPath = (String) ((JComboBox) event.getSource()).getSelectedItem();
        } else if (event.getSource() instanceof JTextField) {
          dbPath = ((JTextField) event.getSource()).getText();
        }

        if (dbPath == null)
          return;

        if (dbPath.equals(UNKNOWN_DB))
          return;

        // Paths are made canonical so "./a.odb" and its absolute form compare equal; choosing the
        // path already selected returns without reopening.
        dbPath = getRealPath(dbPath);

        if (selectedItem != null && dbPath.equals(selectedItem))
          return;
        else
          selectedItem = dbPath;

        // Paths ending in .odb open as databases; any other path opens only if it is a directory,
        // and any other file does nothing. The repaint below follows only an .odb open.
        if (dbPath.endsWith(".odb"))
          browser.databaseListener.openDB(dbPath, true);
        else {
          File directory = new File(dbPath);
          if (directory.isDirectory())
            browser.databaseListener.openDBAtPath(directory, true);

          return;
        }

        if (browser.currentPanel != null)
          browser.currentPanel.repaint();
      }

    private
      String getRealPath(String dbPath) {
        // If canonicalizing fails, the path is returned unchanged.
        try {
          dbPath = new File(dbPath).getCanonicalPath();
        } catch (IOException e) {
          // Ignore it -- canonicalization is only best-effort.
        }

        return dbPath;
      }

    public
      void setAndAddItem(Object anObject) {
        // selectedItem is set before the model changes, so the action events fired by addItem or
        // setSelectedItem carry the same path and actionPerformed ignores them instead of
        // reopening.
        anObject = getRealPath((String) anObject);

        selectedItem = anObject;

        if (!dbHistory.contains(anObject))
          addItem(anObject);

        super.setSelectedItem(anObject);
      }

    void setUnknownDB() {
      // The action event this selection fires is dropped by the UNKNOWN_DB check; clearing
      // selectedItem afterwards makes any later path count as new.
      super.setSelectedItem(UNKNOWN_DB);
      selectedItem = null;
    }
  }

  class RootsListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The View menu's Roots item refreshes the roots frame.
      rootsFrame.update();
    }   
  }

  class HistoryListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Refreshes whichever History instance is current when clicked.
      history.update();
    }   
  }

  /**
   * Prompts for a class name (a cancelled prompt gives null), resolves it with a definition check,
   * rejects interfaces, imports it and marks the browser dirty. checkClasses then rebuilds the
   * menus if the server count changed; the early returns skip that step.
   */
  class ImportClassListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      String typeName = JOptionPane.showInputDialog(BrowseDB.this, "Class Type");
      if (typeName == null)
        return;

      try {
        Class cls = findClass(typeName);
        if (cls == null)
          return;
        if (cls.isInterface()) {
          JOptionPane.showMessageDialog(BrowseDB.this, "Cannot import an interface.");
          return;
        }
        importClass(cls);
        isDirty = true;
      } catch (ClassNotFoundException excp) {
        JOptionPane.showMessageDialog(BrowseDB.this, "Class type " + typeName
                                      + " not found or invalid.");
        return;
      } catch (IllegalArgumentException illegal) {
        JOptionPane.showMessageDialog(BrowseDB.this, "Class type " + typeName
                                      + " not found or invalid.");
        return;
      }

      checkClasses();
    }
  }

  class CreateSchemaListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Opens the class-creation frame.
      CreateSchemaFrame f = new CreateSchemaFrame(BrowseDB.this);
      f.create();
    }
  }
  class ObjectNavigationOptionListener implements ActionListener {
    JCheckBoxMenuItem item;
    ObjectNavigationOptionListener(JCheckBoxMenuItem menuItem) {
      item = menuItem;
    }
    public void actionPerformed(ActionEvent e) {
      // Copies the checkbox state into the field on each click.
      replaceObjectOnNavigation = item.getState();
    }
  }

  class UpgradeDatabaseListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      assureSession();

      // Upgrades the database at the chosen file's absolute path; cancelling the dialog does
      // nothing.
      File file = chooseFile(odbFilter, "Create Database", "Create", null);
      if (file == null)
        return;

      upgradeDB(file.getAbsolutePath());
    }
  }

class GCDatabaseListener implements ActionListener {
  public void actionPerformed(ActionEvent e) {
    // Opens a database through a fresh DatabaseListener and stops if db is still null afterwards.
    new DatabaseListener(BrowseDB.this).openDB(true);
    if (db  == null)
      return;

    // The transaction is aborted and the database closed before GC, then the database is reopened
    // and a transaction begun, both for update.
    Transaction.current().abort();

    db.close();
    // Only the GC call itself is timed, and the reclaimed count is read from the Properties it
    // returns.
    long startTime = System.currentTimeMillis();
    Properties options = db.GC();
    long endTime = System.currentTimeMillis();

    // Reopen the database for update after collecting.
    db.open(Database.UPDATE);
    Transaction.begin(Transaction.UPDATE);

    JOptionPane.showMessageDialog(BrowseDB.this,
                                  "Reclaimed "
                                  + options.getProperty("com.zenvenix.gc.reclaimedObjects")
                                  + " objects."
                                  + " Elapsed Time: "
                                  + ((endTime - startTime)/1000.0)
                                  + " seconds."
                                  );
  }
}

class SegmentsListener implements ActionListener
{
  public void actionPerformed(ActionEvent e) {

    JOptionPane.showMessageDialog(BrowseDB.this, "Segments not yet implemented");

  }
}

}
