/*
 * Upgrades exactly one named database with the release 6 library routine. upgrade reads the
 * verbose flag from a system property, checks that there is exactly one argument and passes it to
 * upgradeDB. upgradeDB creates and joins its own Session, runs the upgrade and maps each outcome
 * to exit code 0 or 1. Its finally block terminates the session whenever one was created.
 */
package com.zenvenix.tools;

import com.zenvenix.AccessViolationException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseUpgradeException;
import com.zenvenix.Session;

/**
* Command line tool that upgrades a single database using the release 6 upgrade.
*/
public class UpgradeRelease6
{
    private boolean     verbose;

    public UpgradeRelease6 ()
    {
        this.verbose = false;
    }

    /**
     * Prints usage and returns 1 unless there is exactly one argument, so an empty or null list
     * and a name followed by anything else are both rejected.
     */
    private int checkArgs( String[] args )
    {
        if ( args == null ) {
            usage();
            return 1;
        }

        if ( args.length != 1 ) {
            usage();
            return 1;
        }

        return 0;
    }

    public static void main(String[] args)
    {
        UpgradeRelease6 _upgradeTool = new UpgradeRelease6();
        System.exit(_upgradeTool.upgrade(args));
    }


    /**
     * Call this method to upgrade the database.
     *
     * @return 0 if successful, or 1 otherwise.
     */
    public int upgrade( String[] args )
    {
        // Verbosity comes from the system property "verbose" (for example -Dverbose=true), not
        // from the argument list; any value other than "true" in any letter case leaves it off.
        this.verbose = Boolean.getBoolean( "verbose" );
        
        int   rc = checkArgs( args );
        if ( rc != 0 ) { return rc; }
        else { return upgradeDB( args[ 0 ] ); }
    }
    
    /**
     * Upgrade one database.
     *
     * @return 0 if successful, or 1 otherwise.
     */
    private int upgradeDB( String database )
    {
        if ( verbose ) { System.out.println( "Attempting to upgrade " + database ); }

        Session session = null;
        try {
            // Creating the session inside the try sends a creation failure through the same
            // handlers, and session stays null so finally skips terminate.
            session = Session.create( null, null );
            session.join();

            com.zenvenix.Upgrade.upgradeDatabaseR6( database );

            if ( verbose ) { System.out.println( "Upgraded." ); }
            return 0;
        }
        catch ( DatabaseNotFoundException e )
        {
            System.err.println( "Database " + database + " was not found." );
            if ( verbose ) { System.err.println( e ); }
            return 1;
        }
        catch ( AccessViolationException e ) {
            System.err.println( "You do not have update access to database " + database + "." );
            if ( verbose ) { System.err.println( e ); }
            return 1;
        }
        catch ( DatabaseUpgradeException e ) {
            // Unlike the other failures, a DatabaseUpgradeException is printed but still returns
            // 0, so it does not fail the tool.
            System.err.println( e );
            if ( verbose ) { e.printStackTrace( System.err ); }
            return 0;
        }
        catch ( Exception e ) {
            System.err.println( "Unexpected exception while upgrading database " + database + ":" );
            if ( verbose ) { e.printStackTrace( System.err ); }
            else { System.err.println( e ); }
            return 1;
        }
        finally {
            if ( session != null ) { session.terminate(); }
        }
    }
    
    private void usage()
    {
        System.err.println("Usage: osjup60 dbname");
    }
 }
