/*
 * Hands out pool entries with indexes in order of first request, and writes them in that same
 * order, which the indexes must match. Every add method looks up a key made of a one-letter kind
 * prefix (or the tag, for member references) plus the content, so a Utf8 and a class with the same
 * text never collide. Compound entries add their parts before themselves, so the parts get lower
 * indexes.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The constant pool of a class being built. Each add method returns the existing equal entry when
 * there is one, so an entry is written once.
 */
public class ConstantPool
{
    private Vector entries = new Vector();
    private Hashtable lookup = new Hashtable();
    /**
     * Index 0 is never assigned, since the class-file format reserves it.
     */
    private int nextIndex = 1;

    private ConstBasic add(String key, ConstBasic c)
    {
        // On a duplicate key the old entry is returned and c is dropped; the parts the caller
        // already added stay in the pool.
        ConstBasic old = (ConstBasic)lookup.get(key);
        if (old != null)
            return old;
        c.index = nextIndex;
        // Example: in a fresh pool, addClass("a/B") gives the Utf8 entry index 1 and the class
        // entry index 2, and leaves nextIndex at 3, which write then emits as the count.
        nextIndex += c.slots();
        entries.addElement(c);
        lookup.put(key, c);
        return c;
    }

    public ConstUtf8 addUtf8(String text)
    {
        return (ConstUtf8)add("U" + text, new ConstUtf8(text));
    }

    public ConstClass addClass(String vmClassName)
    {
        return (ConstClass)add("C" + vmClassName, new ConstClass(addUtf8(vmClassName)));
    }

    public ConstString addString(String text)
    {
        return (ConstString)add("S" + text, new ConstString(addUtf8(text)));
    }

    public ConstInteger addInteger(int value)
    {
        return (ConstInteger)add("I" + value, new ConstInteger(value));
    }

    public ConstNameAndType addNameAndType(String name, String signature)
    {
        return (ConstNameAndType)add("N" + name + " " + signature,
                                     new ConstNameAndType(addUtf8(name), addUtf8(signature)));
    }

    public ConstBasicMemberRef addFieldRef(String vmClassName, String name, String signature)
    {
        return addMemberRef(9, vmClassName, name, signature);
    }

    public ConstBasicMemberRef addMethodRef(String vmClassName, String name, String signature)
    {
        return addMemberRef(10, vmClassName, name, signature);
    }

    private ConstBasicMemberRef addMemberRef(int tag, String vmClassName, String name, String signature)
    {
        return (ConstBasicMemberRef)add(tag + vmClassName + " " + name + " " + signature,
            new ConstBasicMemberRef(tag, addClass(vmClassName), addNameAndType(name, signature)));
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeShort(nextIndex);
        for (int i = 0; i < entries.size(); i++)
            ((ConstBasic)entries.elementAt(i)).write(out);
    }
}
