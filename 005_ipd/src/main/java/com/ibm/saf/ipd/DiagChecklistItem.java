package com.ibm.saf.ipd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One manual check of a user-reported problem: the symptom it comes from, whether it is done on
 * the server or on the user's workstation, and its steps.
 */
public class DiagChecklistItem {

	private String symptomName;
	private String symptomDescription;
	private boolean isServer;
	private ArrayList<String> steps = new ArrayList<String>();

	public DiagChecklistItem(String symptomName, String symptomDescription, boolean isServer) {
		this.symptomName = symptomName;
		this.symptomDescription = symptomDescription;
		this.isServer = isServer;
	}

	public void setSteps(ArrayList<String> steps) {
		this.steps = steps;
	}

	/**
	 * @return {symptomName, symptomDescription, isServer, steps:[...]}
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(IPDTaskKeys.SYMPTOM_NAME, symptomName == null ? "" : symptomName);
		json.put(IPDTaskKeys.SYMPTOM_DESCRIPTION, symptomDescription == null ? "" : symptomDescription);
		json.put(IPDTaskKeys.IS_SERVER, isServer);
		JSONArray jSteps = new JSONArray();
		if (steps != null) {
			for (String step : steps) {
				jSteps.put(step);
			}
		}
		json.put(IPDTaskKeys.STEPS, jSteps);
		return json;
	}
}
