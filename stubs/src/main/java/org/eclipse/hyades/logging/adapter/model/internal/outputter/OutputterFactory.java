// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.outputter.OutputterFactory (Eclipse Hyades/TPTP
// generic log adapter model), which no registry serves. Creates OutputterConfigType objects.
package org.eclipse.hyades.logging.adapter.model.internal.outputter;

public class OutputterFactory {

	public static final OutputterFactory eINSTANCE = new OutputterFactory();

	public OutputterConfigType createOutputterConfigType() {
		return new OutputterConfigType();
	}
}
