/*
 * Represents an Exceptions attribute that names exactly one checked exception, so writeBody writes
 * a count of 1 and that class entry's index.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The checked exception a method declares.
 */
public class ExceptionsAttribute extends ClassAttribute
{
    private ConstClass exception;

    public ExceptionsAttribute(ConstUtf8 name, ConstClass exception)
    {
        super(name);
        this.exception = exception;
    }

    void writeBody(DataOutputStream out) throws IOException
    {
        out.writeShort(1);
        out.writeShort(exception.index);
    }
}
