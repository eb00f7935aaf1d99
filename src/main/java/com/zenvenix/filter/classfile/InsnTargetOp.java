package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A branch instruction (goto, the if* opcodes) and its target, written with a 16-bit offset.
 */
public class InsnTargetOp extends Insn
{
    private InsnTarget target;

    public InsnTargetOp(int opcode, InsnTarget target)
    {
        super(opcode, null, 0);
        this.target = target;
    }

    public InsnTarget target()
    {
        return target;
    }

    int size()
    {
        return 3;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeByte(opcode);
        // The offset is measured from this branch's first byte: a target 7 bytes after it writes
        // 7, and a target before it writes a negative offset.
        out.writeShort(target.offset() - offset());
    }
}
