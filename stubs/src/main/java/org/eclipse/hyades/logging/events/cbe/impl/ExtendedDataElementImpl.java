// Stand-in for org.eclipse.hyades.logging.events.cbe.impl.ExtendedDataElementImpl (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. An extended data element: name, CBE type name and its values as text.
package org.eclipse.hyades.logging.events.cbe.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.hyades.logging.events.cbe.ExtendedDataElement;

public class ExtendedDataElementImpl implements ExtendedDataElement {

	/** The CBE 1.0.1 type names; a type's number is its index here (string = 7, stringArray = 16). */
	private static final String[] TYPES = { "noValue", "byte", "short", "int", "long", "float", "double", "string",
			"dateTime", "boolean", "byteArray", "shortArray", "intArray", "longArray", "floatArray", "doubleArray",
			"stringArray", "dateTimeArray", "booleanArray", "hexBinary" };

	private String name;
	private String type = TYPES[0];
	private final List<String> values = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	/** Sets the type by its CBE name (as read from XML). */
	public void setType(String type) {
		this.type = type;
	}

	/** The type's number, or -1 for a name that is not a CBE type. */
	public int getTypeAsInt() {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				return i;
			}
		}
		return -1;
	}

	/** The values as text, in order (as read from or written to XML). */
	public List<String> getValues() {
		return values;
	}

	public void setValuesAsString(String value) {
		type = "string";
		values.clear();
		values.add(value);
	}

	/** The first value, or null when there is none. */
	public String getValuesAsString() {
		return values.isEmpty() ? null : values.get(0);
	}

	public short getValuesAsShort() {
		return Short.parseShort(getValuesAsString().trim());
	}

	public String[] getValuesAsStringArray() {
		return values.toArray(new String[0]);
	}
}
