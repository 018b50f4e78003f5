// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.context.Component (Eclipse Hyades/TPTP generic log
// adapter model), which no registry serves. A component of a context; toString() gives it as the adapter file's
// <cc:Component name=".." role=".." executableClass=".." loggingLevel=".." ../> that Adapter reads (its
// configuration, e.g. a SensorConfigType, goes inside it).
package org.eclipse.hyades.logging.adapter.model.internal.context;

import org.eclipse.hyades.logging.adapter.model.internal.unit.PropertyType;

public class Component {

	private String name;
	private String description;
	private String executableClass;
	private String implementationVersion;
	private String loggingLevel;
	private RoleNames role;
	private String roleVersion;
	private String implementationCreationDate;
	private String roleCreationDate;

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExecutableClass(String executableClass) {
		this.executableClass = executableClass;
	}

	public void setImplementationVersion(String implementationVersion) {
		this.implementationVersion = implementationVersion;
	}

	public void setLoggingLevel(String loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public void setRole(RoleNames role) {
		this.role = role;
	}

	public void setRoleVersion(String roleVersion) {
		this.roleVersion = roleVersion;
	}

	public void setImplementationCreationDate(String implementationCreationDate) {
		this.implementationCreationDate = implementationCreationDate;
	}

	public void setRoleCreationDate(String roleCreationDate) {
		this.roleCreationDate = roleCreationDate;
	}

	/**
	 * toString writes the component as the adapter file's cc:Component XML element, escaping
	 * attribute values and leaving out any that are null; the EMF-generated Hyades model instead
	 * gives the object's default text followed by its field values in parentheses.
	 */
	public String toString() {
		return "<cc:Component" + PropertyType.attribute("name", name) + PropertyType.attribute("description", description)
				+ PropertyType.attribute("role", role == null ? null : role.getName())
				+ PropertyType.attribute("executableClass", executableClass)
				+ PropertyType.attribute("loggingLevel", loggingLevel)
				+ PropertyType.attribute("implementationVersion", implementationVersion)
				+ PropertyType.attribute("roleVersion", roleVersion)
				+ PropertyType.attribute("implementationCreationDate", implementationCreationDate)
				+ PropertyType.attribute("roleCreationDate", roleCreationDate) + "/>";
	}
}
