/*
 * Gathers, for one class read by the postprocessor, a FieldAction for each field its class file
 * lists, kept in that order. It also answers the class's names and whether it can be instantiated.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Enumeration;
import java.util.Vector;

/**
 * What the postprocessor does for one persistence-capable class: a FieldAction per declared field,
 * in declaration order.
 */
class ClassAction implements VMConstants
{
    private ClassControl control;
    private Vector fieldActions = new Vector();

    ClassAction(ClassControl control, FilterEnv env)
    {
        // Building each FieldAction marks that field's options in env as used, which Main's
        // unmatched-option warnings depend on.
        this.control = control;
        for (Enumeration e = control.classFile().fields(); e.hasMoreElements(); )
            fieldActions.addElement(new FieldAction(control.className(), (ClassField)e.nextElement(), env));
    }

    Enumeration fieldActions()
    {
        return fieldActions.elements();
    }

    String className()
    {
        return control.className();
    }

    String userClassName()
    {
        return ClassControl.userClassFromVMClass(className());
    }

    boolean isInstantiable()
    {
        // True only when neither flag is set: a concrete class gives true, an abstract class or
        // interface false.
        return (control.classFile().getAccessFlags() & (ACC_ABSTRACT | ACC_INTERFACE)) == 0;
    }
}
