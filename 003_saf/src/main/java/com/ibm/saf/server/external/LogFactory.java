package com.ibm.saf.server.external;

/**
 * Hands out the logger of this process. Until a logger is set (HttpServer loads the class named by
 * the ILogger property) every call goes to the println logger on System.err.
 */
public class LogFactory
{
	private static final ILogger printlnLogger = new ErrPrintlnLogger();

	private static ILogger defaultLogger = printlnLogger;

	/**
	 * @return the current logger, the println logger until setDefaultLogger was called
	 */
	public static ILogger getLogger()
	{
		return defaultLogger;
	}

	/**
	 * @return the one println logger; callers compare it by identity with getLogger()
	 */
	public static ILogger getPrintlnLogger()
	{
		return printlnLogger;
	}

	/**
	 * @param logger the logger every later getLogger() call returns; null restores the println logger
	 */
	public static void setDefaultLogger(ILogger logger)
	{
		defaultLogger = (logger == null) ? printlnLogger : logger;
	}

	/**
	 * Closes what the current logger holds (its log file); a later log call opens it again.
	 */
	public static void destroy()
	{
		defaultLogger.destroy();
	}
}
