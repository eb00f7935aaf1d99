package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Describes a persistence-capable class to the engine: its persistent fields, declared in the
 * class itself, and how to create a hollow instance. The postprocessor writes a subclass
 * <class>ClassInfo for each persistence-capable class; any other persistence-capable class is
 * described from its declared fields.
 */
public abstract class ClassInfo {
  /**
   * The table is keyed by class name and shared by every lookup through get and register.
   */
  private static Hashtable registered = new Hashtable();

  protected ClassInfo() {
  }

  /**
   * Returns a new instance made with the class's (ClassInfo) constructor, or null for a class that
   * cannot be instantiated.
   */
  public abstract IPersistent create();

  public abstract Class getClassDescriptor() throws ClassNotFoundException;

  /**
   * The persistent fields the class declares, in the order of their field numbers.
   */
  public abstract Field[] getFields();

  public static void register(ClassInfo classInfo) {
    try {
      // A later registration under the same name replaces the earlier one.
      registered.put(classInfo.getClassDescriptor().getName(), classInfo);
    } catch (ClassNotFoundException e) {
      throw new ClassNotRegisteredException(e.getMessage());
    }
  }

  /**
   * Returns the registered info of a class, or loads and registers its generated
   * <class>ClassInfo.
   */
  public static ClassInfo get(String className) {
    ClassInfo info = (ClassInfo)registered.get(className);
    if (info != null)
      return info;
    Class c;
    try {
      c = Utilities.findClass(className);
    } catch (ClassNotFoundException e) {
      throw new ClassNotRegisteredException("Class " + className + " not found");
    }
    // An interface passes this check even when it does not extend IPersistent.
    if (!IPersistent.class.isAssignableFrom(c) && !c.isInterface())
      throw new ClassNotRegisteredException("Class " + className + " is not persistence-capable");
    try {
      // The generated class is loaded through the persistence-capable class's own class loader.
      info = (ClassInfo)Class.forName(className + "ClassInfo", true, c.getClassLoader()).newInstance();
    } catch (Exception e) {
      // Any failure here, not just a missing class, falls back to reflection.
      info = new Reflected(c);
    }
    // The result is cached, so later lookups of this name skip class loading.
    registered.put(className, info);
    return info;
  }

  /**
   * The info of a persistence-capable class that has no generated one: its declared non-static,
   * non-transient fields. An interface has none.
   */
  static class Reflected extends ClassInfo {
    private Class c;
    private Field[] fields;

    Reflected(Class c) {
      this.c = c;
      Vector v = new Vector();
      // getDeclaredFields lists only fields declared in c, not inherited ones, and in no
      // guaranteed order.
      java.lang.reflect.Field[] declared = c.isInterface() ? new java.lang.reflect.Field[0] : c.getDeclaredFields();
      for (int i = 0; i < declared.length; i++) {
        int m = declared[i].getModifiers();
        if (!Modifier.isStatic(m) && !Modifier.isTransient(m))
          v.addElement(field(declared[i].getName(), declared[i].getType()));
      }
      fields = (Field[])v.toArray(new Field[v.size()]);
    }

    static Field field(String name, Class type) {
      int dims = Utilities.getArrayClassDimensions(type);
      Class element = Utilities.getArrayClassElementType(type);
      int code = Field.typeCode(element.getName());
      if (code == 0)
        code = element.isInterface() ? 13 : 12;
      if (dims > 0)
        return new ArrayField(name, code, code >= 12 ? element.getName() : null, dims);
      return code >= 12 ? new ClassField(name, code, element.getName()) : new Field(name, code);
    }

    public IPersistent create() {
      // An interface or abstract class yields null instead of an exception.
      if (c.isInterface() || Modifier.isAbstract(c.getModifiers()))
        return null;
      try {
        // A public constructor taking ClassInfo is preferred and receives this info.
        return (IPersistent)c.getConstructor(new Class[] { ClassInfo.class }).newInstance(new Object[] { this });
      } catch (NoSuchMethodException e) {
        try {
          Constructor k = c.getDeclaredConstructor(new Class[0]);
          // setAccessible lets a private no-argument constructor be used.
          k.setAccessible(true);
          return (IPersistent)k.newInstance(new Object[0]);
        } catch (Exception x) {
          throw new ClassNotRegisteredException("Cannot create " + c.getName() + ": " + x);
        }
      } catch (Exception e) {
        throw new ClassNotRegisteredException("Cannot create " + c.getName() + ": " + e);
      }
    }

    public Class getClassDescriptor() {
      return c;
    }

    public Field[] getFields() {
      return fields;
    }
  }
}
