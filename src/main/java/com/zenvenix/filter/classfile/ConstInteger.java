/*
 * Represents an int constant in the pool, written as tag 3 and four bytes; InsnUtils pushes it
 * with ldc when no shorter instruction fits.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

public class ConstInteger extends ConstBasic
{
    private int value;

    ConstInteger(int value)
    {
        this.value = value;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeByte(3);
        out.writeInt(value);
    }
}
