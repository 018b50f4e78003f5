package com.ibm.saf.server;

/**
 * Trace levels named by the Logged annotation.
 */
public enum Level
{
	FINE,
	FINER
}
