package com.zenvenix.tools.browser;

import com.zenvenix.ClassInfo;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;
import com.zenvenix.tools.ClassBuilder;
import com.zenvenix.util.DynamicPersistent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.AbstractTableModel;

/**
 * This class is responsible for creating new class definitions for use in the
 * browser.  It extracts the user's specification from a table, builds
 * a class file from it and adds it to the global class loader.  This loaded class is called
 * a dynamic persistent class.  During this process, it will add all other dynamic
 * persistent classes defined in this session to the menus that can appear on tables.
 */
public class CreateSchemaFrame extends JInternalFrame implements VMConstants {
  public String className;
  public String superClassName;

  // all of the fields, in order
  public Vector fieldNames = new Vector();

  // map field names to type names
  public Hashtable fieldNameToTypeName = new Hashtable();

  // map type names to classes
  public Hashtable typeNameToType = new Hashtable();

  // parent browser
  BrowseDB browser;
  SchemaTable table;
  static final int TYPE_COL = 0;
  static final int NAME_COL = 1;

  private JButton hashKeyButton;

  final String noPackage = "No Package";

  static Vector allClassNames = new Vector();

  boolean forceClose = false;

  public CreateSchemaFrame(BrowseDB browser) {

    this.browser = browser;
    BrowseDB.addODIIcon(this);

  }

  private void addPackage(int row, String pkg, Vector classesToPaint, JMenu menu) {
    addPackage(row, pkg, classesToPaint, true, menu);
  }

  /**
   * Adds a submenu for pkg holding every entry of types whose package is pkg. Entries may be Class
   * objects or plain class-name strings; strings stand for classes still being built this session.
   */
  private void addPackage(int row, String pkg, Vector types, boolean skipJava, JMenu menu) {

    // java.* packages are skipped here and only get a menu when called with skipJava false, which
    // getTypesMenu does for java.lang alone.
    if (skipJava && pkg.startsWith("java."))
      return;
    JMenu packageMenu = new JMenu(pkg);
    menu.add(packageMenu);
    int size = types.size();
    for (int i = 0; i < size; i++) {
      Object theType = types.elementAt(i);
      Class obj = theType instanceof Class ? (Class)theType : null;
      String clssName = obj == null ? (String)theType : obj.getName();

      // Matching entries are removed from the shared vector, so later addPackage calls never list
      // a type twice. Decrementing i and size keeps the scan on the element that shifted into slot
      // i.
      if (pkg.equals(getPackageName(clssName))) {
        types.removeElementAt(i);
        size--;
        i--;
        JMenuItem item = new JMenuItem(clssName);
        packageMenu.add(item);
        if (obj == null)
          item.addActionListener(new SelectTypeListener(clssName, row));
        else
          item.addActionListener(new SelectTypeListener(obj, row));
      }
    }
  }

  void cancel() {
    fieldNames.removeAllElements();
    allClassNames.removeElement(className);
    forceClose = true;
    dispose();
  }

