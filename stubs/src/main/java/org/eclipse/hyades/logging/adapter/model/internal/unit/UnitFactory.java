// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.unit.UnitFactory (Eclipse Hyades/TPTP generic log
// adapter model), which no registry serves. Creates PropertyType objects.
package org.eclipse.hyades.logging.adapter.model.internal.unit;

public class UnitFactory {

	public static final UnitFactory eINSTANCE = new UnitFactory();

	public PropertyType createPropertyType() {
		return new PropertyType();
	}
}
