// Stands in for IBM's com.ibm.eec.logging.ExpressLogFactory (IBM-internal, served by no registry): makes
// ExpressLoggers over java.util.logging; a properties file given is read as java.util.logging settings.
package com.ibm.eec.logging;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class ExpressLogFactory {

	private static ExpressLogger defaultLogger = null;

	/**
	 * Creates a logger; it becomes the default logger.
	 *
	 * @param propertiesFile java.util.logging properties merged into the logging configuration,
	 *        or null for the configuration as it stands
	 */
	public static synchronized ExpressLogger createExpressLogger(String propertiesFile) {
		if (propertiesFile != null) {
			try (InputStream in = new FileInputStream(propertiesFile)) {
				LogManager.getLogManager().updateConfiguration(in, key -> (oldValue, newValue) -> newValue == null ? oldValue : newValue);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		defaultLogger = new ExpressLogger(Logger.getLogger("com.ibm.eec.logging"));
		return defaultLogger;
	}

	/**
	 * Returns the logger created last, or null when none was created.
	 */
	public static synchronized ExpressLogger getDefaultLogger() {
		return defaultLogger;
	}
}
