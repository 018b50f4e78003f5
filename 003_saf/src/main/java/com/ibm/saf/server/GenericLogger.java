/*
 * Writes timestamped, level-tagged lines to a log file under a "logs" directory beneath a
 * configured root, rolls the file over when it passes a size limit, and prunes old files. The
 * public entry, message, exit and exception helpers all go through the six-argument log method.
 * That method checks the level flags, flattens line breaks, builds "class.method: message" text
 * and passes each line to the private log(String). log(String) holds a static lock and reopens the
 * stream through createLogPrintStream when none is open or the file has grown too large. The level
 * flags and size limit are static, so all instances share them, while each instance has its own
 * stream, file, directory and base name.
 */
package com.ibm.saf.server;

import com.ibm.saf.server.external.ILogger;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Generic Logging
 *
 */
public abstract class GenericLogger implements ILogger {

    private static final String copyright0 = "Licensed Materials - Property of Acme";
    private static final String copyright1 = "5724-S81 ";
    private static final String copyright2 = "(C) Copyright Acme 2005  All Rights Reserved.";
    private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme.";
    private static final String CLAS = GenericLogger.class.getCanonicalName();

    // Synchronize for logging.
    private static final Integer SYNC_FOR_LOG = new Integer(0);

    //
    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    //

    /**
     * Max log length (1MB).
     */
    private static long lMaxLogLength = 1024 * 1000;

    /**
     * Max number of log files
     */
    private static int MAX_NUM_LOGS = 30;

    //
    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------
    //

    /**
     * Document root.
     */
    private String sDocRoot = "";


    /**
     * Log output stream.
     */
    private FileOutputStream fosLog = null;

    /**
     * Log print stream.
     */
    private PrintStream psLog = null;

    /**
     * Log file.
     */
    private File fileLog = null;

    /**
     * Static, like the other flags, so a setter call changes every instance; warning and severe
     * output start enabled.
     */
    private static boolean bWarningEnabled = true;

    private static boolean bSevereEnabled = true;

    /**
     * Gates levels 400 through 800 through isTraceEnabled, which also filters by thread name.
     */
    private static boolean bTraceEnabled = false;

    /**
     * Gates only level 300; it is independent of the trace flag.
     */
    private static boolean bFinestEnabled = false;

    /**
     * The basename of the log file.
     */
    private String logBaseName = "simple";

    //
    // ------------------------------------------------------------------------
    // Log Message Methods
    // ------------------------------------------------------------------------
    //
    /**
     * Writes version information to the log; called after the log print
     * stream has been opened on a newly started log file.
     */
    public abstract void addVersionToLog();

    /**
     * The base name is used for the current file (base.log), for rolled file names and for the
     * ELogFilter match. A change takes effect only the next time the stream is created.
     */
    public void setLogBasename(String baseName) {
        this.logBaseName = baseName;
    }

    /**
     * The root is joined directly to "logs", so it needs a trailing separator: "/srv/app/" gives
     * "/srv/app/logs/simple.log". With the default empty root, the path is a relative "logs"
     * directory.
     */
    public void setLogDir(String docRoot) {
        this.sDocRoot = docRoot;
    }

    /**
     * Sets the static limit shared by all instances; it is checked before each write and when the
     * stream is created. createLogPrintStream may later double it.
     */
    public void setRollOver(long size) {
        lMaxLogLength = size;
    }

    /**
     * Each part is optional. The method is trimmed, cut to the text after its last dot when a
     * class is given, and then cut after its last space. For example, clas "a.B" with method
     * "public void a.B.run" gives "a.B.run: msg". With no class, "x.y" stays "x.y".
     */
    protected String buildMessage(String clas, String method, String message) {
        StringBuffer msgBuf = new StringBuffer();
        if (clas != null) {
            msgBuf.append(clas + ".");
        }
        if (method != null) {
            method = SharedUtils.trimUtil(method);
            if (method.indexOf(".") != -1 && clas != null) {
                method = method.substring(method.lastIndexOf(".") + 1);
            }
            if (method.indexOf(" ") != -1) {
                method = method.substring(method.lastIndexOf(" ") + 1);
            }
            msgBuf.append(method + ": ");
        }
        if (message != null) {
            msgBuf.append(message);
        }
        return msgBuf.toString();
    }


    /**
     * Returns the full multi-line printStackTrace text, unlike stackTraceToSingleLine, which is
     * what the log path writes.
     */
    protected String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Gives the runtime class name of an instance, or null for null, in the form the clas
     * parameters take.
     */
    protected String getClassName(Object clas) {
        if (clas == null) {
            return null;
        } else {
            return clas.getClass().getName();
        }
    }

