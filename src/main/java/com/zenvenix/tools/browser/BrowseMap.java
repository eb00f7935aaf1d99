/*
 * Shows a map in a Swing internal frame as a two-column table of keys and values, and lets the
 * user edit, navigate, copy, paste and remove entries. Each constructor sets only one of map and
 * hashTable, and every method tests map == null to decide which one to read or change.
 * MapTableModel does not copy the whole map: it keeps a window of bufferSize rows filled from the
 * key-set iterator. The iterator moves forward from where it last stopped, or starts over when a
 * row before that point is requested. Every change marks the browser dirty and then re-reads the
 * window so the table shows the new contents.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.OSHashtable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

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
 * Internal frame holding one map view; the table, the model and the listeners all reach the
 * backing collection and the browser through this instance.
 */
public class BrowseMap extends JInternalFrame implements Browsable {

  /**
   * Backing java.util.Map; null when the view was built from an OSHashtable.
   */
  Map map;
  /**
   * Backing OSHashtable, used only when map is null.
   */
  OSHashtable hashTable;
  BrowseDB browser;
  JPanel mapPane = new JPanel(new BorderLayout());
  MapTable mapTable;

  /**
   * Rows held per model window; it also caps how many rows the initial frame height allows for.
   */
  final static int bufferSize = 25;

  /**
   * Builds a view over an OSHashtable; f is the component the frame is positioned against.
   */
  BrowseMap(BrowseDB browser, OSHashtable hshtbl, String s, Component f) {
    super(s);
    BrowseDB.addODIIcon(this);
    this.browser = browser;
    this.hashTable = hshtbl;
    this.initialize(f);
  }

  /**
   * Builds a view over a java.util.Map, leaving hashTable null.
   */
  BrowseMap(BrowseDB browser, Map map, String s, Component f) {
    super(s);
    BrowseDB.addODIIcon(this);
    this.browser = browser;
    this.map = map;
    this.initialize(f);
  }

  // navigate from this map to the referenced object
  private void displayObject(Object obj) {
    // Primitive wrappers and strings are displayed inline, so they have no object window to open.
    if (Utilities.isPrimitiveWrapperInstance(obj)) return;
    ObjectReference ref = browser.om.getObjRef(obj);
    if (Utilities.isStringTypeCode(ref.getAFTypeCode())) return;
    // The map's own reference is looked up so that the new window is opened with this map as its
    // cached parent.
    ObjectReference parent = null;
    if (map == null) {
      parent = browser.om.getObjRef(hashTable);
    } else {
      parent = browser.om.getObjRef(map);
    }
    CachedObject parentObj = browser.getCachedObject(parent);
    browser.showObject(ref, parentObj);
  }

  /**
   * Builds the model before the table because the table constructor takes the model, then builds
   * the menus and sets the size.
   */
  private void initialize(Component f) {
    this.setContentPane(mapPane);
    MapTableModel mapTableModel = new MapTableModel(this, this);
    mapTable = new MapTable(this, mapTableModel);

    // install a catch-all mouse listener.
    mapTable.addMouseListener(new TableMouseListener(browser, mapTable));

    ObjectReference mapRef = null;
    if (map == null) {
      mapRef = browser.om.getObjRef(hashTable);
    } else {
      mapRef = browser.om.getObjRef(map);
    }
    // Only views backed by an OSHashtable get a close listener, which is given the map's
    // reference.
    if (map == null) this.addInternalFrameListener(new CloseWindowListener(browser, mapRef));
    JMenuBar mb = new JMenuBar();
    JMenu menu = new JMenu("Edit");
    mb.add(menu);
    JMenuItem menuItem = new JMenuItem("Paste");
    menuItem.addActionListener(new AddKeyListener(mapTable));
    // Paste actions change the map, so they are enabled only when the browser allows updates; the
    // copy actions stay available.
    menuItem.setEnabled(browser.update);
    menu.add(menuItem);
    menu.addSeparator();
    menuItem = new JMenuItem("Copy Map by Value");
    if (map == null) {
      menuItem.addActionListener(new CopyListener(browser, hashTable));
    } else {
      menuItem.addActionListener(new CopyListener(browser, map));
    }
    menu.add(menuItem);
    menuItem = new JMenuItem("Copy Map by Reference");
    menuItem.addActionListener(new CopyReferenceListener(browser, mapRef));
    menu.add(menuItem);
    menuItem = new JMenuItem("Paste Into Map");
    menuItem.addActionListener(new PasteMapListener(mapTable));
    menuItem.setEnabled(browser.update);
    menu.add(menuItem);
    this.setMenuBar(mb);
    mapTable.setModel(mapTableModel);

    // Setup table
    mapTable.getColumnModel().getColumn(0).setMinWidth(60);
    mapTable.getColumnModel().getColumn(1).setMinWidth(60);
    mapPane.add(new JScrollPane(mapTable), BorderLayout.CENTER);
    // Height allows for the entry count plus two rows, capped at bufferSize rows, plus the header.
    // For example, with 16-pixel rows, 3 entries give min(5, 25) × 16 = 80 pixels plus the header,
    // and 100 entries are capped at 25 × 16 = 400.
    int prefHeight = mapTable.getRowHeight() * Math.min(mapTableModel.getRowCount() + 2, BrowseMap.bufferSize) + mapTable.getTableHeader().preferredSize().height;
    mapPane.setPreferredSize(new Dimension(400, prefHeight));
    browser.positionFrame(this, f);
  }

