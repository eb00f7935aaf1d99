package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The exception handlers of a Code attribute. The generated methods have none.
 */
public class ExceptionTable
{
    void write(DataOutputStream out) throws IOException
    {
        // Every Code attribute written here has an empty handler table.
        out.writeShort(0);
    }
}
