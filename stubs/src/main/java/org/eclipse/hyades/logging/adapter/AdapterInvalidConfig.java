// Stand-in for org.eclipse.hyades.logging.adapter.AdapterInvalidConfig (Eclipse Hyades/TPTP generic log adapter),
// which no registry serves. Thrown when the adapter file or a unit's configuration is not usable.
package org.eclipse.hyades.logging.adapter;

public class AdapterInvalidConfig extends AdapterException {

	private static final long serialVersionUID = 1L;

	public AdapterInvalidConfig(String message) {
		super(message);
	}

	public AdapterInvalidConfig(String message, Throwable cause) {
		super(message, cause);
	}
}
