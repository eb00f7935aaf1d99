package com.zenvenix.tools.browser;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/** 
 *
 *  A BrowseObject represents a view on a single object,
 *  displayed as a list of all fields, to browse the database 
 *	with the ODI Object Database Browser Tool.
 * 
 *  @see BrowseDB
 */


public class BrowseObject implements Browsable {

    // ============================================
    // Fields
    // ============================================

    BrowseDB browser; // owning browser
    /**
     * The object shown in this view. Its object reference is the key for every cached-object
     * lookup made here.
     */
    GenericObject go;
    /**
     * New frames, and the frame on a failed load, are positioned or re-shown relative to this
     * component.
     */
    Component from;		// frame to open new frames wrt to
    BrowseObjectOfClass objectFrame = null; // frame for this object

    //**************************************************************
    /**
     * Create new object browser and open its frame,
     * positioned relative to from.
     */
    //**************************************************************
    BrowseObject(BrowseDB browser, GenericObject go, String title,
                 Component from) {
        this.browser = browser;
        this.go = go;
        this.from = from;
        // The frame loads and positions itself in its constructor. If loading fails, the frame is
        // already disposed when this returns.
        objectFrame = new BrowseObjectOfClass(this, title);

    }

    //**************************************************************
    // Dispose of an object Browse Frame, handling subsiduary
    // object inspectors.
    //**************************************************************
    public void dispose() {
        // Closing the frame also closes any superclass frames opened from it, innermost superclass
        // first.
        if (objectFrame != null) {
            objectFrame.dispose();
        }
    }

    ///*************************
    // Refresh methods
    //*************************

    //**************************************************************
    //**************************************************************
    // Refresh an object's contents and status without changing it's position
    //**************************************************************
    //**************************************************************
    public void refresh() {
        // The cached copy is fetched again before the repaint, so the table cells read fresh field
        // values. Any failure is reported against this frame rather than thrown.
        try {
            // re-fetch the cached object
            browser.getCachedObject(go.getObjRef()).fetch();

            if (objectFrame != null) {
                objectFrame.repaint();
            }

        } catch (Throwable t) {
            browser.handleException(t, objectFrame, "Exception while refreshing object: ");
        } // catch
    }

    ///**************************************************************
    // Browsable interface
    //**************************************************************

    public void requestFocus() {
        if (objectFrame != null) {
            try {
                // A vetoed selection is ignored, and the frame keeps its current selection state.
                objectFrame.setSelected(true);
            } catch (PropertyVetoException ve) {
                // disregard
            }
        }
    }

    public void setTitle(String name) {
        if (objectFrame != null) {
            objectFrame.setTitle(name);
        }
    }

    public void show(Component from) {
        if (objectFrame != null) {
            // This only moves the existing frame relative to the given component; it never
            // rebuilds the field table.
            browser.positionFrame(objectFrame, from);
        }
    }


