package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstClass;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.ByteArrayClassLoader;
import com.zenvenix.imp.Utilities;

import java.io.IOException;

/**
 * Each instance builds at most one class or interface. Parsing state lives in position and
 * classFile.
 */
public class ClassBuilder implements VMConstants {
  // Builds stand-in classes for schema classes that cannot be found,
  // from the description in the database schema string.
  final String schemaString;
  final String className;
  int position = 0;
  ClassFile classFile;
  private ByteArrayClassLoader classLoader;
  private ClassBuilder( String schemaString, String className ) {
    this.schemaString = schemaString;
    this.className = className;
    classLoader = Utilities.getClassLoader();
  }
  private void addField(String fieldType, String fieldName, int arrayDepth) {
    // An array element name is first turned into the array class name, then into a signature.
    if (arrayDepth > 0) fieldType = Utilities.makeArrayClassName(fieldType, arrayDepth);
    doAddField( Utilities.getClassNameSignature(fieldType), fieldName, arrayDepth);
  }

  /**
   * Returns null when the class entry is absent, the base class can neither load nor be built, or
   * the bytes cannot be produced. Otherwise the class is defined through the shared byte-array
   * loader.
   */
  private Class buildClass() {
    // If we have already built a class, we won't build another one.
    if (position > 0) return null;

    // Find the class entry in the schema string: 'C', the class name and ';'.
    int entryPosition = schemaString.indexOf("C" + className + ";");
    if (entryPosition < 0) return null;

    // we have to check if this derives from a base class, and if so, if that base 
    // class is still around or not.
 
    entryPosition += className.length();
    // For className "a.B" found at index 10: 'C' is at 10, the name at 11-13 and ';' at 14, so
    // entryPosition becomes 16.
    entryPosition += 3;  // skip the C, the ; and the character after it

    String fullBaseClassName = "com.zenvenix.util.DynamicPersistent";
    boolean persistentAssignable = true;
    // 'B' introduces a base class name ending in ';'. That base must load or be buildable first;
    // otherwise nothing is built.
    if (schemaString.charAt(entryPosition) == 'B') {
      int next = schemaString.indexOf(";",entryPosition);
      String baseClassName = schemaString.substring(entryPosition+1, next);
      Class baseClass=null;
      try {
	baseClass = findClass(baseClassName);
      }
      catch (ClassNotFoundException e) {
	baseClass = null;
      }
      if (baseClass==null) return null; // don't rebuild if base class is not around yet.
      // Check if we can cast the baseClass as an IPersistent...
      fullBaseClassName = baseClassName;
      // IPersistent is added below only when the base does not already implement it. With no base,
      // DynamicPersistent is the superclass and the interface is always added.
      persistentAssignable = !com.zenvenix.IPersistent.class.isAssignableFrom(baseClass);
    }

    
    classFile = new ClassFile( Utilities.getClassVMName(className),
			       Utilities.getClassVMName(fullBaseClassName) );
    ConstantPool pool = classFile.pool();
    classFile.setAccessFlags( ACC_PUBLIC );

    ConstClass interfaceClass = pool.addClass( "java/io/Serializable" );
    classFile.addInterface( interfaceClass );
    // Every built class gets a public ClassInfo constructor that forwards to the superclass, so
    // the superclass must declare the same constructor.
    createHollowConstructor( classFile );
 
    if (persistentAssignable) {
      interfaceClass = pool.addClass( "com/zenvenix/IPersistent" );
      classFile.addInterface( interfaceClass );
    }

    position = entryPosition;
    if (!fullBaseClassName.equals("com.zenvenix.util.DynamicPersistent")) {
	// Skips 'B', the base name and its ';', which leaves position at the first field entry.
	position += fullBaseClassName.length() + 2;
    }
    // Fields are read until the closing '}' or until handleType meets a type it does not
    // recognise. Fields after such a type are left out.
    while (findNextField()) {
      // this handles a field and returns true or false.
    }

    byte[] b = getClassFileBytes();
    if (b == null) return null;
    return (classLoader.addClass(className, b));
  }

  private Class buildInterface() {
    // if an interface can't be found, this tries to build a fake one
    classFile = new ClassFile( Utilities.getClassVMName(className),
			       Utilities.getClassVMName("java.lang.Object"));
    classFile.setAccessFlags( ACC_PUBLIC | ACC_INTERFACE );

    byte [] b =getClassFileBytes();
    return classLoader.addClass(className,b );
  }

