package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;

/**
 * A place in an instruction list: the head of a list or the target of a branch. It takes no bytes.
 */
public class InsnTarget extends Insn
{
    public InsnTarget()
    {
        // Opcode -1 is never written, because a target writes no bytes.
        super(-1, null, 0);
    }

    int size()
    {
        return 0;
    }

    void write(DataOutputStream out)
    {
    }
}
