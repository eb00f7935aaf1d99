/*
 * Tallies a count and a byte total for each type name and prints them as a table sorted by name;
 * AccumulatorEntry holds each tally and formats its row.
 */
package com.zenvenix.tools;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

public class Accumulator {
    
    Vector entries = new Vector(101);

    /**
     * Searches linearly by exact name and appends an entry for a new name, so Accumulate("Foo",16)
     * then Accumulate("Foo",24) leaves one Foo entry with count 2 and size 40.
     */
    public void Accumulate(String typeName, int size) {
        AccumulatorEntry entry = null;
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            entry = (AccumulatorEntry)e.nextElement();
            if (entry.typeName.equals(typeName)) {
                break;
            } else {
                entry = null;
            }
        }
        if (entry == null) {
            entry = new AccumulatorEntry(typeName);
            entries.addElement(entry);
        }
        entry.Accumulate(size);
    }
    
    public void dump(PrintStream out) {
        out.println("\n     Count  Tot Size  Type\n             (bytes)\n");

        // Sorting reorders the shared list in place, so the entries stay in name order after dump
        // returns.
        sort();
        for (Enumeration e = elements(); e.hasMoreElements();) {
            AccumulatorEntry entry = (AccumulatorEntry)e.nextElement();
            entry.dump(out);
        }
    }
    
    Enumeration elements() {
        return entries.elements();
    }
    
    public void reset() {
        entries.removeAllElements();
    }
    
    /**
     * Orders ascending by String.compareTo, which is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    public void sort() {
        // bubble sort of the entries by type name
        for (int i = entries.size(); i >= 0; i--) {
            for (int j = 0; j < i-1; j++) {
                AccumulatorEntry later = (AccumulatorEntry)entries.elementAt(j+1);
                AccumulatorEntry earlier = (AccumulatorEntry)entries.elementAt(j);
                if (later.typeName.compareTo(earlier.typeName) < 0) {
                    entries.setElementAt(earlier,j+1);
                    entries.setElementAt(later,j);
                }
            }
        }
    }
}
