package com.zenvenix.jcpp;

/**
 * The type of fields that hold C++ objects in databases shared with C++ programs. This engine
 * stores no C++ objects.
 */
public class CPlusPlus {
}