  // this is used to complete the new persistent class upon
  // the user's request. the user may optionally choose to
  // declare the class as a hash centric persistent class.
  public void commitSchema() {
    // Set first so that the closing listener does not ask to commit again while dispose runs.
    forceClose = true;
    // The frame is disposed once the class has loaded; if nothing valid is found, cancel disposes
    // it, and if loading fails it stays open with the user's fields.
    ClassFile classFile = new ClassFile(formatClassName(className), formatClassName(superClassName));
    ConstantPool pool = classFile.pool();
    classFile.setAccessFlags(ACC_PUBLIC);
    classFile.addInterface(pool.addClass("java/io/Serializable"));

    // add a hollow constructor so that instances
    // of this class can be created
    ClassBuilder.createHollowConstructor(classFile);

    String hashKeyFieldName = "ODITheHashCode";
    // The hash button is only ever disabled by HashKeyListener, so a disabled button means the
    // user asked for a persistent hash class.
    if (hashKeyButton != null && (!hashKeyButton.isEnabled())) {
      // The contains check keeps a second commit from adding the hidden field twice.
      if (!fieldNames.contains(hashKeyFieldName)) {
        // add a hidden int field holding the hash key
        fieldNames.addElement(hashKeyFieldName);
        fieldNameToTypeName.put(hashKeyFieldName, "int");
        typeNameToType.put("int", int.class);
      }
    }

    int size = fieldNames.size();
    int validNameCount = 0;
    for (int i = 0; i < size; i++) {
      String fieldName = (String)fieldNames.elementAt(i);
      if (!isValidFieldName(fieldName))
        continue ;
      String fieldTypeStr = (String)fieldNameToTypeName.get(fieldName);
      if (fieldTypeStr == null)
        continue ;
      // The hidden hash field is written out but does not count, so a class with only that field
      // is cancelled.
      if (!fieldName.equals(hashKeyFieldName)) {
        // ensure that at least one explicitly-
        // defined attribute other than the hidden
        // hash key field is present before adding
        // this class.
        validNameCount++;
      }
      Class fieldType = null;
      String tmpType = null;
      fieldType = (Class)typeNameToType.get(fieldTypeStr);
      // With no resolved Class, the type is a name, most often a class still being built this
      // session, and its signature comes from the name. For "Foo[][]" that is Foo with 2
      // dimensions.
      if (fieldType == null) {
        if (fieldTypeStr.indexOf("[") < 0) {
          tmpType = Utilities.getClassNameSignature(fieldTypeStr);
        } else {
          int numberOfDimensions = getArrayDimensions(fieldTypeStr);
          String arrayClassName = Utilities.makeArrayClassName(getType(fieldTypeStr), numberOfDimensions);
          tmpType = Utilities.getClassNameSignature(arrayClassName);
        }
      } else {
        tmpType = Utilities.getClassSignature(fieldType);
      }
      ClassField field = new ClassField(ACC_PUBLIC,
                                        pool.addUtf8(fieldName),
                                        pool.addUtf8(tmpType),
                                        new AttributeVector());
      classFile.addField(field);
    }

    if (validNameCount == 0) {
      cancel();
      return ;
    }
    // The class is only removed from allClassNames once it has loaded, so a failed load keeps the
    // name reserved while the frame stays open; closing it asks again, and cancel frees the name.
    try {
      Utilities.getClassLoader().addClass(className, classFile.getBytes());
      allClassNames.removeElement(className);
    } catch (Throwable ex) {
      forceClose = false;
      browser.handleException(ex, this, "Exception while committing schema: ");
      return ;
    }
    fieldNames.removeAllElements();
    dispose();
  }

