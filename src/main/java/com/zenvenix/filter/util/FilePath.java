package com.zenvenix.filter.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Path-name helpers that keep every separator as File.separatorChar, so names built here can be
 * compared as plain strings.
 */
public class FilePath {

    /**
     * Set on first use by getCwdAbsolute and never reassigned, so a later change of working
     * directory is not seen.
     */
    private static String cwdAbsolute;

    
    public static boolean canonicalNamesEqual( String f1, String f2 ) {
	// Names compare case-insensitively when the working directory begins with a drive letter.
	boolean retval;
	String cwd = getCwdAbsolute();
	if( cwd.length() > 2 && cwd.charAt( 0 ) != File.separatorChar && cwd.charAt( 1 ) == ':' )
	    retval = f1.equalsIgnoreCase( f2 );
	else
	    retval = f1.equals( f2 );
	return retval;
    }

    
    public static String canonicalize( File f ) {
	// Return the canonical path name for 'f' by calling getCanonicalPath(), or failing that, 
	// by canonicalizing the pathname ourselves.
	try {
	    return f.getCanonicalPath();
	} catch( IOException e ) {
	    // This fallback works on the absolute name without resolving symbolic links. Separators
	    // are kept as tokens, so "/a/./b/../c" splits into / a / . / b / .. / c and comes out as
	    // "/a/c".
	    String pname = getAbsolutePath( f );
	    Vector pv = new Vector();
	    StringTokenizer st = new StringTokenizer( pname, File.separator, true );
	    while( st.hasMoreElements() ) pv.addElement( st.nextToken() );
	    boolean changed = true;
	    // After each removal the scan restarts from the second token, so no index points past the
	    // shortened vector.
	    while( changed ) {
		changed = false;
		// begin with second element, which should be the first separator
		int i = 1;
		while( i < pv.size() && !changed ) {
		    String tok = (String)pv.elementAt( i );
		    if( tok.equals( "." ) ) {
			// remove "." and separator before it
			pv.removeElementAt( i );
			pv.removeElementAt( i - 1 );
			changed = true;   // continue scanning for more
		    } else if( tok.equals( ".." ) ) {
			// remove ".." and separator before it
			pv.removeElementAt( i );
			pv.removeElementAt( i - 1 );
			// remove element before that too, if there is one and it isn't separator
			// and if it is followed by separator
			if( i > 2 && ( (String)pv.elementAt( i - 2 ) ).equals( File.separator )
			    == false && ( (String)pv.elementAt( i - 3 ) ).equals( File.separator )
			    ) {
			    pv.removeElementAt( i - 2 );
			    pv.removeElementAt( i - 3 );
			}
			changed = true;   // continue scanning for more
		    } else {
			i++;   // scan for next . or ..
		    }
		}
	    }
	    // check for leading drive letter in path and sep
	    String cwd = getCwdAbsolute();
	    // With a drive-letter working directory, a name like "\a" that starts with one separator
	    // gets the drive prefixed, giving "C:\a" when the working directory is on C:.
	    if( cwd.length() > 2 && cwd.charAt( 0 ) != File.separatorChar && cwd.charAt( 1 ) == ':'
		&& ( (String)pv.elementAt( 0 ) ).equals( File.separator )
		&& ( pv.size() == 1 || ( (String)pv.elementAt( 1 ) ).equals( File.separator ) == false ) 
		) {
		// treat leading D: as a single token
		// but don't do it if path is just / or begins with //
		pv.insertElementAt( cwd.substring( 0, 2 ), 0 );
	    }
	    // remove trailing separator, if there is one
	    if( pv.size() > 0 && ((String)pv.elementAt( pv.size() - 1 )).equals( File.separator ) ) {
		pv.removeElementAt( pv.size() - 1 );
	    }
	    StringBuffer sb = new StringBuffer();
	    for( int i = 0; i < pv.size(); i++ ) sb.append( (String)pv.elementAt( i ) );
	    return sb.toString();
	}
    }


    public static String getAbsolutePath( File fp ) {
	/* Get absolute filename of the filename referenced by the 'fp' File object,
	 * without resolving symbolic links, with all separators turned into
	 * File.separatorChar.
	 */
	String retval;
	retval = fp.getAbsolutePath();
	if( File.separatorChar == '/' ) retval = retval.replace( '\\', '/' );
	else retval = retval.replace( '/', '\\' );
	return retval;
    }
    
    
    private static String getCwdAbsolute() {
	if( cwdAbsolute == null ) cwdAbsolute = getAbsolutePath( new File( "." ) );
	return cwdAbsolute;
    }
    
    
}
