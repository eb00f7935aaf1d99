/*
 * Tests the persistent object engine end to end against a database file in a temporary directory.
 * Each test runs in a fresh Session joined by the test thread; reopen ends that session and starts
 * another, so later reads build new objects from the file. The tests cover a graph with shared and
 * cyclic references, abort after a checkpoint, access modes and bad files, a leftover .tmp file,
 * roots and destroy, and a database whose classes exist only in its schema.
 */
package com.zenvenix;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.tools.ClassBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EngineTest {
    public static class Node extends Persistent {
        /**
         * Covers primitives, boxed values, a self-typed reference, object and primitive arrays, a
         * nested array and an Object field; cache is transient and must not be stored.
         */
        String name; int n; long big; double d; boolean flag; char c; Integer boxed; Double real;
        Node next; Node[] kids; int[][] grid; String[] tags; Object any;
        transient int cache;

        public Node(ClassInfo info) { super(info); }
        Node(String name, int n) { this.name = name; this.n = n; }
    }

    @TempDir
    Path tmp;
    Session session;
    String path;

    @BeforeEach
    void start() {
        // join attaches the test thread to the session before any database or transaction call.
        session = Session.create(null, null);
        session.join();
        path = tmp.resolve("test.odb").toString();
    }

    @AfterEach
    void end() {
        session.terminate();
    }

    /**
     * Ending the session first means the objects read afterwards are built anew, not the ones from
     * before.
     */
    private Database reopen(int mode) {
        session.terminate();
        session = Session.create(null, null);
        session.join();
        return Database.open(path, mode);
    }

    @Test
    public void storesAGraphAndReadsItBack() {
        Database db = Database.create(path, 0600);
        Transaction t = Transaction.begin(Transaction.UPDATE);
        Node a = new Node("a", 1), b = new Node("b", 2);
        // 1L << 40 does not fit in an int, so big checks that longs survive in full; cache is
        // transient, so it must read back as 0.
        a.big = 1L << 40; a.d = 2.5; a.flag = true; a.c = 'x'; a.boxed = 7; a.real = -0.5; a.cache = 9;
        // a and b point at each other and b appears twice in kids, so identity must survive the
        // round trip.
        a.next = b; b.next = a;
        a.kids = new Node[] { b, null, b };
        a.grid = new int[][] { { 1, 2 }, { 3 } };
        a.tags = new String[] { "red", null };
        a.any = "text";
        db.createRoot("a", a);
        db.createRoot("count", 42);
        // A root may hold a boxed value or null.
        db.createRoot("none", null);
        t.commit();
        db.close();

        db = reopen(Database.READONLY);
        Transaction.begin(Transaction.READONLY);
        Node r = (Node) db.getRoot("a");
        assertEquals("a", r.name);
        assertEquals(1L << 40, r.big);
        assertEquals(2.5, r.d);
        assertTrue(r.flag);
        assertEquals('x', r.c);
        assertEquals(7, r.boxed);
        assertEquals(-0.5, r.real);
        assertEquals(0, r.cache);
        // The cycle a -> b -> a comes back as the same object.
        assertSame(r, r.next.next);
        assertSame(r.next, r.kids[0]);
        assertSame(r.kids[0], r.kids[2]);
        assertNull(r.kids[1]);
        assertArrayEquals(new int[] { 3 }, r.grid[1]);
        assertArrayEquals(new String[] { "red", null }, r.tags);
        assertEquals("text", r.any);
        assertEquals(42, db.getRoot("count"));
        assertNull(db.getRoot("none"));
        // Reading a root twice in one transaction gives the same instance.
        assertSame(r, db.getRoot("a"));
        ObjectManager om = (ObjectManager) session;
        ObjectReference ref = om.getObjRef(r.next);
        // Two references to one stored object give equal ObjectReferences with equal hash codes.
        assertEquals(ref, om.getObjRef(r.kids[2]));
        assertEquals(ref.hashCode(), om.getObjRef(r.kids[0]).hashCode());
        assertEquals(Node.class.getName(), ObjRefUtils.typeString(ref));
        // kids was stored with three elements, the null in the middle included.
        assertEquals(3, om.getObjRef(r.kids).getArrayElementCount());
        assertSame(r.next, om.getJavaReference(ref));
        Transaction.current().commit();
    }

    @Test
    public void abortDropsChanges() {
        Database db = Database.create(path, 0600);
        Transaction t = Transaction.begin(Transaction.UPDATE);
        Node a = new Node("a", 1);
        db.createRoot("a", a);
        t.commit();
        t = Transaction.begin(Transaction.UPDATE);
        a.n = 5;
        db.createRoot("b", "new");
        // Checkpoint saves the work so far and keeps the transaction open, so the abort below
        // drops only later work: n stays 5, next returns to null, and root b, destroyed after the
        // checkpoint, is still there.
        t.checkpoint(Transaction.RETAIN_HOLLOW);
        a.n = 6;
        a.next = new Node("c", 3);
        db.destroyRoot("b");
        t.abort();
        assertEquals(5, a.n);
        assertNull(a.next);
        Transaction.begin(Transaction.READONLY);
        assertEquals("new", db.getRoot("b"));
        assertSame(a, db.getRoot("a"));
        Transaction.current().commit();
    }

    @Test
    public void writesNeedUpdateAccess() throws Exception {
        Database db = Database.create(path, 0600);
        Transaction t = Transaction.begin(Transaction.READONLY);
        // A READONLY transaction cannot create a root, even in a database created for update.
        assertThrows(AccessViolationException.class, () -> db.createRoot("x", "y"));
        t.commit();
        db.close();
        Database ro = Database.open(path, Database.READONLY);
        Transaction.begin(Transaction.UPDATE);
        // A database opened READONLY refuses writes even inside an UPDATE transaction.
        assertThrows(AccessViolationException.class, () -> ro.createRoot("x", "y"));
        Transaction.current().abort();
        ro.close();
        assertThrows(DatabaseNotFoundException.class, () -> Database.open(tmp.resolve("missing.odb").toString(), Database.UPDATE));
        // Neither a text file nor a file of three bytes is accepted as a database.
        Files.writeString(tmp.resolve("text.odb"), "not a database, only text");
        Files.writeString(tmp.resolve("short.odb"), "ZVX");
        for (String name : new String[] { "text.odb", "short.odb" })
            assertThrows(ObjectStoreException.class, () -> Database.open(tmp.resolve(name).toString(), Database.UPDATE));
    }

    @Test
    public void interruptedCommitNeedsRecovery() throws Exception {
        Database db = Database.create(path, 0600);
        Transaction t = Transaction.begin(Transaction.UPDATE);
        db.createRoot("kept", "value");
        t.commit();
        db.close();
        // A leftover path.tmp file makes a READONLY open demand recovery.
        Files.write(Path.of(path + ".tmp"), new byte[] { 1, 2, 3 });
        assertThrows(DatabaseNeedsRecoveryException.class, () -> Database.open(path, Database.READONLY));
        // Opening for update removes the temporary file, and the committed root is kept.
        db.open(Database.UPDATE);
        assertFalse(new File(path + ".tmp").exists());
        Transaction.begin(Transaction.READONLY);
        assertEquals("value", db.getRoot("kept"));
        Transaction.current().commit();
    }

    @Test
    public void rootErrorsAndDestroy() {
        Database db = Database.create(path, 0600);
        Transaction t = Transaction.begin(Transaction.UPDATE);
        Node a = new Node("a", 1);
        db.createRoot("a", a);
        // Each root name may exist once; a name never created cannot be read, set or destroyed.
        assertThrows(DatabaseRootAlreadyExistsException.class, () -> db.createRoot("a", null));
        assertThrows(DatabaseRootNotFoundException.class, () -> db.getRoot("b"));
        assertThrows(DatabaseRootNotFoundException.class, () -> db.setRoot("b", null));
        assertThrows(DatabaseRootNotFoundException.class, () -> db.destroyRoot("b"));
        ObjectManager om = (ObjectManager) session;
        // migrate places a in db so it has an ObjectReference; a root holding that reference reads
        // back as a itself.
        ObjectStore.migrate(a, db, false);
        ObjectReference ref = om.getObjRef(a);
        db.createRoot("copy", ref);
        t.checkpoint(Transaction.RETAIN_HOLLOW);
        assertSame(a, db.getRoot("copy"));
        // Destroying a marks its reference destroyed, and root a, which held it, now reads as
        // null.
        ObjectStore.destroy(a);
        assertTrue(ObjRefUtils.isDestroyed(ref));
        assertNull(db.getRoot("a"));
        t.commit();
        // destroy deletes the database file.
        db.destroy();
        assertFalse(new File(path).exists());
    }

    @Test
    public void destroyedObjectIsNotStoredAgain() {
        Database db = Database.create(path, 0600);
        Transaction t = Transaction.begin(Transaction.UPDATE);
        Node x = new Node("x", 1), y = new Node("y", 2);
        x.next = y;
        db.createRoot("x", x);
        t.commit();
        t = Transaction.begin(Transaction.UPDATE);
        // y is destroyed while x still points at it; after commit and reopen the segment's Node
        // extent holds only x, and x.next reads null.
        ObjectStore.destroy(y);
        x.n = 3;
        t.commit();
        db.close();
        db = reopen(Database.READONLY);
        Transaction.begin(Transaction.READONLY);
        Segment segment = (Segment) db.getSegments().nextElement();
        List<Object> extent = new java.util.ArrayList<>();
        segment.getObjects(Node.class).forEachRemaining(extent::add);
        assertEquals(List.of(db.getRoot("x")), extent);
        assertNull(((Node) db.getRoot("x")).next);
        Transaction.current().commit();
    }

    @Test
    public void classMissingFromTheClassPathIsRebuilt() throws Exception {
        Path src = tmp.resolve("src/gone");
        Files.createDirectories(src);
        // Note and Tag are compiled into a directory off this test's class path and stored by a
        // separate JVM, so this JVM knows them only from the database's schema.
        Files.writeString(src.resolve("Note.java"), "package gone;\npublic class Note extends com.zenvenix.Persistent {\n"
            + "  public String text; public int[] marks; public Note next; public Double weight; public Tag tag; public Tag[] tags;\n"
            + "  public Note(com.zenvenix.ClassInfo i) { super(i); }\n  public Note() {}\n}\n");
        Files.writeString(src.resolve("Tag.java"), "package gone;\npublic class Tag extends com.zenvenix.Persistent {\n"
            + "  public String label;\n  public Tag(com.zenvenix.ClassInfo i) { super(i); }\n  public Tag() {}\n}\n");
        Files.writeString(src.resolve("Make.java"), "package gone;\nimport com.zenvenix.*;\npublic class Make {\n"
            + "  public static void main(String[] a) {\n    Session s = Session.create(null, null); s.join();\n"
            + "    Database db = Database.create(a[0], 0600); Transaction t = Transaction.begin(7);\n"
            + "    Note n = new Note(); n.text = \"hello\"; n.marks = new int[] {1, 2}; n.next = n; n.weight = 1.5;\n"
            + "    db.createRoot(\"note\", n); t.commit(); db.close(); s.terminate();\n  }\n}\n");
        // Location of the engine's classes, used as the class path both to compile and to run
        // Make.
        String engine = new File(ClassInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        String classes = tmp.resolve("classes").toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes, "-cp", engine,
            src.resolve("Note.java").toString(), src.resolve("Tag.java").toString(), src.resolve("Make.java").toString()));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", engine + File.pathSeparator + classes,
            "gone.Make", path).inheritIO().start();
        // Exit code 0 means Make ran through to the end, past its commit and close.
        assertEquals(0, p.waitFor());

        Database db = Database.open(path, Database.READONLY);
        Transaction.begin(Transaction.READONLY);
        // The stored schema must describe gone.Note with its fields text, marks and next and their
        // types.
        assertTrue(((com.zenvenix.imp.Database) db).serverGetSchemaString().contains("Cgone.Note;{Ftext;[]oFmarks;[]fFnext;Tgone.Note;"));
        // Builds classes for the database's schema, so getRoot can return a gone.Note with its
        // fields filled in.
        ClassBuilder.findAllClasses(db);
        Object note = db.getRoot("note");
        assertEquals("gone.Note", note.getClass().getName());
        assertEquals("hello", note.getClass().getField("text").get(note));
        assertArrayEquals(new int[] { 1, 2 }, (int[]) note.getClass().getField("marks").get(note));
        assertSame(note, note.getClass().getField("next").get(note));
        assertEquals(1.5, note.getClass().getField("weight").get(note));
        // tag was never set, yet its field type resolves to a gone.Tag class built from the
        // schema.
        assertEquals("gone.Tag", note.getClass().getField("tag").getType().getName());
        // tags was never set and reads back null.
        assertNull(note.getClass().getField("tags").get(note));
        Transaction.current().commit();
    }
}
