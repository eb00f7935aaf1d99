/*
 * Builds a table of how many stored objects there are of each type and how much server storage
 * they use in total, for the extent of one element type. update walks the object references of
 * every database segment, filtered by elementType. It names each reference's type code with
 * getTypeName and reads each object's size from a cached or newly allocated GenericObject. It then
 * adds to typeToCount and typeToSize under that name, while types keeps the row order.
 * SummaryTableModel reads those three collections directly, so they must be filled before the
 * table it backs is created.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.imp.GenericObject;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Segment;
import com.zenvenix.imp.SegmentObjectReferenceEnumeration;
import com.zenvenix.imp.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ExtentSummary extends JInternalFrame {

    private BrowseDB browser;
    private Class elementType;
    /**
     * Row order of type names; when the summary's own element type turns up it is put at index 0.
     */
    private Vector types;
    /**
     * Type name to Integer instance count, keyed by the same strings as types.
     */
    private Hashtable typeToCount;
    private Hashtable typeToSize;

    final static String[] columnNames = {"Type", "Count", "Total Size"};
    final static int TYPE_COL = 0;
    final static int COUNT_COL = 1;
    final static int SIZE_COL = 2;

    /**
     * Caps the rows counted toward the preferred height; any further rows scroll.
     */
    final static int MAX_ROW_DISPLAY = 20;

    ExtentsFrame from;

    ExtentSummary(BrowseDB browser, ExtentsFrame from, Class elementType) {
	this.browser = browser;
	// Object.class is kept as null, so the title falls back to java.lang.Object and null is what
	// gets passed to the segment enumeration.
	if (elementType == Object.class)
	    this.elementType = null;
	else
	    this.elementType = elementType;
	this.from = from;
	BrowseDB.addODIIcon(this);
    }

    /**
     * For an array tag, counts its dimensions and reduces the tag to its element code. If that
     * element code equals the element code of the string type code, the name becomes
     * java.lang.String with one dimension fewer, so a 2-dimension tag of that kind gives
     * "java.lang.String[]".
     */
    private String getTypeName(int tag) {
	String type = null;
	int numDims = 0;
	if (Utilities.isArrayTypeCode(tag)) {
	    numDims = Utilities.arrayDimensions(tag);
	    tag = Utilities.arrayElementTypeCode(tag);
	    int stag = Utilities.getStringTypeCode();
	    if (tag == Utilities.arrayElementTypeCode(stag)) {
		tag = stag;
		numDims--;
		type = "java.lang.String";
	    }
	}

	// Non-array tags and all other arrays get their base name from the schema manager; the
	// brackets are appended afterwards.
	if (type == null)
	    type = browser.om.schemaManager.getTypeName(tag);
	for (int i = 0; i < numDims; i++)
	    type = type + "[]";

	return type;
    }

    void update() {
	setTitle("Summary for " + (elementType == null ? "java.lang.Object" : elementType.getName()));
	// The summary is only rebuilt while the frame is not showing.
	if (!isShowing()) {
	    // Fresh collections on each rebuild keep counts from an earlier update from adding up.
	    types = new Vector();
	    typeToSize = new Hashtable();
	    typeToCount = new Hashtable();
	    for (Enumeration e = browser.db.getSegments(); e.hasMoreElements();) {
		Segment s = (Segment) e.nextElement();
		for (SegmentObjectReferenceEnumeration i =
			    new SegmentObjectReferenceEnumeration(s, elementType);
			i.hasMoreElements();) {
		    ObjectReference ref = (ObjectReference) i.nextElement();
		    String type = getTypeName(ref.getAFTypeCode());
		    GenericObject go;
		    // Reuses the browser's cached GenericObject for this reference when there is one, and
		    // otherwise allocates one just to read its size.
		    if (browser.objRefToCachedObject.containsKey(ref))
			go = browser.getCachedObject(ref).go;
		    else
			go = GenericObject.allocate(browser.om, ref);
		    int size = go.serverStorageSize();
		    // On the first sighting of a type, both maps are seeded with zero so the get calls
		    // below never return null.
		    if (!types.contains(type)) {
			if (elementType != null && type.equals(elementType.getName()))
			    types.insertElementAt(type, 0);
			else
			    types.addElement(type);
			typeToSize.put(type, new Integer(0));
			typeToCount.put(type, new Integer(0));
		    }
		    // Integer is immutable, so each total is replaced; a type seen with sizes 40 then 24
		    // ends at size 64 and count 2.
		    Integer prevSize = (Integer) typeToSize.get(type);
		    Integer newSize = new Integer(prevSize.intValue() + size);
		    typeToSize.put(type, newSize);
		    Integer prevCount = (Integer) typeToCount.get(type);
		    Integer newCount = new Integer(prevCount.intValue() + 1);
		    typeToCount.put(type, newCount);
		}
	    }
	    JPanel panel = new JPanel(new BorderLayout());
	    setContentPane(panel);
	    JTable table = new JTable(new SummaryTableModel(this));
	    panel.add(new JScrollPane(table), BorderLayout.CENTER);
	    // With a row height of 16 and 5 types, the height is 16*5+150 = 230; 30 types are capped
	    // at 20 rows, giving 470.
	    int numRows = Math.min(types.size(), MAX_ROW_DISPLAY);
	    int buffer = 150;
	    int height = (table.getRowHeight() * numRows) + buffer;
	    panel.setPreferredSize(new Dimension(600, height));
	}
	// Runs on every call, even when the showing frame was not rebuilt.
	browser.positionFrame(this, from);
    }

    static class SummaryTableModel extends AbstractTableModel {

	private final ExtentSummary owner;

	SummaryTableModel(ExtentSummary owner) {
	    this.owner = owner;
	}

	public int getColumnCount() {
	    return columnNames.length;
	}

	public int getRowCount() {
	    return owner.types.size();
	}

	public String getColumnName(int column) {
	    return columnNames[column];
	}

	/**
	 * Any column other than 0 or 1 falls through to the size map.
	 */
	public Object getValueAt(int row, int column) {
	    owner.browser.assureSession();
	    if (column == TYPE_COL)
		return owner.types.elementAt(row);
	    else if (column == COUNT_COL)
		return owner.typeToCount.get(owner.types.elementAt(row));
	    else
		return owner.typeToSize.get(owner.types.elementAt(row));
	}

	public boolean isCellEditable(int row, int column) {
	    return false;
	}
    }
}
