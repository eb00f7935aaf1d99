/*
 * These tests run the command-line tools CheckDB, ShowDB, GCDB, Upgrade and UpgradeRelease6 as
 * child JVMs against the sample library database, which Library.main builds again before each
 * test. Each run is checked by its exit code and its output. Some tests change the file between
 * runs, either through a short session in change or by writing header words directly. The query
 * test uses Query on ordinary in-memory objects with no database.
 */
package com.zenvenix.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.samples.Library;
import com.zenvenix.util.query.Query;
import com.zenvenix.util.query.QueryException;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ToolsTest {
    @TempDir
    Path tmp;
    String db;

    /**
     * The database path is absolute, but the tools run with tmp as their working directory, so a
     * relative name like library.odb refers to the same file.
     */
    @BeforeEach
    void makeDatabase() {
        db = tmp.resolve("library.odb").toString();
        Library.main(new String[] { db });
    }

    /** Runs a tool in a child JVM: exit code, stdout, stderr. */
    private String[] run(String tool, String... args) throws Exception {
        // The classpath comes from the code source of Accumulator, the one the tools are loaded
        // from. Output goes to the files out and err in tmp, which each run overwrites and reads
        // back after the process exits.
        String classes = new File(Accumulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classes,
            "com.zenvenix.tools." + tool));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(tmp.toFile()).redirectOutput(tmp.resolve("out").toFile())
            .redirectError(tmp.resolve("err").toFile()).start();
        int code = p.waitFor();
        return new String[] { String.valueOf(code), Files.readString(tmp.resolve("out")), Files.readString(tmp.resolve("err")) };
    }

    /**
     * Reads a four-byte big-endian int at a byte offset of the database file, bypassing the
     * library.
     */
    private int header(int offset) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(db, "r")) {
            f.seek(offset);
            return f.readInt();
        }
    }

    /**
     * Overwrites one header int in place; the upgrade test uses it to make the file look older.
     */
    private void setHeader(int offset, int value) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(db, "rw")) {
            f.seek(offset);
            f.writeInt(value);
        }
    }

    /**
     * Opens a session and the database for update and applies the change in a committed
     * transaction. It then closes everything so that the child tools see a settled file.
     */
    private void change(java.util.function.Consumer<Database> change) {
        Session s = Session.create(null, null);
        s.join();
        Database d = Database.open(db, Database.UPDATE);
        Transaction t = Transaction.begin(Transaction.UPDATE);
        change.accept(d);
        t.commit();
        d.close();
        s.terminate();
    }

    /**
     * CheckDB is run on the sample as built, then with a leftover .tmp file, then after a root's
     * object has been destroyed.
     */
    @Test
    public void checkDB() throws Exception {
        String[] r = run("CheckDB", db);
        assertEquals("0", r[0], r[2]);
        assertTrue(r[1].contains("13 objects, 4 roots, 3 classes, 0 errors"), r[1]);
        // A one-byte .tmp file next to the database makes CheckDB report that recovery is needed
        // and exit with 1. The -openUpdateForRecovery option lets it pass.
        Files.write(Path.of(db + ".tmp"), new byte[1]);
        r = run("CheckDB", db);
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("requires recovery"), r[2]);
        r = run("CheckDB", "-openUpdateForRecovery", db);
        assertEquals("0", r[0], r[2]);
        // Destroying the object behind the series root leaves the root pointing at a missing
        // object, which CheckDB counts as one error and signals with a nonzero exit.
        change(d -> ObjectStore.destroy(d.getRoot("series")));
        r = run("CheckDB", db);
        assertNotEquals("0", r[0]);
        assertTrue(r[1].contains("ERROR: root series refers to missing object #2"), r[1]);
        assertTrue(r[1].contains("1 errors"), r[1]);
    }

    /**
     * By default ShowDB lists roots, schema and per-class counts and sizes, but no field values;
     * -showObjs with -showData adds the values.
     */
    @Test
    public void showDB() throws Exception {
        String[] r = run("ShowDB", db);
        assertEquals("0", r[0], r[2]);
        assertTrue(r[1].contains("series -> com.zenvenix.samples.Book#2"), r[1]);
        assertTrue(r[1].contains("com.zenvenix.samples.Book (1000): title:java.lang.String year:int"), r[1]);
        assertTrue(r[1].matches("(?s).*\\s+3\\s+126  com.zenvenix.samples.Book\n.*"), r[1]);
        assertFalse(r[1].contains("year = "));
        r = run("ShowDB", "-showObjs", "-showData", db);
        assertTrue(r[1].contains("    year = 1955"), r[1]);
        // A query is a class name, "::" and an expression. Two books match here: the one from
        // 1955, and "The Two Towers" matched by title.
        r = run("ShowDB", "-query", "com.zenvenix.samples.Book::year > 1954 || title == \"The Two Towers\"", "-showObjs", db);
        assertEquals("0", r[0], r[2]);
        assertTrue(r[1].contains("2 objects matched"), r[1]);
        assertTrue(r[1].contains("  com.zenvenix.samples.Book#6  42 bytes"), r[1]);
        // A query without "::", a query on an unknown class, and a run with no database each exit
        // with 1.
        assertEquals("1", run("ShowDB", "-query", "com.zenvenix.samples.Book", db)[0]);
        assertEquals("1", run("ShowDB", "-query", "no.Such::x > 1", db)[0]);
        assertEquals("1", run("ShowDB")[0]);
    }

    /**
     * Clearing the series root makes three objects unreachable. GCDB reclaims them, CheckDB then
     * counts 10 objects, and a second run reclaims none.
     */
    @Test
    public void gcDB() throws Exception {
        change(d -> d.setRoot("series", null));
        String[] r = run("GCDB", "-detail", db);
        assertEquals("0", r[0], r[2]);
        assertTrue(r[1].startsWith("Reclaimed 3 unreachable objects."), r[1]);
        assertTrue(r[1].contains("Reachable Objects=10"), r[1]);
        r = run("CheckDB", db);
        assertTrue(r[1].contains("10 objects, 4 roots"), r[1]);
        assertTrue(run("GCDB", db)[1].startsWith("Reclaimed 0 unreachable objects."));
        assertEquals("1", run("GCDB")[0]);
    }

    /**
     * A current database needs no upgrade. UpgradeRelease6 leaves it alone, but after the int at
     * offset 8 is set to 5 it writes 6 there and 1 at offset 12. A later Upgrade raises offset 12
     * to 2.
     */
    @Test
    public void upgrades() throws Exception {
        String[] r = run("Upgrade", "-v", db);
        assertEquals("0", r[0], r[2]);
        assertTrue(r[2].contains("does not require upgrading"), r[2]);
        assertEquals("0", run("UpgradeRelease6", db)[0]);
        setHeader(8, 5);
        r = run("UpgradeRelease6", db);
        assertEquals("0", r[0], r[2]);
        assertEquals(6, header(8));
        assertEquals(1, header(12));
        // An argument file may hold options and names across lines, with "#" starting a comment.
        // "@ args" with a space reads the file named by the next argument.
        Files.writeString(tmp.resolve("args"), "# databases to upgrade\n-multitrans library.odb # the example\n");
        r = run("Upgrade", "-v", "@", "args");
        assertEquals("0", r[0], r[2]);
        assertTrue(r[2].contains("Upgraded."), r[2]);
        assertEquals(2, header(12));
        // After both upgrades, the stored data still prints.
        assertTrue(run("ShowDB", "-showD", db)[1].contains("[2] = \"The Return of the King\""));
        assertEquals("1", run("Upgrade", "missing.odb")[0]);
        assertTrue(run("Upgrade", "missing.odb")[2].contains("Database missing.odb was not found."));
        assertEquals("1", run("UpgradeRelease6", "missing.odb")[0]);
    }

    /**
     * These runs cover argument-file errors: an argument file that refers to another, a missing
     * file, and "@" with nothing after it. They also cover an unknown option, which prints the
     * usage text, and a wrong number of databases, each ending with exit code 1.
     */
    @Test
    public void argumentFilesAndUsage() throws Exception {
        Files.writeString(tmp.resolve("nested"), "@other\n");
        assertEquals("1", run("Upgrade", "@nested")[0]);
        assertTrue(run("Upgrade", "@nofile")[2].contains("File nofile not found."));
        assertTrue(run("Upgrade", "@")[2].contains("missing file name argument to @."));
        assertTrue(run("Upgrade", "-bogus", db)[2].startsWith("Usage: osjupgr12"));
        assertEquals("1", run("Upgrade")[0]);
        assertEquals("1", run("UpgradeRelease6", db, db)[0]);
        String[] r = run("CheckDB");
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("[-openUpdateForRecovery]"));
    }

    /**
     * A plain class, not persistent. Query reads its package-private fields by name, follows
     * friend references, and handles a boxed Long.
     */
    public static class Person {
        String name; int age; Person friend; boolean member; char grade; double score; Long id;
        Person(String name, int age, Person friend) { this.name = name; this.age = age; this.friend = friend; }
    }

    /**
     * Queries are checked on a chain cy to bob to ann, where ann has no friend.
     */
    @Test
    public void queryGrammarAndErrors() {
        Person ann = new Person("Ann", 34, null), bob = new Person("Bob", 28, ann), cy = new Person("Cy", 41, bob);
        ann.member = true; ann.grade = 'A'; bob.grade = 'B'; cy.score = 2.5; ann.id = 7L;
        List<Person> people = List.of(ann, bob, cy);
        assertEquals(List.of(ann, cy), List.copyOf(new Query(Person.class, "age > 30").select(people)));
        assertEquals(List.of(ann), List.copyOf(new Query(Person.class, "age > 30 && name == \"Ann\"").select(people)));
        assertEquals(List.of(bob, cy), List.copyOf(new Query(Person.class, "!(friend == null)").select(people)));
        // cy.friend.friend is ann. For ann and bob the path runs into null, which gives no match
        // rather than an exception.
        assertEquals(List.of(cy), List.copyOf(new Query(Person.class, "friend.friend.name == \"Ann\"").select(people)));
        // && binds tighter than ||. This matches ann (member) and bob (28 with grade B); if ||
        // bound first, only bob would match.
        assertEquals(List.of(ann, bob), List.copyOf(new Query(Person.class, "member || age <= 28 && grade == 'B'").select(people)));
        assertEquals(List.of(cy), List.copyOf(new Query(Person.class, "score >= 2.5 && score != 3").select(people)));
        // A long field is compared with an int literal, and "this instanceof" takes a fully
        // qualified class name.
        assertEquals(ann, new Query(Person.class, "id == 7 && this instanceof " + Person.class.getName()).pick(people));
        // pick throws when nothing matches; no name sorts before "A".
        assertThrows(java.util.NoSuchElementException.class, () -> new Query(Person.class, "name < \"A\"").pick(people));
        Query q = new Query(Person.class, "age > 1 && friend.name == \"x\" && age == friend.age");
        // Paths compared with constants are listed as desirable indexes; none are required.
        assertEquals(java.util.Set.of("age", "friend.name"), q.getDesirableIndexes());
        assertTrue(q.getRequiredIndexes().isEmpty());
        // Each malformed query fails while the Query is built, not when it is evaluated: a missing
        // operand, an unknown field, an unbalanced parenthesis, an unterminated string, a bare
        // non-boolean field, an unknown operator, an unknown class and an unknown field in a path.
        for (String bad : new String[] { "age >", "nosuch == 1", "age > 1 &&", "(age > 1", "name == \"open", "age", "age # 2",
                                         "this instanceof no.Such", "friend.nosuch == null" })
            assertThrows(QueryException.class, () -> new Query(Person.class, bad), bad);
    }
}
