// Stand-in for org.eclipse.hyades.logging.events.cbe.SituationType (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. A situation type: its xsi:type name and its attributes (reasoningScope, ...).
package org.eclipse.hyades.logging.events.cbe;

import java.util.LinkedHashMap;
import java.util.Map;

public class SituationType {

	private final String typeName;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public SituationType(String typeName) {
		this.typeName = typeName;
	}

	/** The xsi:type of the situationType element, e.g. ReportSituation. */
	public String getTypeName() {
		return typeName;
	}

	public Map<String, String> getAttributeMap() {
		return attributes;
	}
}
