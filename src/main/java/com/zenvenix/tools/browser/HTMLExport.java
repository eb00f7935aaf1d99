/*
 * Writes a table model to a file as one HTML table: a header row of the kept column names, then
 * one row per model row. Columns listed in ignoreColumns are left out of both.
 */
package com.zenvenix.tools.browser;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.table.TableModel;

public class HTMLExport extends FileFormatExport
{
  private String title;

  HTMLExport(BrowseDB browser, TableModel model)
  {
    // The shorter constructors fall back to an empty title and, for this one, no ignored columns.
    this(browser, model, null, "");
  }

  HTMLExport(BrowseDB browser, TableModel model, Vector ignoreColumns)
  {
    this(browser, model, ignoreColumns, "");
  }

  HTMLExport(BrowseDB browser, TableModel model, Vector ignoreColumns, String title)
  {
    super(browser, model, ignoreColumns);
    this.filter = ".html";
    this.description = "Just HTML Files (*.html)";
    this.title = title;
  }

  @Override
  protected void generate(String path) {
    try {
      PrintWriter out = new PrintWriter(new BufferedWriter(
	new FileWriter(path)));
      out.println("<html>");
      out.println("<body>");
      int numRows = model.getRowCount();
      int numColumns = model.getColumnCount();
      out.println("<table title=\"" + title + "\" border=1>");
      String tmp = "";
      out.println("<tr valign=bottom align=center>");
      for (int column = 0; column < numColumns; column++) {
	if (checkColumn(column)) {
	  // Cells are appended without closing tags, and each row's cells are printed as a single
	  // line.
	  tmp = tmp + "<th>" + model.getColumnName(column);
	}
      }
      out.println(tmp);
      out.println("</tr>");
      for (int row = 0; row < numRows; row++) {
	tmp = "";
	out.println("<tr align=center>");
	for (int col = 0; col < numColumns; col++) {
	  if (checkColumn(col)) {
	    tmp = tmp + "<td>";
	    Object value = model.getValueAt(row, col);
	    // Maps the simple extent model's "<null>" placeholder back to the word null.
	    if ((value instanceof String) && value.equals("<null>")) {
	      value = "null";
	    }
	    tmp = tmp + value;
	  }
	}
	out.println(tmp);
	out.println("</tr>");
      }
      out.println("</table>");
      out.println("</body>");
      out.println("</html>");
      out.close();
      // PrintWriter swallows IOExceptions, so checkError after close is the only sign that the
      // write failed; turning it into an IOException lets the same handler report it.
      if (out.checkError()) {
	throw new IOException("Cannot write " + path);
      }
      return;
    } catch (java.io.IOException ex) {
      browser.handleException(ex, browser, "Exception while exporting: ");
    }
    return;
  }
}
