package com.ibm.saf.ipd;

import com.ibm.saf.coreTasks.BaseRuntimeAgent;
import com.ibm.saf.coreTasks.ITaskContext;
import com.ibm.saf.ipd.symptom.PatternMatcher;
import com.ibm.saf.ipd.symptom.ScriptMetaData;
import com.ibm.saf.ipd.symptom.ScriptStep;
import com.ibm.saf.ipd.symptom.Step;
import com.ibm.saf.ipd.symptom.SymptomUtils;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User selected an option to report a problem through the browser interface.
 * 
 * This task returns the steps that can be used to diagnose the reported problem.
 *
 */
public class UserReportedProblemTask extends BaseRuntimeAgent {
	
	public static final String copyright0 = "Licensed Materials - Property of IBM";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright IBM Corporation 2007 All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	public static final String DISPLAY_NAME_PROPERTY = "saf_displayName";
	public static final String SOLUTION_UID_PROPERTY = "saf_solutionUid";
	public static final String COMPONENT_TYPE_PROPERTY = "saf_componentType";
	
	private static final String CLASS_NAME = UserReportedProblemTask.class.getCanonicalName();
	
	private final static String SERVER_CUSTOM_INFO_PATH = Alert.SAF_SYMPTOMS_PATH + 
														  "myInformation" + File.separatorChar + "server";
	
	private final static String CLIENT_CUSTOM_INFO_PATH = Alert.SAF_SYMPTOMS_PATH + 
														  "myInformation" + File.separatorChar + "client";
	
