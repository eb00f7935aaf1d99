/*
 * Serves as the base ActionListener for table exports: on an action it asks the browser for a file
 * using the subclass's filter and description, and passes the chosen absolute path to generate.
 * Subclasses must set filter and description in their constructors. checkColumn lets generate skip
 * columns whose Integer index is in ignoreColumns, and a null list skips none.
 */
package com.zenvenix.tools.browser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.table.TableModel;

public abstract class FileFormatExport implements ActionListener
{
  protected BrowseDB browser;
  protected TableModel model;
  protected Vector ignoreColumns;
  protected String filter;
  protected String description;

  protected FileFormatExport(BrowseDB browser, TableModel model,
    Vector ignoreColumns)
  {
    this.browser = browser;
    this.model = model;
    this.ignoreColumns = ignoreColumns;
  }

  public void actionPerformed(ActionEvent e) {
    ExtensionFilter aliFilter = new ExtensionFilter(filter, description);
    File selection = browser.chooseFile(aliFilter, "Export", "Export", null);
    // A cancelled chooser writes nothing.
    if (selection == null) {
      return;
    }
    String path = selection.getAbsolutePath();
    generate(path);
  }

  protected abstract void generate(String path);

  protected boolean checkColumn(int i) {
    if (ignoreColumns == null) {
      return true;
    } else {
      return !ignoreColumns.contains(new Integer(i));
    }
  }
}
