package com.zenvenix.imp;

/**
 * Implemented by the Java views of C++ objects. This engine stores no C++ objects.
 */
public interface ICPlusPlus {
}
