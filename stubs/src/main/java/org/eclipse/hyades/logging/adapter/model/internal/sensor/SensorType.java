// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.sensor.SensorType (Eclipse Hyades/TPTP generic log
// adapter model), which no registry serves. The kind of a sensor configuration; its name is the adapter file's
// SensorConfig type attribute.
package org.eclipse.hyades.logging.adapter.model.internal.sensor;

public final class SensorType {

	public static final SensorType SINGLE_FILE_SENSOR_LITERAL = new SensorType("SingleFileSensor");

	private final String name;

	private SensorType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
