// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.sensor.SensorFactory (Eclipse Hyades/TPTP generic log
// adapter model), which no registry serves. Creates SensorConfigType objects.
package org.eclipse.hyades.logging.adapter.model.internal.sensor;

public class SensorFactory {

	public static final SensorFactory eINSTANCE = new SensorFactory();

	public SensorConfigType createSensorConfigType() {
		return new SensorConfigType();
	}
}
