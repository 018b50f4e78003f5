package com.ibm.saf.server.external;

/**
 * The logger the server and its tasks write through (see LogFactory). Levels: 300 finest,
 * 400-800 trace, 900 warning, 1000 error. The members are the public logging methods of
 * com.ibm.saf.server.GenericLogger.
 */
public interface ILogger
{
	public void log(int level, int priority, String clas, String method, String message);

	public void log(int level, int priority, String clas, String method, String message, Throwable cause);

	public void exception(String clas, String method, Throwable throwable);

	public void exception(String clas, String method, String msg, Throwable throwable);

	public void entry(String clas, String method);

	public void entry(String clas, String method, Object[] parms);

	public void exit(String clas, String method);

	public void exit(String clas, String method, Object retValue);

	public void message(String clas, String method, String msg);

	public void message(String clas, String method, String msg, Object[] parms);

	public void stackTrace(String clas, String method);

	public int getLogLevel();

	public boolean isSevereEnabled();

	public boolean isWarningEnabled();

	public boolean isInfoEnabled();

	public boolean isConfigEnabled();

	public boolean isFineEnabled();

	public boolean isFinerEnabled();

	public boolean isFinestEnabled();

	/**
	 * Releases what the logger holds (files); the logger may be used again afterwards.
	 */
	public void destroy();
}
