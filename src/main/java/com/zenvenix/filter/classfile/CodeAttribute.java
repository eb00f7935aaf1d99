/*
 * Writes the Code attribute body of a method from a linked instruction list. writeBody serializes
 * every instruction first, because the code length must precede the bytes. Branch instructions
 * compute their offsets by walking back through prev, so the list must be complete before writing.
 */
package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Code attribute of a method: its limits, its instruction list, its handlers and attributes.
 */
public class CodeAttribute extends ClassAttribute
{
    private int maxStack;
    private int maxLocals;
    private Insn code;
    private ExceptionTable exceptionTable;
    private AttributeVector codeAttributes;

    public CodeAttribute(ConstUtf8 name, int maxStack, int maxLocals, Insn code,
                         ExceptionTable exceptionTable, AttributeVector codeAttributes)
    {
        super(name);
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        this.code = code;
        this.exceptionTable = exceptionTable;
        this.codeAttributes = codeAttributes;
    }

    void writeBody(DataOutputStream out) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream insns = new DataOutputStream(bytes);
        // Walks from the head by next; InsnTarget entries write nothing and take no bytes, so they
        // do not shift any offsets.
        for (Insn i = code; i != null; i = i.next)
            i.write(insns);
        out.writeShort(maxStack);
        out.writeShort(maxLocals);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        exceptionTable.write(out);
        codeAttributes.write(out);
    }
}