  /**
   * Emits public <init>(ClassInfo) as aload_0, aload_1, invokespecial super.<init>(ClassInfo),
   * return. Two stack slots and two locals cover this and the argument.
   */
  public static void createHollowConstructor( ClassFile file ) {
      ConstantPool cp = file.pool();
      AttributeVector atrs = new AttributeVector();
      ClassMethod meth = new ClassMethod(
	  ACC_PUBLIC,
	  cp.addUtf8("<init>"),
	  cp.addUtf8("(Lcom/zenvenix/ClassInfo;)V"),
	  atrs
      );
      Insn insn = new InsnTarget();
      int maxStack = 2;
      Insn lastInsn = insn;
      ConstClass sc = file.superName();
      lastInsn = lastInsn.append(Insn.create(opc_aload_0));
      lastInsn = lastInsn.append(Insn.create(43));   // aload_1
      lastInsn = lastInsn.append(
	  Insn.create(opc_invokespecial,
	      cp.addMethodRef(sc.asString(), "<init>", "(Lcom/zenvenix/ClassInfo;)V")));
      lastInsn = lastInsn.append(Insn.create(opc_return));
      atrs.addElement(new CodeAttribute(
	  cp.addUtf8("Code"),
	  maxStack,
	  2,
	  insn,
	  new ExceptionTable(),
	  new AttributeVector()
      ));
      file.addMethod(meth);
  }

  private void doAddField(String fieldType, String fieldName, int arrayDepth) {
    // fieldType is already a signature here

    ConstantPool pool = classFile.pool();
    classFile.addField(new ClassField(ACC_PUBLIC,
				      pool.addUtf8(fieldName),
				      pool.addUtf8(fieldType),
			       new AttributeVector()));
  }

  /**
   * Every class named in the database schema is loaded, or built when missing. Names that neither
   * load nor build are skipped silently.
   */
  public static void findAllClasses(Database d)
  {
    com.zenvenix.imp.Database impDB = (com.zenvenix.imp.Database)d;
    String [] classNameList = impDB.serverGetSchemaClasses();
    int len = classNameList.length;

    for(int i = 0; i < len; i++)
      {		
        try {
	  findClass(classNameList[i], d);
        } 
        catch (ClassNotFoundException e) {
        }
      }
  }

  /**
   * Reuses this builder's schema string. When that string is null, no build is tried and the
   * original ClassNotFoundException is rethrown.
   */
  private Class findClass(String className) throws ClassNotFoundException
  {
    Class cls = null;
    try
      {
	cls = Utilities.findClass(className);
      }
    catch(ClassNotFoundException ex)
      {
	if(this.schemaString != null)
	  {
	    cls = (new ClassBuilder(schemaString, className)).buildClass();
	  }

	if(cls == null)
	  throw ex;
      }
    return cls;
  }

  /**
   * The schema string is fetched from the server only after normal lookup fails.
   */
  public static Class findClass(String className, Database db) throws ClassNotFoundException
  {
    Class cls = null;
    try
      {
	cls = Utilities.findClass(className);
      }
    catch(ClassNotFoundException ex)
      {
	com.zenvenix.imp.Database impDB = (com.zenvenix.imp.Database)db;
	String schemaString = impDB.serverGetSchemaString();
	if(schemaString != null)
	  {
	    cls = (new ClassBuilder(schemaString, className)).buildClass();
	  }
	if(cls == null)
	  throw ex;
      }
    return cls;
  }

  /**
   * Returns null when the interface cannot be loaded and there is no schema string. Otherwise
   * buildInterface defines an empty public interface.
   */
  private Class findInterface(String className)
  {
    // look the interface up and if it isn't found, then 
    // build the thing from scratch.

    Class cls = null;

    try {
      cls =  Utilities.findClass(className);
    }
    catch (ClassNotFoundException e) {
      if (schemaString != null) {
	cls = (new ClassBuilder(schemaString,className)).buildInterface();
      }
    }
    return cls;
  }

  private boolean findNextField() {
    // if the next character closes the class entry, there are no more fields.

    // otherwise take the field name up to the next ; and let handleType
    // read the type that follows it.
    char check = schemaString.charAt(position);
    // An entry is one marker character, the field name and ';', followed by the type code that
    // handleType reads.
    if (check == '}') return false;
    
    position++;    
    int end = schemaString.indexOf(";",position);
    String nextField = schemaString.substring(position, end);
    // we have to increment the position, so that field names are not returned.

    position += nextField.length() + 1;
    return handleType(nextField, 0);
  }

