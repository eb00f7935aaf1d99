package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One instruction of a doubly linked instruction list. An instruction carries its opcode and, as
 * its operand, a pool constant or an immediate value (bipush, sipush).
 */
public class Insn implements VMConstants
{
    int opcode;
    ConstBasic constant;
    int value;
    Insn next;
    Insn prev;

    Insn(int opcode, ConstBasic constant, int value)
    {
        this.opcode = opcode;
        this.constant = constant;
        this.value = value;
    }

    public static Insn create(int opcode)
    {
        return new Insn(opcode, null, 0);
    }

    /**
     * An instruction with a pool operand; ldc becomes ldc_w when the index does not fit in a byte.
     */
    public static Insn create(int opcode, ConstBasic operand)
    {
        // ldc has a one-byte index, so a pool entry past 255 needs ldc_w, which has two.
        if (opcode == opc_ldc && operand.index > 255)
            opcode = opc_ldc_w;
        return new Insn(opcode, operand, 0);
    }

    /**
     * Links insn (and whatever follows it) at the end of this list and returns the last
     * instruction of the list.
     */
    public Insn append(Insn insn)
    {
        // Returns the end of the joined list, including any instructions that already followed
        // insn; insn must not be null.
        Insn last = this;
        while (last.next != null)
            last = last.next;
        last.next = insn;
        insn.prev = last;
        while (last.next != null)
            last = last.next;
        return last;
    }

    public Insn next()
    {
        return next;
    }

    /**
     * The byte offset of this instruction from the head of its list.
     */
    public int offset()
    {
        // Walks back to the head on every call, so the cost grows with the list; targets add zero
        // bytes.
        int offset = 0;
        for (Insn i = prev; i != null; i = i.prev)
            offset += i.size();
        return offset;
    }

    /**
     * The instruction's length in bytes; every pool operand but ldc's takes two bytes.
     */
    int size()
    {
        // ldc_w carries a constant, so it takes three bytes like the other pool operands.
        if (opcode == opc_bipush || opcode == opc_ldc)
            return 2;
        if (opcode == opc_sipush || constant != null)
            return 3;
        return 1;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeByte(opcode);
        if (opcode == opc_bipush)
            out.writeByte(value);
        else if (opcode == opc_sipush)
            out.writeShort(value);
        else if (opcode == opc_ldc)
            out.writeByte(constant.index);
        else if (constant != null)
            out.writeShort(constant.index);
    }
}
