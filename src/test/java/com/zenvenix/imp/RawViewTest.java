/*
 * These tests cover the low-level views of stored objects. GenericObject raw data and its typed
 * accessors, the ObjectAccess encoders, segment extents, and round trips of the util collections
 * are each checked by committing, closing and reopening the database in a new session. Each test
 * runs inside an update transaction in a session that start creates and end terminates; reread
 * swaps both for new ones.
 */
package com.zenvenix.imp;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvenix.ClassInfo;
import com.zenvenix.Persistent;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RawViewTest {
    /**
     * Base and Sub are a two-level hierarchy; Sub adds a String and a reference. Each has a public
     * ClassInfo constructor, and the tests use the package-private no-argument constructor.
     */
    public static class Base extends Persistent {
        int a;
        public Base(ClassInfo i) { super(i); }
        Base() {}
    }

    public static class Sub extends Base {
        String s; Base other;
        public Sub(ClassInfo i) { super(i); }
        Sub() {}
    }

    @TempDir
    Path tmp;
    ObjectManager om;
    Database db;
    String path;

    /**
     * The session is joined before the database is created, and an update transaction is started
     * so that tests can create roots right away.
     */
    @BeforeEach
    void start() {
        om = (ObjectManager) Session.create(null, null);
        om.join();
        path = tmp.resolve("raw.odb").toString();
        db = (Database) com.zenvenix.Database.create(path, 0600);
        Transaction.begin(Transaction.UPDATE);
    }

    @AfterEach
    void end() {
        om.terminate();
    }

    /**
     * Commits the changes, closes the database and ends the session, then opens everything again
     * and reads the root. Values checked after this call come from the stored file, not from
     * objects still in memory.
     */
    private Object reread(String root) {
        Transaction.current().commit();
        db.close();
        om.terminate();
        om = (ObjectManager) Session.create(null, null);
        om.join();
        db = (Database) com.zenvenix.Database.open(path, 7);
        Transaction.begin(Transaction.UPDATE);
        return db.getRoot(root);
    }

    /**
     * Raw field access takes an index together with the ClassInfo of the declaring class. As the
     * calls show, index 1 with Base's info reads a, index 1 with Sub's info reads s, and index 2
     * with Sub's info is other.
     */
    @Test
    public void fieldsChangedThroughTheRawView() {
        Sub sub = new Sub();
        sub.a = 1;
        sub.s = "old";
        db.createRoot("sub", sub);
        // Migrating sub into the database gives it an object reference, which
        // GenericObject.allocate needs.
        com.zenvenix.ObjectStore.migrate(sub, db, false);
        GenericObject go = GenericObject.allocate(om, om.getObjRef(sub));
        ClassInfo subInfo = ClassInfo.get(Sub.class.getName());
        ClassInfo baseInfo = ClassInfo.get(Base.class.getName());
        assertEquals(1, go.getIntField(1, baseInfo));
        assertEquals("old", go.getStringField(1, subInfo));
        go.setIntField(1, 42, baseInfo);
        go.setStringField(1, "new", subInfo);
        go.setClassField(2, sub, subInfo);
        // store writes the raw data back into the live object: sub.a becomes 42, and other now
        // points at sub itself.
        go.store(null);
        assertEquals(42, sub.a);
        assertSame(sub, sub.other);
        assertEquals(om.getObjRef(sub), go.getObjectReferenceField(2, subInfo));
        // fetch reads the Java object again, so a change made directly on the object (43) shows up
        // in the raw view.
        sub.a = 43;
        go.fetch();
        assertEquals(43, go.getIntField(1, baseInfo));
        // After the reopen, the values set through the raw view are still there, and the self
        // reference resolves to the same object.
        Sub back = (Sub) reread("sub");
        assertEquals(43, back.a);
        assertEquals("new", back.s);
        assertSame(back, back.other);
    }

    /**
     * Each array root is changed through its raw bytes and then read back after a reopen.
     */
    @Test
    public void arrayElementsThroughObjectAccess() {
        Base a = new Base(), b = new Base();
        db.createRoot("ints", new int[] { 1, 2, 3 });
        db.createRoot("refs", new Object[] { a, b, "x" });
        db.createRoot("boxes", new Integer[] { 1, null });
        // The checkpoint stores the three roots and gives them object references before their raw
        // data is taken.
        Transaction.current().checkpoint(Transaction.RETAIN_HOLLOW);
        ObjectAccess access = om.objectAccess;

        GenericObject ints = GenericObject.allocate(om, om.getObjRef(db.getRoot("ints")));
        // The offsets are byte offsets. With four bytes per int, element 1 starts at byte 4, so
        // [1, 2, 3] becomes [1, 9, 3].
        ObjectAccess.encodeInt(ints.getData(), 4, 9);
        ints.store(null);
        GenericObject refs = GenericObject.allocate(om, om.getObjRef(db.getRoot("refs")));
        // A reference slot is referenceSize bytes long, so element i of a reference array starts
        // at i * size.
        int size = access.referenceSize;
        // Element 0 is overwritten with b's reference and element 1 is set to null, while element
        // 2 still decodes to "x". createMutating decodes slot 0 back into b's reference.
        access.encodeObjRef(refs.getData(), 0, om.getObjRef(b));
        access.encodeNull(refs.getData(), size);
        assertEquals("x", om.getJavaReference(refs.getData(), 2 * size));
        assertEquals(om.getObjRef(b), om.objRefFactory.createMutating(refs.getData(), 0));
        refs.store(null);
        GenericObject boxes = GenericObject.allocate(om, om.getObjRef(db.getRoot("boxes")));
        // Element 1 of the Integer array starts out null and is replaced by an immediate Integer
        // 5, which is encoded directly in the slot rather than as a stored object.
        assertTrue(access.isNull(boxes.getData(), size));
        access.encodeImmIntegerRef(boxes.getData(), size, 5);
        assertTrue(access.isImmediateObject(boxes.getData(), size));
        assertEquals(5, om.decodeImmediateObject(boxes.getData(), size));
        boxes.store(null);

        assertArrayEquals(new int[] { 1, 9, 3 }, (int[]) reread("ints"));
        Object[] r = (Object[]) db.getRoot("refs");
        assertNull(r[1]);
        // Both elements of the original array were Base instances, so only the class of the
        // surviving element is checked.
        assertEquals(Base.class, r[0].getClass());
        assertArrayEquals(new Integer[] { 1, 5 }, (Integer[]) db.getRoot("boxes"));
    }

    /**
     * An extent filtered by Base returns the Base and the Sub but not the String. A null filter
     * counts every object in the segment, which is four here.
     */
    @Test
    public void extentsIncludeSubclasses() {
        db.createRoot("list", new Object[] { new Base(), new Sub(), "s" });
        List<String> names = new ArrayList<>();
        Segment seg = (Segment) db.getSegments().nextElement();
        for (SegmentObjectReferenceEnumeration e = new SegmentObjectReferenceEnumeration(seg, Base.class); e.hasMoreElements(); )
            names.add(ObjRefUtils.typeString(e.nextElement()));
        assertEquals(List.of(Base.class.getName(), Sub.class.getName()), names);
        int all = 0;
        for (SegmentObjectReferenceEnumeration e = new SegmentObjectReferenceEnumeration(seg, null); e.hasMoreElements(); e.nextElement())
            all++;
        assertEquals(4, all);
        // getObjects(Sub.class) yields exactly one element, the Sub.
        Iterator it = seg.getObjects(Sub.class);
        assertTrue(it.next() instanceof Sub);
        assertFalse(it.hasNext());
    }

    /**
     * Every collection gets add b, add a, add b, remove a, add c. The bag, vector and vector list
     * keep both b entries, while the two sets collapse them.
     */
    @Test
    public void collectionsAreStoredAndReadBack() {
        Collection[] collections = { new OSHashBag(), new OSHashSet(), new OSTreeSet(), new OSVector(), new OSVectorList() };
        for (Collection c : collections) {
            c.add("b"); c.add("a"); c.add("b");
            c.remove("a");
            c.add("c");
        }
        Map[] maps = { new OSHashMap(), new OSTreeMapString(), new OSTreeMapInteger(), new OSTreeMapLong(),
            new OSTreeMapFloat(), new OSTreeMapDouble(), new OSTreeMapByteArray() };
        // For each map, the first key is put with "two", the second with "one", and then the first
        // again with "TWO", which must replace the earlier value.
        Object[][] keys = { { "y", "x" }, { "y", "x" }, { 2, 1 }, { 2L, 1L }, { 2f, 1f }, { 2.0, 1.0 }, { new byte[] { 2 }, new byte[] { 1 } } };
        for (int i = 0; i < maps.length; i++) {
            maps[i].put(keys[i][0], "two");
            maps[i].put(keys[i][1], "one");
            maps[i].put(keys[i][0], "TWO");
        }
        // put, putAll and then remove of "k" leave only k2.
        OSHashtable table = new OSHashtable();
        table.put("k", "v");
        table.putAll(Map.of("k2", "v2"));
        table.remove("k");
        db.createRoot("all", new Object[] { collections, maps, table });

        Object[] all = (Object[]) reread("all");
        Object[] cs = (Object[]) all[0];
        assertEquals(List.of("b", "b", "c"), new ArrayList<>((Collection) cs[0]));
        assertEquals(List.of("b", "c"), new ArrayList<>((Collection) cs[1]));
        assertEquals(List.of("b", "c"), new ArrayList<>((Collection) cs[2]));
        assertEquals(List.of("b", "b", "c"), cs[3]);
        assertEquals(List.of("b", "b", "c"), cs[4]);
        Object[] ms = (Object[]) all[1];
        // The hash map's key order is compared as [y, x]. The tree maps come back sorted, whatever
        // their key type.
        assertEquals("[y, x]", ((Map) ms[0]).keySet().toString());
        assertEquals("[x, y]", ((Map) ms[1]).keySet().toString());
        assertEquals("{1=one, 2=TWO}", ms[2].toString());
        assertEquals("{1=one, 2=TWO}", ms[3].toString());
        assertEquals("{1.0=one, 2.0=TWO}", ms[4].toString());
        assertEquals("{1.0=one, 2.0=TWO}", ms[5].toString());
        // A new byte array with the same contents finds the entry, and the first key in order is
        // the array holding 1.
        assertEquals("TWO", ((Map) ms[6]).get(new byte[] { 2 }));
        assertEquals(1, ((byte[]) ((Map) ms[6]).keySet().iterator().next())[0]);
        OSHashtable t = (OSHashtable) all[2];
        assertEquals(1, t.size());
        assertEquals("v2", t.get("k2"));
    }
}
