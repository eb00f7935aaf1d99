/*
 * Writes a table model to an XML file: one outer element named by title, one element named by name
 * for each row, and inside it one element for each column that checkColumn accepts, named after
 * the column header. Cell text is escaped, and the text "<null>" is written as null. Failures to
 * open or write the file go to the browser's exception handler.
 */
package com.zenvenix.tools.browser;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.table.TableModel;

public class XMLExport extends FileFormatExport {
    private String name, title;

    XMLExport (BrowseDB browser, TableModel model, String title) {
        // Here the row element is "Root"; the four-argument constructor instead uses "Root" as the
        // outer element.
        this (browser, model, null, "Root", title);
    }

    XMLExport (BrowseDB browser, TableModel model, Vector checked, String name) {
        this(browser, model, checked, name, "Root");
    }

    XMLExport (BrowseDB browser, TableModel model, Vector checked, String name,
        String title) {
            super (browser, model, checked);
            filter = ".xml";
            description = "Just XML Files (*.xml)";
            this.name = name;
            this.title = title;
    }

    // Escapes characters that would otherwise break the element text
    private static String escape (String text) {
        // Only <, > and & are replaced, e.g. a<b&c becomes a&lt;b&amp;c.
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<')
                escaped.append("&lt;");
            else if (c == '>')
                escaped.append("&gt;");
            else if (c == '&')
                escaped.append("&amp;");
            else
                escaped.append(c);
        }
        return escaped.toString();
    }

    protected void generate (String fullPathName) {
        try {
            PrintWriter out =
                new PrintWriter (
                new BufferedWriter (
                new FileWriter (fullPathName)));
                out.println ("<" + title + ">");
    
            int rows = model.getRowCount();
            int cols = model.getColumnCount();
            // Headers are read once and reused as the tag names for every row.
            String[] columnNames = new String[cols];
            for (int col = 0; col < cols; col++) {
                columnNames[col] = model.getColumnName(col);
            }
            for (int row = 0; row < rows; row++) {
                out.println("<" + name + ">");

                for (int col = 0; col < cols; col++) {
                    if (checkColumn(col)) {
                        String record = "";
                        record += "<" + columnNames[col] + ">";
                        Object value = model.getValueAt(row,col);
                        if (value instanceof String) {
                            String stringValue = (String) value;
                            // Only String cells are compared, so a non-String value whose text is
                            // "<null>" is written unchanged.
                            if (stringValue.equals("<null>"))
                                value = "null";
                        }
                        record += escape(String.valueOf(value));
                        record += "</" + columnNames[col] + ">";

                        out.println(record);
                    }
                }
                out.println("</" + name + ">");
            }
            out.println ("</" + title + ">");
            // A file that cannot be opened or written is reported, not left silently short.
            out.close();
            // PrintWriter does not throw on write errors, so checkError after close is what turns
            // a failed write into the IOException; a file that cannot be opened throws from
            // FileWriter directly.
            if (out.checkError())
                throw new IOException("Cannot write " + fullPathName);
        } catch (IOException ioe) {
            browser.handleException(ioe, browser, "Exception while exporting: ");
        }
    }
}
