package com.zenvenix.imp;

/**
 * A reference read from a slot of raw data; it equals the reference of the object it names.
 */
public class MutatingObjRef extends ObjectReference {
  MutatingObjRef(ObjectReference ref) {
    super(ref.database, ref.oid, ref.typeCode, ref.elementCount);
    // The four-argument constructor leaves value unset, so an immediate's wrapper is copied here.
    value = ref.value;
  }
}
