// Stand-in for the status object that org.eclipse.hyades.logging.adapter.Adapter.getStatus() returns
// (Eclipse Hyades/TPTP generic log adapter), which no registry serves. Says whether the adapter is running.
package org.eclipse.hyades.logging.adapter;

public class AdapterStatus {

	private volatile boolean active;

	public boolean isActive() {
		return active;
	}

	void setActive(boolean active) {
		this.active = active;
	}
}