    /**
     * Reports the lowest enabled level on the same scale log uses. Info through finer all read the
     * trace flag, so when trace is on the result is 400, never 500 to 800. With finest and trace
     * off and warning on, it is 900. With nothing enabled it is MAX_VALUE, which log ignores.
     */
    public int getLogLevel() {
        int level = Integer.MAX_VALUE;
        if (isFinestEnabled()) {
            level = 300;
        } else if (isFinerEnabled()) {
            level = 400;
        } else if (isFineEnabled()) {
            level = 500;
        } else if (isConfigEnabled()) {
            level = 700;
        } else if (isInfoEnabled()) {
            level = 800;
        } else if (isWarningEnabled()) {
            level = 900;
        } else if (isSevereEnabled()) {
            level = 1000;
        }
        return level;
    }

    /**
     * Entry, message and exit all log at 800 with priority 0, so they appear only while
     * isTraceEnabled holds.
     */
    public void entry(String clas, String method) {
        log(800, 0, clas, method, "entry");
    }

    public void entry(String clas, String method, Object[] parms) {
        // Arrays.toString renders the parameters as "[a, b]", or "null" for a null array.
        log(800, 0, clas, method, "entry, parms: " + Arrays.toString(parms));
    }

    public void message(String clas, String method, String msg) {
        log(800, 0, clas, method, msg);
    }

    public void message(String clas, String method, String msg, Object[] parms) {
        log(800, 0, clas, method, msg + ": " + Arrays.toString(parms));
    }

    public void exit(String clas, String method) {
        log(800, 0, clas, method, "exit");
    }

    public void exit(String clas, String method, Object retValue) {
        log(800, 0, clas, method, "exit, return value: " + retValue);
    }

    /**
     * Logged at 1000 with priority 200; with a null message, only the flattened stack trace line
     * is written.
     */
    public void exception(String clas, String method, Throwable throwable) {
        log(1000, 200, clas, method, null, throwable);
    }

    public void exception(String clas, final String method, final String msg, Throwable throwable) {
        log(1000, 200, clas, method, msg, throwable);
    }

    /**
     * A new Throwable captures the caller's current stack. At level 500 it is written only when
     * trace is enabled.
     */
    public void stackTrace(String clas, String method) {
        log(500, 0, clas, method, null, new Throwable());
    }

    public void log(int level, int priority, String clas, String method, String message) {
        log(level, priority, clas, method, message, null);
    }

