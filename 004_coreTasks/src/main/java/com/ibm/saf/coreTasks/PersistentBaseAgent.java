package com.ibm.saf.coreTasks;

/**
 * Support class for persistent agent derivations.
 */
public class PersistentBaseAgent extends DaemonBaseTask {
	
	/**
	 * Constructor.
	 */
	public PersistentBaseAgent() {
		// Adds no state or behaviour; construction is entirely DaemonBaseTask's.
		super();
	}
	
}
