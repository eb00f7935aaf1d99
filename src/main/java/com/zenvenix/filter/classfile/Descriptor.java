package com.zenvenix.filter.classfile;

import java.util.Hashtable;

/**
 * Helpers for type descriptors and method signatures.
 */
public class Descriptor
{
    /**
     * The index just past the type that starts at i: array prefixes and L...; are taken whole.
     */
    public static int nextSigElement(String sig, int i)
    {
        while (sig.charAt(i) == '[')
            i++;
        if (sig.charAt(i) == 'L')
            i = sig.indexOf(';', i);
        return i + 1;
    }

    /**
     * The argument types of a method signature, last argument first:
     * (Ljava/lang/Object;II)V gives IILjava/lang/Object;.
     */
    public static String extractReversedArgSig(String methodSig)
    {
        StringBuffer reversed = new StringBuffer();
        int end = methodSig.indexOf(')');
        // An empty argument list, as in ()V, gives an empty string.
        for (int i = 1, next; i < end; i = next) {
            next = nextSigElement(methodSig, i);
            reversed.insert(0, methodSig.substring(i, next));
        }
        return reversed.toString();
    }

    /**
     * Renames the classes named in a descriptor, from the VM names of the table's keys to its
     * values.
     */
    public static String remapTypes(String sig, Hashtable remap)
    {
        StringBuffer result = new StringBuffer();
        int i = 0;
        // The scan resumes after each semicolon, so letters inside a class name are never taken
        // for an L. (La/A;I)V with a/A mapped to b/B gives (Lb/B;I)V; unmapped names stay as they
        // are.
        for (int l; (l = sig.indexOf('L', i)) >= 0; ) {
            int end = sig.indexOf(';', l);
            String name = sig.substring(l + 1, end);
            String newName = (String)remap.get(name);
            result.append(sig.substring(i, l + 1)).append(newName == null ? name : newName).append(';');
            i = end + 1;
        }
        return result.append(sig.substring(i)).toString();
    }
}
