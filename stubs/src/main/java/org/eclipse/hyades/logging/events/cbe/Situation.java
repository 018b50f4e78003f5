// Stand-in for org.eclipse.hyades.logging.events.cbe.Situation (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. A CBE situation: its category name and its situation type.
package org.eclipse.hyades.logging.events.cbe;

public class Situation {

	private String categoryName;
	private SituationType situationType;

	/** Clears the situation. */
	public void init() {
		categoryName = null;
		situationType = null;
	}

	/** The category name: the one read from XML, else the type's name. */
	public String getCategoryName() {
		if (categoryName == null && situationType != null) {
			return situationType.getTypeName();
		}
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public SituationType getSituationType() {
		return situationType;
	}

	public void setSituationType(SituationType situationType) {
		this.situationType = situationType;
	}
}
