package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry of a constant pool. The pool gives it its index when it is added.
 */
public abstract class ConstBasic
{
    /**
     * Zero until the pool adds the entry; pool indexes start at 1.
     */
    int index;

    /**
     * Number of pool slots taken; long and double constants take two.
     */
    int slots()
    {
        return 1;
    }

    abstract void write(DataOutputStream out) throws IOException;
}
