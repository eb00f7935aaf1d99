/*
 * These tests check the descriptor string helpers and the ArraySorter base class, whose subclass
 * supplies size, swap and compare while sortArray decides the order of the calls.
 */
package com.zenvenix.filter.classfile;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

public class DescriptorTest {
    @Test
    public void descriptors() {
        // The argument types are reversed as whole elements, not as characters: (Object, int,
        // Object, int, int) becomes I, I, Object, I, Object.
        assertEquals("IILjava/lang/Object;ILjava/lang/Object;",
                     Descriptor.extractReversedArgSig("(Ljava/lang/Object;ILjava/lang/Object;II)V"));
        // An empty argument list gives an empty string.
        assertEquals("", Descriptor.extractReversedArgSig("()V"));
        // nextSigElement returns the index just past the element that starts at the given index.
        // "[[Ljava/lang/String;" starts at 1 and is 20 characters long, so the result is 21; "[J"
        // at 1 gives 3.
        assertEquals(21, Descriptor.nextSigElement("I[[Ljava/lang/String;J", 1));
        assertEquals(3, Descriptor.nextSigElement("I[JZ", 1));
        Hashtable remap = new Hashtable();
        remap.put("a/Old", "b/New");
        // Only exact class names found in the table are replaced, both inside array types and in
        // the return type; a/Other stays unchanged. The keys use slashes, as in the descriptor.
        assertEquals("(La/Other;[Lb/New;I)Lb/New;", Descriptor.remapTypes("(La/Other;[La/Old;I)La/Old;", remap));
    }

    @Test
    public void arraySorterSortsParallelArrays() {
        final int[] keys = { 5, 1, 4, 1, 3 };
        final String[] values = { "e", "a", "d", "b", "c" };
        new ArraySorter() {
            int size() { return keys.length; }
            void swap(int l, int r) {
                int k = keys[l]; keys[l] = keys[r]; keys[r] = k;
                String v = values[l]; values[l] = values[r]; values[r] = v;
            }
            int compare(int l, int r) { return keys[l] - keys[r]; }
        }.sortArray();
        assertArrayEquals(new int[] { 1, 1, 3, 4, 5 }, keys);
        // After sorting, 3 is at index 2 with its "c" and 5 is at index 4 with its "e". The order
        // of the two "a"/"b" entries under key 1 is not checked.
        assertEquals("c", values[2]);
        assertEquals("e", values[4]);
    }
}
