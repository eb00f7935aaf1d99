/*
 * These tests cover the bytecode postprocessor behind Main.run and two of its analysis helpers.
 * The end-to-end tests compile small sources with the system Java compiler into a per-test
 * directory and run Main.run on a class directory or a jar. They then load the results through a
 * URLClassLoader over both the compiled classes and the output directory and check the ClassInfo
 * and summary classes it wrote. The remaining tests build instruction chains or constant pool
 * entries by hand and check Loop.checkLoops and InvokeAnnotation.checkInvoke directly.
 */
package com.zenvenix.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnTargetOp;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {
    /**
     * A fresh directory for each test; compile writes src and classes under it, and the
     * postprocessor is pointed at its out subdirectory.
     */
    @TempDir
    Path tmp;

    /**
     * This fixture mixes a primitive, a String, a transient, a static, a self reference, one- and
     * two-dimensional arrays, an interface-typed field and a double. The expected field lists
     * below omit cache, note and total, which pins down that transient and static fields are
     * skipped by default. The constructor taking a ClassInfo is declared because every persistent
     * fixture in these tests has one.
     */
    private static final String ITEM = "package shop;\n"
        + "public class Item implements com.zenvenix.IPersistent {\n"
        + "  public Item(com.zenvenix.ClassInfo info) {}\n"
        + "  int count; String name; transient int cache; static int total; Item next;\n"
        + "  long[] prices; String[][] tags; Shape shape; transient String note; double price; String code;\n"
        + "}\n";
    /**
     * Compiled together with ITEM so that the shape field's type resolves.
     */
    private static final String SHAPE = "package shop;\npublic interface Shape {}\n";

    /** Compiles the sources into tmp/classes and returns that directory. */
    private File compile(String... sources) throws Exception {
        Path src = tmp.resolve("src");
        Files.createDirectories(src);
        // The classpath is wherever ClassInfo was loaded from, so IPersistent and ClassInfo
        // resolve while compiling.
        List<String> args = new ArrayList<>(List.of("-d", tmp.resolve("classes").toString(), "-cp",
            new File(ClassInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
        for (String s : sources) {
            // javac needs a public type in a file named after it, so the name is taken as the word
            // after the first "class " or "interface ". For SHAPE, "interface Shape {}" splits
            // into "interface", "Shape", ... and gives "Shape"; the lowercase test keeps
            // "ClassInfo" in ITEM from matching.
            String name = s.substring(s.indexOf(s.contains("class ") ? "class " : "interface ")).split(" ")[1];
            Path f = src.resolve(name + ".java");
            Files.writeString(f, s);
            args.add(f.toString());
        }
        // Null streams leave the compiler on System.in, System.out and System.err; any nonzero
        // result means a compile error and fails the test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return tmp.resolve("classes").toFile();
    }

    /**
     * Returns the exit code and everything Main.run wrote to System.err, both as strings. The
     * finally block restores the old stream even if Main.run throws, so later output is not
     * captured.
     */
    private static String[] run(String... args) {
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            return new String[] { String.valueOf(Main.run(args)), err.toString() };
        } finally {
            System.setErr(old);
        }
    }

    /**
     * The compiled classes and the postprocessor output share one loader whose parent is the
     * test's own loader. It is installed as the context class loader, which the first test also
     * uses to load the generated summary class.
     */
    private ClassInfo load(File classes, String name) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL(), tmp.resolve("out").toUri().toURL() },
                                                   getClass().getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        return ClassInfo.get(name);
    }

    /**
     * Writes each field as name:type:typeName, adds ":embedded" where set and joins them with
     * spaces, so a whole field list compares as one string.
     */
    private static String fields(ClassInfo info) {
        StringBuilder b = new StringBuilder();
        for (Field f : info.getFields()) {
            b.append(f.getName()).append(':').append(f.getType()).append(':').append(f.getTypeName());
            if (f.isEmbedded()) b.append(":embedded");
            b.append(' ');
        }
        return b.toString().trim();
    }

    /**
     * Runs the postprocessor with a destination, one persistent class, a summary class name and an
     * included summary, then checks the generated ClassInfo, the field details and the summary
     * class.
     */
    @Test
    public void postprocessesAClassDirectory() throws Exception {
        File classes = compile(ITEM, SHAPE);
        String out = tmp.resolve("out").toString();
        String[] r = run("-dest", out, "-pc", "shop.Item", "-summary", "shop.Types", "-include", "other.LibTypes", classes.toString());
        // The captured stderr serves as the failure message.
        assertEquals("0", r[0], r[1]);
        ClassInfo info = load(classes, "shop.Item");
        // The ClassInfo handed back is the generated class named after the persistent class, not a
        // generic one.
        assertEquals("shop.ItemClassInfo", info.getClass().getName());
        // The eight remaining fields keep their declaration order. The numbers are the type codes
        // the generated ClassInfo reports, compared as given.
        assertEquals("count:4:int name:9:java.lang.String next:12:shop.Item prices:14:long[] tags:14:java.lang.String[][] "
            + "shape:13:shop.Shape price:7:double code:9:java.lang.String", fields(info));
        // Index 2 is next, whose class name is its own class; index 4 is tags with two dimensions,
        // and index 3 is prices.
        assertEquals("shop.Item", ((ClassField) info.getFields()[2]).getClassName());
        assertEquals(2, ((ArrayField) info.getFields()[4]).getDimensions());
        assertEquals(5, ((ArrayField) info.getFields()[3]).getElementType());
        // create builds an instance of the persistent class itself, and that class equals the one
        // reported as the class descriptor.
        assertEquals("shop.Item", info.create().getClass().getName());
        assertEquals(info.getClassDescriptor(), info.create().getClass());
        PersistentTypeSummary summary = (PersistentTypeSummary) Class.forName("shop.Types", true,
            Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        assertArrayEquals(new String[] { "shop.Item" }, summary.getPersistentClasses());
        assertArrayEquals(new String[] { "other.LibTypes" }, summary.getIncludedSummaries());
    }

    /**
     * The same fixtures are put in package jarshop, so their classes are separate from the shop
     * ones built in other tests.
     */
    @Test
    public void fieldOptionsAndJarInput() throws Exception {
        File classes = compile(ITEM.replace("shop", "jarshop"), SHAPE.replace("shop", "jarshop"));
        File jar = tmp.resolve("shop.jar").toFile();
        // The jar entries carry the package path, so the postprocessor can read the classes from
        // the jar just as from the directory.
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar))) {
            for (String n : new String[] { "Item", "Shape" }) {
                j.putNextEntry(new JarEntry("jarshop/" + n + ".class"));
                j.write(Files.readAllBytes(classes.toPath().resolve("jarshop/" + n + ".class")));
            }
        }
        // The field options are checked together. -transient drops count, -persistent keeps note
        // despite its transient keyword, -indexable marks name, -embedded gives code a length of
        // 12, and -indexable on a field that does not exist only produces a warning.
        String[] r = run("-dest", tmp.resolve("out").toString(), "-pc", "jarshop.Item", "-transient", "jarshop.Item.count",
            "-persistent", "jarshop.Item.note", "-indexable", "jarshop.Item.name", "-embedded", "jarshop.Item.code=12",
            "-indexable", "jarshop.Item.nosuch", jar.toString());
        assertEquals("0", r[0], r[1]);
        // An option matching nothing is reported on stderr but still exits with 0; an option that
        // matched, such as the one for name, prints nothing.
        assertTrue(r[1].contains("-indexable jarshop.Item.nosuch matched no field"), r[1]);
        assertFalse(r[1].contains("jarshop.Item.name"), r[1]);
        ClassInfo info = load(classes, "jarshop.Item");
        // count is gone, and note appears in its declared place between shape and price.
        assertEquals("name:9:java.lang.String next:12:jarshop.Item prices:14:long[] tags:14:java.lang.String[][] "
            + "shape:13:jarshop.Shape note:9:java.lang.String price:7:double code:9:java.lang.String:embedded", fields(info));
        assertTrue(info.getFields()[0].isIndexable());
        // Index 7 is code, which carries the length given after "=" in the -embedded option.
        assertEquals(12, info.getFields()[7].getEmbeddedLength());
    }

    /**
     * Exit code 2 is used for bad command lines, and exit code 1 for options that parse but cannot
     * be applied.
     */
    @Test
    public void errors() throws Exception {
        File classes = compile(ITEM, SHAPE);
        String out = tmp.resolve("out").toString();
        // These three runs exit with 2: one has no -dest, one names a field without its class, and
        // one uses an unknown option.
        assertEquals("2", run("-pc", "shop.Item", classes.toString())[0]);
        assertEquals("2", run("-dest", out, "-pc", "shop.Item", "-transient", "count", classes.toString())[0]);
        assertEquals("2", run("-dest", out, "-pc", "shop.Item", "-bogus", "x", classes.toString())[0]);
        // A class that cannot be found gives 1, and its name appears on stderr.
        String[] r = run("-dest", out, "-pc", "shop.Nothing", classes.toString());
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("shop.Nothing"));
        // An interface named as a persistent class, and -embedded applied to an int field, each
        // give 1.
        assertEquals("1", run("-dest", out, "-pc", "shop.Shape", classes.toString())[0]);
        assertEquals("1", run("-dest", out, "-pc", "shop.Item", "-embedded", "shop.Item.count=4", classes.toString())[0]);
    }

    /**
     * 300 fields put more than 255 entries in the constant pool. The one-byte index of ldc cannot
     * address entries beyond that, so loading them needs the wide form, and all 300 fields must
     * still come back in order.
     */
    @Test
    public void manyConstantsUseLdcW() throws Exception {
        StringBuilder s = new StringBuilder("package shop;\npublic class Wide implements com.zenvenix.IPersistent {\n"
            + "  public Wide(com.zenvenix.ClassInfo info) {}\n");
        for (int i = 0; i < 300; i++) s.append("  int field").append(i).append(";\n");
        File classes = compile(s.append("}\n").toString());
        assertEquals("0", run("-dest", tmp.resolve("out").toString(), "-pc", "shop.Wide", classes.toString())[0]);
        Field[] fields = load(classes, "shop.Wide").getFields();
        assertEquals(300, fields.length);
        assertEquals("field299", fields[299].getName());
    }

    /**
     * Builds head, aconst_null, top, dup, goto top, goto end, return, end, with one backward
     * branch from the first goto to top.
     */
    @Test
    public void loopSpansBackwardBranches() {
        InsnTarget head = new InsnTarget();
        InsnTarget top = new InsnTarget();
        // append returns the instruction it was given, which lets the chain be built in one
        // expression; c is the top target.
        Insn c = head.append(Insn.create(VMConstants.opc_aconst_null)).append(top);
        Insn inside = c.append(Insn.create(VMConstants.opc_dup));
        InsnTargetOp back = new InsnTargetOp(VMConstants.opc_goto, top);
        InsnTarget end = new InsnTarget();
        inside.append(back).append(new InsnTargetOp(VMConstants.opc_goto, end)).append(Insn.create(VMConstants.opc_return)).append(end);
        Loop loop = Loop.checkLoops(head);
        assertEquals(1, loop.loopStart);
        assertEquals(2, loop.loopEnd);
        // The loop holds the instructions from top through the backward goto, but not the forward
        // goto that follows it.
        assertTrue(loop.contains(inside) && loop.contains(back));
        assertFalse(loop.contains(back.next()));
        // A lone return has no backward branch, so no loop is reported.
        assertNull(Loop.checkLoops(Insn.create(VMConstants.opc_return)));
    }

    /**
     * Calls that pass arrays out get one annotation per array argument, linked through next.
     */
    @Test
    public void invokeAnnotationForArraysPassedOut() {
        FilterEnv env = new FilterEnv();
        ConstantPool pool = new ConstantPool();
        // The annotations are read from the method reference alone, so the empty pool and
        // environment are enough.
        InvokeAnnotation a = InvokeAnnotation.checkInvoke(pool.addMethodRef("java/lang/System", "arraycopy",
            "(Ljava/lang/Object;ILjava/lang/Object;II)V"), env);
        // whichArg counts stack words back from the last argument. For arraycopy(src, int, dest,
        // int, int), the words from the top are int 0, int 1, dest 2, int 3 and src 4, so src is 4
        // and dest is 2, and each gets its own flag value.
        assertEquals(4, a.whichArg());
        assertEquals(0x40, a.annotateHow());
        assertEquals(2, a.next().whichArg());
        assertEquals(0x80, a.next().annotateHow());
        // A method outside java/lang is annotated the same way. In fill(int[], long, String[]),
        // the String[] is word 0, the long takes words 1 and 2, and the int[] is word 3, which
        // gives the whichArg values 3 and 0.
        a = InvokeAnnotation.checkInvoke(pool.addMethodRef("other/Util", "fill", "([IJ[Ljava/lang/String;)V"), env);
        assertEquals(3, a.whichArg());
        assertEquals(0x440 | 0x28000000, a.annotateHow());
        assertEquals(0, a.next().whichArg());
        assertEquals(0x440 | 0x48000000, a.next().annotateHow());
        // Only the two array arguments are annotated; the long gets none.
        assertNull(a.next().next());
    }
}
