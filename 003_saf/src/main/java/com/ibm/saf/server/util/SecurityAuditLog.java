package com.ibm.saf.server.util;

import com.ibm.saf.server.external.LogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * This is the security log for reporting audit information.
 * 
 * Messages will appear in the following format:
 * 
 * <pre>
 *    date: message
 * </pre>
 * 
 *  
 */
public class SecurityAuditLog
{
    /**
     * Class name passed to the logger for entries from this class.
     */
    public static final String CLAS = SecurityAuditLog.class.getCanonicalName();

    /**
     * Base name of the log file. The current file is "SafAuditLog.log", and rotated files are
     * "SafAuditLog_<timestamp>.log".
     */
    public static final String FILENAME = "SafAuditLog";

    private File logFile = null;

    private PrintStream out = null;

    /**
     * DateFormat is not thread-safe. It is only used inside the synchronized log method, and that
     * must stay true. Format is short date and long time in the default locale.
     */
    private DateFormat date = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.LONG );

    /**
     * Send a simple security log message
     * @param message message that contains the source address and the log message
     */
    public synchronized void log( String message )
    {
        // setLogFileLocation must have been called first. The fallback to System.out only covers
        // FileNotFoundException.
        PrintStream output = getStream();
        
        // log the date and the message
        output.print( date.format( new Date() ) );
        output.print( ": " );
        output.println( message );
        // Flushing after each entry puts it in the file even if the stream is never closed.
        output.flush();
    }
    
    /**
     * Set the Saf Security Audit Log File Location.
     * Creates the directory if needed; the log is written to SafAuditLog.log in it.
     * @param location The directory of the log file
     */
    protected void setLogFileLocation( String location )
    {
        File dirLoc = new File( location );
        // mkdir creates only the last directory, not missing parents, and its result is ignored.
        // If it fails, opening the file in getStream fails and output falls back to System.out.
        dirLoc.mkdir( );        
        logFile = new File( location, FILENAME + ".log" );
    } // end setLogFileLocation
    
    /**
     * Gets the actual stream to the place to log to.
     * 
     * @return PrintStream
     *            The log stream
     */
    protected synchronized PrintStream getStream()
    {
        // if the log file is too big, rotate to a new one
        if (logFile != null && logFile.length() > 1000000) {
            // The size is checked before each write, so the file can pass 1,000,000 bytes by up to
            // one message. The stream is closed before rotateLog renames the file.
            if ( out != null )
            { 
                out.flush();
                out.close();
            }
            // Cleared so the block below opens a stream on the new file.
            out = null;
            rotateLog();
        }

        // now open the new log file for append
        try
        {
           
            // The stream is opened lazily on the first call and then reused.
            if (out != null) 
                return out;

            else 
            {
                // Opened in append mode, so existing entries in SafAuditLog.log are kept across
                // restarts.
                FileOutputStream outStream = new FileOutputStream( logFile, true );
                out = new PrintStream( outStream );
                return out;
            }
                
        }
        catch ( FileNotFoundException e )
        {
            // the log file cannot be opened, so fall back to standard output
            LogFactory.getLogger().log( 500, 100, CLAS, "getStream",  //$NON-NLS-1$
                                        UtilResources.get().getString( "exceptionThrown", new String[] { e.toString() } ) );
            LogFactory.getLogger().exception( CLAS, "getStream", e ); //$NON-NLS-1$
            
            // out stays null, so the next call tries to open the file again.
            return System.out;
        }
    }
    
   
    
    /**
     * Rotates the log. We do this by renaming the current log with a time stamp and then 
     * start the new log.
     */    
    private void rotateLog() {
        // the log file has grown too big so rename it to SafAuditLog_yyyy.MM.dd-HH.mm.ss.log
        // find the log filename path and create a new log file name
        String pathName =logFile.getParent();
        // The quoted '-' is a literal dash. The timestamp has one-second resolution.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd'-'HH.mm.ss");
        Date date = new Date();
        String newFileName = FILENAME + "_"+ dateFormatter.format(date) + ".log";
        // rename and create the new log
        logFile.renameTo(new File(pathName, newFileName));
        // Points back to the base name, so the next open creates a fresh SafAuditLog.log.
        logFile = new File( pathName, FILENAME + ".log" );
        
    }
    
}
