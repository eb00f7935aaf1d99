/*
 * Represents the SourceFile attribute, whose body is the two-byte index of the Utf8 entry holding
 * the source file name.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

public class SourceFileAttribute extends ClassAttribute
{
    private ConstUtf8 file;

    public SourceFileAttribute(ConstUtf8 name, ConstUtf8 file)
    {
        super(name);
        this.file = file;
    }

    void writeBody(DataOutputStream out) throws IOException
    {
        out.writeShort(file.index);
    }
}
