/*
 * Answers JSON requests about alerts held in IPDStore by routing the "action" key of each request
 * to a handler that reads, updates, closes or auto-verifies alerts. Handlers look alerts up
 * through getAlert and report problems by setting the validated or executed flags of the response
 * status and returning an empty string. On success they return a JSON object with a localized
 * "message" plus data. execute must run before any handler, because it sets the locale,
 * agentHostname and agentPort fields that the handlers read. Auto-verification renders an alert's
 * first action directive, runs its verification steps as Ant targets through runSteps, and closes
 * the alert when every step succeeds.
 */
package com.ibm.saf.ipd;

import com.ibm.saf.client.BaseUser;
import com.ibm.saf.client.IAdminUser;
import com.ibm.saf.client.IStatus;
import com.ibm.saf.client.SafRequest;
import com.ibm.saf.client.ant.InvokeAntTask;
import com.ibm.saf.coreTasks.BaseRuntimeAgent;
import com.ibm.saf.ipd.symptom.ScriptMetaData;
import com.ibm.saf.ipd.symptom.ScriptStep;
import com.ibm.saf.ipd.symptom.Step;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.PrefsConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Entry/exit and exception logging is woven in by the CommonLogging aspect.
public class AlertsTask extends BaseRuntimeAgent {
	public static final String copyright0 = "Licensed Materials - Property of Example Corp";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright Example Corp 2007 All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Class identifier passed to the logger in every exception and log entry written by this
	 * class.
	 */
	private static final String CLASS_NAME = AlertsTask.class.getCanonicalName();

	/**
	 * Instance state shared by all handlers; execute overwrites these three defaults on each
	 * request, so a handler called without execute would use the placeholder host, port and
	 * locale.
	 */
	private String agentHostname = "localhost";
	private String agentPort = "7044";
	private Locale locale = Locale.getDefault();

	/**
	 * Single entry point for requests; hashKeys is a raw table of request parameters whose values
	 * are cast to String by each handler.
	 */
	@SuppressWarnings("unchecked")
	public String execute(Hashtable hashKeys) {
		// The MIME type is JSON even when a handler fails and the body is the empty string.
		setResponseMimeType("application/json");
		String action = (String) hashKeys.get("action");
		// The client's locale is used for every localized message, both in error texts and inside
		// the alert JSON.
		locale = getTaskContext().getClientLocale();
		String result = "";

		try {
			// A missing or empty action fails validation before the host and port are read.
			if (action == null || action.length() == 0) {
				getResponseStatus().setValidated(false);
				getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String[] { "action " + action }, locale));
				return result;
			}

			// The server's own host and port go into every alert's JSON and are the target of the
			// Ant requests made by runSteps.
			agentHostname = getTaskContext().getServerHostname();
			agentPort = String.valueOf(getTaskContext().getServerPort());

