/*
 * Supplies the access-flag bits and the JVM opcode bytes that the class-file builders emit;
 * classes that implement this interface use them unqualified.
 */
package com.zenvenix.filter.classfile;

/**
 * The opcodes and access flags the class-file builders use, in both the lower-case (opc_) and the
 * upper-case spelling.
 */
public interface VMConstants
{
    int ACC_PUBLIC = 0x0001;
    int ACC_PRIVATE = 0x0002;
    int ACC_STATIC = 0x0008;
    int ACC_FINAL = 0x0010;
    int ACC_TRANSIENT = 0x0080;
    int ACC_INTERFACE = 0x0200;
    int ACC_ABSTRACT = 0x0400;

    int opc_aconst_null = 1;
    /**
     * InsnUtils adds 1 + i to this value to reach iconst_i: for i = 3, 2 + 1 + 3 = 6, the iconst_3
     * opcode.
     */
    int opc_iconst_m1 = 2;
    int opc_bipush = 16;
    int opc_sipush = 17;
    int opc_ldc = 18;
    int opc_ldc_w = 19;
    int opc_aload_0 = 42;
    int opc_aastore = 83;
    int opc_dup = 89;
    int opc_goto = 167;
    int opc_areturn = 176;
    int opc_return = 177;
    int opc_getstatic = 178;
    int opc_putstatic = 179;
    int opc_invokevirtual = 182;
    int opc_invokespecial = 183;
    int opc_invokestatic = 184;
    int opc_new = 187;
    int opc_anewarray = 189;

    /**
     * These aliases have the same values as the opc_ names.
     */
    int LDC = opc_ldc;
    int ALOAD_0 = opc_aload_0;
    int AASTORE = opc_aastore;
    int DUP = opc_dup;
    int RETURN = opc_return;
    int GETSTATIC = opc_getstatic;
    int PUTSTATIC = opc_putstatic;
    int INVOKESPECIAL = opc_invokespecial;
    int ANEWARRAY = opc_anewarray;
}
