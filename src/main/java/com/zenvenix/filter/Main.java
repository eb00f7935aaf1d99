/*
 * Parses the command line, reads every class from the inputs into one shared FilterEnv, checks
 * each -pc name against them, then writes a ClassInfo class per persistence-capable class and, if
 * asked, a type summary. All inputs must be read before any class is processed, because field
 * actions look up field types among the read classes. Field options are marked as classes are
 * processed, so unmatched ones are reported last. Zip files opened while reading are closed at the
 * end on every path.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.util.FilePath;
import com.zenvenix.filter.util.ZipFileRegistry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The class postprocessor's start: writes a ClassInfo class for each persistence-capable class,
 * and a PersistentTypeSummary listing them.
 * <pre>
 * Main -dest DIR -pc a.b.C ... [-summary a.b.Types] [-include x.y.OtherSummary]...
 *      [-transient|-persistent|-indexable a.b.C.f] [-embedded a.b.C.f=N] [-v] INPUT...
 * </pre>
 * INPUT is a class directory, a .class file or a jar.
 */
public class Main
{
    private static final String usage = "Usage: Main -dest DIR -pc a.b.C ... [-summary a.b.Types] "
        + "[-include x.y.OtherSummary]... [-transient|-persistent|-indexable a.b.C.f] "
        + "[-embedded a.b.C.f=N] [-v] INPUT...";

    public static void main(String[] args)
    {
        // The exit status is run's result, so a usage error (2) can be told from a processing
        // error (1).
        System.exit(run(args));
    }

