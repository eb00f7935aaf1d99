package com.zenvenix.filter;

import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.ExceptionsAttribute;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Enumeration;
import java.util.Vector;

class ClassInfoBuilder implements VMConstants {

	//
	// Our Methods
	//
	private static ClassMethod buildClinit(ConstantPool p, ClassAction a, String infoName, FilterEnv env) {
		AttributeVector attr = new AttributeVector();
		// The static initializer builds the Field array once, when the info class is initialized.
		ClassMethod clinit = new ClassMethod( ACC_STATIC, p.addUtf8("<clinit>"), p.addUtf8("()V"), attr);
		InsnTarget start = new InsnTarget();
		// Add instructions to do the actual work of initializing
		// the static field array
		Insn c = start;
		// Collect the persistent fields
		Vector persistentFields = new Vector();
		// Only persistent fields get array slots, and slot i follows the order fieldActions
		// enumerates them.
		Enumeration e = a.fieldActions();
		while (e.hasMoreElements()) {
			FieldAction fa = (FieldAction)e.nextElement();
			if (fa.isPersistent())
				persistentFields.addElement(fa);
		}
		// First, push the number of persistent fields
		c = c.append(InsnUtils.integerConstant(persistentFields.size(), p));
		// New array instruction with parameter
		c = c.append(Insn.create(opc_anewarray, p.addClass("com/zenvenix/Field")));
		// Generate array initializer
		for (int i=0; i<persistentFields.size(); i++) {
			FieldAction fa = (FieldAction)persistentFields.elementAt(i);
			String fieldName = fa.fieldName();
			String createMethod = fa.createMethod();
			String createMethodSig = fa.createMethodSig();
			String fieldClassName = fa.fieldClassName();
			int nDims = fa.nDims();
			// Duplicate the array reference
			c = c.append(Insn.create(opc_dup));
			// Set the array index
			c = c.append(InsnUtils.integerConstant(i, p));
			// First parameter of the create method is the field name
			c = c.append(Insn.create(opc_ldc, p.addString(fieldName)));
			// Next parameter is the Class of the persistent field
			if ((fieldClassName != null) && !fieldClassName.equals("java/lang/String")) {
				// The class argument goes in user-class form and is skipped for null or String
				// fields, so createMethodSig must match exactly the arguments pushed here.
				c = c.append(Insn.create(opc_ldc, p.addString(ClassControl.userClassFromVMClass(fieldClassName))));
			}
			// Finally, parameter is number of array dimensions
			if (nDims > 0) {
				// The dimension count is pushed only for array fields; with nDims of 0 the create
				// method takes no int argument.
				c = c.append(InsnUtils.integerConstant(nDims, p));
			}
			// Call the create method
			c = c.append(Insn.create(opc_invokestatic, p.addMethodRef("com/zenvenix/Field",createMethod,createMethodSig)));

			// makeIndexable returns the Field, so the result stays on the stack for aastore.
			if (fa.isIndexable()) {
				c = c.append(Insn.create(opc_invokevirtual,p.addMethodRef("com/zenvenix/Field","makeIndexable","()Lcom/zenvenix/Field;")));
			}

			// Is embedded?
			if (fa.isEmbeddable()) {
				// Only strings permitted
				if (!"java/lang/String".equals(fieldClassName)) {
					// Only String fields can be embedded; any other type stops generation with
					// FilterError.
					throw new FilterError("Unknown embedded field type:" + fieldClassName);
				}
				// Invoke makeEmbedded with provided argument
				int len = fa.embeddedLength();
				env.message("Embedded string field: " + fieldName + "[" + len + "]");
				c = c.append(InsnUtils.integerConstant(len, p));
				c = c.append(Insn.create(opc_invokevirtual,p.addMethodRef("com/zenvenix/Field","makeEmbedded","(I)Lcom/zenvenix/Field;")));
			}
			// Finish the sequence by storing the value into the array
			c = c.append(Insn.create(opc_aastore));
		}
		// Set the static field
		c = c.append(Insn.create(opc_putstatic, p.addFieldRef(infoName, "fields", "[Lcom/zenvenix/Field;")));
		// Finish off the code
		c = c.append(Insn.create(opc_return));

		// Max stack 6 is the deepest point of one array entry: array, duplicated array, index,
		// field name, class name and dimension count. The makeEmbedded path peaks at 5 (array,
		// array, index, Field, length).
		attr.addElement(new CodeAttribute(p.addUtf8("Code"), 6, 3, start, new ExceptionTable(), new AttributeVector()));
		return clinit;
	}