  /**
   * Returns null if the class file cannot be written out; buildClass then builds nothing.
   */
  private byte[] getClassFileBytes() {
    byte[] retval = null;
    try {
      retval = classFile.getBytes();
    }
    catch (IOException e) {
    }
    return retval;
  }

  private boolean handleType( String thisField, int arrayDepth ) {

    // increments the position by an appropriate ammount
    // and adds a field.. 

    char base = schemaString.charAt(position);
    // 'L' is read as an int field, the same as 'f'.
    if (base == 'L') base = 'f';  

    // Lowercase codes take one character each and map to primitive types, for example 'h' to long
    // and 'k' to boolean.
    if (Character.isLowerCase(base)) {
      switch (base) {

      case 'd' :
        position++;
        addField( short.class.getName(), thisField, arrayDepth);
        return true;
      case 'f' :
        position++;
        addField( int.class.getName(), thisField, arrayDepth);
        return true;
      case 'h' :
        position++;
        addField( long.class.getName(), thisField, arrayDepth);
        return true;
      case 'n' :
        position++;
        addField( double.class.getName(), thisField, arrayDepth);
        return true;
      case 'm' :
        position++;
        addField( float.class.getName(), thisField, arrayDepth);
        return true;
      case 'k' :
        position++;
        addField( boolean.class.getName(), thisField, arrayDepth);
        return true;
      case 'l' :
        position++;
        addField( char.class.getName(), thisField, arrayDepth);
        return true;
      case 'b' :
        position++;
        addField( byte.class.getName(), thisField, arrayDepth);
        return true;
      }
    }

    // "[]o" is checked before the codes below. It takes three characters and becomes a String
    // field.
    if (schemaString.regionMatches(position, "[]o", 0, 3)) {
      position += 3;
      addField("java.lang.String", thisField, arrayDepth);
      return true;
    }
    else if ( base == 'T' || base == 'S' ) {
      // 'T' and 'S' are followed by a class name ending in ';'. Position ends just past that ';'.
      int next = schemaString.indexOf(";",++position);
      String className = schemaString.substring(position, next);
      // for 'S' the named type is an interface; make sure it exists.

      if (base=='S')  findInterface(className);
      position += className.length() + 1;

      addField( className, thisField, arrayDepth);
      return true;
    }

    // 'O' is a java.lang.Object field
    else if (base == 'O') {
      position++;
      addField("java.lang.Object", thisField, arrayDepth);
      return true;
    }
    else if (base == 'P') {
      position++;
      addField("com.zenvenix.Persistent", thisField, arrayDepth);
      return true;
    }
    else if (base == 'W') {
      // 'W' followed by a lowercase code gives the boxed type of that primitive. Any other code
      // skips only the 'W' and ends field parsing.
      char c = schemaString.charAt(position+1);
      if (c == 'k') {
        position += 2;
        addField("java.lang.Boolean", thisField, arrayDepth);
        return true;
      }
      else if (c == 'b') {
        position += 2;
        addField("java.lang.Byte", thisField, arrayDepth);
        return true;
      }
      else if (c == 'd') {
        position += 2;
        addField("java.lang.Short", thisField, arrayDepth);
        return true;
      }
      else if (c == 'l') {
        position += 2;
        addField("java.lang.Character", thisField, arrayDepth);
        return true;
      }
      else if (c == 'f') {
        position += 2;
        addField("java.lang.Integer", thisField, arrayDepth);
        return true;
      }
      else if (c == 'm') {
        position += 2;
        addField("java.lang.Float", thisField, arrayDepth);
        return true;
      }
      else {
        position++;
        return false;
      }
    }
    else if (base == 'Q') {
      // 'Q' takes two characters and becomes a CPlusPlus field.
      position += 2;
      addField("com.zenvenix.jcpp.CPlusPlus", thisField, arrayDepth);
      return true;
    }
    else if (base=='[') {
      // count the array depth, then handle the element type
      int depth = 0;
      while (schemaString.charAt(position) == '[') {
	// each array level takes two characters
	depth++;
	position += 2;
      }
      // The depth counted here replaces the arrayDepth passed in. Two levels advance position by
      // 4, and an 'f' after them gives an int[][] field.
      return handleType(thisField, depth);
    }
    else {
      // Any other code adds no field and stops the field loop in buildClass.
      return false;
    }
  }
}
