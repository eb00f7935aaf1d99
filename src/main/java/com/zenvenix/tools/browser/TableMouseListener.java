package com.zenvenix.tools.browser;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Class to handle clicks in a TypeTable
 */
class TableMouseListener
    extends MouseAdapter
{
    BrowseDB browser;
    JTable table;

    TableMouseListener(BrowseDB browser, JTable table) {
	this.browser = browser;
	this.table = table;
    }

    /**
     * Only popup clicks are handled here; other clicks are left to the table.
     */
    public void mouseClicked(MouseEvent e) {
	if (BrowseDB.isPopupEvent(e)) {
	    // get the (row, column) for this event
	    Point p = e.getPoint();
	    // A point outside every row or column gives -1, which editCellAt refuses without starting
	    // an edit.
	    int row = table.rowAtPoint(p);
	    int col = table.columnAtPoint(p);

	    // hand the popup click to the table's editCellAt
	    table.editCellAt(row, col, e);
	}
    }
}
