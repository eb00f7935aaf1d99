package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.VMConstants;

/**
 * What the postprocessor does for one field: whether it persists, and the com.zenvenix.Field
 * factory that describes it.
 */
class FieldAction implements VMConstants
{
    /**
     * Primitive descriptor letters in the same order as typeNames, so indexOf picks the matching
     * factory suffix. For example, J is at 4, which gives Long.
     */
    private static final String primitiveTypes = "BCSIJFDZ";
    private static final String[] typeNames = { "Byte", "Char", "Short", "Int", "Long", "Float", "Double", "Boolean" };

    private ClassField field;
    private FieldNote note;
    private boolean interfaceField;

    /**
     * Takes the field's options from the env's field maps, marking each one used.
     */
    FieldAction(String vmClassName, ClassField field, FilterEnv env)
    {
        this.field = field;
        String name = fieldName();
        // Options come from four env maps, keyed by VM class name and field name.
        note = new FieldNote(this).
            setNoteFieldTransient(env.transientFields.containsField(vmClassName, name)).
            setNoteFieldPersistent(env.persistentFields.containsField(vmClassName, name)).
            setNoteFieldIndexable(env.indexableFields.containsField(vmClassName, name)).
            setNoteFieldEmbeddedLength((Integer)env.embeddedFields.getValue(vmClassName, name));
        // Each option is marked whether or not the field turns out persistent.
        env.transientFields.markField(vmClassName, name);
        env.persistentFields.markField(vmClassName, name);
        env.indexableFields.markField(vmClassName, name);
        env.embeddedFields.markField(vmClassName, name);
        // Only classes env can find are checked; a class it cannot find counts as not an
        // interface.
        ClassControl type = fieldClassName() == null ? null : env.findClass(fieldClassName());
        interfaceField = type != null && type.isInterface();
    }

    String fieldName()
    {
        return field.name().asString();
    }

    /**
     * Static fields never persist; transient ones only when an option says so.
     */
    boolean isPersistent()
    {
        int access = field.access();
        // The transient option wins over the persistent one: a field named in both stays out.
        if ((access & ACC_STATIC) != 0 || note.getNoteFieldTransient())
            return false;
        return (access & ACC_TRANSIENT) == 0 || note.getNoteFieldPersistent();
    }

    boolean isIndexable()
    {
        return note.getNoteFieldIndexable();
    }

    boolean isEmbeddable()
    {
        return note.getNoteFieldEmbeddedLength() != null;
    }

    int embeddedLength()
    {
        // Call only when isEmbeddable is true; otherwise the length is null.
        return note.getNoteFieldEmbeddedLength().intValue();
    }

    int nDims()
    {
        return field.signature().asString().lastIndexOf('[') + 1;
    }

    /**
     * The VM name of the field's class, or of its arrays' element class; null for primitives.
     */
    String fieldClassName()
    {
        String sig = field.signature().asString().substring(nDims());
        // Strips the L and the trailing semicolon: Ljava/util/Date; gives java/util/Date.
        return sig.charAt(0) == 'L' ? sig.substring(1, sig.length() - 1) : null;
    }

    String createMethod()
    {
        String className = fieldClassName();
        String kind;
        if (className == null)
            kind = typeNames[primitiveTypes.indexOf(field.signature().asString().charAt(nDims()))];
        else if (className.equals("java/lang/String"))
            kind = "String";
        else
            kind = interfaceField && nDims() == 0 ? "Interface" : "Class";
        return "create" + kind + (nDims() > 0 ? "Array" : "");
    }

    /**
     * The factory takes the field name, then the class name for references other than String,
     * then the dimensions for arrays: what ClassInfoBuilder pushes.
     */
    String createMethodSig()
    {
        String className = fieldClassName();
        // String gets no class-name argument, matching createString and createStringArray.
        boolean classArg = className != null && !className.equals("java/lang/String");
        // For example, [[Ljava/util/Date; gives
        // (Ljava/lang/String;Ljava/lang/String;I)Lcom/zenvenix/Field;, the signature of
        // createClassArray.
        return "(Ljava/lang/String;" + (classArg ? "Ljava/lang/String;" : "") + (nDims() > 0 ? "I" : "")
            + ")Lcom/zenvenix/Field;";
    }
}
