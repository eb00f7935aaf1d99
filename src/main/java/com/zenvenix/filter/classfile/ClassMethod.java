package com.zenvenix.filter.classfile;

/**
 * A method of a class file; its code and its exceptions are attributes. It is laid out as a field
 * is.
 */
public class ClassMethod extends ClassField
{
    /**
     * All four parts go to ClassField unchanged; a method has no layout of its own.
     */
    public ClassMethod(int accessFlags, ConstUtf8 name, ConstUtf8 signature, AttributeVector attributes)
    {
        super(accessFlags, name, signature, attributes);
    }
}
