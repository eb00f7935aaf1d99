/*
 * Holds a field or method entry of a class file; ClassMethod extends it, and ClassFile writes both
 * kinds through write.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A field of a class file: access flags, name, descriptor and attributes.
 */
public class ClassField
{
    private int accessFlags;
    private ConstUtf8 name;
    private ConstUtf8 signature;
    private AttributeVector attributes;

    public ClassField(int accessFlags, ConstUtf8 name, ConstUtf8 signature, AttributeVector attributes)
    {
        this.accessFlags = accessFlags;
        this.name = name;
        this.signature = signature;
        this.attributes = attributes;
    }

    public int access()
    {
        return accessFlags;
    }

    public ConstUtf8 name()
    {
        return name;
    }

    public ConstUtf8 signature()
    {
        return signature;
    }

    /**
     * Only pool indexes are written, so the name, the signature and the attribute names must
     * belong to the pool that ClassFile.getBytes writes.
     */
    void write(DataOutputStream out) throws IOException
    {
        out.writeShort(accessFlags);
        out.writeShort(name.index);
        out.writeShort(signature.index);
        attributes.write(out);
    }
}
