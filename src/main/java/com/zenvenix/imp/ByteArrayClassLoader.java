package com.zenvenix.imp;

import java.util.Hashtable;

/**
 * Defines classes made at run time from their bytes, and finds them again by name.
 */
public class ByteArrayClassLoader extends ClassLoader {
  private Hashtable classes = new Hashtable();

  public ByteArrayClassLoader(ClassLoader parent) {
    super(parent);
  }

  public synchronized Class addClass(String className, byte[] classBytes) {
    // Defining the same name twice in this loader fails with a LinkageError.
    Class c = defineClass(className, classBytes, 0, classBytes.length);
    classes.put(className, c);
    return c;
  }

  /**
   * This is reached only after the parent loader could not find the name.
   */
  protected Class findClass(String name) throws ClassNotFoundException {
    Class c = (Class)classes.get(name);
    if (c == null)
      throw new ClassNotFoundException(name);
    return c;
  }
}
