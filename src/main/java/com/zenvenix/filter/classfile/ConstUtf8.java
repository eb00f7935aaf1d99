/*
 * Holds the text that names, descriptors and strings point to, written as tag 1 followed by
 * writeUTF's two-byte length and modified UTF-8 bytes.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

public class ConstUtf8 extends ConstBasic
{
    private String text;

    ConstUtf8(String text)
    {
        this.text = text;
    }

    public String asString()
    {
        return text;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeByte(1);
        out.writeUTF(text);
    }
}
