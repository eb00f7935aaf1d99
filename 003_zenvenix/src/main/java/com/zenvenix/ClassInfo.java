package com.zenvenix;

import java.util.Hashtable;

/**
 * Describes a persistence-capable class to the engine: its persistent fields, declared in the
 * class itself, and how to create a hollow instance. The postprocessor writes a subclass
 * <class>ClassInfo for each persistence-capable class.
 */
public abstract class ClassInfo {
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
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      info = (ClassInfo)Class.forName(className + "ClassInfo", true,
                                      loader != null ? loader : ClassInfo.class.getClassLoader()).newInstance();
    } catch (Exception e) {
      throw new ClassNotRegisteredException("No ClassInfo for " + className + ": " + e);
    }
    registered.put(className, info);
    return info;
  }
}