			// Read-only queries all start with "get"; every other name is treated as an update. An
			// unknown name on either side gets the same invalid-argument validation failure and an
			// empty body.
			if (action.startsWith("get")) {
				if (action.equals("getOpenAlertCounts")) {
					result = queryOpenAlertCounts(hashKeys);
				}
				else if (action.equals("getAlertDetails")) {
					result = getAlertDetails(hashKeys);
				}
				else if (action.equals("getAlerts")) {
					result = queryAlerts(hashKeys);
				}
				else if (action.equals("getActionXML")) {
					result = getActionXML(hashKeys);
				}
				else if (action.equals("getKnownInstNames")) {
					result = getKnownInstNames(hashKeys);
				}
				else if (action.equals("getActionDirectives")) {
					result = getActionDirectives(hashKeys);
				}
				else {
					getResponseStatus().setValidated(false);
					getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String[] { "action " + action }, locale));
				}
			}
			else {
				if (action.equals("persistAlertSummary")) {
					result = persistAlertSummary(hashKeys);
				}
				else if (action.equals("updateAlert")) {
					result = updateAlert(hashKeys);
				}
				else if (action.equals("closeAlert")) {
					result = closeAlert(hashKeys);
				}
				else if (action.equals("autoVerify")) {
					result = handleAutoVerifiablesForSolutions(hashKeys);
				}
				else {
					getResponseStatus().setValidated(false);
					getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String[] { "action " + action }, locale));
				}
			}
		}
		catch (Throwable t) {
			// Any Throwable a handler lets escape, such as a JSONException, becomes an execution
			// failure; result keeps its last value, which is empty unless the handler had already
			// returned.
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { t.getMessage() }, locale));
		}
		return result;
	}

	/**
	 * Applies an optional lock owner and an optional token map to an existing alert, then returns
	 * the alert's JSON.
	 */
	private String updateAlert(Hashtable hashKeys) {
		Alert alert = null;
		try {
			alert = getAlert(hashKeys, locale);
		}
		catch (Exception e) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { e.getMessage() }, locale));
			return "";
		}

		String result = "";
		try {
			String lockedByUserID = (String) hashKeys.get("alertLockedBy");
			// The lock owner is stored only when the alertLockedBy key is present; an empty string
			// is still stored.
			if (lockedByUserID != null) {
				alert.setLockedByUserid(lockedByUserID);
				IPDStore.storeAlert(alert, false);
			}

			String tokens = (String) hashKeys.get("alertTokens");
			// Tokens are applied only when the value is bracketed by braces, for example
			// {"token[0]":"a","token[2]":"c"}; any other text is silently ignored.
			if (tokens != null && tokens.startsWith("{") && tokens.endsWith("}")) {
				JSONObject jTokens = new JSONObject(tokens);
				updateTokens(alert, jTokens);
			}

			JSONObject response = new JSONObject();
			response.put("message", IpdResources.get().getString("commonSuccessful"));
			// Passes false to toJSON, the same flag the list queries use; getAlertDetails passes
			// true.
			response.put("Alert", alert.toJSON(locale, false, agentHostname, agentPort));
			result = response.toString();

		}
		catch (Throwable t) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { t.getMessage() }, locale));
		}
		return result;
	}

	/**
	 * Turns JSON keys of the form name[index] into a positional string array and hands it to the
	 * alert. updateAlert uses it for client tokens, and runSteps uses it for Ant output
	 * properties.
	 */
	private static void updateTokens(Alert alert, JSONObject jTokens) {
		int size = jTokens.length();
		String[] tmpTokens = new String[size];
		int[] tokenIndices = new int[size];
		int arraySize = 0;
		int maxTokenIndex = 0;
		Iterator it = jTokens.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			// Splitting on "[" or "]" turns "token[2]" into ["token","2"]; a key without brackets
			// yields one part and is ignored.
			String[] keyparts = key.split("\\[|]");
			if (keyparts.length >= 2) {
				try {
					// A non-numeric index, or any exception while reading the value, is logged and
					// the key is skipped without affecting the other keys.
					int index = Integer.parseInt(keyparts[1]);
					tokenIndices[arraySize] = index;
					tmpTokens[arraySize] = jTokens.getString(key);
					maxTokenIndex = Math.max(maxTokenIndex, index);
					arraySize++;
				}
				catch (Exception e) {
					LogFactory.getLogger().exception(CLASS_NAME, "updateAlert", e);
				}
			}
		}

		if (arraySize > 0) {
			// The array is sized by the highest index, and gaps become empty strings: t[0]="a" and
			// t[3]="b" give ["a","","","b"]. If two keys share an index, the one visited last
			// wins.
			String[] tokens = new String[maxTokenIndex + 1];
			Arrays.fill(tokens, "");
			for (int ii = 0; ii < arraySize; ii++) {
				tokens[tokenIndices[ii]] = tmpTokens[ii];
			}

			try {
				alert.addUpdateTokens(tokens);
			}
			catch (IOException e) {
				// The IOException is rethrown unchecked; runSteps catches the
				// IllegalStateException and updateAlert catches every Throwable.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	private String persistAlertSummary(Hashtable hashKeys) throws JSONException {
		Alert alert = null;
		try {
			alert = getAlert(hashKeys, locale);
		}
		catch (Exception e) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { e.getMessage() }, locale));
			return "";
		}

		String result = "";
		String summary = (String) hashKeys.get("alertSummary");
		// A null or empty summary fails validation and nothing is persisted.
		if (summary == null || summary.length() == 0) {
			getResponseStatus().setValidated(false);
			getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String[] { "alertSummary " + summary }, locale));
		}
		else {
			alert.persistSummary(summary);
			JSONObject response = new JSONObject();
			response.put("message", IpdResources.get().getString("commonSuccessful"));
			result = response.toString();
		}
		return result;
	}

	private String getKnownInstNames(@SuppressWarnings("unused") Hashtable hashtable) {
		String result = "";
		try {
			// Each child node under this system preferences path names one instance;
			// unCleanSlashes turns the stored node name back into the instance name.
			Preferences myRoot = Preferences.systemRoot().node("/com/ibm/saf/server/logMonitors");
			String[] instNamesUnCleaned = myRoot.childrenNames();
			JSONArray jInstName = null;
			if (instNamesUnCleaned != null) {
				List<String> strArray = new ArrayList<String>(instNamesUnCleaned.length);
				for (int i = 0; i < instNamesUnCleaned.length; i++) {
					strArray.add(PrefsConstants.unCleanSlashes(instNamesUnCleaned[i]));
				}
				jInstName = new JSONArray(strArray);
			}

			JSONObject response = new JSONObject();
			response.put("message", IpdResources.get().getString("commonSuccessful"));
			// When jInstName is null, org.json's put with a null value leaves the instNames key
			// out of the response.
			response.put("instNames", jInstName);
			result = response.toString();

		}
		catch (BackingStoreException bse) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("commonBackingStoreException", locale));

		}
		catch (Throwable t) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { t.getMessage() }, locale));
		}
		return result;
	}

	/**
	 * Lists open or closed alerts for a comma-separated list of solutions or instances, with
	 * solutions taking precedence.
	 */
	private String queryAlerts(Hashtable hashKeys) {
		String solutionList = (String) hashKeys.get("solutionName");
		String instanceList = null;
		// inst_name is consulted only when solutionName is missing or empty; if both are empty,
		// validation fails.
		if (solutionList == null || solutionList.length() == 0) {
			solutionList = null;
			instanceList = (String) hashKeys.get("inst_name");
			if (instanceList == null || instanceList.length() == 0) {
				getResponseStatus().setValidated(false);
				getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String[] { "inst_name " + instanceList }, locale));
				return "";
			}
		}

		String result = "";
		// 0 = open alerts, 1 = closed alerts
		int alertState = 0;
		String state = (String) hashKeys.get("alertState");
		String alertType = "ActiveAlerts";
		// Only the exact string "1" selects closed alerts; a null or any other value means open
		// alerts.
		if (state != null) {
			if (state.equals("1")) {
				alertState = 1;
				alertType = "ClosedAlerts";
			}
		}

		try {
			ArrayList alerts = null;
			if (solutionList != null) {
				String[] solutionNames = solutionList.split(",");
				// The boolean tells the store whether the ids are solution UIDs (true) or instance
				// names (false).
				alerts = IPDStore.getAlertsFor(solutionNames, alertState, true, locale);
				// Only solution results are sorted by CustomEventHelper; instance results keep the
				// store's order.
				CustomEventHelper.sortAlerts(alerts, getTaskContext());
			}
			else {
				String[] instNames = instanceList.split(",");
				alerts = IPDStore.getAlertsFor(instNames, alertState, false, locale);
			}

			JSONArray alertsJson = new JSONArray();
			if (alerts != null && !alerts.isEmpty()) {
				for (Iterator it = alerts.iterator(); it.hasNext();) {
					Alert nextAlert = (Alert) it.next();
					alertsJson.put(nextAlert.toJSON(locale, false, agentHostname, agentPort));
				}
			}

			JSONObject response = new JSONObject();
			response.put("message", IpdResources.get().getString("commonSuccessful"));
			response.put("AlertType", alertType);
			response.put("Alert", alertsJson);
			result = response.toString();

		}
		catch (Throwable t) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { t.getMessage() }, locale));
		}
		return result;
	}

	/**
	 * Counts alarms and warnings per requested solution or instance, including each id's related
	 * ids.
	 */
	private String queryOpenAlertCounts(Hashtable hashKeys) {
		String result = "";
		String solutionList = (String) hashKeys.get("solutionName");
		String instanceList = null;
		if (solutionList == null || solutionList.length() == 0) {
			solutionList = null;
			instanceList = (String) hashKeys.get("inst_name");
			if (instanceList == null || instanceList.length() == 0) {
				getResponseStatus().setValidated(false);
				getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String[] { "inst_name " + instanceList }, locale));
				return "";
			}
		}

		try {
			String[] uids = null;
			boolean isSolutionUID = true;

			if (solutionList != null) {
				uids = solutionList.split(",");
			}
			else {
				uids = instanceList.split(",");
				isSolutionUID = false;
			}

			JSONArray alertsJson = new JSONArray();
			for (int ii = 0; ii < uids.length; ii++) {
				String uid = uids[ii];
				// Each id is widened to its related ids before counting, so the totals cover the
				// whole related group while the output is keyed by the requested id.
				ArrayList alUids = CustomEventHelper.addRelatedUids(uid, getTaskContext());
				String[] relatedUids = (String[]) alUids.toArray(new String[alUids.size()]);
				int alarms = IPDStore.getAlertAlarmCount(relatedUids, isSolutionUID);
				int warnings = IPDStore.getAlertWarningCount(relatedUids, isSolutionUID);
				// Each entry is a flat string "uid,alarms,warnings", for example "sol1,3,5".
				alertsJson.put(uid + "," + alarms + "," + warnings);
			}

			JSONObject response = new JSONObject();
			response.put("message", IpdResources.get().getString("commonSuccessful"));
			response.put("alertCounts", alertsJson);
			result = response.toString();

		}
		catch (Throwable t) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { t.getMessage() }, locale));
		}
		return result;
	}

	private String closeAlert(Hashtable hashKeys) {
		Alert alert = null;
		try {
			alert = getAlert(hashKeys, locale);
		}
		catch (Exception e) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { e.getMessage() }, locale));
			return "";
		}

		String result = "";
		// state 1 = closed
		if (alert.getState() == 1) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("alertAlreadyClosed", locale));
			return result;
		}

		try {
			// state 2 alerts are removed instead of closed
			if (alert.getState() == 2) {
				IPDStore.removeAlert(alert);
			}
			else {
				AgentCredential agentCredential = getTaskContext().getAgentCredential();
				String userId = agentCredential.getUserID();
				// Any other state is closed in the name of the user on the request's agent
				// credential.
				closeAlert(alert, userId);
			}

			JSONObject response = new JSONObject();
			response.put("message", IpdResources.get().getString("commonSuccessful"));
			response.put("Alert", alert.toJSON(locale, false, agentHostname, agentPort));
			result = response.toString();
		}
		catch (Throwable t) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { t.getMessage() }, locale));
		}
		return result;
	}

	/**
	 * Marks the alert closed with user and current time, persists it, then notifies handlers. If
	 * storeAlert throws, no handler is notified and the exception goes to the caller.
	 */
	private void closeAlert(Alert alert, String userId) throws Exception {
		alert.setClosedByUserid(userId);
		alert.setCloseDate(System.currentTimeMillis());
		alert.setState(1);
		IPDStore.storeAlert(alert, false);
		CustomEventHelper.notifyHandlers(alert, getTaskContext());
	}

	private String getActionDirectives(Hashtable hashKeys) throws JSONException {
		Alert alert = null;
		try {
			alert = getAlert(hashKeys, locale);
		}
		catch (Exception e) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { e.getMessage() }, locale));
			return "";
		}

		// Each directive is expanded to a full path under the alert's symptom subdirectory; an
		// alert with no directives yields an empty array.
		String[] actionDirectives = alert.getActionDirectives();
		JSONArray directives = new JSONArray();
		if (actionDirectives != null) {
			for (int ii = 0; ii < actionDirectives.length; ii++) {
				directives.put(LogUtils.getFullyQualifiedActionDirective(alert.getSymptomSubDirName(), actionDirectives[ii]));
			}
		}

		String result = "";
		JSONObject response = new JSONObject();
		response.put("message", IpdResources.get().getString("commonSuccessful"));
		response.put("actionDirectives", directives);
		result = response.toString();
		return result;
	}

	private String getAlertDetails(Hashtable hashKeys) throws JSONException {
		Alert alert = null;
		try {
			alert = getAlert(hashKeys, locale);
		}
		catch (Exception e) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { e.getMessage() }, locale));
			return "";
		}

		JSONObject response = new JSONObject();
		response.put("message", IpdResources.get().getString("commonSuccessful"));
		// The true flag, together with the extended details from CustomEventHelper, gives the
		// fuller view of one alert.
		response.put("Alert", alert.toJSON(locale, true, agentHostname, agentPort));
		response.put("extendedAlertDetails", CustomEventHelper.getExtendedAlertDetails(alert, getTaskContext()));
		return response.toString();
	}

	private String handleAutoVerifiablesForSolutions(Hashtable hashKeys) throws JSONException {
		String result = "";
		String uidList = (String) hashKeys.get("solutionName");
		// The empty-input check here sets the executed flag rather than the validated flag, and it
		// passes the name and the value as two separate message arguments.
		if (uidList == null || SharedUtils.trimUtil(uidList).length() == 0) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("commonInvalidArgument", new String[] { "solutionName", uidList }, locale));
			return result;
		}

		ArrayList closedAlerts = null;
		// "*" selects every open auto-verifiable alert; otherwise solutionName is a
		// comma-separated list of solution UIDs.
		if (uidList.equals("*")) {
			closedAlerts = verify(IPDStore.getAllOpenAutoVerifiableAlerts());
		}
		else {
			String[] uids = uidList.split(",");
			closedAlerts = verify(IPDStore.getOpenAutoVerifiableAlertsForSolutions(uids));
		}

		JSONArray alertsJson = new JSONArray();
		if (closedAlerts != null && !closedAlerts.isEmpty()) {
			for (Iterator it = closedAlerts.iterator(); it.hasNext();) {
				Alert nextAlert = (Alert) it.next();
				alertsJson.put(nextAlert.toJSON(locale, false, agentHostname, agentPort));
			}
		}

		JSONObject response = new JSONObject();
		response.put("message", IpdResources.get().getString("commonSuccessful"));
		// AlertType is the number 1, matching the closed state, because the response lists only
		// the alerts that this call closed.
		response.put("AlertType", 1);
		response.put("Alert", alertsJson);
		result = response.toString();
		return result;
	}

	/**
	 * Runs the verification steps of each alert and returns those it closed; an alert whose steps
	 * fail, or that throws, stays open.
	 */
	private ArrayList<Alert> verify(ArrayList<Alert> alerts) {
		if (alerts == null || alerts.isEmpty()) {
			return new ArrayList<Alert>(0);
		}

		String userId = getTaskContext().getAgentCredential().getUserID();
		String password = getTaskContext().getAgentCredential().getPassword();
		// The Ant steps run as the user on the request's agent credential, with the client locale.
		BaseUser user = new BaseUser(userId, password);
		user.setLocale(locale);
		ArrayList<Alert> closedAlerts = new ArrayList<Alert>(alerts.size());
		for (Alert alert : alerts) {
			String[] actionDirectives = alert.getActionDirectives();
			if (actionDirectives == null || actionDirectives.length == 0) {
				continue;
			}

			// Only the first action directive is used; an alert with no directives, or whose
			// directive file is missing, is skipped.
			File actionFile = new File(LogUtils.getFullyQualifiedActionDirective(alert.getSymptomSubDirName(), actionDirectives[0]));
			if (!actionFile.exists()) {
				continue;
			}

			try {
				ScriptMetaData metaData = LogUtils.getActionXMLMetaData(actionFile);
				// The action XML is rendered for this alert in the server's default locale and
				// parsed again, so the verification steps come from the alert-specific rendering
				// rather than the raw file.
				StringBuilder sb = metaData.toXML(Locale.getDefault(), alert);
				metaData = new ScriptMetaData();
				metaData.loadFromString(sb.toString());
				@SuppressWarnings("unchecked")
				ArrayList<Step> steps = metaData.getVerificationSteps();
				// failOnManualStep is true, so any non-script step prevents the close; a
				// successful run closes the alert as "system".
				if (runSteps(alert, steps, user, agentHostname, agentPort, true)) {
					closeAlert(alert, "system");
					closedAlerts.add(alert);
				}
			}
			catch (Exception e) {
				// Failures are logged per alert and the loop goes on to the next alert.
				LogFactory.getLogger().exception(CLASS_NAME, "runVerification", e);
			}
		}
		return closedAlerts;
	}

	@SuppressWarnings( { "unchecked" })
	static boolean runSteps(Alert alert, ArrayList<Step> steps, IAdminUser user, String agentHostName, String agentPort) {
		return runSteps(alert, steps, user, agentHostName, agentPort, true);
	}

	@SuppressWarnings( { "unchecked" })
	static boolean runSteps(Alert alert, ArrayList<Step> steps, IAdminUser user, String agentHostName, String agentPort, boolean failOnManualStep) {
		if (alert == null || user == null) {
			return false;
		}

		if (steps == null || steps.isEmpty()) {
			return false;
		}

		Properties props = alert.getProblemContext();
		List affectedSolutions = alert.getAffectedSolutions();
		if (affectedSolutions != null && !affectedSolutions.isEmpty()) {
			// The affected solutions are joined into saf_solutionUid on the alert's problem
			// context.
			props.setProperty("saf_solutionUid", Alert.getListAsString(affectedSolutions, -1));
		}

		String prevScriptFilename = null;
		String prevScriptName = null;
		String prevScriptResult = null;
		// One row per step: column 0 holds the localized step message and column 1 holds the
		// outcome text.
		String[][] stepStatus = new String[steps.size()][2];
		int index = 0;
		Locale locale = user.getLocale();
		boolean successful = true;
		for (Step ste : steps) {
			stepStatus[index][0] = ste.getLocalizedMessage(locale, alert);
			stepStatus[index][1] = "";

			// A non-script step cannot be automated. When failOnManualStep is set it fails the run
			// and is marked failed; otherwise it gets a blank outcome and leaves the result
			// unchanged.
			if (ste.getType() != Step.SCRIPT_STEP) {
				if (failOnManualStep) {
					successful = false;
					// severity 900, log type 200
					LogFactory.getLogger().log(900, 200, CLASS_NAME, "runSteps",
							IpdResources.get().getString("alertNotScriptStep", new String[] { ste.getLocalizedMessage(Locale.getDefault(), alert), alert.toString() }));
					stepStatus[index][1] = IpdResources.get().getString("commonFailed", locale);
				}
				else {
					stepStatus[index][1] = "";
				}
			}
			else if (successful) {
				ScriptStep step = (ScriptStep) ste;
				String antFilename = step.getAntFilename();
				String antTarget = step.getAntTarget();
				// The Ant properties carry the file, target and result of the last successful
				// script step, so each step can build on the output of the one before it.
				props = alert.getPropertiesForAnt(ste, prevScriptFilename, prevScriptName, prevScriptResult, user.getID(), user.getPassword(), agentPort, user.getLocale());

				InvokeAntTask antTask = new InvokeAntTask(antFilename, antTarget, props);
				SafRequest request = new SafRequest(agentHostName, agentPort, antTask, user);
				IStatus status = request.execute();
				// A request that did not complete reports the server's executed text; a completed
				// request whose Ant run failed reports the Ant output instead.
				if (!status.completed()) {
					successful = false;
					stepStatus[index][1] = status.getExecutedText();
				}
				else if (antTask.isAntExecutionFailed()) {
					successful = false;
					stepStatus[index][1] = antTask.getAntResult();
				}
				else {
					stepStatus[index][1] = antTask.getAntResult();
					prevScriptResult = antTask.getAntResult();
					prevScriptFilename = antFilename;
					prevScriptName = antTarget;
					// Accumulated Ant properties are kept on the alert and any keys shaped like
					// name[n] become update tokens. A token failure is only logged and does not
					// fail the step.
					Properties accumulatedProps = antTask.getAccumulatedProperties();
					if (accumulatedProps != null) {
						alert.setAccumulatedAntProps(accumulatedProps);
						JSONObject tokens = new JSONObject(accumulatedProps);
						try {
							updateTokens(alert, tokens);
						}
						catch (IllegalStateException e) {
							LogFactory.getLogger().exception(CLASS_NAME, "updateTokens", e);
						}
					}
				}
			}
			index++;
		}
		// Step status is recorded even when the run failed, so callers can show which step stopped
		// it.
		alert.setStepStatus(stepStatus);
		return successful;
	}

	/**
	 * Returns the rendered XML of an action file, but only when the file exists and is one of the
	 * requested alert's own directives.
	 */
	private String getActionXML(Hashtable hashKeys) throws JSONException {
		String actionDirective = (String) hashKeys.get("actionDirective");
		if (actionDirective == null || SharedUtils.trimUtil(actionDirective).length() == 0) {
			getResponseStatus().setValidated(false);
			getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String[] { "actionDirective " + actionDirective }, locale));
			return "";
		}

		// The path is used as sent, so a relative path resolves against the server process's
		// working directory.
		File actionFile = new File(actionDirective);
		if (!actionFile.exists()) {
			getResponseStatus().setValidated(false);
			getResponseStatus().setValidatedText(IpdResources.get().getString("alertFileNotFound", new String[] { actionDirective }, locale));
			return "";
		}

		String result = "";
		StringBuilder sb = null;

		try {
			Alert alert = getAlert(hashKeys, locale);
			// Rejects any existing file that is not listed among the alert's directives, with the
			// same message as a blank argument.
			if (!isActionDirectiveOf(alert, actionFile)) {
				getResponseStatus().setValidated(false);
				getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String[] { "actionDirective " + actionDirective }, locale));
				return result;
			}
			ScriptMetaData metaData = LogUtils.getActionXMLMetaData(actionFile);
			// Rendering uses the client locale, unlike verify, which renders in the server's
			// default locale.
			sb = metaData.toXML(locale, alert);
		}
		catch (Exception e) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { e.getMessage() }, locale));
			return result;
		}

		JSONObject response = new JSONObject();
		response.put("message", IpdResources.get().getString("commonSuccessful"));
		response.put("actionXml", sb.toString());
		result = response.toString();
		return result;
	}

	/**
	 * Compares canonical paths, so spellings that differ only by ".", ".." or redundant
	 * separators, such as "dir/../a.xml" and "a.xml", count as the same file.
	 */
	private static boolean isActionDirectiveOf(Alert alert, File actionFile) throws IOException {
		if (alert == null) {
			return false;
		}
		String[] actionDirectives = alert.getActionDirectives();
		if (actionDirectives == null) {
			return false;
		}
		String requested = actionFile.getCanonicalPath();
		for (int ii = 0; ii < actionDirectives.length; ii++) {
			File directiveFile = new File(LogUtils.getFullyQualifiedActionDirective(alert.getSymptomSubDirName(), actionDirectives[ii]));
			if (requested.equals(directiveFile.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared lookup used by every handler that needs one alert; the id is trimmed before lookup.
	 */
	public static Alert getAlert(Hashtable hashKeys, Locale locale) throws Exception {
		Alert alert = null;
		String alertID = (String) hashKeys.get("alertID");
		// A null or blank alertID throws IllegalArgumentException carrying the localized
		// invalid-argument text.
		if (alertID == null || alertID.trim().length() == 0) {
			throw new IllegalArgumentException(IpdResources.get().getString("commonInvalidArgument", new String[] { "alertID " + alertID }, locale));
		}

		try {
			alert = IPDStore.getAlert(alertID.trim(), locale);
		}
		catch (Exception e) {
			// Store errors are rethrown as a plain Exception whose message is the localized text,
			// so callers can show getMessage directly.
			throw new Exception(IpdResources.get().getString("exceptionThrown", new String[] { e.getMessage() }, locale));
		}
		return alert;
	}

	/**
	 * <p>
	 * Verifies the agent credentials with the operating system.
	 * </p>
	 * @param credential The AgentCredential instance in which we should verify with the operating system.
	 * @return true The credential verified ok, false otherwise.
	 * @see BaseRuntimeAgent#login(com.ibm.saf.server.AgentCredential)
	 */
	public boolean login(AgentCredential credential) {
		return verifyOSUser(credential);
	}

	/**
	 * <p>
	 * Always reports the configuration as valid.
	 * </p>
	 * @param hashKeys The hashtable containing optional keys; not inspected.
	 * @return boolean Always true.
	 * @see BaseRuntimeAgent#configurationValid(java.util.Hashtable)
	 */
	public boolean configurationValid(Hashtable hashKeys) {
		return true;
	}

}
