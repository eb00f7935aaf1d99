/*
 * Represents a string literal in the pool, written as tag 8 and the index of the Utf8 entry that
 * holds its text.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

public class ConstString extends ConstBasic
{
    private ConstUtf8 text;

    ConstString(ConstUtf8 text)
    {
        this.text = text;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeByte(8);
        out.writeShort(text.index);
    }
}
