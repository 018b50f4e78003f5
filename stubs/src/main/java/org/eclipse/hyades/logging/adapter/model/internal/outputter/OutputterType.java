// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.outputter.OutputterType (Eclipse Hyades/TPTP generic
// log adapter model), which no registry serves. The kind of an outputter configuration; its name is the adapter
// file's OutputterConfig type attribute.
package org.eclipse.hyades.logging.adapter.model.internal.outputter;

public final class OutputterType {

	public static final OutputterType NOTIFICATION_OUTPUTTER_LITERAL = new OutputterType("NotificationOutputter");

	private final String name;

	private OutputterType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
