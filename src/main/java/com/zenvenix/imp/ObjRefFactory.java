package com.zenvenix.imp;

/**
 * Makes references: from the slots of raw data, and the null reference.
 */
public class ObjRefFactory {
  private ObjectManager om;

  ObjRefFactory(ObjectManager om) {
    this.om = om;
  }

  public MutatingObjRef createMutating(byte[] data, int offset) {
    // The slot is read through the session's first open database; with none open this throws.
    return new MutatingObjRef(om.database().slotReference(data, offset));
  }

  public ObjectReference getNull() {
    return ObjectReference.NULL;
  }
}
