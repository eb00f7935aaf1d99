package com.zenvenix.filter.classfile;

/**
 * Helpers for building instruction lists.
 */
public class InsnUtils implements VMConstants
{
    /**
     * The shortest instruction that pushes i: iconst, bipush, sipush, else ldc of an Integer.
     */
    public static Insn integerConstant(int i, ConstantPool pool)
    {
        // iconst_m1 through iconst_5 are consecutive opcodes, so -1 gives opcode 2 and 5 gives
        // opcode 8.
        if (i >= -1 && i <= 5)
            return Insn.create(opc_iconst_m1 + 1 + i);
        if (i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE)
            return new Insn(opc_bipush, null, i);
        if (i >= Short.MIN_VALUE && i <= Short.MAX_VALUE)
            return new Insn(opc_sipush, null, i);
        return Insn.create(opc_ldc, pool.addInteger(i));
    }
}
