/*
 * Shows the extent of one element type, meaning its stored instances across all segments, in an
 * internal frame built by initialize. Types that are editable in place get a SimpleExtentTable
 * backed by a model that walks the segments 50 objects at a time. Other types get a TypeTable over
 * an ExtentCollection, plus a menu bar for export, recompute, summary and query actions. The frame
 * owns an ExtentSummary and the Browsables returned by queries, and disposes them together with
 * itself. lazyUpdate and noteNewInstance forward changes to whichever table initialize installed,
 * so initialize must run before them.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.Segment;
import com.zenvenix.Session;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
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

public class ExtentsFrame extends JInternalFrame
{
  BrowseDB browser;
  Class elementType;

  final static int MAX_ROW_DISPLAY = 20;

  JPanel panel;
  JTable table;
  /**
   * Browsables opened by the Query menu; each is disposed along with this frame.
   */
  Vector subFrames = new Vector();
  ExtentSummary summary;
  /**
   * Toggled by the Query menu's check box and passed to every query this frame starts.
   */
  boolean dumpQueryPerformance = false;

  public ExtentsFrame(BrowseDB browser)
  {
    super();
    this.browser = browser;
    BrowseDB.addODIIcon(this);
  }

  public ExtentsFrame(BrowseDB browser, Class elementType, String title)
  {
    super(title);
    BrowseDB.addODIIcon(this);
    this.browser = browser;
    this.elementType = elementType;
  }

  /**
   * Primitive wrappers return before any lookup, and strings return once their reference's type
   * code shows a string; every other object opens in the browser with this frame as its origin.
   */
  private void displayObject(Object o)
  {
    if (Utilities.isPrimitiveWrapperInstance(o)) {
      return;
    }
    ObjectReference ref = browser.om.getObjRef(o);
    if (Utilities.isStringTypeCode(ref.getAFTypeCode())) {
      return;
    }
    browser.showObject(ref, this);
  }

  @Override
  public void dispose()
  {
    for (int i = 0; i < subFrames.size(); i++) {
      ((Browsable)subFrames.elementAt(i)).dispose();
    }
    if (summary != null) {
      summary.dispose();
    }
    super.dispose();
  }

  /**
   * Rebuilds the whole content pane, and is safe to call again: the summary from an earlier call
   * is disposed before it is replaced, so it does not stay open on its own.
   */
  void initialize(boolean reposition)
  {
    if (summary != null) {
      summary.dispose();
    }
	summary = new ExtentSummary(browser, this, elementType);
    panel = new JPanel(new BorderLayout());
    panel.removeAll();
    setContentPane(panel);

    table = null;

    AbstractTableModel model = null;
    if (BrowseDB.isEditableInPlace(elementType)) {
      model = new SimpleExtentTableModel(this);
      table = new SimpleExtentTable(this, (SimpleExtentTableModel) model);
      table.getColumnModel().getColumn(0).setMinWidth(100);
    } else {
      try {
        ClassInfo ci = null;
        // For Object.class the TypeTableModel gets a null ClassInfo instead of a registry lookup.
        if (elementType != Object.class) {
          ci = ClassInfo.get(elementType.getName());
        }

        model = new TypeTableModel(ci,
          new ExtentCollection(browser,
          elementType));
        table = new TypeTable((TypeTableModel)model, browser, this, true);

        JMenuBar menuBar = new JMenuBar();

        JMenu file = new JMenu("File");
        menuBar.add(file);
        JMenuItem excel = new JMenuItem("Export to Excel");
        // All three exports share this model and the table's ignored column indexes, so they write
        // the same columns the table hides or shows.
        excel.addActionListener(new ExcelExport(browser, model, ((TypeTable)table).ignoreColumns));
        file.add(excel);
        JMenuItem html = new JMenuItem("Export to HTML");
        html.addActionListener(new HTMLExport(browser, model, ((TypeTable)table).ignoreColumns, "Extent of " + elementType.getName()));
        file.add(html);
        JMenuItem xml = new JMenuItem("Export to XML");
        xml.addActionListener(new XMLExport(browser,
          model, ((TypeTable)table).ignoreColumns, elementType.getName(),
          "Extent_Of_" + elementType.getName()));
        file.add(xml);

		JMenuItem update = new JMenuItem("Recompute Extent");
		update.addActionListener(new UpdateListener());
		file.add(update);

		JMenu view = new JMenu("View");
		menuBar.add(view);
		JMenuItem summ = new JMenuItem("Summary");
		// Reads the summary field at click time, so it always uses the summary from the latest
		// initialize.
		summ.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			summary.update();
		    }
		});
		view.add(summ);

		JMenu query = new JMenu("Query");
		menuBar.add(query);
		JMenuItem pick = new JMenuItem("Pick");
		pick.addActionListener(new QueryListener());
		query.add(pick);
		JMenuItem select = new JMenuItem("Select");
		select.addActionListener(new QueryListener());
		query.add(select);
		JCheckBoxMenuItem qtime = new JCheckBoxMenuItem("Dump Query Performance", dumpQueryPerformance);
		qtime.addActionListener(new QueryPerformanceListener(qtime));
		query.add(qtime);
	
		setMenuBar(menuBar);
      } catch (com.zenvenix.ClassNotRegisteredException e) {
        // An unregistered class is reported, leaves an empty pane and skips listener setup and
        // sizing below.
        browser.handleException(e, browser, "Exception while building extent: ");
        return;
      }
    }
    // Reached only after a table has been built, because the unregistered-class path returns
    // above.
    table.addMouseListener(new TableMouseListener(browser, table));

    panel.add(new JScrollPane(table), BorderLayout.CENTER);
    // The sizing matches the summary: 5 rows of height 16 give 230 pixels, and any count above 20
    // is treated as 20.
    int numRows = Math.min(model.getRowCount(), MAX_ROW_DISPLAY);
    int buffer = 150;
    int height = (table.getRowHeight() * numRows) + buffer;
    panel.setPreferredSize(new Dimension(600, height));
    table.repaint();
    if (reposition) {
      browser.positionFrame(this, browser);
    }
  }

  /**
   * Refills the visible buffer of either table kind and repaints; with no table installed, nothing
   * happens.
   */
  void lazyUpdate()
  {
    if (table instanceof SimpleExtentTable) {
      ((SimpleExtentTable)table).revalidateBuffer();
    } else if (table instanceof TypeTable) {
      ((TypeTable)table).revalidateBuffer();
    }
  }

  /**
   * A TypeTable is told about the new instance by a null entry added to its collection, while the
   * simple model bumps its size and refills.
   */
  void noteNewInstance()
  {
    if (table instanceof TypeTable) {
      ((TypeTable)table).model.collection.add(null);
    } else if (table instanceof SimpleExtentTable) {
      ((SimpleExtentTable)table).model.noteNewInstance();
    }
    table.repaint();
  }

  /**
   * Keeps a window of up to bufferSize objects starting at row position, plus the count size of
   * objects seen so far; maxSize is how far counting has been allowed to go. segs, objIter and
   * iteratorPosition form one forward-only cursor over all segments, shared by increment and
   * recomputeBuffer, which must keep iteratorPosition equal to the number of objects already
   * consumed.
   */
  static class SimpleExtentTableModel
    extends AbstractTableModel
    implements AllowsDestruction
  {
    private final ExtentsFrame owner;

    String[] columnNames;
    /**
     * Set when reading the last counted row grows size, and cleared by the next getRowCount.
     */
    boolean sizeChanged;
    int position;
    final static int bufferSize = 50;
    Object[] objects;
    Enumeration segs;
    Iterator objIter;
    int iteratorPosition;
    int maxSize; // number of buffers * bufferSize
    int size;    // number of elements

    public SimpleExtentTableModel(ExtentsFrame owner) {
      this.owner = owner;
      columnNames = new String[]{"Value"};
      sizeChanged = false;
      position = 0;
      iteratorPosition = 0;
      objects = new Object[bufferSize];
      maxSize = 0;
      // The cursor must exist before increment, which pulls the first buffer from it.
      initializeIterator();
      size = 0;
      increment();
    }

    /**
     * A row outside [position, position+50) moves the window to the multiple of 50 below it, so
     * row 137 refills from position 100 and reads objects[37]. The value is taken before any
     * increment, because increment replaces objects. Reading row maxSize-1 lets the table discover
     * more rows only as the user reaches the end.
     */
    Object elementAt(int row) {
      int oldSize;

      if (row < position || row >= position + bufferSize) {
        position = (row/ bufferSize) * bufferSize;
        recomputeBuffer();
      }
      Object tmp = objects[row-position];

      if (row == maxSize - 1) {
        oldSize = size;
        increment();
        if (oldSize != size) {
          sizeChanged = true;
        }
      }
      return tmp;
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      if (sizeChanged) {	// fire event, reset flag
        ((SimpleExtentTable)owner.table).sizeChanged();
        sizeChanged = false;
      }
      return size;
    }

    public String getColumnName(int column) {
      return columnNames[column];
    }

    /**
     * The session is ensured first because elementAt may iterate database segments; a null element
     * shows as "<null>", which the HTML export turns back into "null".
     */
    public Object getValueAt(int row, int column) {
      owner.browser.assureSession();
      if (column == 0) {
        Object o = elementAt(row);
        if (o == null) {
          return "<null>";
        } else {
          return o;
        }
      } else {
        return null;
      }
    }

    /*
     * Extent entries cannot be modified; setValueAt() refuses any change.
     */
    public boolean isCellEditable(int row, int col) { return true; }

    /*
     * Extends the known size by up to one more buffer of objects.
     */
    private void increment() {
      // Counts up to 50 more objects, keeps those up to 50 as the new window, and sets position to
      // the old size so the window lines up with them. A segment that runs dry is replaced by the
      // next one, until size reaches maxSize or no segments remain. With 120 objects, the first
      // call gives size 50; reading row 49 gives 100; reading row 99 stops at 120 with maxSize
      // 150.
      maxSize += bufferSize;
      position = size; // position is the lowest value number in a row
      objects = new Object[bufferSize];
      int count = 0;
      while (true) {
        if (objIter.hasNext()) {
          // The guard keeps writes inside the buffer if size was already short of the previous
          // maxSize.
          if (count < objects.length) {
            objects[count++] = objIter.next();
          }
          size++;
          iteratorPosition++;
          if (size == maxSize) {
            break;
          }
        } else if (segs.hasMoreElements()) {
          objIter = ((Segment)segs.nextElement()).getObjects(owner.elementType);
        } else {
          break;
        }
      }
    }

    /**
     * Restarts the cursor at the first segment; iteratorPosition is reset by the callers.
     */
    private void initializeIterator() {
      segs = owner.browser.db.getSegments();
      objIter = ((Segment)segs.nextElement()).getObjects(owner.elementType);
    }

    /**
     * Resetting iteratorPosition makes recomputeBuffer re-walk from the start, so the window at
     * the current position picks up the new object.
     */
    void noteNewInstance() {
      size++;
      // Restart iteration from the first segment
      iteratorPosition = 0;
      recomputeBuffer();
    }

    public void noteObjectAsDestroyed(Object obj) {
      size--;
      // Invalidate the buffer and restart iteration on the next access
      position = 0 - bufferSize;
      iteratorPosition = 0;
    }

    public void refreshAfterDestroy() {
      recomputeBuffer();
    }

    /*
     * Refills the buffer with the objects starting at position.
     */
    void recomputeBuffer() {
      // The cursor only moves forward, so a target behind it forces a restart. At iteratorPosition
      // 100 and position 50 it restarts and skips 50 objects; at iteratorPosition 150 and position
      // 200 it skips only 50 more.
      if (iteratorPosition > position) {
        iteratorPosition = 0;
      }

      objects = new Object[bufferSize];
      if (iteratorPosition == 0) {
        initializeIterator();
      }

      for (int num = iteratorPosition; num < position; num++) {
        if (objIter.hasNext()) {
          if (objIter.hasNext()) {
            objIter.next();
          }
        } else if (segs.hasMoreElements()) {
          objIter = ((Segment)segs.nextElement()).getObjects(owner.elementType);
          // Switching segments does not consume an object, so the step is repeated.
          num--;
        } else {
          break;
        }
      }

      for (int i = 0; i < bufferSize; i++) {
        if (objIter == null || !objIter.hasNext()) {
          if (segs.hasMoreElements()) {
            objIter = ((Segment)segs.nextElement()).getObjects(owner.elementType);
            // A segment switch takes no buffer slot; if all segments run out, the remaining slots
            // stay null.
            i--;
          } else {
            break;
          }
        } else {
          if (objIter.hasNext()) {
            objects[i] = objIter.next();
          }
        }
      }
      // Assumes a full buffer was consumed, which is what the restart test above compares against.
      iteratorPosition = position + bufferSize;
    }

    public void setValueAt(Object ignore1, int ignore2, int ignore3) {
      JOptionPane.showMessageDialog(null, "Table may not be edited.");
    }
  }

  /**
   * editCellAt returns false on every path, so no cell editor ever starts: the true from
   * isCellEditable only routes clicks here, where a popup event on column 0 opens the context
   * menu.
   */
  static class SimpleExtentTable extends JTable
  {
    private final ExtentsFrame owner;

    SimpleExtentTableModel model;

    SimpleExtentTable(ExtentsFrame owner, SimpleExtentTableModel model) {
      super(model);
      this.owner = owner;
      this.model = model;
    }

    public boolean editCellAt(int row, int col, EventObject e) {
      // Joins the browser's session when this thread has none, since the popup reads database
      // objects.
      if (Session.getCurrent() == null) {
        ((Session)owner.browser.om).join();
      }
      if (col == 0 && e instanceof MouseEvent && BrowseDB.isPopupEvent((MouseEvent)e))
      {
        return handlePopupEvent(row, col, (MouseEvent)e);
      } else {
        return false;
      }
    }

    private boolean handlePopupEvent(int row, int col, MouseEvent evt) {
      // Get value in row.
      Object value =  model.elementAt(row);
      // A null value gets no menu.
      if (value == null) {
        return false;
      }
      JPopupMenu popup = new JPopupMenu();
      JMenuItem copy = new JMenuItem("Copy by Value");
      copy.addActionListener(new CopyListener(owner.browser, value));
      popup.add(copy);
      JMenuItem copyRef = new JMenuItem("Copy by Reference");
      copyRef.addActionListener(new CopyReferenceListener(owner.browser,
        owner.browser.om.getObjRef(value)));
      popup.add(copyRef);
      JMenuItem destroy = new JMenuItem("Destroy Object");
      destroy.addActionListener(new DestroyObjectListener(owner.browser, model,
        value));
      // Destroy is offered only when the browser is in update mode.
      destroy.setEnabled(owner.browser.update);
      popup.add(destroy);
      popup.show(evt.getComponent(), evt.getX(), evt.getY());
      return false;
    }

    void revalidateBuffer() {
      if (model != null) {
        model.recomputeBuffer();
      }
      repaint();
    }

    /**
     * Called from getRowCount once the model has grown, so the table picks up the new row count.
     */
    void sizeChanged() {
      resizeAndRepaint();
    }
  }

  class UpdateListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
	    // Recomputing is left to the browser's extents listener for this element type.
	    browser.extentsListener.recompute(elementType);
    }
  }

  class QueryListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
	    // The item's text picks the kind: "Pick" passes true and any other text runs a select.
	    // Each query gets a new DynamicDatabaseExtent, non-null result frames are tracked for
	    // disposal, and any Throwable is reported against this frame.
	    if (e.getSource() instanceof JMenuItem) {
	    String which = ((JMenuItem)e.getSource()).getText();
			try {
		    DynamicDatabaseExtent ddb = new DynamicDatabaseExtent(browser, elementType);
		    Browsable b = browser.handleQuery(ExtentsFrame.this, ddb, which.equals("Pick"), dumpQueryPerformance);
		    if (b != null) {
		        subFrames.addElement(b);
		    }
			} catch (Throwable t) {
				browser.handleException(t, ExtentsFrame.this,
					"Exception while query extent: ");
			}
	    }
    }
  }

  class QueryPerformanceListener implements ActionListener {
	JCheckBoxMenuItem item;
	QueryPerformanceListener(JCheckBoxMenuItem item) {
		this.item = item;
	}
	public void actionPerformed(ActionEvent e) {
		// Copies the check box state when it is clicked; the next query reads it.
		dumpQueryPerformance = item.getState();
	}
  }
}
