package com.ibm.saf.ipd;

import java.util.ArrayList;

/**
 * A symptom as stored: its id, its XPath rule, the catalog it came from, its action directives
 * and its type. The type values are stored in the database (SymptomType), so they must not change.
 */
public class Symptom {

	public static final short NOTIFY = 0;
	public static final short DIAG_TEST = 1;
	public static final short REPORT = 2;
	public static final short REPORTABLE_DEFECT_WITH_REPORT = 3;
	public static final short REPORTABLE_DEFECT_WITH_NOTIFY = 4;
	public static final short AUTO_RUN = 5;
	public static final short AUTO_VERIFIABLE = 6;

	private int symptomId;
	private String rule;
	private String catalogUid = null;
	private ArrayList<String> actionDirectives = new ArrayList<String>();
	private short type = NOTIFY;

	public Symptom(int symptomId, String rule) {
		this.symptomId = symptomId;
		this.rule = rule;
	}

	public int getSymptomId() {
		return symptomId;
	}

	public String getRule() {
		return rule;
	}

	public String getCatalogUid() {
		return catalogUid;
	}

	public void setCatalogUid(String catalogUid) {
		this.catalogUid = catalogUid;
	}

	/**
	 * @return the action directives, empty when the symptom has none
	 */
	public ArrayList<String> getActionDirectives() {
		return actionDirectives;
	}

	/**
	 * @param actionDirectives the directives as stored: a comma-separated list, or null
	 */
	public void setActionDirectives(String actionDirectives) {
		this.actionDirectives = new ArrayList<String>();
		if (actionDirectives != null) {
			for (String directive : actionDirectives.split(",")) {
				if (directive.trim().length() > 0) {
					this.actionDirectives.add(directive.trim());
				}
			}
		}
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}
}