  /**
   * Re-reads the current window from the map so that outside changes show up.
   */
  public void refresh() {
    this.mapTable.revalidateBuffer();
  }

  /**
   * Table model that reads map entries one window at a time, through the key-set iterator instead
   * of by index.
   */
  static class MapTableModel extends AbstractTableModel {

    private final BrowseMap outer;

    String columnNames[];
    /**
     * Index of the first row in the cached window; getKey and getObject keep it a multiple of
     * bufferSize.
     */
    int position;
    /**
     * keys[i] and values[i] hold row position + i; slots past the end of the map stay null.
     */
    Object[] keys;
    Object[] values;
    Iterator mapIter;
    /**
     * Number of entries mapIter has already passed; recomputeBuffer uses it to decide whether the
     * iterator can be moved forward or must be rebuilt.
     */
    int iteratorPosition;
    Component from;

    MapTableModel(BrowseMap outer, Component f) {
      this.outer = outer;
      columnNames = new String[] { "Key Value", "Element Value" };
      from = f;
      this.position = 0;
      this.iteratorPosition = 0;
      recomputeBuffer();
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public String getColumnName(int column) {
      return columnNames[column];
    }

    /**
     * Moves the window when the row lies outside it. For example, row 60 gives position (60 / 25)
     * × 25 = 50, so rows 50 to 74 are loaded and keys[10] is returned.
     */
    Object getKey(int row) {
      if (row < position || row >= position + bufferSize) {
        this.position = (row / bufferSize) * bufferSize;
        recomputeBuffer();
      }
      return keys[row - position];
    }

    /**
     * Same window logic as getKey, but returns the value paired with that row's key.
     */
    Object getObject(int row) {
      if (row < position || row >= position + bufferSize) {
        this.position = (row / bufferSize) * bufferSize;
        recomputeBuffer();
      }
      return values[row - position];
    }

    /**
     * Size is read live from the backing collection; if reading fails, the error is reported and
     * the table shows no rows.
     */
    public int getRowCount() {
      try {
        if (outer.map == null) {
          return outer.hashTable.size();
        } else {
          return outer.map.size();
        }
      } catch (Throwable t) {
        this.outer.browser.handleException(t, this.outer, "Exception while accessing map: ");
        return 0;
      }
    }

    /**
     * Strings are shown in quotes and nulls as "<null>". Keys of an in-place-editable class and
     * primitive-wrapper values are returned as they are, and other objects are shown by their
     * reference display string. Any other column, or a failure, yields null.
     */
    public Object getValueAt(int row, int column) {
      outer.browser.assureSession();
      try {
        if (column == 0) {
          Object key = getKey(row);
          if (key == null) {
            return "<null>";
          } if (key instanceof String) {
            return "\"" + key + "\"";
          }
          if (BrowseDB.isEditableInPlace(key.getClass())) {
            return key;
          }
          return outer.browser.refDisplayString(outer.browser.om.getObjRef(key));
        } else if (column == 1) {
          Object object = getObject(row);
          if (object == null) {
            return "<null>";
          }
          if (object instanceof String) {
            return "\"" + object + "\"";
          }
          if (Utilities.isPrimitiveWrapperInstance(object)) {
            return object;
          }
          return outer.browser.refDisplayString(outer.browser.om.getObjRef(object));
        }
      } catch (Throwable t) {
        this.outer.browser.handleException(t, this.outer, "Exception while accessing map: ");
      }
      return null;
    }

    /**
     * A cell can be edited only when updates are allowed and the cell holds a string or a
     * primitive wrapper; null cells are never editable.
     */
    public boolean isCellEditable(int row, int column) {
      if (!outer.browser.update) {
        return false;
      }
      outer.browser.assureSession();
      try {
        Object object = null;
        if (column == 0) {
          object = getKey(row);
        } else if (column == 1) {
          object = getObject(row);
        }
        if (object == null) {
          return false;
        }
        return Utilities.isPrimitiveWrapperInstance(object) || object instanceof String;
      } catch (Throwable t) {
        this.outer.browser.handleException(t, this.outer, "Exception while accessing map: ");
        return false;
      }
    }

    /**
     * Fills the window that starts at position. For example, after the first window
     * iteratorPosition is 25; asking for position 50 skips entries 25 to 49, reads 50 to 74 and
     * sets iteratorPosition to 75. Asking for position 0 after that restarts the iterator, because
     * an iterator cannot move backwards.
     */
    void recomputeBuffer() {
      if (this.iteratorPosition > this.position) {
        this.iteratorPosition = 0;
      }
      // After a completed call iteratorPosition is always past position, so calling again for the
      // same window rebuilds the iterator; this is how the window picks up changes made to the
      // map.
      if (this.iteratorPosition == 0) {
        if (outer.map == null) {
          mapIter = outer.hashTable.keySet().iterator();
        } else {
          mapIter = outer.map.keySet().iterator();
        }
      }
      keys = new Object[bufferSize];
      values = new Object[bufferSize];
      // Skips entries until the iterator reaches the start of the window; if the map has fewer
      // entries, the loop simply stops taking any.
      for (int i = this.iteratorPosition; i < this.position; i++) {
        if (mapIter.hasNext()) {
          try {
            mapIter.next();
          } catch (Throwable t) {
            // If handleFatalOrAbort returns true, the method stops early and leaves
            // iteratorPosition unchanged; otherwise the failing entry is skipped.
            if (this.outer.browser.handleFatalOrAbort(t)) {
              return;
            }
          }
        }
      }
      // Each value is fetched by key as the keys are read, so both arrays stay aligned row by row.
      for (int i = 0; i < bufferSize; i++) {
        if (mapIter.hasNext()) {
          try {
            keys[i] = mapIter.next();
            if (outer.map == null) {
              values[i] = outer.hashTable.get(keys[i]);
            } else {
              values[i] = outer.map.get(keys[i]);
            }
          } catch (Throwable t) {
            if (this.outer.browser.handleFatalOrAbort(t)) {
              return;
            }
          }
        }
      }
      // Set to the full window end even when the map ran out, which only pushes later calls toward
      // rebuilding the iterator.
      this.iteratorPosition = this.position + bufferSize;
    }

    /**
     * Renames a key by moving its value from oldKey to newKey; if newKey is already in the map,
     * its old value is overwritten. The row argument is not used.
     */
    void setKey(Object oldKey, Object newKey, int row) {
      if (outer.map == null) {
        Object object = outer.hashTable.get(oldKey);
        outer.hashTable.remove(oldKey);
        outer.hashTable.put(newKey, object);
        outer.browser.isDirty = true;
        recomputeBuffer();
      } else {
        Object object = outer.map.get(oldKey);
        outer.map.remove(oldKey);
        outer.map.put(newKey, object);
        outer.browser.isDirty = true;
        recomputeBuffer();
      }
    }

    /**
     * The entry to change is found again from row, so the key argument, which setValueAt passes as
     * the old cell value, is ignored.
     */
    void setObject(Object key, Object object, int row) {
      if (outer.map == null) {
        Object k = getKey(row);
        outer.hashTable.put(k, object);
        outer.browser.isDirty = true;
        recomputeBuffer();
      } else {
        Object k = getKey(row);
        outer.map.put(k, object);
        outer.browser.isDirty = true;
        recomputeBuffer();
      }
    }

    /**
     * Turns the edited text back into the class of the cell's current content. String text is
     * unquoted, Character uses only the first character, and the wrapper classes use valueOf.
     * Column 0 renames the key; column 1 replaces the value.
     */
    public void setValueAt(Object value, int row, int column) {
      outer.browser.assureSession();
      try {
        Object key = null;
        if (column == 0) {
          key = getKey(row);
        } else if (column == 1) {
          key = getObject(row);
        } else {
          // Reached only for columns other than 0 and 1, where key is still null, so the method
          // returns without changing anything.
          if (key == null) return;
        }
        Class elementClass = key.getClass();
        try {
          if (elementClass == String.class) {
            value = BrowseDB.unquote((String) value);
            if (column == 0) {
              setKey(key, value, row);
            } else {
              setObject(key, value, row);
            }
          } else if (elementClass == Boolean.class) {
            Boolean bo = Boolean.valueOf((String) value);
            if (column == 0) {
              setKey(key, bo, row);
            } else {
              setObject(key, bo, row);
            }
          } else if (elementClass == Byte.class) {
            Byte byt = Byte.valueOf((String) value);
            if (column == 0) {
              setKey(key, byt, row);
            } else {
              setObject(key, byt, row);
            }
          } else if (elementClass == Character.class) {
            char c = ((String) value).charAt(0);
            Character character = new Character(c);
            if (column == 0) {
              setKey(key, character, row);
            } else {
              setObject(key, character, row);
            }
          } else if (elementClass == Double.class) {
            Double d = Double.valueOf((String) value);
            if (column == 0) {
              setKey(key, d, row);
            } else {
              setObject(key, d, row);
            }
          } else if (elementClass == Float.class) {
            Float f = Float.valueOf((String) value);
            if (column == 0) {
              setKey(key, f, row);
            } else {
              setObject(key, f, row);
            }
          } else if (elementClass == Integer.class) {
            Integer integer = Integer.valueOf((String) value);
            if (column == 0) {
              setKey(key, integer, row);
            } else {
              setObject(key, integer, row);
            }
          } else if (elementClass == Long.class) {
            Long l = Long.valueOf((String) value);
            if (column == 0) {
              setKey(key, l, row);
            } else {
              setObject(key, l, row);
            }
          } else if (elementClass == Short.class) {
            Short srt = Short.valueOf((String) value);
            if (column == 0) {
              setKey(key, srt, row);
            } else {
              setObject(key, srt, row);
            }
          }
        } catch (Exception e1) {
          JOptionPane.showMessageDialog(from, "Invalid format for type " + elementClass.getName() + ".");
        }
      } catch (Throwable t) {
        this.outer.browser.handleException(t, this.outer, "Exception while accessing map: ");
      }
    }
  }

