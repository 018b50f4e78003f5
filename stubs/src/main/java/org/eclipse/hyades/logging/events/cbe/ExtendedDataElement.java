// Stand-in for org.eclipse.hyades.logging.events.cbe.ExtendedDataElement (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. The setters callers use; impl.ExtendedDataElementImpl holds the data.
package org.eclipse.hyades.logging.events.cbe;

public interface ExtendedDataElement {

	void setName(String name);

	/** Makes the element a string element holding this one value. */
	void setValuesAsString(String value);
}
