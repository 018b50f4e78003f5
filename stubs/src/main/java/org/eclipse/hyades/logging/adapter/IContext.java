// Stand-in for org.eclipse.hyades.logging.adapter.IContext (Eclipse Hyades/TPTP generic log adapter),
// which no registry serves. A context: the units (sensor, extractor, parser, outputters) that run together.
package org.eclipse.hyades.logging.adapter;

public interface IContext extends IComponent {

	IComponent[] getComponents();
}
