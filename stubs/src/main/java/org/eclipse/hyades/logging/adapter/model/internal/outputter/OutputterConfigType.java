// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.outputter.OutputterConfigType (Eclipse Hyades/TPTP
// generic log adapter model), which no registry serves. An outputter's configuration; toString() gives it as the
// adapter file's <OutputterConfig type=".." description=".."><Property ../>..</OutputterConfig>.
package org.eclipse.hyades.logging.adapter.model.internal.outputter;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.hyades.logging.adapter.model.internal.unit.PropertyType;

public class OutputterConfigType {

	private final EList<PropertyType> property = new BasicEList<PropertyType>();
	private String description;
	private OutputterType type;

	public EList<PropertyType> getProperty() {
		return property;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(OutputterType type) {
		this.type = type;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("<OutputterConfig");
		sb.append(PropertyType.attribute("type", type == null ? null : type.getName()));
		sb.append(PropertyType.attribute("description", description)).append('>');
		for (PropertyType p : property) {
			sb.append("\n\t").append(p);
		}
		return sb.append("\n</OutputterConfig>").toString();
	}
}
