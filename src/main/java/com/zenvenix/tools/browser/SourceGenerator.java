/*
 * Writes a Java source file that declares a public class with the same simple name and package as
 * a given class and one public field per public field of that class. generate builds the file name
 * from the target directory and the simple name, writes the package clause when there is one, and
 * then writes the field lines. formatClass and checkPackage decide whether each field type is
 * printed by simple or fully qualified name. alreadyDone turns later calls into no-ops after one
 * successful write.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.imp.Utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;

/**
 * This class generates the source file.
 */
public class SourceGenerator
{
    Class classType;

    String path;

    boolean alreadyDone = false;

    static final char newLine = '\n';
    /**
     * Indentation prefix put before each field line; tabForward grows it by two spaces.
     */
    String tabString = "";

    SourceGenerator(Class classType, String path) {
	this.classType = classType;
        this.path = path;
    }


    /**
     * Gives the simple name when c is in the generated class's package or in java.lang, and the
     * full name otherwise or when either class has no package. For example, when generating
     * a.b.Foo, a.b.Bar gives "Bar", java.lang.String gives "String" and java.util.Date gives
     * "java.util.Date".
     */
    private String checkPackage(Class c) {

	String cPkgName = getPackageName(classType);
	String ctoPkgName = getPackageName(c);

	if (cPkgName == null || ctoPkgName == null || 
		!(cPkgName.equals(ctoPkgName) || ctoPkgName.equals("java.lang"))) {
	    return c.getName();
	} else {
	    return getClassName(c);
	}
    }

    private static PrintWriter createStream(String fileName) throws IOException {
        return new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
    }


    /**
     * Array types print as the element type, a space, then one "[]" per dimension, so element type
     * E with two dimensions gives "E [][]".
     */
    private String formatClass(Class type) {
	if (type.isArray()) {
	    Class arrayElem = Utilities.getArrayClassElementType(type);
	    int numDims = Utilities.getArrayClassDimensions(type);
	    String elemType = checkPackage(arrayElem) + " ";
	    for (int i = 0; i < numDims; i++) {
		elemType += "[]";
	    }
	    return elemType;
	}
	return checkPackage(type);
    }


    /**
     * Writes out the file.
     */
    void generate()
    {
        if (alreadyDone)
            return;

	String className = getClassName(classType);
	String pkgName = getPackageName(classType);
        String fileName = path + File.separator + className + ".java";

        try {
            PrintWriter wr = createStream(fileName);
            wr.println("/* "+ fileName + " *" + "/");
            wr.println();

            if (pkgName != null) {
                wr.println("package " + pkgName +";");
                wr.println();
            }

            wr.println("public class " + className + " {");
            wr.println();

	    // Class.getFields returns public fields only, inherited ones included.
	    Field[] fields = classType.getFields();
	    int nfields = fields.length;

            tabForward();

	    for (int i = 0; i < nfields; i++) {
	  	Field fld = fields[i];
		wr.println(tabString + "public " + formatClass(fld.getType()) + " " + fld.getName() + ";");
	    }

	    if (nfields > 0) {
		wr.println();
	    }

            wr.println("}");

            wr.close();
        } catch (IOException ioe) {
            System.err.println("Cannot write " + fileName + ": " + ioe);
            return;
        }

        alreadyDone = true;
    }

    private static String getClassName(Class clazz) {

	// Takes the text after the last dot, or the whole name when there is no dot.
	int index = clazz.getName().lastIndexOf(".");
	if (index < 0) {
	    return clazz.getName();
	} else {
	    return clazz.getName().substring(index + 1);
	}
    }

    /**
     * Null for a class without a dot in its name; generate then omits the package clause and
     * checkPackage falls back to the full name.
     */
    private static String getPackageName(Class clazz) {

	int index = clazz.getName().lastIndexOf(".");
	if (index < 0) {
	    return null;
	} else {
	    return clazz.getName().substring(0, index);
	}
    }

    private void tabBackWard() {
	if (tabString.length() < 2) {
	    return;
	}
	tabString = tabString.substring(0, tabString.length() - 2);
    }

    private void tabForward() {
	tabString += "  ";
    }

}