  /**
   * Table that decides per cell whether a click edits in place, opens the referenced object, or
   * shows a popup menu.
   */
  static class MapTable extends JTable {

    private final BrowseMap outer;

    private MapTableModel model;

    public MapTable(BrowseMap outer, MapTableModel mapTableModel) {
      super(mapTableModel);
      this.outer = outer;
      this.model = mapTableModel;
    }

    /**
     * A popup trigger always wins. Otherwise, in-place-editable content starts the normal editor
     * and a navigation event opens the object in its own window. Null cells and every other case
     * start no edit.
     */
    public boolean editCellAt(int row, int column, EventObject anEvent) {
      outer.browser.assureSession();
      try {
        Object object = null;
        if (column == 0) {
          object = model.getKey(row);
        } else if (column == 1) {
          object = model.getObject(row);
        }

        if (object == null) return false;

        if (anEvent instanceof MouseEvent) {
          MouseEvent me = (MouseEvent) anEvent;
          if (BrowseDB.isPopupEvent(me)) {
            return handlePopupEvent(row, column, object, me);
          }
        }
        if (BrowseDB.isEditableInPlace(object.getClass())) {
          return super.editCellAt(row, column, anEvent);
        } else if (BrowseDB.isNavigationEvent(anEvent)) {
          outer.displayObject(object);
          return false;
        } else {
          return false;
        }
      } catch (Throwable t) {
        this.outer.browser.handleException(t, this.outer, "Exception while accessing map: ");
      }
      return false;
    }

