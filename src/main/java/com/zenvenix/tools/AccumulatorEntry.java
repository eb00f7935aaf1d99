/*
 * Holds one type name's running count and byte total and formats them as a table row for
 * Accumulator.
 */
package com.zenvenix.tools;

import java.io.PrintStream;

public class AccumulatorEntry {
    String typeName;
    int totalOfType;
    int totalSize;

    AccumulatorEntry(String name) {
        typeName = name;
        totalOfType = 0;
        totalSize = 0;
    }
    
    void Accumulate(int size) {
        totalOfType++;
        totalSize += size;  
    }
    
    /**
     * Count and size are right-aligned in 10-character columns, followed by two spaces and the
     * type name.
     */
    void dump(PrintStream out) {
        StringBuffer tempLine = new StringBuffer();
        tempLine.append(padOrTruncate(Integer.toString(totalOfType),10,false));
        tempLine.append(padOrTruncate(Integer.toString(totalSize),10,false));
        tempLine.append("  ");
        tempLine.append(typeName);
        out.println(tempLine.toString());    
    }
    
    int getTotalOfType() {
        return totalOfType;
    }
    
    int getTotalSize() {
        return totalSize;
    }
    
    String getTypeName() {
        return typeName;
    }
    
    /**
     * With padAtEnd false the spaces go before the data, so ("123",10,false) gives seven spaces
     * then "123"; data at or beyond fieldLength keeps only its first fieldLength characters.
     */
    public static String padOrTruncate(String data,int fieldLength,boolean padAtEnd) {
        int len = data.length();
        if (len<fieldLength) {
            String pad = (padAtEnd?data:"");
            for (int i=0; i<fieldLength-len; i++) {
                pad+= " ";
            }
            if (!padAtEnd) pad+=data;
            return pad;
        } else {
            return data.substring(0,fieldLength);
        }
    }
}
