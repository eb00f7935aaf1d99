package com.zenvenix.filter;

import java.util.Hashtable;

/**
 * The state of one postprocessor run: the input classes, the persistence-capable ones, and the
 * field options.
 */
class FilterEnv
{
    /**
     * Input classes keyed by VM name; a later class of the same name replaces an earlier one.
     */
    Hashtable classes = new Hashtable();
    /**
     * Holds only the -pc classes, keyed by VM name.
     */
    Hashtable persistenceCapable = new Hashtable();
    FieldMap transientFields = new FieldMap();
    FieldMap persistentFields = new FieldMap();
    FieldMap indexableFields = new FieldMap();
    FieldMap embeddedFields = new FieldMap();
    boolean verbose;

    void message(String text)
    {
        if (verbose)
            System.out.println(text);
    }

    /**
     * Warnings go to stderr even without -v.
     */
    void warning(String text)
    {
        System.err.println("Warning: " + text);
    }

    /**
     * The input class of that VM name, or null.
     */
    ClassControl findClass(String vmClassName)
    {
        return (ClassControl)classes.get(vmClassName);
    }

    boolean isPersistenceCapable(String vmClassName)
    {
        return persistenceCapable.get(vmClassName) != null;
    }
}
