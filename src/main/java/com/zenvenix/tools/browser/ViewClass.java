/*
 * Shows a class's schema in an internal frame: a two-column table listing the persistent fields
 * known to ClassInfo, then the public methods the class itself declares. Field rows come first, so
 * a row below fieldCount indexes fields and the rest index methods. A navigation event on a cell
 * opens another schema frame for the class named in that cell, and a button opens one for the
 * superclass unless it is Object, Persistent or DynamicPersistent. Failures while looking up
 * classes are swallowed, leaving that part of the view empty or the click without effect.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.Persistent;
import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.DynamicPersistent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class ViewClass extends JInternalFrame {
    BrowseDB browser;
    Class theClass;
    /**
     * Stays null when no method is kept, as fields does when no ClassInfo is found; the counts
     * turn either case into zero rows.
     */
    Method methods[];
    Field fields[];
    int fieldCount;
    int methodCount;

    static String[] columnNames = {
	"Type", "Name"};

    static int TYPE_COL = 0;
    static int NAME_COL = 1;

    static int MAX_DISPLAY = 20;

    ViewClass(BrowseDB browser, Class theClass) {
        this(browser, theClass, browser);
    }

    ViewClass(BrowseDB browser, Class theClass, 
        Component locationBase) {
            super();
            setTitle("Schema for " + theClass.getName());
            BrowseDB.addODIIcon(this);
	    this.browser = browser;
	    this.theClass = theClass;
	    initializeMethods();
	    methodCount = (methods == null) ? 0 : methods.length;
            ClassInfo classInfo = null;
            // Interfaces skip the ClassInfo lookup; a failed lookup leaves fields null and the
            // table with method rows only.
            if (!theClass.isInterface()) {
                try {
                    classInfo = ClassInfo.get(theClass.getName());
                } catch (Exception ignore) {}
            }
            if (classInfo != null)
	        fields = classInfo.getFields();
	    fieldCount = (fields == null) ? 0 : fields.length;

            JPanel panel = new JPanel (new BorderLayout());
            setContentPane(panel);
            
	    TableModel tableModel = new ClassTableModel(this);
	    JTable classTable = new  ClassTable(this, tableModel);
	    JScrollPane scrollTable = new JScrollPane(classTable);
	    panel.add(scrollTable, BorderLayout.CENTER);

            Class superClass = theClass.getSuperclass();
            if (!theClass.isInterface() &&
                superClass != null &&
                superClass != Object.class &&
                superClass != Persistent.class &&
                superClass != DynamicPersistent.class) {
                    superButton = new JButton("Super class " + superClass.getName());
                    panel.add(superButton, BorderLayout.NORTH);
                    superButton.addActionListener(new SuperClassListener());
            }
	    // The height fits at most MAX_DISPLAY rows plus the header and 50 pixels: with 16-pixel
	    // rows and 30 rows, 16 × 20 = 320, plus the header height, plus 50.
	    int height = 
		classTable.getRowHeight() * 
		Math.min(tableModel.getRowCount(), MAX_DISPLAY) + 
		classTable.getTableHeader().preferredSize().height + 50;
	    panel.setPreferredSize(new Dimension(600, height));
	    browser.positionFrame(this, locationBase);
	    show();
	    pack();
	}

    private JButton superButton;

    private boolean hideMethod(Method method) {
	// Only methods declared by this class are listed; the inherited public methods returned by
	// getMethods are hidden.
	if (method.getDeclaringClass() != theClass)
	    return true;
	return false;
    }

    private void initializeMethods() {
	Method[] allMethods = theClass.getMethods();
	int count = allMethods.length;
	Method[] temp = new Method[count];
	int curCount = 0;
	for (int i = 0; i < count; i++) {
	    Method method = allMethods[i];
	    if (!hideMethod(method)) {
		temp[curCount] = method;
		curCount++;
	    }
	}
	// methods stays null when nothing is kept, which the constructor turns into a methodCount of
	// zero.
	if (curCount > 0) {
	    methods = new Method[curCount];
	    System.arraycopy(temp, 0, methods, 0, curCount);
	}
    }
    

    static class ClassTableModel extends AbstractTableModel {
        private final ViewClass viewClass;

	ClassTableModel(ViewClass mainClass) {
	    super();
	    viewClass = mainClass;
	}

	private String format(Method method) {
	    Class parameters[] = method.getParameterTypes();
	    // Gives the name and fully qualified parameter types, e.g. put(java.lang.Object,
	    // java.lang.Object).
	    String display = method.getName() + "(";
	    if (parameters == null)
		return display + ")";
	    int parmCount = parameters.length;
	    for (int i = 0; i < parmCount; i++) {
		if (i > 0)
		    display += ", ";
		display += parameters[i].getName();
	    }
	    return display + ")";
	}

	private String formatType(Field field) {
	    // Type codes 10 and 11 get fixed labels instead of a type name, and array fields check the
	    // same two codes against their element type.
	    if (field.getType() == 10)
		return "<Local Lazy Reference>";
	    if (field.getType() == 11)
		return "<Full Lazy Reference>";
	    if (field instanceof ArrayField) {
		ArrayField afield = (ArrayField) field;
		String suffix = "";
		// One "[]" is appended per dimension: a two-dimensional array whose element name is
		// "Integer" shows as java.lang.Integer[][].
		for (int i = 0; i < afield.getDimensions(); i++)
		    suffix += "[]";
		if (afield.getElementType() == 10)
			return "<Local Lazy Reference>" + suffix;
		if (afield.getElementType() == 11)
			return "<Full Lazy Reference>" + suffix;
		return formatType(BrowseDB.getElementTypeName(afield)) + suffix;
	    }
	    return formatType(field.getTypeName());
	}

	private String formatType(String field) {
	    // Qualify the short java.lang type names
	    if (field.equals("Boolean"))
		return "java.lang.Boolean";
	    if (field.equals("Byte"))
		return "java.lang.Byte";
	    if (field.equals("Character"))
		return "java.lang.Character";
	    if (field.equals("Double"))
		return "java.lang.Double";
	    if (field.equals("Float"))
		return "java.lang.Float";
	    if (field.equals("Integer"))
		return "java.lang.Integer";
	    if (field.equals("Long"))
		return "java.lang.Long";
	    if (field.equals("Short"))
		return "java.lang.Short";
	    if (field.equals("String"))
		return "java.lang.String";
	    return field;
	}

	private String formatType(Method method) {
	    Class type = method.getReturnType();
	    if (type == null)
		return "void";
	    // Array return types are shown as the element type name plus one "[]" per dimension
	    // reported by Utilities.
	    if (!type.isArray())
		return type.getName();
	    // Compute the element type name + array markers
	    Class elementType = Utilities.getArrayClassElementType(type);
	    int dimensions = Utilities.getArrayClassDimensions(type);
	    String suffix = "";
	    for (int i = 0; i < dimensions; i++)
		suffix += "[]";
	    return elementType.getName() + suffix;
	}

	public int getColumnCount() {
	    return columnNames.length;
	}

	public String getColumnName(int column) {
	    return columnNames[column];
	}

	public int getRowCount() {
	    return viewClass.fieldCount + viewClass.methodCount;
	}

	public Object getValueAt(int row, int column) {
	    // Rows below fieldCount describe fields; row fieldCount + k describes the k-th kept
	    // method.
	    if (column == TYPE_COL) {	
		if (row < viewClass.fieldCount) 
		    return formatType(viewClass.fields[row]);
		else
		    return formatType(viewClass.methods[row - viewClass.fieldCount]);
	    }
	    else if (column == NAME_COL) {	
	        if (row < viewClass.fieldCount) 
		    return viewClass.fields[row].getName();
		else
		    return format(viewClass.methods[row - viewClass.fieldCount]);
	    }
            return "<null>";
	}

	/* Override AbstractTableModel method for editable cells */
	public boolean isCellEditable(int row, int column) {
	    // Field rows count as editable with type code 13, or with code 12 when their type name has
	    // a ClassInfo. Method rows count as editable when the return type is an interface, or a
	    // non-array type with a ClassInfo. Any lookup failure yields false.
	    if (row < viewClass.fieldCount) {
		Field field = viewClass.fields[row];
                if (field.getType() == 13)
                    return true;
                if (field.getType() == 12) {
                    try {
                        ClassInfo.get(field.getTypeName());
                        return true;
                    } catch (Throwable thr) {}
                }
 	    }
	    else {
		try {
		    Class returnType = 
			viewClass.methods[row - viewClass.fieldCount].getReturnType();
		    if (returnType.isInterface()) 
			return true;	
		    if (returnType.isArray())
			 return false;
                    ClassInfo.get(returnType.getName());
                    return true;
		} catch (Throwable thr) {}
	    }
	    return false;
	}
    }

    static class ClassTable extends JTable {
        private final ViewClass viewClass;
	TableModel model;

	ClassTable(ViewClass mainClass, TableModel model) {
	    super(model);
            viewClass = mainClass;
	    this.model = model;
	}    
	/* Override JTable methods for navigation events */
	public boolean editCellAt(int row, int column, EventObject e) {
	    if (BrowseDB.isNavigationEvent(e)) {
		String className = null;
		try {
		    String encoded = (String) model.getValueAt(row, column);
		    // The class name is the text after the first "["; without one, indexOf gives -1, so
		    // the whole text is used. Lookup or construction failures are ignored.
		    int startName = encoded.indexOf("[") + 1;
		    className = encoded.substring(startName);
		    Class theClass = viewClass.browser.findClass(className, false);
		    new ViewClass(viewClass.browser, theClass, viewClass);
		} catch (Throwable fatal) {}
	    }
	    return false; // Never edit anything
	}
    }
    
    class SuperClassListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Opens a new frame for the superclass, placed relative to this one.
            new ViewClass(browser, theClass.getSuperclass(), ViewClass.this);
        }
    }
	
}