    /**
     * Returns 0 when all went well, 1 after an error, 2 after a usage error.
     */
    static int run(String[] args)
    {
        FilterEnv env = new FilterEnv();
        Vector pcNames = new Vector();
        Vector includes = new Vector();
        Vector inputs = new Vector();
        String dest = null;
        String summary = null;
        try {
            // Arguments without a dash are inputs wherever they appear; -v takes no value, and
            // every other option consumes the next argument.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (!arg.startsWith("-")) {
                    inputs.addElement(arg);
                    continue;
                }
                if (arg.equals("-v")) {
                    env.verbose = true;
                    continue;
                }
                // An option given last has no value to take, so it is a usage error.
                if (i + 1 == args.length)
                    throw new IllegalArgumentException(arg + " needs a value");
                String value = args[++i];
                if (arg.equals("-dest"))
                    dest = value;
                else if (arg.equals("-pc"))
                    pcNames.addElement(value);
                else if (arg.equals("-summary"))
                    summary = value;
                else if (arg.equals("-include"))
                    includes.addElement(value);
                else if (arg.equals("-transient"))
                    env.transientFields.addField(fieldOption(arg, value));
                else if (arg.equals("-persistent"))
                    env.persistentFields.addField(fieldOption(arg, value));
                else if (arg.equals("-indexable"))
                    env.indexableFields.addField(fieldOption(arg, value));
                else if (arg.equals("-embedded")) {
                    // For a.b.C.f=8, eq is 7, the field is a.b.C.f and the length 8. Without '='
                    // the field part is empty and fieldOption rejects it. A non-numeric length
                    // throws NumberFormatException, an IllegalArgumentException, so it also ends
                    // as a usage error.
                    int eq = value.indexOf('=');
                    String field = fieldOption(arg, eq < 0 ? "" : value.substring(0, eq));
                    env.embeddedFields.addField(field);
                    env.embeddedFields.associateValue(field, Integer.valueOf(value.substring(eq + 1)));
                } else
                    throw new IllegalArgumentException("unknown option " + arg);
            }
            // Checked after the loop, so options may come in any order.
            if (dest == null || pcNames.isEmpty() || inputs.isEmpty())
                throw new IllegalArgumentException("-dest, -pc and an input are required");
        } catch (IllegalArgumentException e) {
            // Every parsing error lands here and returns 2 before any input is read.
            System.err.println(e.getMessage());
            System.err.println(usage);
            return 2;
        }

        int status = 0;
        try {
            // A later class of the same VM name replaces an earlier one in env.classes.
            for (int i = 0; i < inputs.size(); i++)
                readInput(new File(FilePath.canonicalize(new File((String)inputs.elementAt(i)))), env);
            // All -pc names are registered before any ClassAction is built, so persistAware sees
            // the full set. A name missing from the inputs, or naming an interface, stops the run.
            for (int i = 0; i < pcNames.size(); i++) {
                String vmName = ClassControl.vmClassFromUserClass((String)pcNames.elementAt(i));
                ClassControl control = env.findClass(vmName);
                if (control == null || control.isInterface())
                    throw new FilterError("Class " + pcNames.elementAt(i) + " is not a class among the inputs");
                env.persistenceCapable.put(vmName, control);
            }
            File destDir = new File(FilePath.canonicalize(new File(dest)));
            // A FilterError in one class is reported and sets status 1, but the remaining classes
            // are still written.
            for (int i = 0; i < pcNames.size(); i++) {
                String vmName = ClassControl.vmClassFromUserClass((String)pcNames.elementAt(i));
                try {
                    ClassAction action = new ClassAction(env.findClass(vmName), env);
                    // a/b/C gives a/b/CClassInfo, the name ClassInfo.get loads at run time.
                    write(destDir, ClassInfoBuilder.makeClassInfo(action, vmName + "ClassInfo", env), vmName + "ClassInfo", env);
                } catch (FilterError e) {
                    System.err.println("Error: " + pcNames.elementAt(i) + ": " + e.getMessage());
                    status = 1;
                }
            }
            if (summary != null) {
                String vmName = ClassControl.vmClassFromUserClass(summary);
                write(destDir, TypeSummaryBuilder.makeTypeSummary(vmName, pcNames, includes, env), vmName, env);
            }
            // Maps and option names pair by index; an entry still unmarked matched no processed
            // field and only draws a warning.
            FieldMap[] maps = { env.transientFields, env.persistentFields, env.indexableFields, env.embeddedFields };
            String[] options = { "-transient", "-persistent", "-indexable", "-embedded" };
            for (int m = 0; m < maps.length; m++)
                for (FieldMap.Enumerator e = maps[m].entries(); e.hasMoreElements(); e.nextField())
                    if (!e.isMarked())
                        env.warning(options[m] + " " + e.userFieldName() + " matched no field");
        } catch (FilterError e) {
            System.err.println("Error: " + e.getMessage());
            status = 1;
        } catch (IOException e) {
            System.err.println("Error: " + e);
            status = 1;
        } finally {
            // A failure to close one zip is ignored so the rest still get closed.
            for (Enumeration e = ZipFileRegistry.zipFiles(); e.hasMoreElements(); )
                try {
                    ((ZipFile)e.nextElement()).close();
                } catch (IOException ignored) {
                }
        }
        return status;
    }

    /**
     * A field option's value must name a class and a field: a.b.C.f.
     */
    private static String fieldOption(String option, String value)
    {
        // The value needs a dot after its first character: a.b.C.f and C.f pass, f and .f fail.
        if (value.lastIndexOf('.') <= 0)
            throw new IllegalArgumentException(option + " takes a.b.C.field, not " + value);
        return value;
    }

    private static void readInput(File input, FilterEnv env) throws IOException
    {
        // Directories are walked recursively through subdirectories and .class files; any other
        // existing file is read as a zip or jar.
        if (input.isDirectory()) {
            String[] names = input.list();
            for (int i = 0; i < names.length; i++) {
                File f = new File(input, names[i]);
                if (f.isDirectory() || names[i].endsWith(".class"))
                    readInput(f, env);
            }
        } else if (input.getName().endsWith(".class")) {
            readClass(new FileInputStream(input), env);
        } else if (input.isFile()) {
            // The zip stays open after this method returns; run closes the files ZipFileRegistry
            // lists.
            ZipFile zip = ZipFileRegistry.openZipFile(input);
            for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry)e.nextElement();
                if (entry.getName().endsWith(".class"))
                    readClass(zip.getInputStream(entry), env);
            }
        } else
            throw new FilterError("Input not found: " + FilePath.getAbsolutePath(input));
    }

    private static void readClass(InputStream in, FilterEnv env) throws IOException
    {
        try {
            // The stream is closed even when parsing throws; for a zip entry this leaves the zip
            // itself open.
            ClassControl control = new ClassControl(ClassFile.read(new DataInputStream(new BufferedInputStream(in))));
            env.classes.put(control.className(), control);
        } finally {
            in.close();
        }
    }

    private static void write(File destDir, ClassFile classFile, String vmName, FilterEnv env) throws IOException
    {
        // Slashes become path separators, so a/b/CClassInfo lands in destDir/a/b/CClassInfo.class;
        // mkdirs creates missing package directories.
        File out = new File(destDir, vmName.replace('/', File.separatorChar) + ".class");
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        try {
            // The stream is closed even if writing fails, and the message follows only a
            // successful write.
            stream.write(classFile.getBytes());
        } finally {
            stream.close();
        }
        env.message("Wrote " + FilePath.getAbsolutePath(out));
    }
}
