/*
 * Finds the span of offsets covered by backward branches as a single Loop, which contains then
 * uses to test instructions.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTargetOp;

class Loop
{
    int loopStart;
    int loopEnd;

    Loop( int s, int e )
    {
        loopStart = s;
        loopEnd = e;
    }

    static Loop checkLoops( Insn in )
    {
        int min = 999999;
        int max = 0;
        while ( in!=null )
        {
            if ( in instanceof InsnTargetOp )
            {
                InsnTargetOp x = (InsnTargetOp)in;
                // A branch whose target comes before it is backward. min keeps the earliest target
                // and max the latest such branch, so a branch at 40 to 10 gives Loop(10, 40).
                if ( x.target().offset() < in.offset() )
                {
                    if ( x.target().offset() < min )
                        min = x.target().offset();
                    if ( in.offset() > max )
                        max = in.offset();
                }
            }
            in = in.next();
        }
        // With no backward branch, min stays 999999 and max stays 0, so null is returned.
        if ( min < max )
            return new Loop( min, max );
        return null;
    }

    boolean contains( Insn in )
    {
        return in.offset() >= loopStart && in.offset() <= loopEnd;
    }
}
