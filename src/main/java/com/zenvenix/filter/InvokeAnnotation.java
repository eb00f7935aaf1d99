/*
 * Decides, for a method call, which stack arguments must be annotated and how, and caches the
 * answer per class in a static Hashtable of MethodEntry chains. A few library methods are
 * registered up front in the static initializer. checkInvoke looks up the invoked class, then the
 * method by name and signature. On a miss, buildMethodEntry derives annotations from the
 * descriptor and caches them. Each InvokeAnnotation holds a stack slot and flag bits, and the
 * annotations for one method are chained through nextOne. retarget rewrites cached class names and
 * signatures after classes are remapped.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ConstBasicMemberRef;
import com.zenvenix.filter.classfile.Descriptor;

import java.util.Enumeration;
import java.util.Hashtable;

final class InvokeAnnotation implements AnnotationConstants
{
    private int whichArgNum;           // which argument is affected
    private int annotateType;          // how to annotate that argument
    private InvokeAnnotation nextOne;
    /**
     * Maps a class name to the head of its MethodEntry chain, linked through next; new entries are
     * put at the front, so the newest is found first.
     */
    private static Hashtable methods = new Hashtable();

    static {
       // Slot numbers count from the top of the operand stack. For arraycopy's five arguments,
       // slot 4 is src, whose array is fetched (0x40, fetchArray in InsnNote), and slot 2 is dest,
       // which is dirtied (0x80, dirtyArray).
       addMethod("java/lang/System", "arraycopy",
             "(Ljava/lang/Object;ILjava/lang/Object;II)V",
              new InvokeAnnotation( 4, 0x40 ),
              new InvokeAnnotation( 2, 0x80 ) );

       addMethod("java/lang/String", "getChars", "(II[CI)V",
              new InvokeAnnotation( 1, 0x80 ) );

       addMethod("java/lang/String", "getBytes", "(II[BI)V",
              new InvokeAnnotation( 1, 0x80 ) );
    }

    InvokeAnnotation(int which, int type)
    {
        whichArgNum = which;
        annotateType = type;
    }

    private static void addMethod(String clazz, MethodEntry me) {
        me.next = (MethodEntry)methods.get(clazz);
        methods.put(clazz, me);
    }

    /**
     * Registers a method together with its list of argument annotations.
     */
    private static void addMethod( String clazz, String name, String sig, InvokeAnnotation ia )
    {
        addMethod( clazz, new MethodEntry( clazz, name, sig, ia ) );
    }

    private static void addMethod( String clazz, String name, String sig,
          InvokeAnnotation first, InvokeAnnotation add )
    {
        // Puts add behind first, so the finished list reads first then add.
        first.nextOne = add;
        addMethod( clazz, name, sig, first );
    }

    int annotateHow() {
        return annotateType;
    }

    private static MethodEntry buildMethodEntry(ConstBasicMemberRef cref, FilterEnv env)
    {
        String clazz = cref.className().asString();
        String name = cref.nameAndType().name().asString();
        String sig = cref.nameAndType().signature().asString();
        InvokeAnnotation ia = null;

        // Array arguments passed to classes that are not persistence-aware
        // get annotated; calls into persistence-aware classes get no annotation.
        ClassControl cont = env.findClass( clazz );
        if ( cont==null || !cont.persistAware( env ) )
        {
            String invsig = Descriptor.extractReversedArgSig( sig );
            // Stack slot of the current argument: long and double take two slots, every other type
            // takes one.
            int argistk = 0;         // if we have to do stack syntax
            int ip;
            for ( int i = 0; i < invsig.length(); i = ip )
            {
                ip = Descriptor.nextSigElement( invsig, i );

                switch ( invsig.charAt(i) )
                {
                case 'D':
                case 'J':
                    argistk += 2;
                    break;
                case '[':
                    int ttype = computeArrayElementType(invsig,i);
                    // 0x440 is fetchArray plus checkNull in InsnNote, combined with the
                    // element-type bits; each new annotation goes to the front of the list.
                    InvokeAnnotation t = new InvokeAnnotation( argistk, 0x440 | ttype );
                    t.nextOne = ia;
                    ia = t;
                    argistk += 1;
                    break;
                default:
                    argistk += 1;
                    break;
                }
            }
        }
        // The entry is cached even when ia is null, so later calls to a persistence-aware class or
        // to a method with no array arguments return null without being rebuilt.
        MethodEntry m = new MethodEntry( clazz, name, sig, ia );
        addMethod( m.className, m );
        return m;
    }
    static InvokeAnnotation checkInvoke( ConstBasicMemberRef cref, FilterEnv env )
    {
        String clazz = cref.className().asString();
        MethodEntry m = (MethodEntry)methods.get( clazz );
        if ( m!=null )
        {
           String name = cref.nameAndType().name().asString();
           String sig = cref.nameAndType().signature().asString();

           while ( m != null )
           {
               if ( m.methodSig.equals(sig) && m.methodName.equals(name) )
                  return m.annotationList;
               m = m.next;
           }
        }
        // Reached on a miss for the class or for the name and signature pair.
        return buildMethodEntry(cref, env).annotationList;
    }

    private static int computeArrayElementType( String sig, int stackPos )
    {
        // The character after '[' selects bits inside the 0x78000000 mask read by
        // InsnNote.arrayElementType; for example "[I" gives 0x28000000, and an object or nested
        // array gives 0x48000000. Any other character throws FilterError.
        switch ( sig.charAt(stackPos+1) )
        {
        case 'S':
            return 0x20000000;
        case 'C':
            return 0x18000000;
        case 'I':
            return 0x28000000;
        case 'Z':
            return 0x08000000;
        case 'B':
            return 0x10000000;
        case 'F':
            return 0x38000000;
        case 'D':
            return 0x40000000;
        case 'J':
            return 0x30000000;
        case 'L':
        case '[':
            return 0x48000000;
        }
        throw new FilterError( "unexpected signature character at index " + (stackPos+1)
              + " in (" + sig+")"  );
    }

    /**
     * Iterator to return the next annotation for the same method.
     * <p>
     * @return  Next annotation, or null if there are no more.
     */
    InvokeAnnotation next() { return nextOne; }

    static void retarget( FilterEnv env, Hashtable remap )
    {
        Enumeration cNames = methods.elements();
        while ( cNames.hasMoreElements() )
        {
            MethodEntry m = (MethodEntry)cNames.nextElement();
            while ( m != null )
            {
                // Entries for renamed classes take the new class name; entries
                // for other classes are only updated when the class is annotateable.
                String newname;
                if ( (newname = (String)remap.get( m.className))!=null )
                    m.className = newname;
                else
                {
                    ClassControl cc = env.findClass(m.className);
                    if ( cc==null || !cc.annotateable(env) )
                    {
                        m = m.next;
                        continue;
                    }
                }
                // Only entries for remapped or annotateable classes reach this point; their
                // signatures get remapped type names.
                m.methodSig = Descriptor.remapTypes( m.methodSig, remap );
                m = m.next;
            }
        }
    }

    int whichArg() {
        return whichArgNum;
    }
}
