package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A class constant; its name is in VM form (a/b/C).
 */
public class ConstClass extends ConstBasic
{
    private ConstUtf8 name;

    ConstClass(ConstUtf8 name)
    {
        this.name = name;
    }

    public String asString()
    {
        return name.asString();
    }

    void write(DataOutputStream out) throws IOException
    {
        // Tag 7, then the pool index of the UTF8 entry that holds the VM name.
        out.writeByte(7);
        out.writeShort(name.index);
    }
}
