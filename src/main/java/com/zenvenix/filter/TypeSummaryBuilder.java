/*
 * Generates, as an in-memory class file, a public final subclass of
 * com/zenvenix/PersistentTypeSummary that holds two private static String arrays named classes and
 * summaries. makeTypeSummary creates the class and declares both fields. buildClinit emits a
 * static initialiser that fills the arrays from the given vectors through buildStringArray.
 * buildInit emits a no-argument constructor that passes both arrays to the superclass constructor.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Vector;

/**
 * Builder for generating a PersistentTypeSummary subclass.
 */

class TypeSummaryBuilder implements VMConstants
{
    private static ClassMethod buildClinit(ConstantPool pool, String className,
                                   Vector types, Vector summaries)
    {
        AttributeVector mAttributes = new AttributeVector();
        ClassMethod mClinit = new ClassMethod(ACC_STATIC, pool.addUtf8("<clinit>"), pool.addUtf8("()V"), mAttributes);

        // Code is built as a chain of Insn objects that starts at an InsnTarget head, and the Code
        // attribute receives that head as the start of the method body.
        Insn head = new InsnTarget();
        Insn insn = head;
        buildStringArray(pool, insn, types, className, "classes");
        buildStringArray(pool, insn, summaries, className, "summaries");
        insn.append(Insn.create(RETURN));

        // Max stack 4 matches the deepest point of each element store: the array, its DUP copy,
        // the index and the string. Max locals is 0 because a static initialiser has no arguments.
        mAttributes.addElement(new CodeAttribute(pool.addUtf8("Code"), 4, 0, head, new ExceptionTable(), new AttributeVector()));

        return mClinit;
    }
    
    private static ClassMethod buildInit(ConstantPool pool, String className)
    {
        AttributeVector mAttributes = new AttributeVector();
        ClassMethod mInit = new ClassMethod(ACC_PUBLIC, pool.addUtf8("<init>"), pool.addUtf8("()V"), mAttributes);

        Insn head = new InsnTarget();
        Insn insn = head;
        // Pushes this and then both static arrays before calling the superclass two-array
        // constructor, so max stack is 3; max locals 1 holds this.
        insn.append(Insn.create(ALOAD_0)).
             append(Insn.create(GETSTATIC, pool.addFieldRef(className, "classes", "[Ljava/lang/String;"))).
             append(Insn.create(GETSTATIC, pool.addFieldRef(className, "summaries", "[Ljava/lang/String;"))).
             append(Insn.create(INVOKESPECIAL, pool.addMethodRef("com/zenvenix/PersistentTypeSummary", "<init>", "([Ljava/lang/String;[Ljava/lang/String;)V"))).
             append(Insn.create(RETURN));

        mAttributes.addElement(new CodeAttribute(pool.addUtf8("Code"), 3, 1, head, new ExceptionTable(), new AttributeVector()));

        return mInit;
    }

    //Generate bytecode in class initialiser to set string arrays.
    private static void buildStringArray(ConstantPool pool, Insn head, Vector types,
                                         String className, String memberName)
    {
        // Pushes the element count and creates a String array of that length, then each store DUPs
        // the array first because AASTORE pops the array, index and value. This leaves the
        // original array for the final PUTSTATIC. For types {"A","B"} the emitted code is: push 2,
        // new String[2], dup/0/"A"/aastore, dup/1/"B"/aastore.
        Insn i = head.append(InsnUtils.integerConstant(types.size(), pool)).
                      append(Insn.create(ANEWARRAY, pool.addClass("java/lang/String")));
        for (int index = 0; index < types.size(); index++)
        {
            // Every element must be a String; any other type throws ClassCastException while the
            // bytecode is being generated.
            String type = (String)types.elementAt(index);
            i = i.append(Insn.create(DUP)).
                  append(InsnUtils.integerConstant(index, pool)).
                  append(Insn.create(LDC, pool.addString(type))).
                  append(Insn.create(AASTORE));
        }
        i.append(Insn.create(PUTSTATIC, pool.addFieldRef(className, memberName, "[Ljava/lang/String;")));
    }

    //Build the PersistentTypeSummary class.
    static ClassFile makeTypeSummary(String className,
                           Vector persistentCapableTypeList,
                           Vector summaryTypeList,
                           FilterEnv env)
    {
        ClassFile f = new ClassFile(className, "com/zenvenix/PersistentTypeSummary");
        f.setAccessFlags(ACC_PUBLIC | ACC_FINAL);
        
        ConstantPool pool = f.pool();

        //Fields
        f.addField(new ClassField(ACC_PRIVATE | ACC_STATIC, pool.addUtf8("classes"), pool.addUtf8("[Ljava/lang/String;"), new AttributeVector()));
        f.addField(new ClassField(ACC_PRIVATE | ACC_STATIC, pool.addUtf8("summaries"), pool.addUtf8("[Ljava/lang/String;"), new AttributeVector()));
        
        //Methods
        f.addMethod(buildClinit(pool, className, persistentCapableTypeList, summaryTypeList));
        f.addMethod(buildInit(pool, className));

        //Attributes
        f.attributes().addElement(new SourceFileAttribute(pool.addUtf8("SourceFile"),
                                                          pool.addUtf8("Generated.java")));

        return f;
    }
}
