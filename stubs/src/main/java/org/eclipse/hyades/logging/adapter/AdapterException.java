// Stand-in for org.eclipse.hyades.logging.adapter.AdapterException (Eclipse Hyades/TPTP generic log adapter),
// which no registry serves. Thrown when an adapter cannot be started.
package org.eclipse.hyades.logging.adapter;

public class AdapterException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdapterException(String message) {
		super(message);
	}

	public AdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