  // add the user interface stuff for creating a new class definition
  void create() {
    initialize();
    // handle window close
    addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameClosing(InternalFrameEvent e) {
        // Commit and cancel both set forceClose, so this closing event comes back here through
        // their dispose calls and returns at once.
        if (forceClose) return ;
        if ((fieldNames.size() > 0) &&
            (JOptionPane.showConfirmDialog(CreateSchemaFrame.this,
                "Class has not been committed.  Commit Class?", "Close Schema",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION))
          commitSchema();
        else cancel();
      }
    });
    className = JOptionPane.showInputDialog(browser, "Class Name");
    if (className == null)
      return ;
    try {
      // If findClass succeeds the name is taken, so the frame gets no content and stays empty.
      browser.findClass(className);
      JOptionPane.showMessageDialog(browser, "Class name already exists.");
    } catch (ClassNotFoundException cfe) {
      // allClassNames is static, so two open schema frames cannot build the same class name at the
      // same time.
      if (allClassNames.contains(className)) {
        JOptionPane.showMessageDialog(browser, "Class name already being built.");
        return ;
      }
      allClassNames.addElement(className);
      setTitle("Schema for " + className);
      JPanel panel = new JPanel(new BorderLayout());

      setContentPane(panel);

      SchemaTableModel model = new SchemaTableModel(this);
      table = new SchemaTable(this, model);
      table.addMouseListener(new TableMouseListener(browser, table));
      JToolBar bar = new JToolBar();

      // toolbar buttons
      JButton addFieldBtn = new JButton("Add Field");
      addFieldBtn.addActionListener(new AddFieldListener());
      bar.add(addFieldBtn);
      JButton superClassBtn = new JButton("SuperClass");
      superClassBtn.addActionListener(new SuperClassListener());
      bar.add(superClassBtn);
      hashKeyButton = new JButton("Make Persistent Hash");
      hashKeyButton.addActionListener(new HashKeyListener());
      // The SuperClass button also has an AddFieldListener, so each press appends an empty field
      // row as well.
      superClassBtn.addActionListener(new AddFieldListener());
      bar.add(hashKeyButton);
      JButton done = new JButton("Done");
      done.addActionListener(new CommitListener());
      bar.add(done);
      JButton cancel = new JButton("Cancel");
      cancel.addActionListener(new CancelListener());
      bar.add(cancel);

      panel.add(bar, BorderLayout.NORTH);
      panel.add(new JScrollPane(table), BorderLayout.CENTER);

      // Room for 15 rows plus the header.
      int tableHeight = 15 * table.getRowHeight() + table.getTableHeader().preferredSize().height;
      panel.setPreferredSize(new Dimension(600, tableHeight));

      browser.positionFrame(this, browser);
    } catch (IllegalArgumentException ex) {
      JOptionPane.showMessageDialog(browser, "Invalid class name.");
    }
  }

  // convert a dotted class name to its internal slash-separated form
  private String formatClassName(String className) {
    return className.replace('.', '/');
  }

  // return the number of "[]" pairs in the type name
  private int getArrayDimensions(String typeName) {
    int numberBrackets = 0;
    int index = 0;
    // Strips the "[]" pairs from the end. For "int[][]" this returns 2.
    while ((index = typeName.lastIndexOf("[]")) >= 0) {
      numberBrackets++;
      typeName = typeName.substring(0, index);
    }
    return numberBrackets;
  }

  // ditch the last part of the type name, the type itself,
  // and return the package, or noPackage if there is none
  private String getPackageName(String typeToAdd) {
    int packageIndex = typeToAdd.lastIndexOf(".");
    if (packageIndex < 0)
      return noPackage;
    else
      return typeToAdd.substring(0, packageIndex);
  }

  private Class getPrimitiveType(String tmpType) {
    if (tmpType.equals("boolean")) return boolean.class;
    if (tmpType.equals("byte")) return byte.class;
    if (tmpType.equals("char")) return char.class;
    if (tmpType.equals("double")) return double.class;
    if (tmpType.equals("float")) return float.class;
    if (tmpType.equals("int")) return int.class;
    if (tmpType.equals("long")) return long.class;
    if (tmpType.equals("short")) return short.class;
    return null;
  }

  /**
   * Returns the text before the first "[]". For "int[][]" this gives "int".
   */
  private String getType(String type) {
    int dimenIndex = type.indexOf("[]");
    if (dimenIndex < 0)
      return type;
    return type.substring(0, dimenIndex);
  }

  // build the menu of available types for a particular row
  // of a new class definition, including the classes being
  // built in this session.
  private JMenu getTypesMenu(int row) {

    JMenu menu = new JMenu("Schema Types");

    Vector typesToPaint = (Vector)browser.knownTypes.clone();
    Vector knownPackages = (Vector)browser.knownPackages.clone();

    // add all the classes in this session to the menu as well
    int size = allClassNames.size();
    for (int i = 0; i < size; i++) {
      typesToPaint.addElement(allClassNames.elementAt(i));
      String packageName = getPackageName((String)allClassNames.elementAt(i));
      if (!(packageName.equals(noPackage)))
        if (!knownPackages.contains(packageName)) {
          knownPackages.addElement(packageName);
        }
    }

    int packageSize = knownPackages.size();
    // first add the known packages, skipping java.* packages
    for (int i = 0; i < packageSize; i++) {
      String packageName = (String)knownPackages.elementAt(i);
      // typesToPaint is shared across these calls and shrinks as packages claim their types, so
      // the package order decides which submenu gets a type.
      addPackage(row, packageName, typesToPaint, menu);
    }
    // now add the classes in the unnamed (no) package
    String tmpPackage = noPackage;
    addPackage(row, tmpPackage, typesToPaint, menu);
    // Reuses size from the first loop; allClassNames is not changed in between. Session packages
    // were already added to knownPackages above, so this loop only reaches packages that were not
    // there.
    for (int i = 0; i < size; i++) {   // add in other dynamic persistent class that may be present
      tmpPackage = getPackageName((String)allClassNames.elementAt(i));
      if (knownPackages.contains(tmpPackage))
        continue ;
      if (!tmpPackage.equals(noPackage))
        addPackage(row, tmpPackage, typesToPaint, menu);
    }
    // Whatever no package claimed is dropped, and the list is refilled with the wrapper classes
    // and String, shown under java.lang even though java.* was skipped above.
    typesToPaint.removeAllElements();
    typesToPaint.addElement(Boolean.class);
    typesToPaint.addElement(Byte.class);
    typesToPaint.addElement(Character.class);
    typesToPaint.addElement(Double.class);
    typesToPaint.addElement(Float.class);
    typesToPaint.addElement(Integer.class);
    typesToPaint.addElement(Long.class);
    typesToPaint.addElement(Short.class);
    typesToPaint.addElement(String.class);
    tmpPackage = "java.lang";
    addPackage(row, tmpPackage, typesToPaint, false, menu);
    return menu;
  }

  /**
   * Resets the superclass to DynamicPersistent. typeNameToType is kept, because it only caches how
   * type names resolve.
   */
  public void initialize() {
    superClassName = "com.zenvenix.util.DynamicPersistent";
    fieldNames.removeAllElements();
    fieldNameToTypeName.clear();
  }

  private boolean isArray(String tmpType) {
    return tmpType.indexOf("[]") >= 0;
  }

  /**
   * Empty names and names containing a space are rejected. Other characters are not checked.
   */
  private boolean isValidFieldName(String fieldName) {
    return !(fieldName.equals("") || (fieldName.indexOf(" ") >= 0));
  }

  // the super class of the new class which is being built can
  // be optionally changed.  the new superclass must be an
  // existing subclass of DynamicPersistent.
  void setSuperClass() {
    String theClassName = JOptionPane.showInputDialog(this, "Class Name");
    if (theClassName == null)
      return ;
    Class dynamicPersistent;
    try {
      dynamicPersistent = browser.findClass(theClassName);
      // Only subclasses of DynamicPersistent are accepted.
      if (!DynamicPersistent.class.isAssignableFrom(dynamicPersistent)) {
        JOptionPane.showMessageDialog(this,
          "Setting the superclass is not yet " +
          "supported for classes not created by the browser.");
      }
      else {
        superClassName = theClassName;
        setTitle("Schema for " + className + " extends " + superClassName);
      }
    } catch (ClassNotFoundException cfe) {
      JOptionPane.showMessageDialog(this,
        "Superclass not found.");
    } catch (IllegalArgumentException ex) {
      JOptionPane.showMessageDialog(this,
        "Invalid superclass.");
    }
  }

  // table model for the fields of the class being defined:
  // the field type in one column and the field name in the other.
  static class SchemaTableModel extends AbstractTableModel {

    private final CreateSchemaFrame frame;
    String []columnNames;

    SchemaTableModel(CreateSchemaFrame frame) {
      this.frame = frame;
      columnNames = new String[] {"Field Type", "Field Name"};
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public String getColumnName(int columnIndex) {
      return columnNames[columnIndex];
    }

    public int getRowCount() {
      return frame.fieldNames.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      String fieldName = (String)frame.fieldNames.elementAt(rowIndex);
      if (columnIndex == NAME_COL)
        return fieldName;
      else if (columnIndex == TYPE_COL) {
        if (fieldName.equals(""))
          return "";
        String typeName = (String)frame.fieldNameToTypeName.get(fieldName);
        if (typeName == null) {
          return "";
        }
        else {
          return typeName;
        }
      }
      return null;
    }

    public boolean isCellEditable(int row, int col) {
      return true;
    }

    public void setValueAt(Object value, int row, int col) {
      if (col == NAME_COL) {
        // the user wants to change the name of the field
        String oldFieldName = (String)frame.fieldNames.elementAt(row);
        String newFieldName = (String)value;
        String typeName = (String)frame.fieldNameToTypeName.get(oldFieldName);
        // The row's own name is kept as it is. Any other name already in the list is rejected.
        // This keeps fieldNames free of duplicates, which matters because field names are the keys
        // of fieldNameToTypeName.
        if (newFieldName.equals(oldFieldName))
          return ;
        if (!(frame.isValidFieldName(newFieldName)) || frame.fieldNames.contains(newFieldName)) {
          JOptionPane.showMessageDialog(frame, "Invalid field name.");
          return ;
        }
        // get rid of occurances of the old field name
        frame.fieldNameToTypeName.remove(oldFieldName);
        frame.fieldNames.setElementAt(newFieldName, row);
        if (typeName != null)
          frame.fieldNameToTypeName.put(newFieldName, typeName);
        frame.repaint();
      }
      else if (col == TYPE_COL) {
        // the user wants to change the type for this field
        String newType = (String)value;
        String fieldName = (String)frame.fieldNames.elementAt(row);
        // A blank row has no name to key its type on, so the user is asked for one first.
        if (fieldName.equals("")) {
          fieldName = JOptionPane.showInputDialog(frame, "Field Name");
          if (fieldName == null || fieldName.equals(""))
            return ;
          if (!(frame.isValidFieldName(fieldName)) || frame.fieldNames.contains(fieldName)) {
            JOptionPane.showMessageDialog(frame, "Invalid field name.");
            return ;
          }
          frame.fieldNames.setElementAt(fieldName, row);
        }

        String originalType = newType;
        boolean arrayType = frame.isArray(newType);
        int numberOfDimensions = frame.getArrayDimensions(newType);
        newType = frame.getType(newType);

        // check to see if this type name has already been resolved
        Class possibleType = (Class)frame.typeNameToType.get(originalType);

        // Names of classes still being built cannot be loaded yet, so they skip resolution. Only
        // the type name is stored for them, and commitSchema builds their signature from that
        // name.
        if ((!CreateSchemaFrame.allClassNames.contains(newType)) && (possibleType == null)) {
          possibleType = frame.getPrimitiveType(newType);
          // not a primitive, so look up the class
          if (possibleType == null) {
            try {
              possibleType = frame.browser.findClass(newType);
            } catch (ClassNotFoundException cfe) {
              JOptionPane.showMessageDialog(frame, "Field type not found.");
              return ;
            } catch (IllegalArgumentException ex) {
              JOptionPane.showMessageDialog(frame, "Invalid field type");
              return ;
            }
          }

          // ensure that the class info for this type can be obtained,
          // skipping interfaces, Object and types editable in place
          if ((possibleType.isInterface() == false) &&
             (possibleType != Object.class) &&
             (BrowseDB.isEditableInPlace(possibleType) == false)) {
            try {
              ClassInfo.get(possibleType.getName());
            } catch (Exception ex) {
              // the type cannot be used as a field type
              frame.browser.handleException(ex, frame.browser, "Invalid field: ");
              return ;
            }
          }

          // if this field is an array, resolve the array class
          if (arrayType) {
            // For example, int with 2 dimensions is resolved to its two-dimensional array class.
            String arrayClassName = Utilities.makeArrayClassName(possibleType.getName(), numberOfDimensions);
            try {
              possibleType = frame.browser.findClass(arrayClassName);
            } catch (ClassNotFoundException cfe) {
              JOptionPane.showMessageDialog(frame, "Invalid array type.");
              return ;
            } catch (IllegalArgumentException ex) {
              JOptionPane.showMessageDialog(frame, "Invalid array type.");
              return ;
            }
          }
        }
        // possibleType stays null for session-built classes, so only fieldNameToTypeName records
        // them.
        if (possibleType != null)
          frame.typeNameToType.put(originalType, possibleType);
        frame.fieldNameToTypeName.put(fieldName, originalType);
        frame.repaint();
      }
    }
  }

  /**
   * Our table displays all the fields of the class being defined.
   * It also defines the menu that can be used
   * to assert what type that field has.
   */
  static class SchemaTable extends JTable {

    private final CreateSchemaFrame frame;

    public SchemaTable(CreateSchemaFrame frame, SchemaTableModel model) {
      super(model);
      this.frame = frame;
    }

    public boolean editCellAt(int row, int column, EventObject e) {
      // Every edit first calls assureSession on the browser.
      frame.browser.assureSession();
      if (e instanceof MouseEvent) {
        MouseEvent me = (MouseEvent)e;
        if (BrowseDB.isPopupEvent(me)) {
          return handlePopupEvent(row, column, me);
        }
      }
      return super.editCellAt(row, column, e);
    }

    private boolean handlePopupEvent(int row, int col, MouseEvent me) {
      JPopupMenu popup = new JPopupMenu();
      JMenuItem insert = new JMenuItem("Insert Field");
      insert.addActionListener(frame.new AddFieldListener(row));
      popup.add(insert);
      JMenuItem remove = new JMenuItem("Remove Field");
      remove.addActionListener(frame.new RemoveFieldListener(row));
      popup.add(remove);
      if (col == TYPE_COL) {
        JMenu typesMenu = frame.getTypesMenu(row);
        if (typesMenu != null)
          popup.add(typesMenu);
      }
      popup.show(me.getComponent(), me.getX(), me.getY());
      // Returning false means a popup click never starts an in-cell edit.
      return false;
    }

    void update() {
      resizeAndRepaint();
    }
  }

  class AddFieldListener implements ActionListener {
    int position;

    AddFieldListener() {
      this(-1);
    }

    AddFieldListener(int position) {
      this.position = position;
    }

    public void actionPerformed(ActionEvent e) {
      String fieldName = "";
      // -1 appends the row. Other values insert at that row and shift the later rows down. New
      // rows have an empty name until the user gives them one.
      if (position == -1)
        fieldNames.addElement(fieldName);
      else
        fieldNames.insertElementAt(fieldName, position);
      table.update();
    }
  }

  class RemoveFieldListener implements ActionListener {
    int position;

    RemoveFieldListener(int position) {
      this.position = position;
    }

    public void actionPerformed(ActionEvent e) {
      // The type mapping is removed along with the row. Cached entries in typeNameToType are kept.
      String fieldName = (String)fieldNames.elementAt(position);
      fieldNames.removeElementAt(position);
      fieldNameToTypeName.remove(fieldName);
      table.update();
    }
  }

  class HashKeyListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      hashKeyButton.setEnabled(false);
    }
  }

  class CommitListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      commitSchema();
    }
  }

  class CancelListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      cancel();
    }
  }

  class SuperClassListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      setSuperClass();
    }
  }

  class SelectTypeListener implements ActionListener {
    Class type;
    String typeName;
    int row;

    SelectTypeListener(Class type, int row) {
      this.type = type;
      this.typeName = type.getName();
      this.row = row;
    }

    SelectTypeListener(String typeName, int row) {
      this.type = null;
      this.typeName = typeName;
      this.row = row;
    }

    public void actionPerformed(ActionEvent e) {
      String fieldName = (String)fieldNames.elementAt(row);
      if (fieldName.equals("")) {
        fieldName = JOptionPane.showInputDialog(CreateSchemaFrame.this, "Field Name");
        if (fieldName == null || fieldName.equals(""))
          return ;
        if (!(isValidFieldName(fieldName)) || fieldNames.contains(fieldName)) {
          JOptionPane.showMessageDialog(CreateSchemaFrame.this, "Invalid field name.");
          return ;
        }
        fieldNames.setElementAt(fieldName, row);
      }
      // A Class is only cached when the menu item carries one. String items are classes still
      // being built this session.
      fieldNameToTypeName.put(fieldName, typeName);
      if (type != null) {
        typeNameToType.put(typeName, type);
      }
      repaint();
    }
  }
}
