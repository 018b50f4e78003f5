// Stands in for IBM's com.ibm.eec.logging.ExpressLogger (IBM-internal, served by no registry): a thin
// java.util.logging wrapper with the one member the encryption library calls.
package com.ibm.eec.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExpressLogger {

	private final Logger logger;

	ExpressLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Logs an exception that the named class and method caught.
	 */
	public void exception(String className, String methodName, Throwable t) {
		logger.logp(Level.SEVERE, className, methodName, String.valueOf(t), t);
	}
}
