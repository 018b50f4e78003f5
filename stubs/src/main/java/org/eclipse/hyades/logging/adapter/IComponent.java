// Stand-in for org.eclipse.hyades.logging.adapter.IComponent (Eclipse Hyades/TPTP generic log adapter),
// which no registry serves. A part of a running adapter: a context or one of its units.
package org.eclipse.hyades.logging.adapter;

public interface IComponent {

	/** The component this one belongs to (a unit's context); null at the top. */
	IComponent getParent();
}