    /**
     * Closes any open streams and makes sure the logs directory exists. If the base file is over
     * the limit, it renames it to a timestamped name, then opens the base file for append. It
     * writes version information when the file is new and prunes old files. Any failure goes to
     * the println logger, which leaves fosLog null, so the next write tries again.
     */
    private void createLogPrintStream() {
        try {

        // The lock is reentrant, so this is safe when called from log(String), which already holds
        // it.
        synchronized (SYNC_FOR_LOG) {
                if (psLog != null) {
                    psLog.flush();
                    psLog.close();
                    psLog = null;
                }
                if (fosLog != null) {
                    try {
                        fosLog.flush();
                        fosLog.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    fosLog = null;
                }

                String sLogDir = sDocRoot + "logs" + File.separator;
                File fileLogs = new File(sLogDir);
                fileLogs.mkdirs();

                String baseLogFileName = sLogDir + logBaseName + ".log";
                fileLog = new File(baseLogFileName);
                // Decides whether addVersionToLog runs: only for a file that did not exist before,
                // or one just rolled over.
                boolean newFile = true;
                if (fileLog.exists()) {
                    newFile = false;
                }

                // Rolled names follow the pattern "base_yyyy.MM.dd-HH.mm.ss.log", so a file over
                // the limit, such as 1,100,000 bytes against 1,024,000, is moved aside.
                if (fileLog != null && fileLog.exists() && fileLog.length() > lMaxLogLength) {
                    // Rename the log to a new file name with the current date.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd'-'HH.mm.ss");
                    Date date = new Date();
                    String newFileName = logBaseName + "_" + dateFormatter.format(date) + ".log";
                    File destFile = new File(sLogDir + newFileName);
                    // renameTo can fail, for example when a file rolled in the same second already
                    // has that name. Adding the millisecond count makes the fallback name
                    // distinct.
                    if (!fileLog.renameTo(destFile)) {
                        // Couldn't rename the file.  Make the new file have a long number attached to it too,
                        // so that it is unique.
                        newFileName = logBaseName + "_" + System.currentTimeMillis() + "_" + dateFormatter.format(date) + ".log";
                        destFile = new File(sLogDir + newFileName);
                        // If both renames fail, doubling the limit stops the same file from
                        // triggering a rollover on every write, and appending continues.
                        if (!fileLog.renameTo(destFile)) {
                            // Couldn't rename the file.  Don't change the log, but double the
                            // size before recopying.
                            lMaxLogLength *= 2;
                        }
                    }
                    // Start again with the base log file name.
                    newFile = true;
                    // After a successful rename, opening this path in append mode creates an empty
                    // file.
                    fileLog = new File(baseLogFileName);
                }

                // Append mode keeps earlier content when no rollover happened.
                fosLog = new FileOutputStream(fileLog, true);
                psLog = new PrintStream(fosLog);
                // Runs only after psLog is set, so the version text lands in the new file.
                if (newFile) {
                    addVersionToLog();
                }

                // Check for the number of log files present, and erase if we have too many in the log directory.
                File[] faChildren = fileLogs.listFiles(new ELogFilter());
                // Counts every file that matches the filter, including the current log. For
                // example, with 33 files and a limit of 30, sorting newest first and counting down
                // from 3 deletes indices 32, 31 and 30, which are the three oldest.
                if (faChildren != null && faChildren.length > MAX_NUM_LOGS) {
                    Arrays.sort(faChildren, new ELogDateComparator());
                    for (int length = faChildren.length - MAX_NUM_LOGS; length > 0; --length) {
                        faChildren[MAX_NUM_LOGS + length - 1].delete();
                    }
                }


            }
        } catch (Throwable t) {
            // The file stream could not be set up, so the error goes to the println logger.
            LogFactory.getPrintlnLogger().exception(CLAS,
                                                    "ConsoleAgentLogAdaptor",
                                                    ServerResources.get().getString("exceptionThrown", new String[]{t.getMessage()}),
                                                    t);
        }
    }

    // Internal class to filter through the log directory.
    protected class ELogFilter implements FilenameFilter {

        /**
         * Matches any name that contains the base name and ends in ".log", such as "simple.log",
         * "simple_123_….log" and "mysimple.log".
         */
        public boolean accept(File dir, String name) {
            if (name != null && name.contains(logBaseName) && name.endsWith(".log")) {
                return true;
            } else {
                return false;
            }
        }
    }

    // Orders log files newest first.
    protected class ELogDateComparator implements Comparator {

        /**
         * Orders by lastModified descending; equal times compare as 0.
         */
        public int compare(Object o1, Object o2) {
            File d1 = (File) o1;
            File d2 = (File) o2;

            if (d1.lastModified() > d2.lastModified()) {
                return -1;
            } else {
                if (d1.lastModified() == d2.lastModified()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    };

    /**
     * Each line becomes "thread:<date time>: message". The file length is checked before every
     * write, so a file that grows past the limit is rolled over before the next line.
     */
    private void log(String message) {
        // Synchronize so that we don't have overlap on the log write
        // statements.
        synchronized (SYNC_FOR_LOG) {
            // Recreate the log print stream if needed.
            if (fosLog == null || (fileLog != null && fileLog.length() > lMaxLogLength)) {
                createLogPrintStream();
            }

            // Get the date of this message and add this
            // to the message before it is logged.
            String sThreadName = Thread.currentThread().getName();
            // Short date and long time in English, so the timestamps look the same regardless of
            // the default locale.
            DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH);
            Date time = new Date();
            message = sThreadName + ":" + "<" + date.format(time) + ">: " + message;
            // psLog stays null when stream creation failed; the message is then dropped.
            if (psLog != null) {
                psLog.println(message);
                psLog.flush();
            }
        }
    }

    /**
     * True only when the trace flag is set and the thread name is null or does not start with
     * "perAgent".
     */
    private boolean isTraceEnabled() {
        if (bTraceEnabled) {
            String tName = Thread.currentThread().getName();
            if (tName == null ||
                !tName.startsWith("perAgent")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes both streams under the shared lock; a later log call reopens the file because fosLog
     * is null again.
     */
    public void destroy() {
        synchronized (SYNC_FOR_LOG) {
            if (psLog != null) {
                psLog.flush();
                psLog.close();
                psLog = null;
            }
            if (fosLog != null) {
                try {
                    fosLog.flush();
                    fosLog.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                fosLog = null;
            }
        }
    }

    /**
     * Filters by level, tags the line, and writes the message and then any cause as separate
     * lines. Every Throwable is caught and printed, so logging never throws to the caller.
     */
    public void log(int level, int priority, String clas, String method, String message, Throwable cause) {
        try {

        // MAX_VALUE is what getLogLevel returns when nothing is enabled; passing it writes
        // nothing.
        if (level == Integer.MAX_VALUE) {
            return;
        }

        String traceLevel;
        // The label comes from resources: warning for 900, error for 1000, debug for any other
        // level. Level 900 with priority 0 gives "[<warning label>-900,0]:".
        switch(level) {
        case 900:
            traceLevel =  ServerResources.get().getString("commonLogWarning");
            break;

        case 1000:
            traceLevel = ServerResources.get().getString("commonLogError");
            break;

        default:
            traceLevel = ServerResources.get().getString("commonLogDebug");
        }

        traceLevel += "-";
        traceLevel += level;
        traceLevel += ",";
        traceLevel += priority;
        traceLevel = "[" + traceLevel + "]" + ":";


        // Flattening keeps each entry on one line; the cause is flattened separately in
        // stackTraceToSingleLine.
        if (message != null) {
            // These characters mess up the display and make the logs unreadable.
            message = message.replace('\n', ' ');
            message = message.replace('\r', ' ');
            message = message.replace('\t', ' ');
        }

        // Only exact levels are handled here; others are mapped down in the default branch. There,
        // 950 is logged as 900, 850 as 800, and 600 as 300, which is gated by finest and gets a
        // rebuilt tag. Levels below 300 are dropped.
        switch (level) {
        case 300:
            if (isFinestEnabled()) {
                if (message != null) {
                    log(traceLevel + buildMessage(clas, method, message));
                }
                if (cause != null) {
                    log(traceLevel + buildMessage(clas, method, stackTraceToSingleLine(cause)));
                }
            }
            break;
        // Levels 400, 500, 700 and 800 share the trace gate.
        case 400:
        case 500:
        case 700:
        case 800:
            if (isTraceEnabled()) {
                if (message != null) {
                    log(traceLevel + buildMessage(clas, method, message));
                }
                if (cause != null) {
                    log(traceLevel + buildMessage(clas, method, stackTraceToSingleLine(cause)));
                }
            }
            break;
        case 900:
            if (isWarningEnabled()) {
                if (message != null) {
                    log(traceLevel + buildMessage(clas, method, message));
                }
                if (cause != null) {
                    log(traceLevel + buildMessage(clas, method, stackTraceToSingleLine(cause)));
                }
            }
            break;
        case 1000:
            if (isSevereEnabled()) {
                if (message != null) {
                    log(traceLevel + buildMessage(clas, method, message));
                }
                if (cause != null) {
                    log(traceLevel + buildMessage(clas, method, stackTraceToSingleLine(cause)));
                }
            }
            break;
        default:
            // The recursion always reaches an explicit case, because each mapped value is one of
            // the handled levels.
            if (level >= 1000) {
                log(1000, priority, clas, method, message, cause);
            } else if (level >= 900) {
                log(900, priority, clas, method, message, cause);
            } else if (level >= 800) {
                log(800, priority, clas, method, message, cause);
            } else if (level >= 300) {
                log(300, priority, clas, method, message, cause);
            }
        }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isSevereEnabled() {
        return bSevereEnabled;
    }

    public boolean isWarningEnabled() {
        return bWarningEnabled;
    }

    /**
     * Info, config, fine and finer all read the single trace flag through isTraceEnabled.
     */
    public boolean isInfoEnabled() {
        return isTraceEnabled();
    }

    public boolean isConfigEnabled() {
        return isTraceEnabled();
    }

    public boolean isFineEnabled() {
        return isTraceEnabled();
    }

    public boolean isFinerEnabled() {
        return isTraceEnabled();
    }

    public boolean isFinestEnabled() {
        return bFinestEnabled;
    }

    /**
     * These static setters change the level filtering of every instance.
     */
    public static final void setWarningLevelEnabled(boolean b) {
        bWarningEnabled = b;
    }

    public static final void setFinestLevelEnabled(boolean b) {
        bFinestEnabled = b;
    }

    public static final void setTraceLevelEnabled(boolean b) {
        bTraceEnabled = b;
    }

    public static final void setSevereLevelEnabled(boolean b) {
        bSevereEnabled = b;
    }

    /**
     * Returns the stack trace on one line, wrapped in the "exceptionThrown" resource message.
     * Anything thrown here is caught by the catch in log.
     */
    protected String stackTraceToSingleLine(Throwable t) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        String trace = sw.toString();
        trace = trace.replace('\n', ' ');
        trace = trace.replace('\r', ' ');
        trace = trace.replace('\t', ' ');
        trace =  ServerResources.get().getString("exceptionThrown", new String[]{trace});
        return trace;
    }
}
