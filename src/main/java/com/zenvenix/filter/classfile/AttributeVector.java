/*
 * Writes a list of attributes as a two-byte count, then each attribute's name index, length and
 * body, in the order they were added.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An ordered list of ClassAttributes.
 */
public class AttributeVector extends Vector
{
    void write(DataOutputStream out) throws IOException
    {
        out.writeShort(size());
        for (int i = 0; i < size(); i++)
            ((ClassAttribute)elementAt(i)).write(out);
    }
}
