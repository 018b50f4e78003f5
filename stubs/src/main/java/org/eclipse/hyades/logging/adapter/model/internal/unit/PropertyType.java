// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.unit.PropertyType (Eclipse Hyades/TPTP generic log
// adapter model), which no registry serves. One unit property; toString() gives it as the adapter file's
// <Property propertyName=".." propertyValue=".."/> that ProcessUnit.update() reads.
package org.eclipse.hyades.logging.adapter.model.internal.unit;

public class PropertyType {

	private String propertyName;
	private String propertyValue;

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public String toString() {
		return "<Property" + attribute("propertyName", propertyName) + attribute("propertyValue", propertyValue) + "/>";
	}

	/** name="value" with the value XML-escaped, or "" for a null value; shared by the model's toString(). */
	public static String attribute(String name, String value) {
		if (value == null) {
			return "";
		}
		return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
	}
}