    /**
     * Builds the context menu for one cell. Paste and Remove are bound to the key read at this
     * moment, so they act on that entry even if the window moves later. It returns false so that
     * opening the menu never starts an edit.
     */
    private boolean handlePopupEvent(int row, int column, Object object, final MouseEvent e) {
      JPopupMenu popupMenu = new JPopupMenu();
      JMenuItem menuItem;
      if (object != null) {
        menuItem = new JMenuItem("Copy by Value");
        menuItem.addActionListener(new CopyListener(this.outer.browser, object));
        popupMenu.add(menuItem);
      }
      // Copy by Reference is offered only for objects that are not edited inline and that resolve
      // to a non-null reference.
      if (object != null && !BrowseDB.isEditableInPlace(object.getClass())) {
        ObjectReference ref = ((object == null) ? null : this.outer.browser.om.getObjRef(object));
        if (!ObjRefUtils.isNull(ref)) {
          menuItem = new JMenuItem("Copy by Reference");
          menuItem.addActionListener(new CopyReferenceListener(this.outer.browser, ref));
          popupMenu.add(menuItem);
        }
      }
      // Paste replaces a value, so it is offered only in the value column.
      if (column == 1) {
        menuItem = new JMenuItem("Paste");
        try {
          menuItem.addActionListener(outer.new PasteToMapListener(this, model.getKey(row)));
        } catch (Throwable t) {
          this.outer.browser.handleException(t, this.outer, "Exception while accessing map: ");
          return false;
        }
        menuItem.setEnabled(outer.browser.update);
        popupMenu.add(menuItem);
      }
      menuItem = new JMenuItem("Remove");
      try {
        menuItem.addActionListener(outer.new RemoveKeyListener(this, model.getKey(row)));
      } catch (Throwable t) {
        this.outer.browser.handleException(t, this.outer, "Exception while accessing map: ");
        return false;
      }
      menuItem.setEnabled(outer.browser.update);
      popupMenu.add(menuItem);
      popupMenu.show(e.getComponent(), e.getX(), e.getY());
      return false;
    }

