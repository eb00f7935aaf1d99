/*
 * Browser internal frame that shows one stored array as a two-column table of index and element
 * value. The frame keeps the array's GenericObject and reads elements straight from its raw data
 * bytes. Each byte offset is worked out from the element type code and dimension count computed in
 * the constructor. ArrayTableModel feeds the table through getArrayElement, and writes edits back
 * through setArrayElement followed by a flush of the cached object. ArrayTable replaces cell
 * editing: clicks on reference elements open them in new frames, and popup clicks offer copy,
 * paste and set-to-null actions.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.imp.GenericObject;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.EventObject;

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

public class BrowseArray
    extends JInternalFrame
    implements Browsable
{
    /**
     * Owning browser; it supplies the object manager, session checks, the update permission and
     * the frames that elements open into.
     */
    BrowseDB browser;
    /**
     * The array shown; its getData() bytes are the storage that every read and write in this class
     * indexes into.
     */
    GenericObject go;
    JPanel arrayPane = new JPanel(new BorderLayout());
        
    /**
     * Column positions shared by the model, the column width setup and ArrayTable.editCellAt.
     */
    static final int IndexColumn = 0;
    static final int ValueColumn = 1;

    /**
     * Caps the initial table height at this many rows; longer arrays scroll.
     */
    static final int MAX_ROWS = 20;
    static final int INDEX_MIN_WIDTH = 10;
    static final int VALUE_MIN_WIDTH = 100;

    /**
     * Computed once in the constructor. When arrayDims is above 1, every element is read as a
     * reference to a sub-array, whatever elementTypeCode holds.
     */
    int arrayTypeCode;
    int elementTypeCode;
    int arrayDims;


    //-----------------------------------------------------------------

    BrowseArray(BrowseDB browser,
                 GenericObject genericObject,
                 String title,
                 Component componentForLayout)
    {
        super(title);
        BrowseDB.addODIIcon(this);

        arrayTypeCode = genericObject.getObjRef().getAFTypeCode();
        elementTypeCode = Utilities.arrayElementTypeCode(arrayTypeCode);
        arrayDims = Utilities.arrayDimensions(arrayTypeCode);

        setContentPane(arrayPane);

        this.browser = browser;
        this.go = genericObject;

        addInternalFrameListener(new CloseWindowListener(browser, genericObject.getObjRef()));


        // Edit Menu
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("Edit");
        menuBar.add(fileMenu);

        // Copy by Value is built from the Java object for the whole array, and Copy by Reference
        // from its ObjRef.
        Object topLevelObject = browser.om.getJavaReference(genericObject.getObjRef());

        JMenuItem copyMenuItem = new JMenuItem("Copy by Value");
        copyMenuItem.addActionListener(new CopyListener(browser, topLevelObject));
        fileMenu.add(copyMenuItem);

        JMenuItem copyRefMenuItem = new JMenuItem("Copy by Reference");
        copyRefMenuItem.addActionListener(new CopyReferenceListener(browser, genericObject.getObjRef()));
        fileMenu.add(copyRefMenuItem);

        setMenuBar(menuBar);


        ArrayTableModel model = new ArrayTableModel(this);
        ArrayTable arrayTable = new ArrayTable(this, model);
        arrayTable.addMouseListener(new TableMouseListener(browser, arrayTable));
        arrayTable.getColumnModel().getColumn(IndexColumn).setMinWidth(INDEX_MIN_WIDTH);
        arrayTable.getColumnModel().getColumn(ValueColumn).setMinWidth(VALUE_MIN_WIDTH);

        arrayPane.add(new JScrollPane(arrayTable), BorderLayout.CENTER);
            
        // Height fits the rows plus two spare, capped at MAX_ROWS: 3 elements give 5 rows of
        // height, while 50 elements give 20.
        int dims = Math.min(model.getRowCount() + 2, MAX_ROWS);
        int tableHeight = dims * arrayTable.getRowHeight();
        int headerHeight = arrayTable.getTableHeader().preferredSize().height;
        int width = 400;

        Dimension size = new Dimension(width, tableHeight + headerHeight);
        arrayPane.setPreferredSize(size);

        // Position the frame relative to the given component.
        browser.positionFrame(this, componentForLayout);

        addInternalFrameListener(new CloseWindowListener(browser, genericObject.getObjRef()));
    }


    /**
     * Opens a frame for the element at index when it refers to something. In a multi-dimensional
     * array, the slot is a sub-array reference and opens as a child of this frame. Primitive and
     * immediate slots return without opening anything. Other references open relative to this
     * array's cached object. The slot offset is index times the reference size; if that size were
     * 4, index 3 would start at byte 12.
     */
    private void displayArrayElement(int index)
    {
        if (arrayDims > 1)
        {
            MutatingObjRef mref = browser.om.objRefFactory.createMutating(go.getData(),
                                                                          index * browser.om.objectAccess.referenceSize);
            browser.showObject(mref, this);
        } else if (Utilities.isPrimitiveTypeCode(elementTypeCode) ||
                   browser.om.objectAccess.isImmediateObject(go.getData(), index * browser.om.objectAccess.referenceSize)) {
            // Primitive and immediate values have nothing to navigate to.
            return;
        } else {
            // If not primitive: is an object
            MutatingObjRef mref = browser.om.objRefFactory.createMutating(go.getData(),
                                                                          index * browser.om.objectAccess.referenceSize);
            CachedObject cachedObject = browser.getCachedObject(go.getObjRef());
            browser.showObject(mref, cachedObject);
        }
    }


    /**
     * Returns the display value of one element. Sub-array and object references go through
     * refDisplayString at index times the reference size. Primitive elements are decoded at index
     * times their byte width, so a 2-byte element at index 5 starts at byte 10 and an 8-byte one
     * at byte 40. Boolean and byte elements use the index itself as the offset. Boolean and char
     * values come back as wrapper objects, the other primitives as strings. If decoding throws,
     * handleFatalOrAbort runs and "<null>" is returned.
     */
    Object getArrayElement(int index)
    {
        if (arrayDims > 1)
        {
            return browser.refDisplayString(go.getData(),
                                            index * browser.om.objectAccess.referenceSize);
        }
        else
        {
            try {
                switch (elementTypeCode) {
                case 11: 
                    return new Boolean(ObjectAccess.decodeBoolean(go.getData(), index));

                case 12: 
                    return new Character(ObjectAccess.decodeChar(go.getData(), index * 2));

                case 2: 
                    return Byte.toString(ObjectAccess.decodeByte(go.getData(), index));

                case 4: 
                    return Short.toString(ObjectAccess.decodeShort(go.getData(), index * 2));
                case 6: 
                    return Integer.toString(ObjectAccess.decodeInt(go.getData(), index * 4));

                case 8: 
                    return Long.toString(ObjectAccess.decodeLong(go.getData(), index * 8));

                case 13: 
                    return Float.toString(ObjectAccess.decodeFloat(go.getData(), index * 4));

                case 14: 
                    return Double.toString(ObjectAccess.decodeDouble(go.getData(), index * 8));

                default:
                    return browser.refDisplayString(go.getData(),
                                                    index * browser.om.objectAccess.referenceSize);
                }
            }
            catch (Throwable t)
            {
                browser.handleFatalOrAbort(t);
            }
            // "<null>" is also the text that ArrayTable.editCellAt tests before it allows
            // navigation.
            return "<null>";
        }
    }


    /**
     * Re-fetches the cached object from the database and repaints, so the table redraws from the
     * model; a failure is reported through handleException.
     */
    public void refresh()
    {
        try {
                    browser.getCachedObject(go.getObjRef()).fetch();
                    this.repaint();
    
        } catch (Throwable t) {
            browser.handleException(t, this, "Exception while refreshing array: ");
        }
    }

    /**
     * Parses the edited text into the element's type and encodes it into the data bytes at the
     * same offsets that getArrayElement reads. Primitive cases use their own byte width. The
     * immediate-reference cases encode a boxed value inside a slot that is index times the
     * reference size. A type code with no case leaves the data unchanged. Unparsable number text,
     * or an empty string for a char, shows "Invalid format for type." and writes nothing, because
     * parsing happens before the encode call.
     */
    void setArrayElement(Object val, int index)
        // Doesn't yet work for Strings.
    {
        try {
                // Stuff the new value into the data
                switch (elementTypeCode) {
                case 6: 
                    ObjectAccess.encodeInt(go.getData(), (index * 4), Integer.valueOf((String)val).intValue());
                    break;
                case 11: 
                    ObjectAccess.encodeBoolean(go.getData(), index, Boolean.valueOf((String)val).booleanValue());
                    break;
                case 12: 
                    ObjectAccess.encodeChar(go.getData(), (index * 2), ((String)val).charAt(0));
                    break;
                case 2: 
                    ObjectAccess.encodeByte(go.getData(), index, Byte.valueOf((String)val).byteValue());
                    break;
                case 4: 
                    ObjectAccess.encodeShort(go.getData(), (index * 2), Short.valueOf((String)val).shortValue());
                    break;
                case 8: 
                    ObjectAccess.encodeLong(go.getData(), (index * 8), Long.valueOf((String)val).longValue());
                    break;
                case 13: 
                    ObjectAccess.encodeFloat(go.getData(), (index * 4), Float.valueOf((String)val).floatValue());
                    break;
                case 14: 
                    ObjectAccess.encodeDouble(go.getData(), (index * 8), Double.valueOf((String)val).doubleValue());
                    break;
                case 112: 
                    browser.om.objectAccess.encodeImmBooleanRef(go.getData(), (index * browser.om.objectAccess.referenceSize), Boolean.valueOf((String)val).booleanValue());
                    break;
                case 113: 
                    browser.om.objectAccess.encodeImmCharRef(go.getData(), (index * browser.om.objectAccess.referenceSize), ((String)val).charAt(0));
                    break;
                case 103: 
                    browser.om.objectAccess.encodeImmByteRef(go.getData(), (index * browser.om.objectAccess.referenceSize), Byte.valueOf((String)val).byteValue());
                    break;
                case 105: 
                    browser.om.objectAccess.encodeImmShortRef(go.getData(), (index * browser.om.objectAccess.referenceSize), Short.valueOf((String)val).shortValue());
                    break;
                case 107: 
                    browser.om.objectAccess.encodeImmIntegerRef(go.getData(), (index *browser.om.objectAccess.referenceSize), Integer.valueOf((String)val).intValue());
                    break;
                case 109: 
                    browser.om.objectAccess.encodeImmLongRef(go.getData(), (index * browser.om.objectAccess.referenceSize), Long.valueOf((String)val).longValue());
                    break;
                case 114: 
                    browser.om.objectAccess.encodeImmFloatRef(go.getData(), (index * browser.om.objectAccess.referenceSize), Float.valueOf((String)val).floatValue());
                    break;
                case 115: 
                    browser.om.objectAccess.encodeImmDoubleRef(go.getData(), (index * browser.om.objectAccess.referenceSize),Double.valueOf((String)val).doubleValue());
                    break;
                }
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(this, "Invalid format for type.");
            } catch (StringIndexOutOfBoundsException sibe) {
                JOptionPane.showMessageDialog(this, "Invalid format for type.");
            } catch (Throwable t) {
                browser.handleException(t, this, "Exception while setting array value: ");
            }
    }


    //===========================================================================================

    static class ArrayTableModel extends AbstractTableModel
    {
        String[] columnNames;
        private final BrowseArray owner;

        ArrayTableModel(BrowseArray owner)
        {
            this.owner = owner;
            columnNames = new String[] {"Index", "Element Value"};
        }
    
        public int getColumnCount()
        {
            return columnNames.length;
        }
    
        public String getColumnName(int columnIndex)
        {
            return columnNames[columnIndex];
        }
    
        public int getRowCount()
        {
            return owner.go.getObjRef().getArrayElementCount();
        }
    
        /**
         * Each read calls assureSession first. Index cells show the row number as text, and value
         * cells come from getArrayElement.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            owner.browser.assureSession();

            switch (columnIndex) {
            case IndexColumn:
                return Integer.toString(rowIndex);
            case ValueColumn:
                return owner.getArrayElement(rowIndex);
            default:
                return null;
            }
        }
        
        /**
         * Nothing is editable while the browser's update flag is false. Otherwise only value cells
         * are editable, and only for element types that BrowseDB.isEditableInPlace accepts.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            if (owner.browser.update == false)
                return false;
            switch (columnIndex) {
            case IndexColumn:
                return false;
            case ValueColumn:
                return BrowseDB.isEditableInPlace(owner.elementTypeCode);
            default:
                return false;
            }
        }

        /**
         * Rechecks editability, then writes the value and flushes it. Because setArrayElement
         * handles its own format errors, the flush runs even when the text was rejected. Other
         * failures go to handleException with the frame as parent.
         */
        public void setValueAt(Object val, int rowIndex, int columnIndex)
        {
            owner.browser.assureSession();

            if (isCellEditable(rowIndex, columnIndex)) { 
                // Store the new value into the array data
                try {
                    owner.setArrayElement(val, rowIndex);

                    // Flush any modified data back to the database.
                    owner.browser.getCachedObject(owner.go.getObjRef()).flush();
                } catch (Throwable t) {
                    owner.browser.handleException(t, owner, "Exception while setting array element:");
                }
            }
        }
    }


    //===========================================================================================

    static class ArrayTable extends JTable
    {
        private final BrowseArray owner;
        ArrayTableModel model;

        public ArrayTable(BrowseArray owner, ArrayTableModel model)
        {
            super(model);
            this.owner = owner;
            this.model = model;
        }


        /**
         * Replaces the JTable.editCellAt() method to support navigation.
         * @param row
         * @param col
         * @param eventObject the event that was fired when row and col was selected
         */ 
        public boolean editCellAt(int row, int col, EventObject eventObject)
        {
            owner.browser.assureSession();

            if (col == ValueColumn)
            {
                // A popup click on a value cell opens the context menu instead of an editor.
                if (eventObject instanceof MouseEvent)
                {
                    MouseEvent mouseEvent = (MouseEvent)eventObject;
                    if (BrowseDB.isPopupEvent(mouseEvent))
                    {
                        return handlePopupEvent(row, col, mouseEvent);
                    }
                }

                // Check if no value in element.
                Object elementValue = owner.getArrayElement(row);

                // In-place types go to the normal JTable editor. For reference elements, a
                // "<null>" display refuses the edit, and a navigation event opens the element in
                // its own frame. Every path other than the JTable editor returns false, so no
                // editor starts for references.
                if (BrowseDB.isEditableInPlace(owner.elementTypeCode))
                    return super.editCellAt(row, col, eventObject);
                else {
                    if (elementValue.equals("<null>"))
                        return false;
                    // Navigate to the referenced element instead of editing it
                    if (BrowseDB.isNavigationEvent(eventObject))
                        owner.displayArrayElement(row); 
                }
            }
            // Index cells never start an editor.
            return false;
        }


        /**
         * Builds a context menu for one value cell and shows it only when at least one item was
         * added; it always returns false, so no editor opens. For in-place types it offers Copy by
         * Value of the displayed value. For reference slots it offers copies of an immediate value
         * or a referenced object, Paste checked against the element class, and Set to Null when
         * the slot holds something. Paste and Set to Null are disabled while the browser is
         * read-only.
         */
        private boolean handlePopupEvent(int row, int col, MouseEvent e)
        {
            JPopupMenu popupMenu = new JPopupMenu();
            boolean popMenu = false;

            if (BrowseDB.isEditableInPlace(owner.elementTypeCode)) {
                // Get the element value
                Object elementValue = owner.getArrayElement(row);

                // If an element is there
                if (elementValue != null)
                {
                    // Offer to copy the element value.
                    popMenu = true;

                    JMenuItem copyMenuItem = new JMenuItem("Copy by Value");
                    copyMenuItem.addActionListener(new CopyListener(owner.browser, elementValue));
                    popupMenu.add(copyMenuItem);
                }
            } else {
                Object elementValue = null;
                // Byte offset of this row's reference slot, used by the copy, paste and
                // set-to-null actions alike.
                int byteOffset = row * owner.browser.om.objectAccess.referenceSize;
                byte[] ta = owner.go.getData();

                if (!owner.browser.om.objectAccess.isNull(ta, byteOffset)) {
                    // This is a non-null reference. Find out what it points to.
                    if (owner.browser.om.objectAccess.isImmediateObject(ta, byteOffset))
                    {
                        elementValue = owner.browser.om.decodeImmediateObject(ta, byteOffset);
                        popMenu = true;

                        JMenuItem copyMenuItem = new JMenuItem("Copy by Value");
                        copyMenuItem.addActionListener(new CopyListener(owner.browser, elementValue));
                        popupMenu.add(copyMenuItem);
                    } else {
                        MutatingObjRef targetRef =
                            owner.browser.om.objRefFactory.createMutating(ta, byteOffset);
                        if (!ObjRefUtils.isNull(targetRef)) {
                            // non-null references: add
                            popMenu = true;
                            elementValue = owner.browser.om.getJavaReference(targetRef);

                            JMenuItem copyMenuItem = new JMenuItem("Copy by Value");
                            copyMenuItem.addActionListener(new CopyListener(owner.browser, elementValue));
                            popupMenu.add(copyMenuItem);

                            JMenuItem copyRefMenuItem = new JMenuItem("Copy by Reference");
                            copyRefMenuItem.addActionListener(new CopyReferenceListener(owner.browser, targetRef));
                            popupMenu.add(copyRefMenuItem);
                        }
                    }
                }

                // The element class has one dimension fewer than the array: a 2-dimensional array
                // asks for the component type with one array dimension, and a 1-dimensional array
                // asks for the component type itself. If findClass fails, Paste is left out of the
                // menu.
                Class expectedClass = null;

                try {
                    // The pasted value must be of the element class.
                    String typeName = Utilities.makeArrayClassName(
                        owner.browser.om.schemaManager.getTypeName(owner.elementTypeCode),
                        owner.arrayDims - 1);
                    expectedClass = owner.browser.findClass(typeName);

                    popMenu = true;
                    JMenuItem pasteMenuItem = new JMenuItem("Paste");
                    pasteMenuItem.addActionListener(new PasteListener(
                                                        owner.browser, this, owner.go, byteOffset, expectedClass));
                    pasteMenuItem.setEnabled(owner.browser.update);
                    popupMenu.add(pasteMenuItem);
                } catch (ClassNotFoundException cnfe) {}

                // Offer to clear a non-null element.
                if (elementValue != null)
                {
                    // Set to Null is offered only when the slot held an immediate value or a
                    // non-null object reference.
                    popMenu = true;

                    JMenuItem setToNullMenuItem = new JMenuItem("Set to Null");
                    setToNullMenuItem.setEnabled(elementValue != null && owner.browser.update);
                    setToNullMenuItem.addActionListener(new SetNullListener(
                                                            owner.browser, this, owner.go, byteOffset));
                    popupMenu.add(setToNullMenuItem);
                }
            }

            if (popMenu)
                popupMenu.show(e.getComponent(), e.getX(), e.getY());

            return false;
        }
    }
}
