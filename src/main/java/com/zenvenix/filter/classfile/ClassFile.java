/*
 * Assembles a class file in memory, and can read back the header and fields of an existing one.
 * Builders add constants through the shared ConstantPool, then hand fields, methods and attributes
 * to the ClassFile. These keep references to pool entries whose indexes are fixed when the entries
 * are added. getBytes serializes the body first, then emits magic, version, pool and body in file
 * order. read builds a fresh ClassFile whose own pool receives every name it copies, so indexes of
 * the source file are never carried over.
 */
package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class file being built, or the names, interfaces and fields read from one. getBytes writes
 * version 49.0, which needs no stack map frames.
 */
public class ClassFile implements VMConstants
{
    /**
     * Every constant that getBytes writes is an entry of this pool; an entry from another pool
     * would carry an index that means nothing here.
     */
    private ConstantPool pool = new ConstantPool();
    private int accessFlags;
    private ConstClass className;
    private ConstClass superName;
    /**
     * Holds ConstClass entries; fields and methods hold ClassField and ClassMethod objects, and
     * each list is written in insertion order.
     */
    private Vector interfaces = new Vector();
    private Vector fields = new Vector();
    private Vector methods = new Vector();
    private AttributeVector attributes = new AttributeVector();

    /**
     * Both names in VM form (a/b/C); the superclass name is null only for java/lang/Object.
     */
    public ClassFile(String vmClassName, String vmSuperClassName)
    {
        // Adding the class name first means that in a fresh pool its Utf8 entry gets index 1 and
        // its class entry gets index 2.
        className = pool.addClass(vmClassName);
        if (vmSuperClassName != null)
            superName = pool.addClass(vmSuperClassName);
    }

    public void setAccessFlags(int flags)
    {
        accessFlags = flags;
    }

    public int getAccessFlags()
    {
        return accessFlags;
    }

    public ConstantPool pool()
    {
        return pool;
    }

    public ConstClass className()
    {
        return className;
    }

    public ConstClass superName()
    {
        return superName;
    }

    public void addInterface(ConstClass iface)
    {
        interfaces.addElement(iface);
    }

    public Enumeration interfaces()
    {
        return interfaces.elements();
    }

    public void addField(ClassField field)
    {
        fields.addElement(field);
    }

    public Enumeration fields()
    {
        return fields.elements();
    }

    public void addMethod(ClassMethod method)
    {
        methods.addElement(method);
    }

    public AttributeVector attributes()
    {
        return attributes;
    }

    public byte[] getBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The members are written first: writing the pool must come after every constant is in.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeShort(accessFlags);
        b.writeShort(className.index);
        // Index 0 marks a class with no superclass.
        b.writeShort(superName == null ? 0 : superName.index);
        b.writeShort(interfaces.size());
        for (int i = 0; i < interfaces.size(); i++)
            b.writeShort(((ConstClass)interfaces.elementAt(i)).index);
        writeMembers(b, fields);
        writeMembers(b, methods);
        attributes.write(b);
        out.writeInt(0xCAFEBABE);
        out.writeShort(0);
        out.writeShort(49);
        // The count written is one past the last index used.
        pool.write(out);
        body.writeTo(out);
        return bytes.toByteArray();
    }

    /**
     * Both Vectors are cast to ClassField, which ClassMethod extends, so fields and methods share
     * this writer.
     */
    private static void writeMembers(DataOutputStream out, Vector members) throws IOException
    {
        out.writeShort(members.size());
        for (int i = 0; i < members.size(); i++)
            ((ClassField)members.elementAt(i)).write(out);
    }

    /**
     * Reads the access flags, names, interfaces and fields of a class file; methods and attributes
     * are skipped.
     */
    public static ClassFile read(DataInputStream in) throws IOException
    {
        if (in.readInt() != 0xCAFEBABE)
            throw new IOException("not a class file");
        // Skips the minor and the major version together.
        in.readInt();
        // The count is one past the highest index and slot 0 is unused, so the loop starts at 1.
        int count = in.readUnsignedShort();
        Object[] constants = new Object[count];
        for (int i = 1; i < count; i++) {
            // Only Utf8 strings (tag 1) and the two-byte indexes of tags 7, 8, 16, 19 and 20 are
            // kept, because class names are resolved through them. Other kinds are skipped by
            // their fixed sizes in the class-file format: 3 bytes for tag 15 and 4 for the rest.
            int tag = in.readUnsignedByte();
            if (tag == 1)
                constants[i] = in.readUTF();
            else if (tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20)
                constants[i] = new Integer(in.readUnsignedShort());
            else if (tag == 15)
                in.skipBytes(3);
            else if (tag == 5 || tag == 6) {
                // A long or double takes two pool slots, so the following index is skipped as
                // well.
                in.skipBytes(8);
                i++;
            } else
                in.skipBytes(4);
        }
        int access = in.readUnsignedShort();
        String name = classConstant(constants, in.readUnsignedShort());
        // A superclass index of 0 becomes null, which the constructor treats as no superclass.
        ClassFile file = new ClassFile(name, classConstant(constants, in.readUnsignedShort()));
        file.setAccessFlags(access);
        for (int n = in.readUnsignedShort(); n > 0; n--)
            file.addInterface(file.pool.addClass(classConstant(constants, in.readUnsignedShort())));
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            int flags = in.readUnsignedShort();
            String fieldName = (String)constants[in.readUnsignedShort()];
            String signature = (String)constants[in.readUnsignedShort()];
            // Field attributes are discarded; each one is a two-byte name index and a four-byte
            // length, followed by that many bytes.
            for (int a = in.readUnsignedShort(); a > 0; a--) {
                in.readUnsignedShort();
                in.skipBytes(in.readInt());
            }
            // The names are re-added to the new pool, so the field holds indexes of the new pool,
            // not of the file that was read.
            file.addField(new ClassField(flags, file.pool.addUtf8(fieldName),
                                         file.pool.addUtf8(signature), new AttributeVector()));
        }
        return file;
    }

    private static String classConstant(Object[] constants, int index)
    {
        // Example: a class entry at index 5 that stores Integer 3 resolves to constants[3], the
        // Utf8 name string.
        return index == 0 ? null : (String)constants[((Integer)constants[index]).intValue()];
    }
}