	private static ClassMethod buildCreateMethod(ConstantPool p, ClassAction a, boolean inst, String name, String sig) {
		AttributeVector attr = new AttributeVector();
		ClassMethod init = new ClassMethod( ACC_PUBLIC, p.addUtf8(name),p.addUtf8(sig),attr);
		InsnTarget i = new InsnTarget();
		Insn c = i;
		// Generate code to create the persistent object
		if (inst) {
			// Invoke contructor on new object
			c = c.append(Insn.create(opc_new,p.addClass(a.className())));
			// The new object receives this ClassInfo as its only constructor argument.
			c = c.append(Insn.create(opc_dup)).append(Insn.create(opc_aload_0));	// Duplicate, load new object and ClassInfo as arguments
			c = c.append(Insn.create(opc_invokespecial, p.addMethodRef(a.className(),"<init>","(Lcom/zenvenix/ClassInfo;)V")));	// Call constructor
			c = c.append(Insn.create(opc_areturn));		// Return instance on stack top
		} else {
			// Return null
			c = c.append(Insn.create(opc_aconst_null)).append(Insn.create(opc_areturn));
		}
		// The instantiable path needs 3 stack slots (new object, its duplicate, this); the null
		// path needs 1. The single local is this.
		attr.addElement(new CodeAttribute(p.addUtf8("Code"), inst ? 3 : 1, 1, i, new ExceptionTable(), new AttributeVector()));
		return init;
	}

	private static ClassMethod buildGetClassDescriptor(ConstantPool p, ClassAction a) {
		AttributeVector attr = new AttributeVector();
		ClassMethod m = new ClassMethod( ACC_PUBLIC, p.addUtf8("getClassDescriptor"), p.addUtf8("()Ljava/lang/Class;"), attr);
		InsnTarget i = new InsnTarget();
		Insn c = i;
		// generate code to return the class descriptor, i.e Class.forName(className);
		c = c.append(Insn.create(opc_ldc,p.addString(a.userClassName())));
		// Class.forName can throw ClassNotFoundException, so the method declares it in an
		// Exceptions attribute.
		c = c.append(Insn.create(opc_invokestatic, p.addMethodRef("java/lang/Class","forName","(Ljava/lang/String;)Ljava/lang/Class;")));
		c = c.append(Insn.create(opc_areturn));
		attr.addElement(new CodeAttribute(p.addUtf8("Code"), 1, 1, i, new ExceptionTable(), new AttributeVector()));
		// Generate exceptions attribute
		attr.addElement(new ExceptionsAttribute(p.addUtf8("Exceptions"), p.addClass("java/lang/ClassNotFoundException")));
		return m;
	}

	private static ClassMethod buildGetFields(ConstantPool p, ClassAction a, String infoName) {
		AttributeVector attr = new AttributeVector();
		ClassMethod m = new ClassMethod( ACC_PUBLIC, p.addUtf8("getFields"), p.addUtf8("()[Lcom/zenvenix/Field;"), attr);
		InsnTarget i = new InsnTarget();
		Insn c = i;
		// Generate code to create array of Field objects. Simply return
		// the contents of the generated static array
		c = c.append(Insn.create(opc_getstatic, p.addFieldRef(infoName, "fields", "[Lcom/zenvenix/Field;")));
		// Every call returns the same static array, not a copy.
		c = c.append(Insn.create(opc_areturn));
		attr.addElement(new CodeAttribute(p.addUtf8("Code"), 1, 1, i, new ExceptionTable(), new AttributeVector()));
		return m;
	}

	private static ClassMethod buildInit(ConstantPool p, ClassAction a) {
		AttributeVector attr = new AttributeVector();
		ClassMethod init = new ClassMethod( ACC_PUBLIC, p.addUtf8("<init>"), p.addUtf8("()V"), attr);
		InsnTarget i = new InsnTarget();
		Insn c = i;
		// Generate code:
		c = c.append(Insn.create(opc_aload_0));
		// Make the super() call to ClassInfo
		c = c.append(Insn.create(opc_invokespecial, p.addMethodRef("com/zenvenix/ClassInfo", "<init>","()V")));
		c = c.append(Insn.create(opc_return));
		attr.addElement(new CodeAttribute(p.addUtf8("Code"),1,1,i,new ExceptionTable(), new AttributeVector()));
		return init;
	}

	//
	// Shared Method
	//
	static ClassFile makeClassInfo(ClassAction a, String infoName, FilterEnv env) {
		ClassFile c = new ClassFile(infoName, "com/zenvenix/ClassInfo");
		c.setAccessFlags(ACC_PUBLIC | ACC_FINAL);
		ConstantPool p = c.pool();
		// The single private static array is filled by the static initializer and read by
		// getFields.
		c.addField(new ClassField(ACC_PRIVATE|ACC_STATIC, p.addUtf8("fields"),p.addUtf8("[Lcom/zenvenix/Field;"), new AttributeVector()));
		// When the class is not instantiable, create returns null.
		c.addMethod(buildCreateMethod(p, a, a.isInstantiable(), "create","()Lcom/zenvenix/IPersistent;"));
		c.addMethod(buildGetClassDescriptor(p, a));
		c.addMethod(buildGetFields(p, a, infoName));
		c.addMethod(buildInit(p, a));
		c.addMethod(buildClinit(p, a, infoName, env));
		c.attributes().addElement(new SourceFileAttribute(p.addUtf8("SourceFile"), p.addUtf8("Generated.java")));
		return c;
	}

}
