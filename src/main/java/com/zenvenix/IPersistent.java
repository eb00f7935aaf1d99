package com.zenvenix;

/**
 * Implemented by every persistence-capable class: the engine stores instances of such classes
 * field by field, as their ClassInfo describes them.
 */
public interface IPersistent {
}
