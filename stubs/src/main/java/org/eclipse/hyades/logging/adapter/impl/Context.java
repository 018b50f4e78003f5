// Stand-in for org.eclipse.hyades.logging.adapter.impl.Context (Eclipse Hyades/TPTP generic log adapter),
// which no registry serves. A context of the adapter file: its units, whether it keeps polling the sensor
// (continuousOperation) and how long it waits when the sensor has nothing new (pauseInterval, ms).
package org.eclipse.hyades.logging.adapter.impl;

import org.eclipse.hyades.logging.adapter.IComponent;
import org.eclipse.hyades.logging.adapter.IContext;

public class Context implements IContext {

	private String name;
	private IComponent[] components = new IComponent[0];
	private boolean continuousOperation = true;
	private volatile long pauseInterval = 1000;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** A context is the top of its units. */
	public IComponent getParent() {
		return null;
	}

	public IComponent[] getComponents() {
		return components;
	}

	public void setComponents(IComponent[] components) {
		this.components = components;
	}

	public boolean getContinuousOperation() {
		return continuousOperation;
	}

	public void setContinuousOperation(boolean continuousOperation) {
		this.continuousOperation = continuousOperation;
	}

	public long getPauseInterval() {
		return pauseInterval;
	}

	/** Takes effect at the adapter's next pause. */
	public void setPauseInterval(long pauseInterval) {
		this.pauseInterval = pauseInterval;
	}
}
