/*
 * Supplies a Swing table with one row per object reference in a collection, fetching the
 * references in windows of 50 and resolving each one through the browser's object cache. Columns
 * are the class's field names followed by a last "Reference" column, or only that column for
 * interfaces, java.lang.Object or a null class. Rows are read through getObject, which slides the
 * window and hands the previous window's references back to the cache. init must supply the owning
 * table before any rows are read, since the row and cell methods reach the browser through it.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.imp.GenericObject;
import com.zenvenix.imp.ObjectReference;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

/** For displaying a list of objects of a given type.
 *  Works in terms of an underlying Collection (vector).
 */

public class TypeTableModel extends AbstractTableModel
                            implements AllowsDestruction {
    String[] columnNames;
    /**
     * Index of the "Reference" column: 0 when it is the only column, otherwise the field count, so
     * it is always last.
     */
    int VALUE_COL;
    ClassInfo classInfo;
    TypeTable table;
    Collection collection;
    int size;
    /**
     * Window of up to bufferSize references starting at collection index position; slots past the
     * end of the collection stay null.
     */
    ObjectReference[] buffer;
    int position;	// position of beginning of buffer
    int iteratorPosition;
    Iterator collectionIter;
    final static int bufferSize = 50;

    TypeTableModel (ClassInfo classInfo, Collection collection) {
        super();
        this.classInfo = classInfo;
        this.collection = collection;
        position = 0;
        iteratorPosition = 0;
        recomputeBuffer();
        // There are no columns in the detail under java.lang.Object, but we still need
        // to show something.
        try {
            Class klass =
                (classInfo == null ) ? Object.class
                                     : classInfo.getClassDescriptor();
            // Interfaces and java.lang.Object get only the "Reference" column; a
            // ClassNotFoundException falls through to the field-based columns.
            if (klass.isInterface() ||
                (klass == Object.class)) {
                columnNames = new String[1];
                columnNames[0] = "Reference";
                VALUE_COL = 0;
                return;
            }
        } catch (ClassNotFoundException ignore) {}
        Field[] fields = classInfo.getFields();
        if (fields != null) {
            columnNames = new String[fields.length + 1];
            for (int i = 0; i < fields.length; i++) {
                columnNames[i] = fields[i].getName();
            }
        }
        else
            columnNames = new String[1];
        // With 3 fields, the names fill columns 0 to 2 and "Reference" goes in column 3; with no
        // field array, the single column 0 holds it.
        VALUE_COL = (fields == null) ? 0 : fields.length;
        columnNames[VALUE_COL] = "Reference";
    }

    // Table model interface

    public int getColumnCount() {
        if (columnNames == null)
            return 0;
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    GenericObject getObject(int row) {
        // A row outside the current window moves the window to the 50-row block that holds it: row
        // 123 gives position 100 and buffer slot 23.
        if ((row < position) || (row >= (position + bufferSize))) {
            position = (row/bufferSize)*bufferSize;
            recomputeBuffer();
        }
        ObjectReference ref = buffer[row-position];
        CachedObject cached = table.browser.getCachedObject(ref);
        return cached.go;
    }

    public int getRowCount() {
        if (columnNames == null)
            return 0;
        int newSize = collection.size();
        // Size is read again from the collection on every call, so removals are picked up and the
        // table is told whenever the count changes.
        if (size != newSize) {
            size = newSize;
            if (table != null)
                table.sizeChanged();
        }
        return size;
    }

    public Object getValueAt(int row, int column) {
        // A session is made sure of before reading; any failure is reported and the cell shows
        // "<null>" instead of the error reaching Swing.
        table.browser.assureSession();
        try {
            GenericObject go = getObject(row);
            if (go == null)
                return "<null>";
            if (column == VALUE_COL) {
                return table.browser.refDisplayString(go.getObjRef());
            }
            else {
                CachedObject cached = table.browser.getCachedObject(go.getObjRef());	
                // Field cells are read through the cached object, passing the column plus one as
                // the field index together with the class.
                Object obj = cached.getFieldView(column+1, classInfo);
                return (obj == null ? "<null>" : obj);
            }
        } catch (Throwable fatal) {
            table.browser.handleException(fatal, table.from, "Exception while getting object: ");
            return "<null>";
        }
    }

    void init(TypeTable table) {
        this.table = table;
    }

    public boolean isCellEditable(int row, int column) {
        if (column == VALUE_COL)
            return false;
        // Field columns share their indices with classInfo.getFields(), so column i edits field i.
        return BrowseDB.isEditableInPlace(classInfo.getFields()[column]);
    }

    public void noteObjectAsDestroyed (Object obj) {
        // The destroyed object's reference leaves the collection; refreshAfterDestroy then
        // rebuilds the window so the row disappears.
        ObjectReference ref = table.browser.om.getObjRef(obj);
        collection.remove(ref);
    }

    void recomputeBuffer() {
        // Every reference held by the old window is handed back to the browser cache before the
        // window is replaced.
        if (buffer != null) {
            int length = buffer.length;
            for (int i = 0; i < length; i++)
                if (buffer[i] != null)
                    table.browser.doneWithCachedObject(buffer[i]);
        }
        // An iterator cannot move backwards, so a target before the iterator's position restarts
        // it from the start; at zero a fresh iterator is taken.
        if (iteratorPosition > position)  
            iteratorPosition = 0;
        if (iteratorPosition == 0)
            collectionIter = collection.iterator();
        buffer = new ObjectReference[bufferSize];
        // Skips the elements before position, then fills up to bufferSize slots; if
        // handleFatalOrAbort returns true the fill stops early and later slots stay null.
        for (int i = iteratorPosition; i < position; i++) {
            if (collectionIter.hasNext())
                try {
                    collectionIter.next();
                        } catch (Throwable thr) {
                            if (table.browser.handleFatalOrAbort(thr))
                                return;
                        }
        }
        for (int i = 0; i < bufferSize; i++)
            if (collectionIter.hasNext()) {
                try {
                    buffer[i] = (ObjectReference) collectionIter.next();
                } catch (Throwable thr) {
                            if (table.browser.handleFatalOrAbort(thr))
                                return;
                        }
            }
    }
    
    public void refreshAfterDestroy() {
        recomputeBuffer();
        table.repaint();
    }

    public void setValueAt(Object value, int row, int column) {
        // The "Reference" column and any column past it are read-only, so nothing is written.
        if (column >= VALUE_COL)
            return;
        table.browser.assureSession();
        Object unused = null;
        GenericObject go = null;
        try {	
            go = getObject(row);
            if (go == null) 
                return;
            CachedObject cached = table.browser.getCachedObject(go.getObjRef());	
            // The value goes into the cached copy with the same column-plus-one index used for
            // reading, then is flushed and re-read so the cell shows the stored state.
            cached.setFieldObject(column+1, value, classInfo, table.from);
            cached.flush();
            cached.refresh();
        } catch (Throwable fatal) {
            table.browser.handleException(fatal, table.from, "Exception while setting object: ");
        }
    }

}
