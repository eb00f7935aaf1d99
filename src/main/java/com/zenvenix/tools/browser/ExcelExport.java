/*
 * Writes a table model to a comma-separated file, with a heading line and then one line per row,
 * keeping only columns for which checkColumn returns true. Values containing a comma are wrapped
 * in double quotes, and others are concatenated as they are, so a null cell is written as null.
 */
package com.zenvenix.tools.browser;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.table.TableModel;

public class ExcelExport extends FileFormatExport {
  ExcelExport(BrowseDB browser, TableModel model) {
	  this(browser, model, null);
  }
  
  ExcelExport(BrowseDB browser, TableModel model, Vector columnsToExport) {
	  super(browser, model, columnsToExport);
	  filter = ".csv";
	  description = "Just Comma Separated Files (*.csv)";
  }
	  
  protected void generate(String fileName) {
	  try {
		  PrintWriter writer = 
		    new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		  int numRows = model.getRowCount();
		  int numCols = model.getColumnCount();
		  String str = "";
		  // Commas go before every exported column but the first one exported.
		  int first = 0;
		  while (first < numCols && !checkColumn(first)) first++;
		  // put the headings on the first row
		  for (int j=0; j<numCols; j++) {
		  	if (checkColumn(j)) {
			    // For example, if columns 0 and 1 are skipped, first is 2, so column 2 gets no
			    // leading comma but column 4 does.
			    if (j > first) {
			    	str += ",";
			    }
			    str += model.getColumnName(j);
		    }
	      }
	      writer.println(str);
	      // put each object on a row
	      for (int i=0; i<numRows; i++) {
		  	str = "";
		  	for (int j=0; j<numCols; j++) {
		  		if (checkColumn(j)) {
			  		if (j > first) {
			  			str += ",";
			  		}
			  		Object value = model.getValueAt(i, j);
			  		if (value instanceof String && ((String)value).indexOf(",") >= 0) {
			  			// If the value has a comma in it, quote it.
			  			str += "\"" + value + "\"";
			  		} else {
			  			str += value;
			  		}
		      	}
	      	}
	      	writer.println(str);
	  	}
	  	writer.close();
	  	// PrintWriter swallows write errors, so checkError is how a failure reaches
	  	// handleException.
	  	if (writer.checkError()) {
	  		throw new IOException("Cannot write " + fileName);
	  	}
	  } catch (IOException e) {
	  	browser.handleException(e, browser, "Exception while exporting: ");
	  }
  }
}
