package com.zenvenix.tools.browser;

import com.zenvenix.Field;
import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Class extending JTable to implement a scrollable, editable, typed grid
 */
public class TypeTable
    extends JTable
{
    /** Reference to the browser app */
    BrowseDB browser;

    /** Reference to the frame this TypeTable is built inside of */
    JInternalFrame from;

    /** The model for this TypeTable */
    TypeTableModel model;

    /** Whether this table allow destruction of the objects it displays. */
    boolean allowsDestruction;

    /** A list of Integers representing columns NOT to display */
    Vector ignoreColumns = new Vector();

    /**
     * Minimum widths only; every field column gets FIELD_WIDTH and the last column, Reference,
     * gets VALUE_WIDTH.
     */
    final int FIELD_WIDTH = 60;
    final int VALUE_WIDTH = 100;

    /////////////////////////////////////////////////////////////////////////
    //constructor
    /////////////////////////////////////////////////////////////////////////
    TypeTable(TypeTableModel m, BrowseDB browser, JInternalFrame f) {
	this(m, browser, f, false);
    }

    TypeTable(TypeTableModel m,
	      BrowseDB browser,
	      JInternalFrame f,
	      boolean allowDestruction) {
	super(m);

	// handy local reference to model
	model = m;

	// model is initialized by the end of this call.
	this.browser = browser;
	from = f;
	allowsDestruction = allowDestruction;
	// The model reaches the browser through table.browser, so browser must be set before init
	// links the model back to this table.
	m.init(this);

	//default widths
	for (int i = 0; i<m.getColumnCount()-1; i++)
	    getColumnModel().getColumn(i).setMinWidth(FIELD_WIDTH);
	getColumnModel().getColumn(m.getColumnCount()-1).setMinWidth(VALUE_WIDTH);
    }

    ////////////////////////////////////////////////////////////////////////
    //helper routines
    ////////////////////////////////////////////////////////////////////////
    void displayObject(int row, int column) {
	// column is a model column here, not a view column; callers map it with getAdjustedColumn
	// first.
	GenericObject go = model.getObject(row);
	if (go == null) {
	    return;
	}

	// if we hit value column, display the object otherwise display field.

	if (column == model.VALUE_COL) {
            ObjectReference objref = go.getObjRef();
            browser.showObject(objref,from);
	} else {
	    // Only type codes 12, 13 and 14 navigate; other field types do nothing. Field views are
	    // 1-based, hence column + 1 below.
	    Field fld  = model.classInfo.getFields()[column];
	    switch (fld.getType()) {
		case 12: // class reference
		case 13: // interface reference
		case 14: // array reference
                    if (fld.isEmbedded()) {
                       JOptionPane.showMessageDialog(from,"Embedded objects not yet supported");
                       // Brings this frame back to the front after the dialog closes.
                       from.show();
                       break;
                    }
		    ObjectReference r = go.getObjectReferenceField(column + 1, model.classInfo);
		    // A null reference field is not opened.
		    if (r != null) {
			browser.showObject(r,from);
		    }
		    break;
		default:
		    //do nothing
	    }
	}
    }

    public boolean editCellAt(int row, int column, EventObject evt) {
	// column is a view column and may differ from the model column once columns are removed.
	browser.assureSession();

	MouseEvent mouseEvt = null;
        boolean evtIsPopup = false;
	if (evt instanceof MouseEvent) {
	    mouseEvt = (MouseEvent)evt;
	    if (BrowseDB.isPopupEvent(mouseEvt)) {
		evtIsPopup = true;
	    }
	}

	//find the associated model column
	int currentColumn = getAdjustedColumn(column);

	// if we hit the value column enter a navigation mode
	// that traverses to the object. any non-navigation events
	// like click get ignored.

	if (currentColumn == model.VALUE_COL && evtIsPopup == false) {
	    if (BrowseDB.isNavigationEvent(evt)) {
		displayObject(row, currentColumn);
	    }
	    // The Reference column is never edited in place; a plain click on it is ignored.
	    return false;
	}

	GenericObject go = model.getObject(row);
	if (go == null) {
	    return false;
	}

	// the value column has no field
	Field fld = null;
	// fld stays null only for VALUE_COL, which reaches this point only as a popup, so the
	// non-popup branch always has a field.
	if (currentColumn < model.VALUE_COL) {
	    fld = model.classInfo.getFields()[currentColumn];
	}

	if (evtIsPopup == true) {
	    // The view column is passed on because handlePopupEvent maps it again and
	    // RemoveColumnListener needs the view index.
	    return handlePopupEvent(row, column, fld,
				    go, mouseEvt);
	} else {
 	    CachedObject cachedObj = browser.getCachedObject(go.getObjRef());
	    Object val = cachedObj.getFieldView(currentColumn + 1, model.classInfo);

	    // A null value still opens the editor for editable-in-place fields so a value can be
	    // entered; otherwise there is nothing to navigate to.
	    if (val == null || val.equals("<null>")) {
                // if a basic type is editable in place, let it be edited in place
                if (BrowseDB.isEditableInPlace(fld)) {
                    return super.editCellAt(row, column, evt);
                }
		return false;
	    } else {
                // if a basic type is editable in place, don't navigate
		if (BrowseDB.isEditableInPlace(fld) && !evtIsPopup) {
		    return super.editCellAt(row, column, evt);
		}

		if (BrowseDB.isNavigationEvent(evt)) {
		    displayObject(row, currentColumn);
		}
	    }
	}

	return false;
    }

    // Map a display column into the corresponding
    // model column taking in consideration deleted columns.
    int getAdjustedColumn(int column) {
	// The loop bound grows with offset so consecutive hidden columns are all skipped. With columns
	// 1 and 2 hidden, view column 1 maps to model column 3; with only 1 hidden, it maps to 2.
	int offset = 0;
	// Display columns past the end are clamped to the last column before mapping.
	if (column >= model.getColumnCount()) {
	    column = model.getColumnCount() - 1;
	}
	for (int i = 0; i<= column + offset; i++) {
	    if (ignoreColumns.contains(new Integer(i))) {
		//flag to adjust
		offset++;
	    }
	}
	return column + offset;
    }

    private boolean handlePopupEvent(int row, int column, Field fld,
				     GenericObject go, MouseEvent e) {

	int currentColumn = getAdjustedColumn(column);

	// If we are on Value column then create a pop up specific to a
	// full row/go.

	if (currentColumn == model.VALUE_COL) {
	    JPopupMenu popup = new JPopupMenu();
	    JMenuItem remCol = new JMenuItem("Remove Column");
	    remCol.addActionListener(new RemoveColumnListener(column));
	    popup.add(remCol);
	    JMenuItem subMenu;
	    ObjectReference or = go.getObjRef();

            Object jobject = browser.om.getJavaReference(or);
            // Copy and destroy entries appear only for a non-null row reference, and destroy only
            // when the table allows destruction.
            if (!ObjRefUtils.isNull(or)) {
                subMenu = new JMenuItem("Copy by Value");
                subMenu.addActionListener(new CopyListener(browser, jobject));
                popup.add(subMenu);
	    }
            if (!ObjRefUtils.isNull(or)) {
                subMenu = new JMenuItem("Copy by Reference");
                subMenu.addActionListener(new CopyReferenceListener(browser, or));
                popup.add(subMenu);
	    }
            if (allowsDestruction && !ObjRefUtils.isNull(or)) {
                subMenu = new JMenuItem("Destroy Object");
                subMenu.addActionListener(new DestroyObjectListener(browser, model, jobject));
                popup.add(subMenu);
	    }
	    popup.show(e.getComponent(), e.getX(), e.getY());
	    return false;
	}

	// handle column pop ups
	JPopupMenu popup = new JPopupMenu();
	JMenuItem remCol = new JMenuItem("Remove Column");
	remCol.addActionListener(new RemoveColumnListener(column));
	popup.add(remCol);

	// Since basic types have restricted application of some
	// certain actions we build a menu item by item
	JMenuItem subMenu = new JMenuItem("Copy by Value");
	// Basic fields copy the displayed value; the entry is disabled when that value is null.
	if (BrowseDB.isEditableInPlace(fld)) {
            // read the field's displayed value
            CachedObject cachedObj = browser.getCachedObject(go.getObjRef());
	    Object obj = cachedObj.getFieldView(currentColumn + 1,
						    model.classInfo);
	    subMenu.setEnabled(! (obj == null));
	    subMenu.addActionListener(new CopyListener(browser, obj));

	    popup.add(subMenu);
	} else {
	    Object obj = null;
	    ObjectReference or = go.getObjectReferenceField(currentColumn + 1,
							    model.classInfo);
	    // A null reference skips this block and leaves obj null, which disables Copy by Value and
	    // Set to Null; an unhandled type code shows no menu at all.
	    if (or != null) {
                if (fld.getType() == 10) { // lazy class reference
                    obj = go.getLocalLazyObjectReferenceField(currentColumn + 1,
							      model.classInfo);
		} else if (fld.getType() == 12) { // class reference
                    obj = go.getClassField(currentColumn + 1,
                            model.classInfo);
		} else if (fld.getType() == 13) { // interface reference
                    obj = go.getInterfaceField(currentColumn + 1,
                                          model.classInfo);
		} else if (fld.getType() == 14) { // array reference
                    obj = go.getArrayField(currentColumn + 1, model.classInfo);
		} else {
		    return false;
		}
	    }

	    subMenu.setEnabled(! (obj == null));
	    subMenu.addActionListener(new CopyListener(browser, obj));
	    popup.add(subMenu);

	    // create the menu item for copying the object reference

	    ObjectReference objRef = or;
	    subMenu = new JMenuItem("Copy by Reference");
	    subMenu.setEnabled(! (objRef == null ||
				  ObjRefUtils.isNull(objRef)));
            subMenu.addActionListener(new CopyReferenceListener(browser, objRef));
	    popup.add(subMenu);

	    // finally if we are an object field we allow pasting of
	    // objects that are fully typed into place.

	    subMenu = new JMenuItem("Paste");
	    // Paste and Set to Null address the field by this offset rather than by column.
	    int offset = go.getFieldOffset(currentColumn + 1, model.classInfo);

	    Class type = null;	    

	    // The paste type comes from the declared class or the rebuilt array class name; if lookup
	    // fails, type stays null and Paste is disabled.
	    if (fld instanceof ClassField) {
		ClassField tfld = (ClassField)fld;
		try {
		    type = browser.findClass(tfld.getClassName());
		} catch (ClassNotFoundException ex) {
		}
	    } else if (fld instanceof ArrayField) {
		ArrayField tfld = (ArrayField)fld;
		String arrType = Utilities.makeArrayClassName(BrowseDB.getElementTypeName(tfld),
							      tfld.getDimensions());
		try {
		    type = browser.findClass(arrType);
		} catch (ClassNotFoundException ex) {
		}
	    }

            subMenu.addActionListener(new PasteListener(browser, this, go, offset, type));
	    subMenu.setEnabled(type != null);
	    popup.add(subMenu);

	    subMenu = new JMenuItem("Set to Null");
            subMenu.setEnabled(!(obj == null));
	    subMenu.addActionListener(new SetNullListener(browser, this, go, offset));
	    popup.add(subMenu);

	}

	popup.show(e.getComponent(), e.getX(), e.getY() );

	// it was a popup we don't start editor
	return false;
    }

    // recompute the model buffer and redraw
    void revalidateBuffer() {
	if (model != null) {
	    model.recomputeBuffer();
	}
	repaint();
    }

    //call after window size has changed or column widths changed.
    void sizeChanged() {
	resizeAndRepaint();
    }

    ////////////////////////////////////////////////////////////////////////
    //inner classes
    ////////////////////////////////////////////////////////////////////////
    /**
     * ActionListener that removes a column in this TypeTable.
     */
    class RemoveColumnListener
        implements ActionListener
    {
	int column;

	RemoveColumnListener(int column) {
	    this.column = column;
	}

	public void actionPerformed(ActionEvent e) {
	    // The view column is mapped at click time, and a column that is already hidden is not
	    // added again.
	    int pdOffset = (getAdjustedColumn(column));
	    if (!ignoreColumns.contains(new Integer(pdOffset))) {
		ignoreColumns.addElement(new Integer(pdOffset));

		// The TableColumn is looked up by view index, since the column model holds only the
		// columns still shown.
		TableColumn col = getColumnModel().getColumn(column);

                getColumnModel().removeColumn(col);
		repaint();
	    }
	}

    }

}
