package com.zenvenix.filter;

import com.zenvenix.filter.classfile.Insn;

/**
 * Note attached to an instruction to annotate a reference on the stack that the
 * instruction operates on indirectly, as opposed to the operation itself.
 * Notes for the same instruction are chained through nextNote.
 */
class InsnArgNote extends InsnNote
{
    /**
     * Links further arg notes for the same instruction; null ends the chain, and next() walks it
     * from here.
     */
    InsnArgNote nextNote;

    /**
     * Constructor
     * <p>
     * @param insnn  The Insn to which this arg note is to be attached.
     * @param flgs   The annotation flags to be recorded.
     * @param argw   Instruction-specific argument data.
     * @param stackref  The signature of the annotated stack reference.
     * @see		com.zenvenix.filter.InsnNote
     */
    InsnArgNote( Insn insnn, int flgs, int argw, String stackref )
    {
        // Arg notes never carry a target class action, so targetClassAction() is always null for
        // them.
        super( insnn, flgs, argw, stackref, null );
    }

    /**
     * Iterator to return next insn note attached to this instruction.
     * <p>
     * @return  Next note attached to this instruction, or null if there are no more.
     */
    InsnNote next()
    {
        return nextNote;
    }
}
