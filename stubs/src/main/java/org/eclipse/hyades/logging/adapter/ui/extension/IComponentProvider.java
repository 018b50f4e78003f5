// Stand-in for org.eclipse.hyades.logging.adapter.ui.extension.IComponentProvider (Eclipse Hyades/TPTP generic log
// adapter configuration editor), which no registry serves. A provider makes one component for the editor to insert
// into an adapter file: a model.internal.context.Component, SensorConfigType or OutputterConfigType.
package org.eclipse.hyades.logging.adapter.ui.extension;

public interface IComponentProvider {

	Object createComponent();
}
