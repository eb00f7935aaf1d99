/*
 * Command-line upgrade of one or more databases. main builds an Upgrade and exits with the code
 * that upgrade returns. upgrade first expands @file arguments through preprocess and
 * appendFileContents. It then reads option switches into the instance flags and collects every
 * other non-empty argument as a database name. Next it joins a Session on the calling thread,
 * upgrades each database in turn with upgradeDB, and terminates the session at the end. The errors
 * counter is shared by every step, and any nonzero count turns into exit code 1.
 */
package com.zenvenix.tools;

import com.zenvenix.AccessViolationException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseUpgradeException;
import com.zenvenix.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Upgrade
{
    /**
     * Passed to the library upgrade call for every database; the -skipobjects switch clears it.
     */
    boolean     upgradeObjects;
    /**
     * Passed to the library upgrade call for every database; the -multitrans switch sets it.
     */
    boolean     multipleTransactions;
    /**
     * Set by -verbose or -v; adds progress lines and full exception detail to the output.
     */
    boolean     verbose;
    /**
     * Running count of problems from argument files, @ syntax and failed databases; upgrade maps
     * any nonzero count to exit code 1.
     */
    int         errors;

    /**
     * The defaults match a run with no switches: objects are upgraded, multiple transactions are
     * off and output is quiet.
     */
    public Upgrade()
    {
        this.upgradeObjects = true;
        this.multipleTransactions = false;
        this.verbose = false;
        this.errors = 0;
    }

    /**
     * Appends the whitespace-separated tokens of an argument file to list, so one file can spread
     * arguments over many lines. A token starting with # ends the rest of its line, so the line
     * "-v #note" adds only "-v". A missing or unreadable file, or a token starting with @, is
     * reported and counted in errors instead of thrown, so preprocess goes on with later
     * arguments.
     */
    private void appendFileContents(String filename, Vector list)
    {
        FileReader fr = null;
        try {
            fr = new FileReader(filename);
            BufferedReader br = new BufferedReader(fr);
            String l = null;

            while ((l = br.readLine()) != null) {
                // Splits on spaces and tabs only; StringTokenizer never yields empty tokens, so
                // charAt(0) below always has a character to read.
                StringTokenizer st = new StringTokenizer(l, " \t", false);
                while (st.hasMoreElements()) {
                    String token = st.nextToken();
                    if (token.length() > 0 && token.charAt(0) == '@') {
                        System.err.println("The included file \"" + filename + "\" contains a recursive include.  " + 
                                           "Recursive includes are not supported.");
                        errors++;
                    }
                    // break leaves only the token loop, so reading resumes with the next line of
                    // the file.
                    if (token.charAt(0) == '#')
                        // skip comments
                        break;
                    else
                        list.addElement(token);
                }
            }
        } catch (FileNotFoundException e) {
            System.err.println("File " + filename + " not found.");
            errors++;
        } catch (IOException e) {
            System.err.println("IO exception reading file " + filename + ".");
            errors++;
        } finally {
            // The reader is closed even after a read failure; an exception from close is ignored
            // because the tokens are already in list.
            try {
                if (fr != null)
                    fr.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The process exit status is whatever upgrade returns: 0 when no error was counted, 1
     * otherwise.
     */
    public static void main(String args[])
    {
        Upgrade _upgradeTool = new Upgrade();
        System.exit(_upgradeTool.upgrade(args));
    }


    private String[] preprocess(String[] args)
    {
        Vector list = new Vector();
        
        for (int i = 0; i < args.length; i++)
        {
            if ((args[i].length() > 0) && (args[i].charAt(0) == '@'))
            {
                String filename = null;
                // A lone "@" takes the following argument as its file name, and ++i stops that
                // argument from also being read as a database.
                if (args[i].length() == 1)
                {
                    if (i + 1 < args.length)
                        filename = args[++i];
                }
                else
                    filename = args[i].substring(1);
                if (filename == null)
                {
                    System.err.println( "missing file name argument to @." );
                    errors++;
                }
                else
                    appendFileContents( filename, list );
            }
            else
                list.addElement(args[i]);
        }

        String[] newArgs = new String[list.size()];
        list.copyInto(newArgs);
        return newArgs;
    }


    /**
     * Returns the exit code. An error during preprocessing returns 1 before any option is read.
     * Options may appear anywhere among the database names and apply to all of them, because every
     * argument is scanned before the first upgrade starts. An unknown switch, or an empty database
     * list, prints usage and returns 1 without opening a session.
     */
    public int upgrade(String[] args0)
    {
        String[] args = preprocess( args0 );

        if (errors > 0)
            return 1;

        // Where the separator is '/', a leading '/' is never read as a switch, so such an argument
        // falls through to the database list as a path.
        boolean  unix     = File.separatorChar == '/';
        Vector   dbList   = new Vector();

        for (int currArg = 0; currArg < args.length; currArg++)
        {
            String arg = args[currArg];
            
            if (arg.equalsIgnoreCase("-skipobjects") ||
                (!unix && arg.equalsIgnoreCase("/skipobjects")))
                upgradeObjects = false;
            else if (arg.equalsIgnoreCase("-multitrans") ||
                     (!unix && arg.equalsIgnoreCase("/multitrans")))
                multipleTransactions = true;
            else if (arg.equalsIgnoreCase("-verbose") ||
                     (!unix && arg.equalsIgnoreCase("/verbose")) ||
                     (!unix && arg.equalsIgnoreCase("/V")) ||
                     arg.equalsIgnoreCase("-v"))
                verbose = true;
            else if ((arg.length() > 0) && (arg.charAt(0) == '-'))
            {
                usage();
                return 1;
            }
            else if ((arg.length() > 0) && (arg.charAt(0) == '/') && (File.separatorChar != '/'))
            {
                usage();
                return 1;
            }
            else
                if (arg.length() > 0)
                    dbList.addElement(arg);
        }
        
        if (dbList.size() == 0) {
            usage();
            return 1;
        }
        
        // Do it in this thread, so that we can join it and terminate properly on failure.
        Session session = Session.create( null, null );  
        try {
            session.join();

            Enumeration enumer = dbList.elements();
            while (enumer.hasMoreElements()) {
                String database     = (String) enumer.nextElement();

                // A failed database is counted and the loop moves on, so one bad name does not
                // stop the rest.
                if (!this.upgradeDB( database ))
                    this.errors++;
            }

        } catch (Throwable e) {
            session.terminate();
            if (this.verbose) {
                e.printStackTrace(System.err);
            } else
                System.err.println(e);
            this.errors++;
        } finally {
            session.terminate();
        }

        return (this.errors > 0 ? 1 : 0);
    }
    
    /**
     * Upgrades one database with the current flags and reports whether it counts as a success. A
     * DatabaseUpgradeException counts as a success and is mentioned only when verbose, with the
     * message that the database needs no upgrading. Not-found, access and any other exceptions
     * print a message and return false.
     */
    private boolean upgradeDB(String database)
    {
        if (this.verbose)
            System.out.println("Attempting to upgrade " + database);
        
        try {
            com.zenvenix.Upgrade.upgradeDatabaseStringHash(database, 
                                                      this.upgradeObjects,
                                                      this.multipleTransactions);
            if (this.verbose)
                System.err.println("Upgraded.");
        } catch (DatabaseNotFoundException e) {
            System.err.println("Database " + database + " was not found.");
            if (this.verbose)
                System.err.println(e);
            return false;
        } catch (AccessViolationException e) {
            System.err.println("You do not have update access to database " +
                               database + ".");
            if (this.verbose)
                System.err.println(e);
            return false;
        } catch (DatabaseUpgradeException e) {
            if (this.verbose) {
                System.err.println(e);
                System.err.println("Database does not require upgrading -- skipping.");
            }
        } catch (Exception e) {
            System.err.println("Unexpected exception while upgrading database " +
                               database + ":");
            if (this.verbose)
                e.printStackTrace(System.err);
            else
                System.err.println(e);
            return false;
        }
        return true;
    }
    
    /**
     * Lists the slash forms only where upgrade accepts them, using the same separator test.
     */
    private void usage()
    {
        boolean unix = File.separatorChar == '/';
        System.err.println("Usage: osjupgr12 <options and databases>");
        System.err.println("Valid options are:");
        if (!unix) 
        {
            System.err.println("  { -skipobjects | /skipobjects }");
            System.err.println("  { -multitrans | /multitrans }");
            System.err.println("  { -verbose | /verbose | -v | /v }");
            System.err.println("  @<cmd-arg-file>");
        }
        else
        {
            System.err.println("  -skipobjects");
            System.err.println("  -multitrans");
            System.err.println("  { -verbose | -v }");
            System.err.println("  @<cmd-arg-file>");
        }
    }
 }
