// Stand-in for org.eclipse.hyades.logging.events.cbe.ComponentIdentification (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. The attributes of a CBE sourceComponentId element, kept by name in XML order.
package org.eclipse.hyades.logging.events.cbe;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentIdentification {

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/** The XML attributes by name (component, componentIdType, componentType, location, ...). */
	public Map<String, String> getAttributeMap() {
		return attributes;
	}

	public String getComponentType() {
		return attributes.get("componentType");
	}

	public void setComponentType(String value) {
		put("componentType", value);
	}

	public String getLocation() {
		return attributes.get("location");
	}

	public void setLocation(String value) {
		put("location", value);
	}

	public String getExecutionEnvironment() {
		return attributes.get("executionEnvironment");
	}

	public void setExecutionEnvironment(String value) {
		put("executionEnvironment", value);
	}

	public void setComponent(String value) {
		put("component", value);
	}

	public void setComponentIdType(String value) {
		put("componentIdType", value);
	}

	public void setLocationType(String value) {
		put("locationType", value);
	}

	private void put(String name, String value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}
}
