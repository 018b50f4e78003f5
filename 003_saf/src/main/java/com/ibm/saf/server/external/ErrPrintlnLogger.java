/*
 * Writes log records as single lines to System.err and passes only levels 900 and above. entry,
 * exit, message and stackTrace log at 800 or 500, so they print nothing. exception logs at 1000
 * with the stack trace appended. getLogLevel and the is*Enabled methods report the same fixed
 * threshold.
 */
package com.ibm.saf.server.external;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Logger that prints warnings (900) and errors (1000) to System.err; trace and finest levels are off.
 */
public class ErrPrintlnLogger implements ILogger
{
	private boolean enabled(int level)
	{
		// The threshold is fixed; there is no way to change it.
		return level >= 900;
	}

	public void log(int level, int priority, String clas, String method, String message)
	{
		log(level, priority, clas, method, message, null);
	}

	public void log(int level, int priority, String clas, String method, String message, Throwable cause)
	{
		if (!enabled(level)) return;
		// Levels 900 to 999 print as Warning, and 1000 or more as Error.
		String sLevel = level >= 1000 ? "Error" : "Warning";
		StringBuilder sb = new StringBuilder();
		// One line per record, e.g. log(900, 300, "C", "m", "No free thread") on thread "main"
		// prints "main: [Warning-900,300]:C.m: No free thread".
		sb.append(Thread.currentThread().getName()).append(": [").append(sLevel).append('-').append(level).append(',').append(priority).append("]:");
		sb.append(clas).append('.').append(method).append(": ");
		if (message != null) sb.append(message);
		if (cause != null)
		{
			StringWriter sw = new StringWriter();
			cause.printStackTrace(new PrintWriter(sw, true));
			// printStackTrace ends with a line break, so println leaves a blank line after each
			// trace.
			sb.append(message != null ? " " : "").append(sw);
		}
		System.err.println(sb);
	}

	public void exception(String clas, String method, Throwable throwable)
	{
		// Exceptions always log at level 1000 with priority 200, with or without a message.
		log(1000, 200, clas, method, null, throwable);
	}

	public void exception(String clas, String method, String msg, Throwable throwable)
	{
		log(1000, 200, clas, method, msg, throwable);
	}

	public void entry(String clas, String method)
	{
		log(800, 0, clas, method, "entry");
	}

	public void entry(String clas, String method, Object[] parms)
	{
		log(800, 0, clas, method, "entry, parms: " + Arrays.toString(parms));
	}

	public void exit(String clas, String method)
	{
		log(800, 0, clas, method, "exit");
	}

	public void exit(String clas, String method, Object retValue)
	{
		log(800, 0, clas, method, "exit, return value: " + retValue);
	}

	public void message(String clas, String method, String msg)
	{
		log(800, 0, clas, method, msg);
	}

	public void message(String clas, String method, String msg, Object[] parms)
	{
		log(800, 0, clas, method, msg + ": " + Arrays.toString(parms));
	}

	public void stackTrace(String clas, String method)
	{
		// Level 500 falls below the threshold, so this call prints nothing.
		log(500, 0, clas, method, null, new Throwable());
	}

	public int getLogLevel()
	{
		return 900;
	}

	public boolean isSevereEnabled()
	{
		return true;
	}

	public boolean isWarningEnabled()
	{
		return true;
	}

	public boolean isInfoEnabled()
	{
		return false;
	}

	public boolean isConfigEnabled()
	{
		return false;
	}

	public boolean isFineEnabled()
	{
		return false;
	}

	public boolean isFinerEnabled()
	{
		return false;
	}

	public boolean isFinestEnabled()
	{
		return false;
	}

	public void destroy()
	{
		// Only flushes; System.err stays open for later writes.
		System.err.flush();
	}
}
