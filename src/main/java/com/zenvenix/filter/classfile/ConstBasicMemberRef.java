/*
 * Represents a pool entry that names a field or method of a class. ConstantPool.addFieldRef and
 * addMethodRef create it after adding its class and name-and-type entries.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A field or method reference: its tag (9 field, 10 method) tells which.
 */
public class ConstBasicMemberRef extends ConstBasic
{
    private int tag;
    private ConstClass className;
    private ConstNameAndType nameAndType;

    ConstBasicMemberRef(int tag, ConstClass className, ConstNameAndType nameAndType)
    {
        this.tag = tag;
        this.className = className;
        this.nameAndType = nameAndType;
    }

    public ConstClass className()
    {
        return className;
    }

    public ConstNameAndType nameAndType()
    {
        return nameAndType;
    }

    /**
     * Writes the tag byte, then the two-byte indexes of the class entry and the name-and-type
     * entry.
     */
    void write(DataOutputStream out) throws IOException
    {
        out.writeByte(tag);
        out.writeShort(className.index);
        out.writeShort(nameAndType.index);
    }
}
