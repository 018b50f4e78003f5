// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.sensor.SensorConfigType (Eclipse Hyades/TPTP generic
// log adapter model), which no registry serves. A sensor's configuration; toString() gives it as the adapter file's
// <SensorConfig type=".." maximumBlocking=".." description=".."><Property ../>..</SensorConfig>.
package org.eclipse.hyades.logging.adapter.model.internal.sensor;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.hyades.logging.adapter.model.internal.unit.PropertyType;

public class SensorConfigType {

	private final EList<PropertyType> property = new BasicEList<PropertyType>();
	private String maximumBlocking;
	private String description;
	private SensorType type;

	public EList<PropertyType> getProperty() {
		return property;
	}

	public void setMaximumBlocking(String maximumBlocking) {
		this.maximumBlocking = maximumBlocking;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(SensorType type) {
		this.type = type;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("<SensorConfig");
		sb.append(PropertyType.attribute("type", type == null ? null : type.getName()));
		sb.append(PropertyType.attribute("maximumBlocking", maximumBlocking));
		sb.append(PropertyType.attribute("description", description)).append('>');
		for (PropertyType p : property) {
			sb.append("\n\t").append(p);
		}
		return sb.append("\n</SensorConfig>").toString();
	}
}
