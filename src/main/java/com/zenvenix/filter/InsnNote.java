package com.zenvenix.filter;

import com.zenvenix.filter.classfile.Insn;

/**
 * Annotation attached to an instruction, recording how the instruction
 * must be treated with regard to fetching, dirtying and evicting the
 * objects and arrays it accesses.  The subclass InsnArgNote is used for
 * annotating stack references which the instruction operates on indirectly.
 * The flag bits are read back through the accessor methods of this class.
 */
class InsnNote implements AnnotationConstants
{
    Insn insn;              // instruction this note is attached to
    int insnFlags;          // annotation flags
    int argWord;            // instruction-specific argument data
    /**
     * -1 means no register has been recorded; only setArgReg changes it.
     */
    int argReg = -1;
    String stackSig;          // signature of the annotated reference
    ClassAction targetClassAction;  // target class if annotation is for an object

    /**
     * The note keeps the given Insn and signature by reference, and the flags are stored exactly
     * as passed.
     */
    InsnNote( Insn insnn, int flgs, int argw, String sig, ClassAction targ )
    {
        insn = insnn;
        insnFlags = flgs;
        stackSig = sig;
        argWord = argw;
        targetClassAction = targ;
    }

    /**
     * Extract an annotation-specific argument word from the annotation.
     * <p>
     * @return      The annotation arg word.
     */
    final int arg() { return argWord; }

    /**
     * Returns a value indicating the type of an array element.
     * @return      The element type bits of the annotation flags.
     */
    final int arrayElementType() { return insnFlags&0x78000000; }

    /**
     * Returns true if the access must check the supplied
     * object for null.
     * @return      True if null check is required, false otherwise.
     */
    final boolean checkNull() { return (insnFlags&0x400)!=0; }

    /**
     * Returns true if the supplied array ref is to be marked dirty.
     * @return      True if is to be dirtied, false otherwise.
     */
    final boolean dirtyArray() { return (insnFlags&0x80)!=0; }

    /**
     * Returns true if the supplied object ref is to be dirtied.
     * @return      True if is to be dirtied, false otherwise.
     */
    final boolean dirtyObject() { return (insnFlags&8)!=0; }

    /**
     * Returns true if the supplied persistent ref is to be dirtied.
     * @return      True if is to be dirtied, false otherwise.
     */
    final boolean dirtyPersistent() { return (insnFlags&0x20)!=0; }

    /**
     * Returns true if "this" is to be dirtied.
     * @return      True if is to be dirtied, false otherwise.
     */
    final boolean dirtyThis() { return (insnFlags&2)!=0; }

    /**
     * Removes dirty annotation from "this".
     */
    final void dontDirtyThis()
    {
        // Clears only bit 0x2, so any fetch or evict marks on "this" stay as they were.
        insnFlags &= ~2;
    }

    /**
     * Removes evict annotation from "this".
     */
    final void dontEvictThis()
    {
        // Clears only bit 0x1000; the persistent evict bit 0x800 is a separate flag and is left
        // set.
        insnFlags &= ~0x1000;
    }

    /**
     * Removes fetch annotation from "this".
     */
    final void dontFetchThis()
    {
        // Clears only bit 0x1; a dirty mark on "this" remains even after its fetch is dropped.
        insnFlags &= ~1;
    }

    /**
     * Returns true if the supplied persistent ref is to be evicted.
     *
     * @return  true if the item is to be evicted as a result of this instruction.
     */
    final boolean evictPersistent() { return (insnFlags&0x800)!=0; }

    /**
     * Returns true if "this" is to be evicted.
     * @return      True if is to be evicted, false otherwise.
     */
    final boolean evictThis() { return (insnFlags&0x1000)!=0; }

    /**
     * Returns true if the supplied array ref is to be fetched before the access.
     * @return      True if is to be fetched, false otherwise.
     */
    final boolean fetchArray() { return (insnFlags&0x40)!=0; }

    /**
     * Returns true if the supplied object ref is to be fetched before the access.
     * @return      True if is to be fetched, false otherwise.
     */
    final boolean fetchObject() { return (insnFlags&4)!=0; }

    /**
     * Returns true if the supplied persistent ref is to be fetched before the access.
     * @return      True if is to be fetched, false otherwise.
     */
    final boolean fetchPersistent() { return (insnFlags&0x10)!=0; }

    /**
     * Returns true if "this" is to be fetched.
     * @return      True if is to be fetched, false otherwise.
     */
    final boolean fetchThis() { return (insnFlags&1)!=0; }

    /**
     * Returns the register recorded for the argument, or -1 if none was set.
     */
    final int getArgReg() { return argReg; }

    /**
     * Returns true if the operation takes place within a loop.
     * @return      True if the instruction is in a loop, false otherwise.
     */
    final boolean inLoop() { return (insnFlags&0x200)!=0; }

    /**
     * Iterator to return next insn note attached to this instruction.
     * <p>
     * @return  Next note attached to this instruction, or null if there are no more.
     */
    InsnNote next()
    {
        // A plain note has no chain; only InsnArgNote overrides this to follow nextNote.
        return null;
    }

    /**
     * Returns true if the annotation is marked as unconditional.
     */
    final boolean unconditional() { return (insnFlags&0x100)!=0; }

    /**
     * Records the register associated with the argument.
     */
    final void setArgReg( int r ){ argReg = r; }

    /**
     * Returns the signature of the annotated reference (which may also
     * be null).
     * @return      String representing the signature, or null.
     */
    final String sig() { return stackSig; }

    /**
     * Null for arg notes and for any note built without a target class.
     */
    final ClassAction targetClassAction() { return targetClassAction; }
}
