package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute of a class, field, method or code: its name and its body.
 */
public abstract class ClassAttribute
{
    private ConstUtf8 name;

    protected ClassAttribute(ConstUtf8 name)
    {
        this.name = name;
    }

    abstract void writeBody(DataOutputStream out) throws IOException;

    /**
     * The body goes to a buffer first so its length can precede it: a u2 name index, a u4 length,
     * then the bytes.
     */
    void write(DataOutputStream out) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBody(new DataOutputStream(body));
        out.writeShort(name.index);
        out.writeInt(body.size());
        body.writeTo(out);
    }
}
