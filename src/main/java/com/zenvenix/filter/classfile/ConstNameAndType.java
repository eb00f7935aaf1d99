/*
 * Represents a pool entry pairing a member name with its descriptor, written as tag 12 and two
 * Utf8 indexes; member references point at it, so several references can share one entry.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

public class ConstNameAndType extends ConstBasic
{
    private ConstUtf8 name;
    private ConstUtf8 signature;

    ConstNameAndType(ConstUtf8 name, ConstUtf8 signature)
    {
        this.name = name;
        this.signature = signature;
    }

    public ConstUtf8 name()
    {
        return name;
    }

    public ConstUtf8 signature()
    {
        return signature;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeByte(12);
        out.writeShort(name.index);
        out.writeShort(signature.index);
    }
}
