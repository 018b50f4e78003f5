// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.context.ContextFactory (Eclipse Hyades/TPTP generic
// log adapter model), which no registry serves. Creates context Component objects.
package org.eclipse.hyades.logging.adapter.model.internal.context;

public class ContextFactory {

	public static final ContextFactory eINSTANCE = new ContextFactory();

	public Component createComponent() {
		return new Component();
	}
}
