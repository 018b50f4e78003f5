package com.ibm.saf.ipd;

import com.ibm.saf.ipd.symptom.ScriptStep;
import com.ibm.saf.ipd.symptom.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The data of an alert, as stored in the Alerts table: its uid, state, severity, occurrences,
 * affected solutions and resources, who closed or locked it, and the cached symptom texts.
 * 
 * States: 0 open, 1 closed, 2 created (transient), 3 open and auto-verifiable. A uid below 0
 * means the alert was not stored yet, a close date below 0 that it was never closed, and a
 * recurring problem count below 0 that the count must be read again.
 */
public abstract class BaseAlert {

	protected int alertUid = -1;
	protected int state = 0;
	protected int severity = 0;
	protected int repeatCount = 0;
	protected long latestOccurrence = 0;
	protected long earliestOccurrence = 0;
	protected long closeDate = -1;
	protected String closedByUserid = null;
	protected String lockedByUserid = null;
	protected List<String> affectedSolutions = null;
	protected List<String> affectedResources = null;
	protected String description = null;
	protected String displayName = null;
	protected String solution = null;
	protected String summaryUrl = null;
	protected String[] actionDirectives = null;
	protected int recurringProblemCount = -1;
	protected String recurringProblemLastClosedBy = null;
	protected Properties problemContext = null;
	protected Properties accumulatedAntProps = null;

	public BaseAlert() {
	}

	/**
	 * Fill in the alert's values (problem context tokens, variables) in the text.
	 */
	public abstract String applyTokensToString(String str, Locale locale);

	/**
	 * @return the folder of the alert's catalog under saf_symptoms, or null when unknown
	 */
	public String getSymptomSubDirName() {
		return null;
	}

	public boolean isReportableDefect() {
		return false;
	}

	/**
	 * Join the items of a list with "," and no spaces.
	 * 
	 * @param list the items (their String.valueOf form is used)
	 * @param max the longest text returned; 0 or less for no limit
	 * @return the joined text, or null for a null list
	 */
	public static String getListAsString(List<?> list, int max) {
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(String.valueOf(list.get(i)));
		}
		if (max > 0 && sb.length() > max) {
			sb.setLength(max);
		}
		return sb.toString();
	}

	/**
	 * Split a list joined by getListAsString (with or without a trailing ","). Empty items are
	 * dropped; null and the text "null" (a missing list as stored) give null.
	 */
	public static ArrayList<String> getStringAsList(String str) {
		if (str == null || str.equals("null")) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String item : str.split(",")) {
			item = item.trim();
			if (item.length() > 0) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * The properties an Ant step of this alert runs with: the problem context, the properties
	 * earlier steps set, the step's own properties, the result of the previous step, who runs it
	 * and the catalog folder whose scripts folder holds the step's Ant file.
	 */
	public Properties getPropertiesForAnt(Step step, String prevScriptFilename, String prevScriptName, String prevScriptResult,
			String user, String password, String port, Locale locale) {
		Properties props = new Properties();
		Properties context = getProblemContext();
		if (context != null) {
			props.putAll(context);
		}
		if (accumulatedAntProps != null) {
			props.putAll(accumulatedAntProps);
		}
		if (step instanceof ScriptStep) {
			Properties stepProps = ((ScriptStep) step).getProperties();
			if (stepProps != null) {
				for (Map.Entry<Object, Object> entry : stepProps.entrySet()) {
					String value = applyTokensToString((String) entry.getValue(), locale);
					props.setProperty((String) entry.getKey(), value == null ? "" : value);
				}
			}
		}
		String subDir = getSymptomSubDirName();
		if (subDir != null) {
			props.setProperty("saf_symptomSubDir", subDir);
		}
		setIfNotNull(props, "saf_prevScriptFilename", prevScriptFilename);
		setIfNotNull(props, "saf_prevScriptName", prevScriptName);
		setIfNotNull(props, "saf_prevScriptResult", prevScriptResult);
		setIfNotNull(props, "saf_user", user);
		setIfNotNull(props, "saf_password", password);
		setIfNotNull(props, "saf_port", port);
		if (locale != null) {
			props.setProperty("saf_locale", locale.toString());
		}
		return props;
	}

	private static void setIfNotNull(Properties props, String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

	/**
	 * Keep the properties an Ant step set, for the steps that follow.
	 */
	public void setAccumulatedAntProps(Properties props) {
		if (props == null) {
			return;
		}
		if (accumulatedAntProps == null) {
			accumulatedAntProps = new Properties();
		}
		accumulatedAntProps.putAll(props);
	}

	public void destroy() {
		affectedSolutions = null;
		affectedResources = null;
		actionDirectives = null;
		problemContext = null;
		accumulatedAntProps = null;
		description = null;
		displayName = null;
		solution = null;
		summaryUrl = null;
	}

	public int getAlertUid() {
		return alertUid;
	}

	public void setAlertUid(int alertUid) {
		this.alertUid = alertUid;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public long getLatestOccurrence() {
		return latestOccurrence;
	}

	public void setLatestOccurrence(long latestOccurrence) {
		this.latestOccurrence = latestOccurrence;
	}

	public long getEarliestOccurrence() {
		return earliestOccurrence;
	}

	public void setEarliestOccurrence(long earliestOccurrence) {
		this.earliestOccurrence = earliestOccurrence;
	}

	public long getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(long closeDate) {
		this.closeDate = closeDate;
	}

	public String getClosedByUserid() {
		return closedByUserid;
	}

	public void setClosedByUserid(String closedByUserid) {
		this.closedByUserid = closedByUserid;
	}

	public String getLockedByUserid() {
		return lockedByUserid;
	}

	public void setLockedByUserid(String lockedByUserid) {
		this.lockedByUserid = lockedByUserid;
	}

	public List<String> getAffectedSolutions() {
		return affectedSolutions;
	}

	public void setAffectedSolutions(List<String> affectedSolutions) {
		this.affectedSolutions = affectedSolutions;
	}

	/**
	 * @param affectedSolutions the solutions as a comma-separated list
	 */
	public void setAffectedSolutions(String affectedSolutions) {
		this.affectedSolutions = getStringAsList(affectedSolutions);
	}

	public List<String> getAffectedResources() {
		return affectedResources;
	}

	public void setAffectedResources(List<String> affectedResources) {
		this.affectedResources = affectedResources;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	public String getSummaryUrl() {
		return summaryUrl;
	}

	public void setSummaryUrl(String summaryUrl) {
		this.summaryUrl = summaryUrl;
	}

	public String[] getActionDirectives() {
		return actionDirectives;
	}

	public void setActionDirectives(String[] actionDirectives) {
		this.actionDirectives = actionDirectives;
	}

	public int getRecurringProblemCount() {
		return recurringProblemCount;
	}

	public void setRecurringProblemCount(int recurringProblemCount) {
		this.recurringProblemCount = recurringProblemCount;
	}

	public String getRecurringProblemLastClosedBy() {
		return recurringProblemLastClosedBy;
	}

	public void setRecurringProblemLastClosedBy(String recurringProblemLastClosedBy) {
		this.recurringProblemLastClosedBy = recurringProblemLastClosedBy;
	}

	public Properties getProblemContext() {
		return problemContext;
	}

	public void setProblemContext(Properties problemContext) {
		this.problemContext = problemContext;
	}

	@Override
	public String toString() {
		return "BaseAlert: alertUid = " + alertUid + ", state = " + state + ", severity = " + severity;
	}
}