    /**
     * Re-reads the window and then resizes the table, because a change to the map may change the
     * row count.
     */
    public void revalidateBuffer() {
      if (this.model != null) {
        try {
          this.model.recomputeBuffer();
          resizeAndRepaint();
        } catch (Throwable t) {
          this.outer.browser.handleException(t, this.outer, "Exception while accessing map: ");
        }
      }
      super.repaint();
    }
  }

  /**
   * Uses the clipboard object as a new key with a placeholder string value. If the key is already
   * present, its value is replaced by the placeholder.
   */
  class AddKeyListener implements ActionListener {

    MapTable from;

    public AddKeyListener(MapTable from) {
      this.from = from;
    }

    public void actionPerformed(ActionEvent e) {
      Object object = BrowseMap.this.browser.getObjectFromClipboard();
      if (object == null) return;
      try {
        String defaultValue = new String("Default Value");
        // The placeholder is passed to ObjectStore.migrate with the browser's db before it goes
        // into the map.
        ObjectStore.migrate(defaultValue, BrowseMap.this.browser.db, false);
        if (BrowseMap.this.map == null) {
          hashTable.put(object, defaultValue);
        } else {
          BrowseMap.this.map.put(object, defaultValue);
        }
        BrowseMap.this.browser.isDirty = true;
        from.revalidateBuffer();
      } catch (Throwable t) {
        BrowseMap.this.browser.handleException(t, BrowseMap.this, "Exception while accessing map: ");
      }
    }
  }

  /**
   * Removes the entry whose key was captured when the popup menu was built; a null key does
   * nothing.
   */
  class RemoveKeyListener implements ActionListener {

    MapTable from;
    Object object;

    public RemoveKeyListener(MapTable from, Object o) {
      this.from = from;
      this.object = o;
    }

    public void actionPerformed(ActionEvent e) {
      if (object != null) {
        try {
          if (BrowseMap.this.map == null) {
            BrowseMap.this.hashTable.remove(object);
          } else {
            BrowseMap.this.map.remove(object);
          }
          BrowseMap.this.browser.isDirty = true;
          from.revalidateBuffer();
        } catch (Throwable t) {
          BrowseMap.this.browser.handleException(t, BrowseMap.this, "Exception while accessing map: ");
        }
      }
    }
  }

  /**
   * Puts the clipboard object as the value of the captured key; an empty clipboard changes
   * nothing.
   */
  class PasteToMapListener implements ActionListener {
    MapTable from;
    Object key;

    public PasteToMapListener(MapTable from, Object o) {
      this.from = from;
      this.key = o;
    }

    public void actionPerformed(ActionEvent e) {
      Object object = BrowseMap.this.browser.getObjectFromClipboard();
      if (object == null) return;
      if (BrowseMap.this.map == null) {
        hashTable.put(key, object);
      } else {
        BrowseMap.this.map.put(key, object);
      }
      BrowseMap.this.browser.isDirty = true;
      from.revalidateBuffer();
    }
  }

  /**
   * Merges a map taken from the clipboard into this one with putAll; keys already present get the
   * pasted values. Anything that is not a Map is ignored.
   */
  class PasteMapListener implements ActionListener {
    MapTable from;

    public PasteMapListener(MapTable from) {
      this.from = from;
    }

    public void actionPerformed(ActionEvent e) {
      try {
        Object object = BrowseMap.this.browser.getObjectFromClipboard();
        if (object == null) return;
        if (!(object instanceof Map)) return;
        if (BrowseMap.this.map == null) {
          hashTable.putAll((Map) object);
        } else {
          BrowseMap.this.map.putAll((Map) object);
        }
        BrowseMap.this.browser.isDirty = true;
        from.revalidateBuffer();
      } catch (Throwable t) {
        BrowseMap.this.browser.handleException(t, BrowseMap.this, "Exception while accessing map: ");
      }
    }
  }

}
