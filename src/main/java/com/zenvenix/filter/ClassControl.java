package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ConstClass;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Enumeration;

/**
 * A class read from the postprocessor's inputs.
 */
class ClassControl implements VMConstants
{
    private ClassFile classFile;

    ClassControl(ClassFile classFile)
    {
        this.classFile = classFile;
    }

    ClassFile classFile()
    {
        return classFile;
    }

    String className()
    {
        return classFile.className().asString();
    }

    boolean isInterface()
    {
        return (classFile.getAccessFlags() & ACC_INTERFACE) != 0;
    }

    static String userClassFromVMClass(String vmClassName)
    {
        // For example, java/lang/String becomes java.lang.String; a $ in a nested class name is
        // kept.
        return vmClassName.replace('/', '.');
    }

    static String vmClassFromUserClass(String userClassName)
    {
        // The inverse of userClassFromVMClass; a.b.C becomes a/b/C.
        return userClassName.replace('.', '/');
    }

    /**
     * True for a class that is persistence-capable in this run, or implements IPersistent itself.
     */
    boolean persistAware(FilterEnv env)
    {
        // Only the class's own interface list is searched below; interfaces reached through
        // superclasses are not.
        if (annotateable(env))
            return true;
        for (Enumeration e = classFile.interfaces(); e.hasMoreElements(); )
            if (((ConstClass)e.nextElement()).asString().equals("com/zenvenix/IPersistent"))
                return true;
        return false;
    }

    /**
     * True for a class this run makes persistence-capable.
     */
    boolean annotateable(FilterEnv env)
    {
        // Looks up the VM-form name, with slashes.
        return env.isPersistenceCapable(className());
    }
}