	/* (non-Javadoc)
	 * @see com.ibm.saf.coreTasks.BaseRuntimeAgent#execute(java.util.Hashtable)
	 */
	public String execute(Hashtable hashKeys) {
		// The response is always marked as JSON, even when an error leaves the body empty.
		setResponseMimeType("application/json");
		String output = "";
		
		// A missing or empty action is rejected as not validated, and the body is empty.
		String action = (String) hashKeys.get("action");
		//Action must be provided otherwise error.
		if(action == null || action.length() == 0){
			getResponseStatus().setValidated(false);
			getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String [] {"action " + action}, getTaskContext().getClientLocale()));
			return output;
		}
		
		try {
			// getSteps and getAlertDetails match the action without regard to case. The other
			// actions need the exact case.
			if (action.equalsIgnoreCase("getSteps")) {
				output = getSteps(hashKeys, getTaskContext());
			} else if (action.equalsIgnoreCase("getAlertDetails")) {
				output = getAlertDetails(hashKeys);
			} else if (action.equals("getAlerts")) {
				output = queryRelatedAlerts(hashKeys);
			} else if (action.equals("saveCustomInfo")) {
				output = saveCustomInfo(hashKeys);
			} else {
				getResponseStatus().setValidated(false);
				getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument",
						new String[] { "action " + action }, getTaskContext().getClientLocale()));
			}
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLASS_NAME, "execute", e);
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown",
					new String[] { e.getMessage()}, getTaskContext().getClientLocale()));
			output = "";
		}
		return output;
	}
	
	protected String saveCustomInfo(Hashtable requestData){
		String solutionUid = (String)requestData.get("solutionName");
		if (solutionUid == null) {
			return missingData("solutionName");
		}
		
		try {
			String serverInfo = (String) requestData.get("serverCustomInfo");
			saveCustomInfo(solutionUid, serverInfo, true);
			String clientInfo = (String) requestData.get("clientCustomInfo");
			saveCustomInfo(solutionUid, clientInfo, false);
			JSONObject json = new JSONObject();
			json.put("message", IpdResources.get().getString("commonSuccessful") ); 
			return json.toString();
		} catch (Throwable t) {
			LogFactory.getLogger().exception(CLASS_NAME, "saveCustomInfo", t);
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown",
					new String[] { t.getMessage()}, getTaskContext().getClientLocale()));
			return "";
		}
	}
	
	protected void saveCustomInfo(String solutionUid, String customInfo, boolean isServer) throws UnsupportedEncodingException, FileNotFoundException {
		if (customInfo != null) {
			boolean deleteCustomInfo = false;
			// An empty string deletes the saved file, while null leaves it untouched. A request
			// can therefore update server and client info independently.
			if (customInfo.length() == 0) {
				deleteCustomInfo = true;
			}
			File customInfoDir = null;
			if (isServer) {
				customInfoDir = new File(SERVER_CUSTOM_INFO_PATH);
			} else {
				customInfoDir = new File(CLIENT_CUSTOM_INFO_PATH);
			}
			if (!customInfoDir.exists()) {
				customInfoDir.mkdirs();
			}

			File customInfoFile = new File(customInfoDir, solutionUid);
			// The solution name comes from the request and becomes a file name, so a value like
			// "../x" resolves outside the directory. It is rejected before anything is read,
			// written or deleted. The FileNotFoundException ends up as an executed=false response
			// from the caller.
			if (!isWithinDirectory(customInfoDir, customInfoFile)) {
				throw new FileNotFoundException(solutionUid);
			}
			if (deleteCustomInfo) {
				if (customInfoFile.exists()) {
					customInfoFile.delete();
				}
			} else {
				// The file is overwritten rather than appended, and it is written as UTF-8 to
				// match the reader in getCustomInfo.
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(customInfoFile, false), "UTF-8"));
				pw.write(customInfo);
				pw.flush();
				pw.close();
			}
		}
	}
	
	protected String queryRelatedAlerts(Hashtable hashKeys){
		String solutionUid = (String)hashKeys.get("solutionName");
		if(solutionUid == null){
			return missingData("solutionName");
		}
		
		// The default window is 24 hours around the current time.
		long targetTime = getLongValue(hashKeys, "targetTime", System.currentTimeMillis() );
		long timeWindow = getLongValue(hashKeys, "timeWindow", IPDTaskKeys.TWENTY_FOUR_HOURS );
		
		// related solutions, plus the solution itself
		ArrayList <String> uids = CustomEventHelper.addRelatedUids(solutionUid, getTaskContext());
		// addRelatedUids may leave out the solution itself, so it is added here to make sure its
		// own alerts are queried.
		if(!uids.contains(solutionUid)){
			uids.add(solutionUid);
		}

		ITaskContext context = getTaskContext();
		Locale locale = context.getClientLocale();
		try {
			ArrayList <Alert> alerts = IPDStore.getAlertsAroundTime(uids, targetTime, timeWindow, locale);

			JSONArray jAlerts = new JSONArray();
			if (alerts != null && !alerts.isEmpty()) {
				Iterator<Alert> it = alerts.iterator();
				while (it.hasNext()) {
					Alert nextAlert = it.next();
					jAlerts.put(nextAlert.toJSON(locale, true, context.getServerHostname(), String.valueOf(context.getServerPort())));
				}
			}

			JSONObject json = new JSONObject();
			json.put("message", IpdResources.get().getString("commonSuccessful"));
			json.put("Alert", jAlerts);
			return json.toString();
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLASS_NAME, "queryRelatedAlerts", e);
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown",
					new String[] { e.getMessage()}, getTaskContext().getClientLocale()));
			return "";
		}
	}
	
	/**
	 * Get a long parameter from the hash. If the value is missing return the
	 * specified default value. For any other parsing error log the exception
	 * and return the specified default value.
	 * 
	 * @param hashKeys
	 * @param key
	 * @param defaultValue
	 * @return the value or the default
	 */
	protected long getLongValue(Hashtable hashKeys, String key, long defaultValue){
		long value = defaultValue;
		if(hashKeys != null && key != null){
			Object obj = hashKeys.get(key);
			if(obj == null){
				obj = defaultValue;
			}
			
			// A missing key falls back to the default's own text, which parses back to the
			// default. A value that cannot be parsed is logged, and the default is kept.
			try{
				value = Long.parseLong(obj.toString());	 // if fails parse will return default
			}catch(Throwable t){
				LogFactory.getLogger().exception(CLASS_NAME, "getLongValue", t);
			}
		}
		return value;
	}
	
	protected String getAlertDetails(Hashtable hashKeys){
		String message = (String)hashKeys.get("message");
		if(message== null || message.length()== 0){
			return missingData("message");
		}
		
		try{
			Properties props = getPropertiesForAlert(hashKeys);
			//props should have the tokens for the message if they are needed at all
			if(props== null || props.isEmpty()){
				return missingData("Properties");
			}
			
			// Tokens are taken out of props, so the props passed to createEvent no longer contain
			// them.
			ArrayList <String> cbeMsgDataElementTokens = pullTokensFromProperties(props);
			
			// "iruDiagnostics" is the default and is always appended. For example, "db2" becomes
			// "db2,iruDiagnostics", which gives two events below.
			String componentType = props.getProperty("saf_componentType", "iruDiagnostics");
			if (!componentType.contains("iruDiagnostics")) {
				componentType += "," + "iruDiagnostics";
			}
			
			// Without a solution uid, the server host name identifies the middleware.
			String solutionUid = props.getProperty("saf_solutionUid", getTaskContext().getServerHostname());
			props.setProperty("IRUMiddlewareIdentifier", solutionUid);
			
			Alert alert = null;
			// Allow for multiple component types, comma seprated for custom events
			String [] componentTypes = componentType.split(",");
			// One event is built per component type, and all of them are processed together into
			// at most one alert.
			CommonBaseEvent []events = new CommonBaseEvent[componentTypes.length];
			for(int i=0; i< componentTypes.length; i++ ){
				events[i] = ProcessEventTask.createEvent(message, componentTypes[i], componentTypes[i], getTaskContext().getServerHostname(), props, cbeMsgDataElementTokens);
			}
			alert = ProcessEventTask.processEvents(events, componentType, true);

			if (alert != null) {
				JSONObject json = new JSONObject();
				ITaskContext context = getTaskContext();
				json.put("message", IpdResources.get().getString("commonSuccessful"));
				JSONObject jAlert = alert.toJSON(context.getClientLocale(), true, context.getServerHostname(), String.valueOf(context.getServerPort()));
				json.put("Alert", jAlert);
				return json.toString();
			} else {
				getResponseStatus().setExecuted(false);
				getResponseStatus().setExecutedText(
						IpdResources.get().getString("alertProcessEventNoMatch", getTaskContext().getClientLocale()));
				return "";
			}
		}catch(JSONException e){
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[]{e.getMessage()}, getTaskContext().getClientLocale()));
			return "";
		}
	}
	
	/**
	 * cbeMsgDataElementToken[].  Look for each token index from 0 up to the
	 * number of properties.  Each found token is added and missing tokens
	 * before it get a default of "".
	 * 
	 * @param props will have tokens removed if found
	 * @return an array list with all of the message element tokens that are present in props, or null if props is null
	 */
	protected ArrayList<String> pullTokensFromProperties(Properties props) {
		ArrayList<String> cbeMsgDataElementTokens = null;
		if (props != null) {
			int numberPossible = props.size();
			cbeMsgDataElementTokens = new ArrayList<String>(numberPossible);
			int expectedTokenIndex = 0;
			// Indices are tried only from 0 to props.size()-1, and gaps before a found index are
			// padded with "". Example: props holding only cbeMsgDataElementToken[2]="x" and three
			// other keys gives size 4, so indices 0..3 are checked and the result is ["", "",
			// "x"]. A token whose index is not below the size is never read and stays in props.
			for (int i = 0; i < numberPossible; i++) {
				String token_i = (String) props.remove("cbeMsgDataElementToken[" + i + "]");
				if (token_i != null) {
					for (int j = expectedTokenIndex; j < i; j++) {
						cbeMsgDataElementTokens.add("");
					}
					cbeMsgDataElementTokens.add(token_i);
					expectedTokenIndex = i + 1;
				}
			}
		}
		return cbeMsgDataElementTokens;
	}
	
	protected String missingData(String message){
		getResponseStatus().setValidated(false);
		getResponseStatus().setValidatedText(IpdResources.get().getString("caMissingKey", new String [] {message}, getTaskContext().getClientLocale()));
		return "";	
	}
	
	/**
	* Get the properties passed with the Alert HTTP request.	
	* 
	* @param hashKeys
	* @return the properties, or null if none were passed as a JSON object
	* 
	* @throws JSONException
 	*/
	protected Properties getPropertiesForAlert(Hashtable hashKeys) throws JSONException {
		Properties props = null;
		String propertyString = (String)hashKeys.get("Properties");
		// Only text wrapped in braces is parsed. Anything else yields null, which the caller
		// reports as missing "Properties".
		if(propertyString != null && propertyString.startsWith("{") && propertyString.endsWith("}")) {
			JSONObject jTokens = new JSONObject(propertyString);
			Iterator keys = jTokens.keys();
			props = new Properties();
			while(keys.hasNext()) {
				String key = (String) keys.next();
				props.put(key, jTokens.getString(key));
			}
		}
		return props;
	}	
	
	protected String getSteps(Hashtable references, ITaskContext context) throws JSONException {
		String solutionUid = (String)references.get("solutionName");
		if(solutionUid == null){
			return missingData("solutionName");
		}
		
		String msg = (String)references.get("problemDescription");	
		// A missing description becomes "" so that the events can still be built and matched.
		if(msg == null) {
			msg = "";
		}
		
		/*
		 * The CBE is built so that it will only match when the Name and Component ID
		 *  match, with an IRU Middleware Identifier element for the solution.
		 */
		Properties extendedDataElements = new Properties();
		Locale locale = context.getClientLocale();
		
		String componentType = null;
		
		ArrayList<DiagChecklistItem> serverManualSteps = new ArrayList<DiagChecklistItem>();
		ArrayList<DiagChecklistItem> clientManualSteps = new ArrayList<DiagChecklistItem>();

		// related solutions
		ArrayList<String> uids = CustomEventHelper.addRelatedUids(solutionUid, getTaskContext());

		ScriptMetaData metadata = getBaseScriptMetaData(solutionUid);		
		if(metadata == null){
			getResponseStatus().setValidated(false);
			getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String [] {"baseScriptMetaData: " + metadata}, locale));
			return "";
		}
		
		ArrayList <ScriptMetaData.ERecommendationBlock> blocks = null;
		ArrayList <Step> currentSteps = null;
		
		blocks = metadata.getRecommendationBlocks();
		// A template without blocks gets an empty one. Only the first block receives the gathered
		// steps, and the metadata is serialized later as serverSteps.
		if (blocks == null || blocks.isEmpty()) {
			//add an empty block just in case its empty aka all new
			currentSteps = metadata.addEmptyRecommendationBlock().getSteps();
		}else{
			ScriptMetaData.ERecommendationBlock block = blocks.get(0);				
			currentSteps = block.getSteps();
		}

		// Reused for each uid and passed as tokens to updateSteps: [0] is the display name and [1]
		// is the uid.
		String [] tokens2 = new String [2];
		String displayName = null;
		// Additional context for the solution. These properties are used for
		// substitution variables in manual steps and added to the script steps.
		Properties props = CustomEventHelper.getAdditionalContextForSolution(solutionUid, context);
		if (props == null) {
			props = new Properties();
		}
		
		// If a key starts with $$ or __ then use the key/value for tokenized
		// string substitution.
		HashMap<String, String> substitutionVariables = null;
		// Only keys starting with $$ or __ become substitution variables. The map stays null when
		// there are none, and addManualSteps then skips substitution.
		if(props != null && !props.isEmpty()){
			Set keys = props.keySet();
			for(Object key : keys.toArray()) {
				String sKey = key.toString();
				if(sKey.startsWith("$$") || sKey.startsWith("__")){
					if(substitutionVariables == null){
						substitutionVariables = new HashMap<String,String>();
					}
					substitutionVariables.put(sKey, props.getProperty(sKey));
				}
			}
		}
		

		for (String uid : uids) {
			displayName = CustomEventHelper.getSolutionDisplayName(uid, locale, context);
			if (displayName != null) {
				displayName = SharedUtils.createHTMLSafeString(displayName);
			} else {
				displayName = uid;
			}

			tokens2[0] = displayName;
			tokens2[1] = uid;
			
			//add a few more bits into the props
			props.put("saf_displayName", displayName);
			// props is shared across all related uids and is overwritten on each pass. It must be
			// updated before updateSteps, which copies its current entries into each step.
			props.put(SOLUTION_UID_PROPERTY, uid);
			
			componentType = CustomEventHelper.getComponentTypes(uid, context);
			ArrayList<ScriptStep> newSteps = CustomEventHelper.getStepsForComponent(uid, locale, context);

			// The step properties get the full comma-separated list here. Symptom-driven steps
			// further down get the single type set inside the inner loop.
			props.put(COMPONENT_TYPE_PROPERTY, componentType);

			updateSteps(currentSteps, newSteps, tokens2, props, locale, "CustomEventHandler", null);

			// Allow for multiple component types, comma seprated
			String[] componentTypes = componentType.split(",");
			// always
			extendedDataElements.put("IRUMiddlewareIdentifier", uid);
			// extendedDataElements is reused, and its IRUMiddlewareIdentifier is replaced with the
			// current uid before each event is built.
			for (int i = 0; i < componentTypes.length; i++) {
				// create a cbe from the com pt for pattern matching
				CommonBaseEvent event = ProcessEventTask.createEvent(msg, componentTypes[i], componentTypes[i],
						context.getServerHostname(), extendedDataElements, null);
				ComponentIdentification compPt = event.getSourceComponentId();
				if (compPt != null) {
					// The execution environment is set on the event before it is matched against
					// the symptoms.
					compPt.setExecutionEnvironment(SymptomUtils.EXECUTION_ENVIRONMENT);
				}

				ArrayList<Symptom> symptoms = IPDStore.getSymptomsForDiagnosticTesting(componentTypes[i]);

				ArrayList<Symptom> matches = PatternMatcher.getAllMatches(event, symptoms);

				// Steps added from matched symptoms carry only the component type that produced
				// the match.
				props.put(COMPONENT_TYPE_PROPERTY, componentTypes[i]);
				for (Symptom match : matches) {
					ArrayList<String> directives = match.getActionDirectives();
					String symptomSubDirName = LogUtils.getSymptomSubDirName(match.getCatalogUid());
					for (String directive : directives) {
						String fullyQualifiedActionDirective = LogUtils.getFullyQualifiedActionDirective(symptomSubDirName, directive);
						// A directive whose action XML fails to load is logged and skipped, and
						// the other directives are still processed.
						try {
							ScriptMetaData md = LogUtils.getActionXMLMetaData(new File(fullyQualifiedActionDirective));
							ArrayList<ScriptMetaData.ERecommendationBlock> blocks2 = md.getRecommendationBlocks();
							if (blocks2 != null) {
								// Only the first recommendation block of an action XML contributes
								// steps.
								ScriptMetaData.ERecommendationBlock block = blocks2.get(0);
								updateSteps(currentSteps, block.getSteps(), tokens2, props, locale, directive,
										symptomSubDirName);
							}
						} catch (Exception e) {
							LogFactory.getLogger().exception(CLASS_NAME, "buildServerSteps", e);
							// continue
						}
					}
				}

				addManualSteps(event, componentTypes[i], serverManualSteps, clientManualSteps, substitutionVariables, locale);
			}
		}

		// Get any dynamically generated steps.
		ArrayList<DiagChecklistItem> additionalServerSteps = CustomEventHelper.getAdditionalServerStepsForComponent(solutionUid, locale, getTaskContext());
		// These dynamically generated steps are looked up for the requested solution only, not for
		// the related uids.
		if (additionalServerSteps != null) {
			serverManualSteps.addAll(additionalServerSteps);
		}
		ArrayList<DiagChecklistItem> usersWorkstationSteps = CustomEventHelper.getUsersWorkstationStepsForComponent(solutionUid, locale, getTaskContext());
		if (usersWorkstationSteps != null) {
			clientManualSteps.addAll(usersWorkstationSteps);
		}

		String serverSteps = metadata.toXML(ScriptMetaData.PrologLocation.none).toString();
		JSONArray jServerManualSteps = new JSONArray();
		for (DiagChecklistItem step : serverManualSteps) {
			jServerManualSteps.put(step.toJSON());
		}
		JSONArray jClientManualSteps = new JSONArray();
		for (DiagChecklistItem step : clientManualSteps) {
			jClientManualSteps.put(step.toJSON());
		}

		JSONObject json = new JSONObject();
		json.put("message", IpdResources.get().getString("commonSuccessful"));
		json.put("serverSteps", serverSteps);
		json.put("serverManualSteps", jServerManualSteps);
		json.put("clientSteps", jClientManualSteps);
		// Returns the text saved by saveCustomInfo, or "" when there is none.
		json.put("serverCustomInfo", getCustomInfo(solutionUid, true));
		json.put("clientCustomInfo", getCustomInfo(solutionUid, false));
		
		// extended details, if provided by the consuming application
		Alert alert = new Alert(context.getClientLocale());
		// The alert exists only to ask for extended details. It has an empty problem context and
		// the description as its name.
		alert.setAffectedSolutions(solutionUid);
		alert.setDisplayName(msg);
		alert.setProblemContext(new Properties());
		json.put("extendedAlertDetails", CustomEventHelper.getExtendedAlertDetails(alert, getTaskContext()));

		return json.toString();
	}
	
	protected String getCustomInfo(String solutionUid, boolean isServer) {
		String customInfo = "";
		try {
			File customInfoDir = null;
			if (isServer) {
				customInfoDir = new File(SERVER_CUSTOM_INFO_PATH);
			} else {
				customInfoDir = new File(CLIENT_CUSTOM_INFO_PATH);
			}
			if (!customInfoDir.exists()) {
				customInfoDir.mkdirs();
			}
			File customInfoFile = new File(customInfoDir, solutionUid);
			if (isWithinDirectory(customInfoDir, customInfoFile) && customInfoFile.exists()) {
				InputStreamReader reader = new InputStreamReader(new FileInputStream(customInfoFile), "UTF-8");
				LineNumberReader lineReader = new LineNumberReader(reader);
				String line = null;
				StringBuilder sb = new StringBuilder();
				// readLine drops line terminators, so a line break is put back between lines.
				// For example "a\nb" comes back as "a\nb".
				while ((line = lineReader.readLine()) != null) {
					if (lineReader.getLineNumber() > 1) {
						sb.append('\n');
					}
					sb.append(line);
				}
				lineReader.close();
				reader.close();

				customInfo = sb.toString();
			}
		} catch (Throwable t) {
			LogFactory.getLogger().exception(CLASS_NAME, "getCustomInfo", t);
			customInfo = "";
		}
		return customInfo;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the check. The
	 * separator is appended so that a sibling directory sharing the prefix, such as "server2" next
	 * to "server", does not pass. A path that cannot be resolved counts as outside.
	 */
	private static boolean isWithinDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * @param cbe the event to analyze
	 * @param componentType the component type used to look up the manual checks
	 * @param serverSteps place to put the all the manual steps that should be performed on the server from the cbe
	 * @param clientSteps place to put the all the manual steps that should be performed on the client from the cbe
	 * @param substitutionVariables a look up of variables and values to use to substitute into the remedy commands
	 * @param locale the locale to use when retrieving the recommendations for the manual healing actions
	 */
	protected void addManualSteps(CommonBaseEvent cbe, String componentType, ArrayList<DiagChecklistItem> serverSteps, ArrayList<DiagChecklistItem> clientSteps,
																														HashMap<String, String> substitutionVariables, Locale locale) {
		// Get the known symptoms
		ArrayList<Symptom> symptoms = IPDStore.getManualChecksForDiagnosticTesting(componentType);													
		ArrayList<Symptom> matches = PatternMatcher.getAllMatches(cbe, symptoms);
		if (matches == null || matches.isEmpty()) {
			return;
		}
		
		boolean doSubstitutions = substitutionVariables != null && !substitutionVariables.isEmpty();

		for (Symptom match : matches) {
			int symptomId = match.getSymptomId();
			String recommendation = IPDStore.getSolutionForSymptom(symptomId, locale);
			// A symptom with no recommendation text adds no checklist item.
			if(recommendation == null || recommendation.length() == 0) {
				continue;
			}			
			String symptomName = IPDStore.getNameForSymptom(symptomId, locale);
			String symptomDescription = IPDStore.getDescriptionForSymptom(symptomId, locale);
			if (doSubstitutions) {
				Iterator<String> it = substitutionVariables.keySet().iterator();
				while (it.hasNext()) {
					String variable = it.next();
					String value = substitutionVariables.get(variable);
					// Replacement is literal and hits every occurrence. The map's iteration order
					// is unspecified, so if one variable name is a prefix of another, the result
					// depends on which is replaced first.
					recommendation = recommendation.replace(variable, value);
					symptomName = symptomName.replace(variable, value);
					symptomDescription = symptomDescription.replace(variable, value);
				}
			}
			
			// The server part comes before IRU_RECOM_TYPE and the client part after it, and each
			// part is split on IRU_RECOM_DELIM. Example: "a IRU_RECOM_DELIM b IRU_RECOM_TYPE c"
			// gives server steps ["a ", " b "] and client steps [" c"]. Text after a second
			// IRU_RECOM_TYPE is ignored.
			String[] recommendations = recommendation.split("IRU_RECOM_TYPE");
			if (recommendations.length >= 1) {
				// An empty server part, as in "IRU_RECOM_TYPEc", adds no server item, so the
				// symptom shows up only among the client steps.
				if (recommendations[0] != null && recommendations[0].length() > 0) {
					String[] serverRecommendations = recommendations[0].split("IRU_RECOM_DELIM");
					if (serverRecommendations.length > 0) {
						DiagChecklistItem test = new DiagChecklistItem(symptomName, symptomDescription, true);
						test.setSteps(new ArrayList<String>(Arrays.asList(serverRecommendations)));
						serverSteps.add(test);
					}
				}
			}
			if (recommendations.length >= 2) {
				String[] clientRecommendations = recommendations[1].split("IRU_RECOM_DELIM");
				if (clientRecommendations.length > 0) {
					DiagChecklistItem test = new DiagChecklistItem(symptomName, symptomDescription, false);
					test.setSteps(new ArrayList<String>(Arrays.asList(clientRecommendations)));
					clientSteps.add(test);
				}
			}
		}
	}
	
	/**
	 * Add all of the new steps to the current steps for directive script. 
	 * 
	 * Steps are compaired using equals, if one already exists then do not add
	 * it for the directive script. Only script steps are added; any other
	 * step type is logged as invalid.
	 * 
	 * When a script step is found and it has properties then they are resolved
	 * using any dynamic properties that exist.
	 * 
	 * @param currentSteps model from the base to start adding steps too for this directive; this method modifies this parameter
	 * @param newSteps all the steps from this directive; this method does not modify this parameter
	 * @param tokens token0 display name, token1 uid
	 * @param props additional context, matching solution and component ids
	 * @param locale
	 * @param actionDirective used for logging bad data
	 * @param symptomSubDirName prefix for the ant file name of each step, if not null
	 */
	protected void updateSteps(ArrayList<Step> currentSteps, ArrayList<? extends Step> newSteps,Object [] tokens, Properties props, Locale locale, String actionDirective, String symptomSubDirName){
		if(newSteps == null || newSteps.isEmpty() || currentSteps == null){
			return;
		}
		
		Properties stepProperties;
		for(Step step : newSteps){
			// only script steps are supported
			if(step.getType() != Step.SCRIPT_STEP){
				LogFactory.getLogger().log(900, 100, CLASS_NAME, "updateSteps",
										IpdResources.get().getString("urpInvalidActionXML", new String[]{actionDirective}));
				continue;
			}
			ScriptStep scriptStep = (ScriptStep)step;
			stepProperties = scriptStep.getProperties();
			
			// Dynamic properties, resolved without tokens.
			CustomEventHelper.resolveDynamicProperties(null, stepProperties, getTaskContext());
			
			// in place so no return value needed, only for the ScriptStep type
			scriptStep.resolvePIIUsingTokens(locale, tokens);

			// add additional context after the dynamic properties have been
			// substituted
			if (props != null) {
				// A step with no properties gets a new set attached, so that the context is not
				// lost.
				if (stepProperties == null) {
					// assign to step instance
					stepProperties = new Properties();
					scriptStep.setProperties(stepProperties);
				}
				stepProperties.putAll(props);
			}
			
			if (symptomSubDirName != null) {
				String antFileName = scriptStep.getAntFilename();
				if (antFileName != null) {
					// The prefix is added only once, so a step seen again does not become
					// "sym/sym/run.xml". Example: "sym" and "run.xml" give "sym" + separator +
					// "run.xml".
					if (!antFileName.startsWith(symptomSubDirName)) {
						antFileName = symptomSubDirName + File.separatorChar + antFileName;
						scriptStep.setAntFilename(antFileName);
					}
				}
			}

			// add this step for the directive
			if (!currentSteps.contains(step)) {
				currentSteps.add(step);
			}
		}
	}	
	
	protected ScriptMetaData getBaseScriptMetaData(String solutionUid){
		ScriptMetaData metadata = getBaseScriptMetaDataFromStream(CustomEventHelper.getUserReportedProblemsTemplate(solutionUid, getTaskContext()));
		// Falls back to the default template when the solution template is absent or cannot be
		// parsed.
		if(metadata == null){
			metadata = getBaseScriptMetaDataFromStream(BaseEventHandler.getSAFDefaultTemplate());
		}		
		return metadata;
	}

	protected ScriptMetaData getBaseScriptMetaDataFromStream(InputStream template){
		ScriptMetaData metadata = null;
		
		if(template != null){
			try{
				StringBuilder inString = new StringBuilder();
				BufferedReader inReader = null;
				// Needed for locale independence
				inReader = new BufferedReader(new InputStreamReader(template, "UTF-8"));
				// Lines are joined without terminators before parsing.
				String line = inReader.readLine();				
				while (line != null) {
					inString.append(line);
					line = inReader.readLine();
				}
				inReader.close();
				metadata = new ScriptMetaData();
				metadata.loadFromString(inString.toString());
			} catch (Exception e) {
				LogFactory.getLogger().exception(CLASS_NAME, "templateAsString", e);
				// A parse failure yields null, so the caller can try the default template.
				metadata = null;
			}
		}
		return metadata;
	}
}