    //**************************************************************
    // The Object Browser Frame, with an object Pane
    //**************************************************************
    static class BrowseObjectOfClass extends JInternalFrame
            implements ActionListener
    {

        /**
         * One frame per class level of the browsed object. The top frame shows the object's own
         * class, and each superclass frame shows the next class up, reading the same cached
         * object.
         */
        private final BrowseObject owner;
        ClassInfo classInfo; // ClassInfo of ONE class being browsed
        // may be used to access SuperClass Info
        String superClassName; // name of superclass
        /**
         * Stays null when the superclass is java.lang.Object, Persistent or DynamicPersistent. The
         * table height calculation checks it for null.
         */
        JButton superClassLabel; // null if no superclass button
        JPanel objectPanel;
        /**
         * Created on the first click of the superclass button and then kept, so later clicks do
         * not open a second frame.
         */
        BrowseObjectOfClass superClassFrame;

        // ====================
        // Simple Layout of object table
        // ===================

        final int TYPE_COL = 0; // UI Column position of type field
        /**
         * The column positions are shared by the table model, the column widths and the edit
         * checks, so they must stay 0, 1 and 2 in header order.
         */
        final int NAME_COL = 1; // UI Column position of name field
        final int VALUE_COL = 2; // UI Column position of value field
        final int TYPE_WIDTH = 60; // UI Column width of type field
        final int NAME_WIDTH = 20; // UI Column width of name field
        final int VALUE_WIDTH = 80; // UI Column width of value field
        /**
         * Preferred height covers the field count plus 2 rows, capped at this value. For example,
         * 5 fields give 7 rows and 30 fields give 20.
         */
        final int MAX_ROWS = 20; // maximum number of rows used for the preferred height

        //**************************************************************
        // Constructor of Object Frame
        //**************************************************************

        BrowseObjectOfClass(BrowseObject owner, String title) {
            super(title);
            this.owner = owner;
            superClassLabel = null;

            objectPanel = new JPanel(new BorderLayout());

            superClassFrame = null;

            this.setContentPane(objectPanel);

            ObjectReference objRef = owner.go.getObjRef();
            CloseWindowListener cwl = new CloseWindowListener(owner.browser, objRef);

            // The top frame looks up the class from the object reference's type string. Superclass
            // frames use the superclass name instead.
            boolean success = fillObjectPanel(ObjRefUtils.typeString(objRef));

            if (!success) {
                // On failure the frame closes at once and the parent is shown again. The close
                // listener is never registered, so it is called by hand here to release what
                // opening this view created.
                super.dispose();
                // close window
                owner.from.show(); // restore parent window
                cwl.internalFrameClosing(null); // undo creation of cached object, if any
            }
            else {
                owner.browser.positionFrame(this, owner.from);
                // Registered only after a successful load, so the closing handler runs exactly
                // once on either path.
                this.addInternalFrameListener(cwl);
            }

        }

        //**************************************************************
        // Constructor of Superclass Frame
        //**************************************************************
        private BrowseObjectOfClass(BrowseObject owner, String className, Component from) {
            // Superclass frames get no close listener. They read the owner's cached object, and
            // releasing it is left to the top frame.
            super("Super Class " + className);
            this.owner = owner;
            superClassLabel = null;

            objectPanel = new JPanel(new BorderLayout());

            superClassFrame = null;

            this.setContentPane(objectPanel);

            boolean success = fillObjectPanel(className);

            if (!success) {

                // Only this superclass frame closes on failure; the frame that opened it stays up.
                super.dispose(); // close just this window
                from.show(); // restore parent window
            }
            else {
                owner.browser.positionFrame(this, from);
            }

        }

        //**************************************************************
        // Handle Superclass Objects
        //**************************************************************

        public void actionPerformed(ActionEvent event) {
            // Clicks after the first do nothing, even if that frame has since been closed.
            if (superClassFrame == null) {
                superClassFrame =
                        new BrowseObjectOfClass(owner, superClassName, this);
            }
        }

        //**************************************************************
        // Open Possible Sub-object, if non-null, and I know how to
        // find the Browsable object
        //**************************************************************

        private void displayObject(int fieldIndex) {
            // fieldIndex is the 0-based table row, while the object's field accessors take 1-based
            // positions, hence fieldIndex + 1 below.
            Field f = classInfo.getFields()[fieldIndex];
            switch (f.getType()) {
                // class, interface and array fields
                case 12:
                case 13:
                case 14:
                    // Embedded fields have no separate object to open. Embedded arrays get their
                    // own element table, and other embedded values only show a message.
                    if (f.isEmbedded()) {
                        if (f.getType() == 14) {
                            // array handling
                            new BrowseEmbeddedArray(this, (ArrayField) f, fieldIndex + 1, this);
                        }
                        else {
                            JOptionPane.showMessageDialog(null,
                                                          "Embedded objects not yet supported");
                            // Re-shows this frame, and its superclass frames, after the message
                            // dialog.
                            show(); // move back old window
                        }

                        return;
                    }
                    // non-embedded object handling

                    if (f.getType() == 10 ||
                        f.getType() == 11) {
                        return; // lazy references are not followed here
                    }
                    // follow the object reference, if any
                    ObjectReference objRef = owner.go.getObjectReferenceField(fieldIndex + 1, classInfo);
                    // A null reference opens nothing. Otherwise the new frame is opened with this
                    // object's cache entry as its parent.
                    if (!ObjRefUtils.isNull(objRef)) {
                        CachedObject co = owner.browser.getCachedObject(owner.go.getObjRef());
                        owner.browser.showObject(objRef, co);
                    }
                    return;
                // Primitive and other field types have nothing to navigate to.
                default: // all other cases ignored
                    return;
            }
        }

        public void dispose() {

            // Superclass frames are closed first, and each one closes its own superclass frame in
            // the same way.
            if (superClassFrame != null) {
                superClassFrame.dispose(); // close that first;
            }
            super.dispose(); // close this window
        }

        /**
         * Fills the frame for the named class. It returns false when the class is not registered
         * or its superclass cannot be loaded, and the caller then disposes the frame. classInfo
         * must be set here before the table model is built, because every model method reads it.
         */
        private boolean fillObjectPanel(String className) {
            // here's where the panels are loaded
            BrowseDB.addODIIcon(this);
            try {
                classInfo = ClassInfo.get(className);
            } catch (Throwable exc) {
                JOptionPane.showMessageDialog(null, "Class not registered:" + exc);
                return false;
            }

            // Handle SuperClass Option
            try {
                // Throws NullPointerException if the class descriptor reports no superclass. Only
                // ClassNotFoundException is caught below.
                superClassName =
                        classInfo.getClassDescriptor().getSuperclass().getName();
                // okay superclass exists;
                if (!(superClassName.equals("java.lang.Object") ||
                      superClassName.equals("com.zenvenix.Persistent") ||
                      superClassName.equals("com.zenvenix.util.DynamicPersistent"))) {
                    // Only put if NOT Object, Persistent or DynamicPersistent

                    superClassLabel = new JButton("Super class " + superClassName);
                    // The button sits above the table, and its height is added to the preferred
                    // size in getTableSize.
                    objectPanel.add("North", superClassLabel);
                    superClassLabel.addActionListener(this);

                }
            } catch (ClassNotFoundException ex) {
                JOptionPane.showMessageDialog(null,
                                              "Current Limitation " + ex);
                return false;
            }

            // MENU operators
            JMenuBar mb = new JMenuBar();
            JMenu edit = new JMenu("Edit");
            mb.add(edit);
            // Copy by Value needs a live Java object for this reference. Copy by Reference is
            // always offered.
            Object ref = owner.browser.om.getJavaReference(owner.go.getObjRef());

            // Copy by value only if a Java object is available
            if (ref != null) {
                JMenuItem copyByValue = new JMenuItem("Copy by Value");
                copyByValue.addActionListener(new CopyListener(owner.browser, ref));
                edit.add(copyByValue);
            }
            JMenuItem copyByReference = new JMenuItem("Copy by Reference");
            copyByReference.addActionListener(new CopyReferenceListener(owner.browser, owner.go.getObjRef()));
            edit.add(copyByReference);

            setMenuBar(mb);

            ObjectTableModel otm = new ObjectTableModel(this);
            ObjectTable table = new ObjectTable(this, otm);

            table.addMouseListener(new TableMouseListener(owner.browser, table));
            JScrollPane jspObjectView = new JScrollPane(table);

            objectPanel.add("Center", jspObjectView);
            // Sized from the field count, so the table must exist before the preferred size is
            // set.
            this.objectPanel.setPreferredSize(table.getTableSize());
            return true;
        }

        //**************************************************************
        // Show the entire frame, i.e. make it visible
        //**************************************************************
        public void show() {
            // Superclass frames are shown and placed relative to this frame before this one is
            // shown, and this repeats up the chain.
            if (superClassFrame != null) {
                // Show the superclass frame, i.e. make it visible
                superClassFrame.show();
                owner.browser.positionFrame(superClassFrame, this);
            }
            // Then show this one
            super.show();
        }


        //**************************************************************
        // Embedded class ObjectTableModel class, which includes getObject to
        // enable cells to be displayed as strings
        // Class displays a simple table of objects
        //**************************************************************

        static class ObjectTableModel extends AbstractTableModel {

            /**
             * Table model over the fields of one class level. Table rows are 0-based, and field
             * positions passed to the object are row + 1.
             */
            private final BrowseObjectOfClass frame;
            // Columns: Type, Name, Value
            String[] columnNames;

            ObjectTableModel(BrowseObjectOfClass frame) {
                super();
                this.frame = frame;
                columnNames = new String[]{"Type", "Name", "Value"};
            }

            /**
             * Puts the java.lang prefix on the nine short type names, e.g. "Integer" becomes
             * "java.lang.Integer". Other names are returned unchanged. s must not be null.
             */
            private String format(String s) {
                if (s.equals("Boolean") ||
                    s.equals("Byte") ||
                    s.equals("Character") ||
                    s.equals("Double") ||
                    s.equals("Float") ||
                    s.equals("Integer") ||
                    s.equals("Long") ||
                    s.equals("Short") ||
                    s.equals("String")
                        ) {
                    return "java.lang." + s;

                }
                else {
                    return s;
                }
            }

            public int getColumnCount() {
                return columnNames.length;
            }

            public String getColumnName(int column) {
                return columnNames[column];
            }

            /**
             * A class with no field array shows an empty table instead of failing.
             */
            public int getRowCount() {
                // Number of fields of the class
                if (frame.classInfo.getFields() != null) {
                    return frame.classInfo.getFields().length;
                }
                else {
                    return 0;
                }
            }

            /**
             * The session is assured before any cell is read, since values come through the cached
             * object.
             */
            public Object getValueAt(int row, int col) {
                frame.owner.browser.assureSession();
                if (col == frame.VALUE_COL) {
                    // return value of object, to display
                    try {
                        // Row 0 reads field position 1. A null value is shown as the text
                        // "<null>", and editCellAt checks for that text.
                        Object value = frame.owner.browser.getCachedObject(frame.owner.go.getObjRef()).getFieldView(row + 1,
                                frame.classInfo);
                        if (value == null) {
                            return "<null>";
                        }
                        else {
                            return value;
                        }
                    }
                    catch (Throwable t) {
                        // After the error is reported, control falls through and the cell shows
                        // null.
                        frame.owner.browser.handleException(t, frame, "Exception while getting object field");
                    }

                }
                else if (col == frame.NAME_COL) {
                    // return name of row, to display
                    return frame.classInfo.getFields()[row].getName();
                }
                else if (col == frame.TYPE_COL) {
                    return format(frame.classInfo.getFields()[row].getTypeName());
                }
                return null;
            }

            /**
             * The checks run in order: browser update mode, then value column, then the hash code
             * field of type 4, which is never editable, then the type's in-place rule.
             */
            public boolean isCellEditable(int row, int col) {
                if (!frame.owner.browser.update) {
                    return false; // disable editable if no updates
                }
                if (col != frame.VALUE_COL) {
                    return false;
                }
                // Only the value column can be edited, so get the type
                Field f = frame.classInfo.getFields()[row];
                if (f.getName().equals("ODITheHashCode") &&
                    f.getType() == 4) {
                    return false; // can't edit hashcode field
                }

                return BrowseDB.isEditableInPlace(f);
            }

            public void setValueAt(Object value, int row, int col) {
                // Take the value, and
                // Update one field for one object
                if (col == frame.VALUE_COL) {
                    try {
                        frame.owner.browser.assureSession();
                        CachedObject cb = frame.owner.browser.getCachedObject(frame.owner.go.getObjRef());
                        // The frame is passed along for error reporting. The flush below makes a
                        // failed write show up as an exception here, and it is reported against
                        // this frame.
                        cb.setFieldObject(row + 1, value, frame.classInfo, frame);
                        // make sure cache actually updated
                        // if not successful flush, exception thrown
                        cb.flush();

                    }
                    catch (Throwable t) {
                        frame.owner.browser.handleException(t, frame, "Exception while getting object field");
                    }

                }

            }


        }

//**************************************************************
	/*
	 Table of the fields of an object. Value cells are edited in place,
	 open a popup menu, or navigate to the referenced object.
                                                                                                                                         */
//**************************************************************
        static class ObjectTable extends javax.swing.JTable {

            /**
             * Value clicks go to editCellAt. This table either starts an in-place edit, shows a
             * popup, or opens the referenced object.
             */
            private final BrowseObjectOfClass frame;
            ObjectTableModel model;

            ObjectTable(BrowseObjectOfClass frame, ObjectTableModel model) {
                super(model);
                this.model = model;
                this.frame = frame;
                // Set size of column names, and type

                getColumnModel().getColumn(frame.TYPE_COL).setMinWidth(frame.TYPE_WIDTH);
                getColumnModel().getColumn(frame.NAME_COL).setMinWidth(frame.NAME_WIDTH);
                getColumnModel().getColumn(frame.VALUE_COL).setMinWidth(frame.VALUE_WIDTH);

            }

            /**
             * Edits in place where possible; otherwise handles popups and navigation.
             */
            public boolean editCellAt(int row, int col, EventObject e) {
                // Only the value column reacts. A popup mouse event is handled first and never
                // starts an edit.
                frame.owner.browser.assureSession();
                if (col == frame.VALUE_COL) {
                    Field f = frame.classInfo.getFields()[row];
                    if (e instanceof MouseEvent) {
                        MouseEvent me = (MouseEvent) e;
                        if (BrowseDB.isPopupEvent(me)) {
                            return handlePopupEvent(row, col, f, me);
                        }
                    }
                    // here to display or edit, no popup

                    Object value = frame.owner.browser.getCachedObject(frame.owner.go.getObjRef()).getFieldView(row + 1,
                            frame.classInfo);

                    // A null field may still be edited in place when its type allows it, but it is
                    // never navigated.
                    if (value == null || value.equals("<null>")) {

                        if (BrowseDB.isEditableInPlace(f)) {
                            return super.editCellAt(row, col, e);
                        }
                        else {
                            return false;
                        }
                    }
                    //else value has object
                    if (BrowseDB.isEditableInPlace(f)) {
                        return super.editCellAt(row, col, e);
                    }
                    // otherwise a navigation event follows the reference
                    else if (BrowseDB.isNavigationEvent(e)) {
                        // Navigation opens another frame and returns false, so no editor is
                        // started.
                        frame.displayObject(row);
                    }
                    return false;
                }
                else {
                    return false; // only the value column is editable
                }
            }

            /**
             * Width is fixed at 500. Height is header plus the row count + 2, capped at MAX_ROWS,
             * plus the superclass button height when that button exists.
             */
            Dimension getTableSize() {
                int rows = dataModel.getRowCount();
                int w = 500;
                int h = getRowHeight() * (Math.min(rows + 2, frame.MAX_ROWS)) + getTableHeader().preferredSize().height;
                int sc = (frame.superClassLabel != null) ? frame.superClassLabel.getHeight() : 0;
                return new Dimension(w, h + sc);
            }


            /**
             * Builds a popup with the copy, paste and set-to-null entries that apply to this
             * field, and always returns false so that no cell editor starts.
             */
            private boolean handlePopupEvent(int row, int col, Field f, MouseEvent me) {
                // Build a popup with copy, paste and set-to-null entries
                // that apply to this field
                JPopupMenu popup = new JPopupMenu();
                // Counts the added items; the popup is shown only when at least one item exists.
                int count = 0;
                if (BrowseDB.isEditableInPlace(f)) {
                    Object value = frame.owner.browser.getCachedObject(frame.owner.go.getObjRef()).getFieldView(row + 1,
                            frame.classInfo);
                    if (value != null) {
                        ++count;
                        JMenuItem copyByValue = new JMenuItem("Copy by Value");
                        copyByValue.addActionListener(new CopyListener(frame.owner.browser, value));
                        popup.add(copyByValue);
                    }
                }
                else { // lazy, array, class, interface
                    Object lazyObject = null;
                    ObjectReference objRef = frame.owner.go.getObjectReferenceField(row + 1, frame.classInfo);
                    // A null reference leaves lazyObject null, so neither Copy by Value nor Set to
                    // Null is offered.
                    if (objRef == null || ObjRefUtils.isNull(objRef)) {
                        lazyObject = null;
                    }
                    else {
                        try {
                            if (f.getType() == 10) {
                                lazyObject = frame.owner.go.getLocalLazyObjectReferenceField(row + 1, frame.classInfo);
                            }
                            else if (f.getType() == 14) {

                                lazyObject = frame.owner.go.getArrayField(row + 1, frame.classInfo);
                            }
                            else if (f.getType() == 12) {
                                lazyObject = frame.owner.go.getClassField(row + 1, frame.classInfo);
                            }
                            else if (f.getType() == 13) {
                                lazyObject = frame.owner.go.getInterfaceField(row + 1, frame.classInfo);
                            }
                            else {
                                // Field types other than 10, 12, 13 and 14 get no popup at all.
                                return false; // other field types not handled

                            }
                        } catch (Throwable x) {
                            // If the browser treats the error as fatal or an abort, the popup is
                            // abandoned. Otherwise the menu is built without a Copy by Value
                            // entry.
                            if (frame.owner.browser.handleFatalOrAbort(x)) {
                                return false;
                            }
                        }
                    }
                    if (lazyObject != null) {
                        ++count;
                        JMenuItem copyByValue = new JMenuItem("Copy by Value");
                        copyByValue.addActionListener(new CopyListener(frame.owner.browser, lazyObject));
                        popup.add(copyByValue);
                    }
                    if (objRef != null && !ObjRefUtils.isNull(objRef)) {
                        ++count;
                        JMenuItem copyByReference = new JMenuItem("Copy by Reference");
                        copyByReference.addActionListener(new CopyReferenceListener(frame.owner.browser,
                                objRef));
                        popup.add(copyByReference);
                    }

                    // The raw field offset is what the paste and set-null listeners write at.
                    int offset = frame.owner.go.getFieldOffset(row + 1, frame.classInfo);
                    Class allowedForPaste = null;
                    if (f instanceof ClassField) {
                        ClassField cf = (ClassField) f;
                        try {
                            allowedForPaste = frame.owner.browser.findClass(cf.getClassName());
                        } catch (ClassNotFoundException x) {
                            // no paste for unknown classes
                        }
                    }
                    else if (f instanceof ArrayField) {
                        ArrayField af = (ArrayField) f;
                        // Paste is limited to the array class built from the element type name and
                        // dimension count. If that class cannot be found, no Paste item is added.
                        String cn = Utilities.makeArrayClassName(BrowseDB.getElementTypeName(af), af.getDimensions());
                        try {
                            allowedForPaste = frame.owner.browser.findClass(cn);
                        } catch (ClassNotFoundException x) {
                            // no paste for unknown array classes
                        }
                    }
                    if (allowedForPaste != null) {
                        ++count;
                        JMenuItem paste = new JMenuItem("Paste");
                        paste.addActionListener(new PasteListener(frame.owner.browser, this, frame.owner.go,
                                offset, allowedForPaste));
                        // Paste and Set to Null are still listed in read-only mode but are
                        // disabled.
                        paste.setEnabled(frame.owner.browser.update);
                        popup.add(paste);
                    }
                    if (lazyObject != null) {
                        ++count;
                        JMenuItem setNull = new JMenuItem("Set to Null");
                        setNull.addActionListener(new SetNullListener(frame.owner.browser, this, frame.owner.go, offset));
                        setNull.setEnabled(frame.owner.browser.update);
                        popup.add(setNull);
                    }
                }
                if (count != 0) {
                    popup.show(me.getComponent(), me.getX(), me.getY());
                }
                return false; // there's no possible edit for the table

            } // hanldePopupEvent


        } // class ObjectTable

//*****************************************************************************
	/**
		Frame with a table of a fixed length embedded array, one row per element.
     The table model is built from the ArrayField and the field offset.
     *                                                                                                                            */
//*****************************************************************************


        static class BrowseEmbeddedArray extends JInternalFrame {
            /**
             * Frame listing the elements of an embedded array field. Elements are decoded straight
             * from the owning object's data at fieldOffset.
             */
            private final BrowseObjectOfClass frame;
            JPanel objectPane; // Display table of array
            ArrayField embeddedField;
            /**
             * Element i of a type sized n bytes starts at fieldOffset + i * n.
             */
            int fieldOffset; // index of embedded field start in byte buffer
            // UI Column position of index field;
            final int INDEX_COL = 0;
            // UI Column position of value field;
            final int VALUE_COL = 1;
            final int INDEX_WIDTH = 8;    // UI Column width of index field
            final int VALUE_WIDTH = 80;    // UI COlumn width of value field


            // Inner class:
            static class ArrayTableModel extends AbstractTableModel {
                private final BrowseEmbeddedArray array;
                String[] columnNames;
                ArrayTableModel(BrowseEmbeddedArray array) {
                    this.array = array;
                    columnNames = new String[]{"Index",
                                               "Element Value"};
                }

                public int getColumnCount() {
                    return columnNames.length;
                }

                public String getColumnName(int column) {
                    return columnNames[column];
                }

                /**
                 * The row count is the fixed embedded element count from the field, not a value
                 * read from the data.
                 */
                public int getRowCount() {
                    // Number of rows of array
                    return array.embeddedField.getEmbeddedElementCount();
                }

                public Object getValueAt(int row, int col) {
                    array.frame.owner.browser.assureSession();
                    if (col == array.INDEX_COL) {	// display the index itself
                        return Integer.toString(row);
                    }	// display value of array
                    else if (col == array.VALUE_COL) {
                        return array.getArrayElement(row);
                    }
                    return null;
                }

                // editable only when updates are allowed
                public boolean isCellEditable(int row, int col) {
                    // The table's editCellAt always returns false, so no editor opens whatever
                    // this returns.
                    return array.frame.owner.browser.update;
                }
            }

            // END ArrayTableModel Inner Class

            //**************************************************************
            // Constructor for the embeddd array
            //**************************************************************


		
            /**
             * Construct BrowseEmbedded Array from an array field, which
             * could have several elements. Each row shows one element;
             * local lazy references can be followed.
             */
            BrowseEmbeddedArray(BrowseObjectOfClass owner, ArrayField af, int index, Component
					   parent) {
                super("Embedded Array Field: " + af.getName());
                this.frame = owner;
                objectPane = new JPanel(new BorderLayout());
                frame.owner.browser.assureSession();
                this.setContentPane(objectPane);
						
                // save the array field for future use
                embeddedField = af;

                // save the offset before using this one
                fieldOffset = owner.owner.go.getFieldOffset(index, owner.classInfo);

                // fieldOffset is set above before the model is built, since every element read
                // adds to it. index is the 1-based field position.
                ArrayTableModel atm = new ArrayTableModel(this);
                // Provide a special Table to handle the edit cell at, because
                // the cells are not edited via the GUI
                JTable ot = new JTable(atm) {
                    /**
                     * Clicking on an element value follows the indexed reference,
                     * if any. No cell is edited in place.
                     */
                    public boolean editCellAt(int row, int col, java.util.EventObject e) {
                        // Clicks on the index column do nothing. Value clicks may open the
                        // referenced object.
                        if (col == VALUE_COL) { // field in editable table
                            displayArrayElement(row);
                        }// end col ==1

                        return false; // no edit in place
                    } // edit cell
                }; // table

                // Provide mouse popup editor
                TableMouseListener tml = new TableMouseListener(frame.owner.browser, ot);
                ot.addMouseListener(tml);
                // col "Index, Element Value"
                javax.swing.table.TableColumn tc = ot.getColumnModel().getColumn(INDEX_COL);
                tc.setMinWidth(INDEX_WIDTH);
                tc = ot.getColumnModel().getColumn(VALUE_COL);
                tc.setMinWidth(VALUE_WIDTH);
                JScrollPane sp = new JScrollPane(ot);
                objectPane.add(sp, BorderLayout.CENTER);
						
                // Size to rows of table + heading
                // display up to 20 rows, plus 2 for good measure
                int rows = atm.getRowCount();
                int w = 400;
                // The same sizing as the object table with width 400. For example, an 8-element
                // array gets 10 rows plus the header.
                int h = ot.getRowHeight() * (Math.min(rows + 2, owner.MAX_ROWS)) + ot.getTableHeader().preferredSize().height;
                this.objectPane.setPreferredSize(new Dimension(w, h));
                // Position relative to parent
                frame.owner.browser.positionFrame(this, parent);
            }

            //**************************************************************
            //**************************************************************
            // Handle the table event, e.g. double-click to open in window
            //**************************************************************
            //**************************************************************

            final void displayArrayElement(int row) {
                // Only one-dimensional arrays are followed, and only for element type 10. Other
                // element types do nothing.
                if (embeddedField.getDimensions() > 1) {
                    JOptionPane.showMessageDialog(null, "Multi dimensional embedded arrays not supported");
                }
                else { // one-dimensional
                    if (embeddedField.getElementType() == 10) {	// Local lazyref field, 4 byte internal offset
                        GenericObject go = frame.owner.go;
										
                        // Each element of type 10 takes 4 bytes, so row 3 is read at fieldOffset +
                        // 12.
                        ObjectReference objRef = go.getLocalLazyObjectReferenceField(fieldOffset + row * 4);
                        if (objRef == null) { // skip lazy null pointer
                            return;
                        }
                        // A string reference is shown in a dialog instead of opening an object
                        // frame.
                        if (Utilities.isStringTypeCode(objRef.getAFTypeCode())) {
                            JOptionPane.showMessageDialog(null, "String: " + frame.owner.browser.refDisplayString(objRef));
                            return; // strings are shown in a dialog
                        }
				
                        // show pointed-at entity, open in Window;
                        frame.owner.browser.showObject(objRef, this);
                        return;
                    }
                }
            }

            //**************************************************************
            // Retreive the value of a single array element
            //**************************************************************

            Object getArrayElement(int index) {

                // Offsets scale by element size: Character and Short by 2, Integer and Float by 4,
                // Long and Double by 8. For example, Long element 2 is read at fieldOffset + 16.
                switch (embeddedField.getElementType()) {
                    case 1:
                        return new Byte(ObjectAccess.decodeByte(frame.owner.go.getData(), fieldOffset + index));

                    case 2:
                        return new Character(ObjectAccess.decodeChar(frame.owner.go.getData(), fieldOffset + index * 2));

                    case 3:      // 2 byte signed
                        return new Short(ObjectAccess.decodeShort(frame.owner.go.getData(), fieldOffset + index * 2));

                    case 4:       // 4 byte signed
                        return new Integer(ObjectAccess.decodeInt(frame.owner.go.getData(), fieldOffset + index * 4));

                    case 5:      // 8 byte signed
                        return new Long(ObjectAccess.decodeLong(frame.owner.go.getData(), fieldOffset + index * 8));

                    case 6:     // 4 byte floatingpoint
                        return new Float(ObjectAccess.decodeFloat(frame.owner.go.getData(), fieldOffset + index * 4));

                    case 7:    // 8 byte floatingpoint
                        return new Double(ObjectAccess.decodeDouble(frame.owner.go.getData(), fieldOffset + index * 8));

                    case 8:

                        return new Boolean(ObjectAccess.decodeBoolean(frame.owner.go.getData(), fieldOffset + index));
						
                    case 10: // return string <internaloffset>L
                        // Shows the stored 4-byte value as "<n>L", e.g. 96 becomes "<96>L", or
                        // "<null>" when that slot holds a null local lazy reference.
                        int offset = fieldOffset + index * 4;
                        return (frame.owner.browser.om.objectAccess.isLocalLazyNull(frame.owner.go.getData(),
                                offset)) ? "<null>" : "<" + ObjectAccess.decodeInt(frame.owner.go.getData(),
                                fieldOffset + index * 4) + ">L";

                    // Unknown element types show a dialog and leave the cell null.
                    default:
                        JOptionPane.showMessageDialog(null, "Embedded type: " + embeddedField.getElementType() + " not supported");
                        return null;
                }
            }
        }	// Inner Class Embedded Field Browser


    }	// Inner class: BrowseObjectOfClass

}	//class BrowseObject
