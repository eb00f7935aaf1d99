/*
 * Holds notes for one field: transient, persistent and indexable flags plus an optional embedded
 * length, tied to the FieldAction given at construction.
 */
package com.zenvenix.filter;

final class FieldNote {
  /**
   * The three flags start false and change only through their setters.
   */
  private boolean noteFieldTransient;
  private boolean noteFieldPersistent;
  private boolean noteFieldIndexable;
  /**
   * Stays null unless a length is set.
   */
  private Integer noteFieldEmbeddedLength;
  private FieldAction theField;

  FieldNote(FieldAction fieldAction) {
    theField = fieldAction;
  }

  FieldAction getFieldAction() {
    return theField;
  }

  Integer getNoteFieldEmbeddedLength() {
    return noteFieldEmbeddedLength;
  }

  boolean getNoteFieldIndexable() {
    return noteFieldIndexable;
  }

  boolean getNoteFieldPersistent() {
    return noteFieldPersistent;
  }

  boolean getNoteFieldTransient() {
    return noteFieldTransient;
  }

  /**
   * Each setter returns this so notes can be chained, as in new
   * FieldNote(a).setNoteFieldPersistent(true).setNoteFieldIndexable(true).
   */
  FieldNote setNoteFieldEmbeddedLength(Integer value) {
    noteFieldEmbeddedLength = value;
    return this;
  }

  FieldNote setNoteFieldIndexable(boolean value) {
    noteFieldIndexable = value;
    return this;
  }

  FieldNote setNoteFieldPersistent(boolean value) {
    noteFieldPersistent = value;
    return this;
  }

  FieldNote setNoteFieldTransient(boolean value) {
    noteFieldTransient = value;
    return this;
  }
}
