/*
 * Models one alert raised for a symptom, adding to BaseAlert the lookups, files and text rendering
 * that need the symptom id, the problem context and the locale. Catalog, action directives, name,
 * description and solution come from IPDStore on demand, and the first three values are cached in
 * fields. The problem context is a Properties set. It is built from a CommonBaseEvent, written to
 * a file named by getFileIdentifer under PROBLEM_CONTEXT_PATH, and reloaded from there once per
 * instance. Rendered text first has its variables replaced from that context, then its '#' tokens
 * resolved, and is then passed through MessageFormat. An HTML summary is appended under
 * PROBLEM_LOG_PATH and published once through FileService, and toJSON gathers all of this for
 * clients.
 */
package com.ibm.saf.ipd;

import com.ibm.saf.ipd.eventMgmt.Mailman;
import com.ibm.saf.ipd.symptom.SymptomDownloadUtils;
import com.ibm.saf.ipd.symptom.SymptomUtils;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.FileService;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.emf.common.util.EList;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;
import org.eclipse.hyades.logging.events.cbe.MsgDataElement;
import org.eclipse.hyades.logging.events.cbe.impl.ExtendedDataElementImpl;
import org.eclipse.hyades.logging.events.cbe.util.EventFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an alert in IPD
 */
public class Alert extends BaseAlert {
	public static final String copyright0 = "Licensed Materials - Property of Example Vendor";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright Example Vendor 2007 All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	/**
	 * Source-class name passed with every logger call in this class.
	 */
	private static final String CLAS = Alert.class.getCanonicalName();

	public static final String SAF_SYMPTOMS_PATH = SymptomDownloadUtils.SAF_SYMPTOMS_PATH;
	/**
	 * Directory for per-alert HTML summaries; each file is the file identifier plus ".html".
	 */
	public static final String PROBLEM_LOG_PATH = SAF_SYMPTOMS_PATH + "problemResolutionLogs" + File.separatorChar;
	/**
	 * Directory for per-alert problem-context Properties files; each file is named by the bare
	 * file identifier.
	 */
	public static final String PROBLEM_CONTEXT_PATH = SAF_SYMPTOMS_PATH + "problemContext" + File.separatorChar;

	/**
	 * URI prefix under which FileService publishes the summary file, e.g. "/ipd/42.html" for
	 * identifier "42".
	 */
	public static final String FILE_SERVICE_PREFIX = "/ipd/";
	/**
	 * Serves both as the literal placeholder searched for in text and as the problem-context key
	 * whose value replaces it.
	 */
	private static final String DOMINO_INSTANCE = "DOMINO_INSTANCE";

	/**
	 * Lazily filled from IPDStore by getSymptomCatalog and cleared by destroy.
	 */
	private String symptomCatalog;
	/**
	 * When null, getFileIdentifer uses the alertUid as text, so files are keyed by the uid.
	 */
	private String fileIdentifer = null;
	/**
	 * Message-catalog tokens for MessageFormat; an empty token set is stored as null so callers
	 * only test for null.
	 */
	private String[] tokens;
	private boolean newAlert;
	private String feedUUID;
	/**
	 * Stays -1 until setSymptomId is called; every IPDStore lookup in this class is keyed by it.
	 */
	private int symptomId;
	/**
	 * isWatched treats any value above zero as watched.
	 */
	private int timeout;
	private short symptomType;
	/**
	 * Cached description, display name and solution are reused only when the caller's Locale is
	 * this same object, because the check is by identity and not by equals.
	 */
	private Locale locale;
	/**
	 * Rows of step name and result, rendered by getReportWithStepStatus.
	 */
	private String[][] autoStepStatus;
	/**
	 * Filled on demand by getSupportedLocales from IPDStore.
	 */
	private ArrayList<Locale> supportedLocales;

	/**
	 * Constructor.
	 */
	public Alert() {
		super();
		symptomCatalog = null;
		fileIdentifer = null;
		tokens = null;
		problemContext = null;
		newAlert = false;
		feedUUID = null;
		symptomId = -1;
		timeout = 0;
		symptomType = Symptom.NOTIFY;
		locale = Locale.getDefault(); // default in case we don't know.
		autoStepStatus = null;
		supportedLocales = null; // populated when needed
	}

	/**
	 * Same defaults as the no-argument constructor; a null locale keeps the JVM default.
	 */
	public Alert(Locale locale) {
		super();
		symptomCatalog = null;
		fileIdentifer = null;
		tokens = null;
		problemContext = null;
		newAlert = false;
		feedUUID = null;
		symptomId = -1;
		timeout = 0;
		symptomType = Symptom.NOTIFY;
		this.locale = Locale.getDefault(); // default in case we don't know.
		autoStepStatus = null;
		supportedLocales = null; // populated when needed
		if (locale != null) {
			this.locale = locale;
		}
	}

	/**
	 * The given identifier replaces the alertUid-based name for both the context file and the
	 * summary file.
	 */
	public Alert(String uniqueFileIdentifer) {
		super();
		symptomCatalog = null;
		fileIdentifer = null;
		tokens = null;
		problemContext = null;
		newAlert = false;
		feedUUID = null;
		symptomId = -1;
		timeout = 0;
		symptomType = Symptom.NOTIFY;
		locale = Locale.getDefault();
		autoStepStatus = null;
		supportedLocales = null; // populated when needed
		fileIdentifer = uniqueFileIdentifer;
	}

	@Override
	public String applyTokensToString(String str, Locale locale) {
		if (str == null) {
			return null;
		}

		// Variables are replaced before formatting, so a replaced value that contains braces is
		// itself read as MessageFormat pattern text.
		str = replaceVariables(str, locale, true);

		// This array is the tokens field itself, rebuilt from the context, so the '#'
		// substitutions below are also written into the field.
		String[] tokens = getTokens(true);

		if (tokens != null) {
			// Substitute tokens with corresponding values from problem context.
			for (int i = 0; i < tokens.length; i++) {
				// Only tokens w/ '#' as first character represent values in
				// problem context.
				if (tokens[i] != null && tokens[i].startsWith("#")) {
					// Extended data from an event is stored with a "cbeExt_" prefix by
					// persistProblemContext, so that prefixed key is tried first.
					String tokenVal = "cbeExt_" + tokens[i].substring(1);
					String val = null;
					Properties ctx = getProblemContext();

					if (ctx != null) {
						// first try unique key name, if not there then just key
						// name (remove '#')
						val = ctx.getProperty(tokenVal);
						if (val == null) {
							val = ctx.getProperty(tokens[i].substring(1));
						}
						// When neither key exists, the token keeps its literal "#name" text and is
						// formatted as is.
						if (val != null) {
							tokens[i] = SharedUtils.createHTMLSafeString(val);
						}
					}
				}
			}

			// Formatting runs only when tokens exist; with no tokens, placeholders such as {0}
			// stay literally in the returned text.
			str = MessageFormat.format(str, (Object[]) tokens);
		}
		return str;
	}

	/**
	 * Removes only the file; an already loaded problemContext in memory is left as it is. Failures
	 * are logged and not thrown.
	 */
	public void deleteProblemContext() {
		try {
			File contextFile = new File(PROBLEM_CONTEXT_PATH + getFileIdentifer());
			if (contextFile != null && contextFile.exists()) {
				contextFile.delete();
			}
		} catch (Throwable e) {
			LogFactory.getLogger().exception(CLAS, "deleteProblemContext", e);
		}
	}

	/**
	 * Only an existing summary file is deleted, because getSummaryFile returns null when there is
	 * none.
	 */
	public void deleteSummary() {
		try {
			File summaryFile = getSummaryFile();
			if (summaryFile != null) {
				summaryFile.delete();
			}
		} catch (Throwable e) {
			LogFactory.getLogger().exception(CLAS, "persistSummary", e);
		}
	}

	@Override
	public void destroy() {
		// Clearing fileIdentifer makes later file lookups fall back to the alertUid-based name.
		super.destroy();
		symptomCatalog = null;
		fileIdentifer = null;
	}

	/**
	 * Reads tokens straight from the event's MsgDataElement; tokens stays as it was when the event
	 * or element is null.
	 */
	public void extractTokens(CommonBaseEvent cbe) {
		if (cbe != null) {
			MsgDataElement msgDataElement = cbe.getMsgDataElement();
			if (msgDataElement != null) {
				tokens = msgDataElement.getMsgCatalogTokensAsStrings();
				if ((tokens != null) && (tokens.length == 0)) {
					tokens = null;
				}
			}
		}
	}

	public void extractTokens(Properties cbe) {
		extractTokens(cbe, true);
	}

	/**
	 * Reads "cbeMsgDataElementNumTokens" and then that many indexed "cbeMsgDataElementToken[i]"
	 * entries, escaping each for HTML when asked. A missing index yields a null entry.
	 */
	public void extractTokens(Properties cbe, boolean convertResultToHtml) {
		if (cbe != null) {
			String numTokensProperty = cbe.getProperty("cbeMsgDataElementNumTokens");
			// Without a count property the tokens field is left untouched, so values from an
			// earlier call remain.
			if (numTokensProperty != null) {
				try {
					int j = Integer.parseInt(numTokensProperty);
					tokens = new String[j];
					if (convertResultToHtml) {
						for (int i = 0; i < j; i++) {
							tokens[i] = SharedUtils.createHTMLSafeString(cbe.getProperty("cbeMsgDataElementToken[" + i + "]"));
						}
					} else {
						for (int i = 0; i < j; i++) {
							tokens[i] = cbe.getProperty("cbeMsgDataElementToken[" + i + "]");
						}
					}
				} catch (NumberFormatException e) {
					LogFactory.getLogger().log(
							900,
							200,
							CLAS,
							"extractTokens", IpdResources.get().getString("commonBackingStoreException"), e);
				}
			}
		}
	}

	/**
	 * Merges new tokens into the stored context, writes it to disk and refreshes the tokens field.
	 * A null or empty array changes nothing.
	 */
	public void addUpdateTokens(String cbeMsgDataElementToken[]) throws IOException {
		if (cbeMsgDataElementToken != null) {
			if (cbeMsgDataElementToken.length == 0) {
				return;
			}
		} else {
			return;
		}
		Properties currentContext = getProblemContext();
		int numberOfTokens = cbeMsgDataElementToken.length;

		String sCurrentNumberOfTokens = (String) currentContext.get("cbeMsgDataElementNumTokens");
		if (sCurrentNumberOfTokens != null) {
			try {
				int currentNumTokens = Integer.parseInt(sCurrentNumberOfTokens);
				// The count never shrinks. With 3 stored tokens and 2 new ones the count stays 3
				// and token[2] is kept.
				numberOfTokens = Math.max(numberOfTokens, currentNumTokens);
			} catch (NumberFormatException nfe) {
			}
		}
		currentContext.put("cbeMsgDataElementNumTokens", numberOfTokens + "");
		for (int tokenNum = 0; tokenNum < cbeMsgDataElementToken.length; tokenNum++) {
			String tokenName = "cbeMsgDataElementToken[" + tokenNum + "]";
			// An empty new token overwrites nothing; it is written only when that index has no
			// stored value yet.
			if ((!cbeMsgDataElementToken[tokenNum].equals("")) || (currentContext.getProperty(tokenName, null) == null)) {
				currentContext.setProperty(tokenName, cbeMsgDataElementToken[tokenNum]);
			}
		}

		// Storing before re-extracting means the file and the tokens field reflect the same merged
		// context.
		storeContext(currentContext);
		extractTokens(currentContext, true);
	}

	@Override
	public String[] getActionDirectives() {
		// Cached after the first successful lookup; a null result from the store is looked up
		// again on the next call.
		if (actionDirectives == null) {
			actionDirectives = IPDStore.getActionDirectives(getSymptomId());
		}
		return actionDirectives;
	}

	public String getDescription(Locale locale) {
		// Cached text is used only for this alert's own Locale object; any other locale reads the
		// symptom's text from the store. Both paths apply tokens.
		if ((description != null) && (this.locale == locale)) {
			return applyTokensToString(description, locale);
		} else {
			return applyTokensToString(IPDStore.getDescriptionForSymptom(getSymptomId(), locale), locale);
		}
	}

	public String getDisplayName(Locale locale) {
		if ((displayName != null) && (this.locale == locale)) {
			return applyTokensToString(displayName, locale);
		} else {
			return applyTokensToString(IPDStore.getNameForSymptom(getSymptomId(), locale), locale);
		}
	}

	/**
	 * Return the solution text associated with this alert as determined by the input locale.
	 * 
	 * @param locale
	 * @return
	 */
	public String getSolution(Locale locale) {
		String solnText = null;
		// solutions only apply to report and auto-run symptoms
		if (isReport() || isAutoRun()) {
			if ((solution != null) && (this.locale == locale)) {
				solnText = applyTokensToString(solution, locale);
			} else {
				solnText = applyTokensToString(IPDStore.getSolutionForSymptom(getSymptomId(), locale), locale);
			}
		}
		return solnText;
	}

	public String getFeedUUID() {
		return feedUUID;
	}

	public String getFileIdentifer() {
		if (fileIdentifer == null) {
			// For example, alertUid 42 gives "42", which is the name used for both the context
			// file and "42.html".
			return alertUid + "";
		}
		return fileIdentifer;
	}

	@Override
	public Properties getProblemContext() {
		// Loaded from disk once and then cached. A missing file or a read failure leaves an empty
		// Properties, so the result is not null once this has run.
		if (problemContext == null) {
			problemContext = new Properties();
			try {
				File contextFile = new File(PROBLEM_CONTEXT_PATH + getFileIdentifer());
				if (contextFile != null && contextFile.exists()) {
					// The stream is closed in the finally block even when load fails partway; the
					// partial data stays in the cache.
					FileInputStream in = new FileInputStream(contextFile);
					if (in != null) {
						try {
							problemContext.load(in);
						} finally {
							in.close();
						}
					}
				}
			} catch (Throwable e) {
				LogFactory.getLogger().exception(CLAS, "getProblemContext", e);
			}
		}
		return problemContext;
	}

	/**
	 * Get the total number of occurrences/repeats/problems of the corresponding symptom type.
	 * 
	 * @return
	 */
	@Override
	public int getRecurringProblemCount() {
		// A negative count marks the cached data as invalid, so reload it from the store.
		if (recurringProblemCount < 0) {
			try {
				// If the reload fails the count stays negative, and that negative value is what
				// this call returns.
				IPDStore.updateRecurringProblemData(this);
			} catch (Exception e) {
				// ok to ignore... next call retries
				LogFactory.getLogger().exception(CLAS, "getRecurringProblemCount", e);
			}
		}
		return recurringProblemCount;
	}

	public String getSeverity(Locale locale) {
		String sev = "";
		// Thresholds run from high to low: 50 and above is alarm, 30 to 49 is warning, anything
		// lower is attention. For example, 40 gives warning.
		if (severity >= 50) {
			sev = IpdResources.get().getString("commonAlarm", locale);
		} else if (severity >= 30) {
			sev = IpdResources.get().getString("commonWarning", locale);
		} else {
			sev = IpdResources.get().getString("commonAttention", locale);
		}
		return sev;
	}

	public File getSummaryFile() {
		try {
			File summaryFile = new File(getSummaryFilename());
			// Null signals that there is no summary yet; persistSummary and buildSummaryUrl both
			// rely on this.
			if (!summaryFile.exists()) {
				return null;
			}
			return summaryFile;
		} catch (Throwable e) {
			LogFactory.getLogger().exception(CLAS, "persistSummary", e);
			return null;
		}
	}

	private String getSummaryFilename() {
		return PROBLEM_LOG_PATH + getFileIdentifer() + ".html";
	}

	public String getSymptomCatalog() {
		// A null result from the store is not cached, so it is looked up again on the next call.
		if (symptomCatalog == null) {
			symptomCatalog = IPDStore.getSymptomCatalog(getSymptomId());
		}
		return symptomCatalog;
	}

	public int getSymptomId() {
		return symptomId;
	}

	@Override
	public String getSymptomSubDirName() {
		return LogUtils.getSymptomSubDirName(getSymptomCatalog());
	}

	public String[] getTokens() {
		return getTokens(true);
	}

	/**
	 * Rebuilds tokens from the cached context on every call, so the flag alone decides whether the
	 * returned tokens are HTML-escaped.
	 */
	public String[] getTokens(boolean convertResultToHtml) {
		Properties problemContext = getProblemContext();

		extractTokens(problemContext, convertResultToHtml);
		return tokens;
	}

	public boolean isNewAlert() {
		return newAlert;
	}

	/**
	 * With no context loaded, builds one from the event and stores it. With a context already in
	 * memory, reloads the file instead, and writes the in-memory context back only when the file
	 * is missing or empty.
	 */
	public void persistProblemContext(CommonBaseEvent cbe) {
		try {
			Properties props = problemContext;
			if (props == null) {
				props = new Properties();
				EList extendedDataElements = cbe.getExtendedDataElements();
				if (extendedDataElements != null) {
					Iterator extensions = extendedDataElements.iterator();
					while (extensions.hasNext()) {
						ExtendedDataElementImpl extensionDataElement = (ExtendedDataElementImpl) extensions.next();
						// How the value is read depends on the element's type
						String value = "";
						try {
							// The element's type code selects the getter: codes 2, 7 and 16 are
							// read as a short, a string or a string array. Other codes are logged
							// and skipped.
							switch (extensionDataElement.getTypeAsInt()) {
							case 2:
								value = extensionDataElement.getValuesAsShort() + "";
								break;
							case 7:
								value = extensionDataElement.getValuesAsString();
								break;
							case 16:
								String[] values = extensionDataElement.getValuesAsStringArray();
								// Array values are joined with no separator, so ["ab","cd"] is
								// stored as "abcd".
								for (int loop = 0; loop < values.length; loop++) {
									value += values[loop];
								}
								break;
							default:
								LogFactory.getLogger().log(
										500,
										200,
										CLAS,
										"persistProblemContext", IpdResources.get().getString("commonUnexpectedData", new String[] {
												extensionDataElement.getType(), "type" }));
								value = null; // ignore this value
								break;
							}
						} catch (Throwable e) {
							LogFactory.getLogger().log(
									900,
									200,
									CLAS,
									"persisteProblemContext", IpdResources.get().getString("commonUnexpectedData", new String[] {
											extensionDataElement.getName() + ": " + extensionDataElement.getType(), "name: type" }));
							LogFactory.getLogger().log(
									900,
									200,
									CLAS,
									"persisteProblemContext", IpdResources.get().getString("commonUnexpectedData", new String[] {
											EventFormatter.toCanonicalXMLString(cbe), "cbe" }));
							value = null;
						}
						if (value != null) {
							// The "cbeExt_" prefix keeps extended data apart from the fixed keys
							// below, and applyTokensToString looks for it first.
							props.setProperty("cbeExt_" + extensionDataElement.getName(), value);

						}
					}
				}
				String msg = cbe.getMsg();
				if (msg != null) {
					props.setProperty("cbeMsg", cbe.getMsg());
				}
				ComponentIdentification sourceComponentId = cbe.getSourceComponentId();
				if (sourceComponentId != null) {
					if (sourceComponentId.getLocation() != null) {
						props.setProperty("sourceComponentId.location", sourceComponentId.getLocation());
					}
					if (sourceComponentId.getExecutionEnvironment() != null) {
						props.setProperty("sourceComponentId.executionEnvironment", sourceComponentId.getExecutionEnvironment());
					}
				}
				// It's valid to have to no MsgDataElement
				if (cbe.getMsgDataElement() != null) {
					String cbeId = cbe.getMsgDataElement().getMsgId();
					if (cbeId != null) {
						props.setProperty("cbeMsgId", cbeId);
					}
					// Tokens are copied into the context so later getTokens calls can rebuild them
					// from the stored file alone.
					extractTokens(cbe);
					if ((tokens != null)) { // Tokens have been extracted
						props.setProperty("cbeMsgDataElementNumTokens", tokens.length + "");
						for (int i = 0; i < tokens.length; i++) {
							props.setProperty("cbeMsgDataElementToken[" + i + "]", tokens[i]);
						}
					}
				}
			} else {
				// The cache is nulled first so that getProblemContext really reads the file again
				// instead of returning the old object.
				problemContext = null;
				problemContext = getProblemContext();
				// A non-empty file wins; the in-memory props are neither stored nor kept.
				if (problemContext != null && !problemContext.isEmpty()) {
					return;
				}
			}
			// The context is kept in memory even when it is not written below.
			problemContext = props;

			if (alertUid >= 0) {
				// A new alert has no alertUid yet, so its context is not stored here.
				storeContext(props);
			}
		} catch (Throwable e) {
			LogFactory.getLogger().exception(CLAS, "persistProblemContext", e);
		}
	}

	/**
	 * Creates the directory if needed and overwrites the whole file for this identifier;
	 * IOException goes to the caller.
	 */
	private void storeContext(Properties props) throws IOException {
		File contextDir = new File(PROBLEM_CONTEXT_PATH);
		if (!contextDir.exists()) {
			contextDir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(contextDir.getAbsolutePath() + File.separatorChar + getFileIdentifer());
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Appends a timestamped entry to the alert's HTML summary file. Null or empty text writes
	 * nothing, and other failures are logged.
	 */
	public void persistSummary(String summary) {
		if (summary == null || summary.length() == 0) {
			return;
		}

		try {
			File summaryDir = new File(PROBLEM_LOG_PATH);
			if (!summaryDir.exists()) {
				summaryDir.mkdirs();
			}

			// Checked before the file is opened, because opening in append mode creates it and
			// would hide that this is the first write.
			boolean writeheader = (getSummaryFile() == null);

			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(getSummaryFilename(), true), "UTF-8"));

			// Each entry is preceded by a timestamp in year.month.day-hour.minute.second form,
			// surrounded by line breaks.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd'-'HH.mm.ss");
			Date date = new Date(System.currentTimeMillis());

			// The html head with the UTF-8 meta tag is written only once, when the file did not
			// exist before this call.
			if (writeheader) {
				pw.write("<html><head><meta content=\"text/html; charset=UTF-8\" http-equiv=\"Content-Type\" /></head>");
			}
			pw.write("<BR/>" + dateFormatter.format(date) + "<BR/>");
			pw.write(summary);
			pw.flush();
			pw.close();
		} catch (Throwable e) {
			LogFactory.getLogger().exception(CLAS, "persistSummary", e);
		}
	}

	/*
	 * Truncates the userid to 64 characters
	 */
	@Override
	public void setClosedByUserid(String userid) {
		// A longer userid is cut to its first MAX_ALERT_CLOSED_BY_LENGTH characters; null is
		// passed through unchanged.
		String uid = userid;
		if (uid != null && uid.length() > IPDStore.MAX_ALERT_CLOSED_BY_LENGTH) {
			uid = uid.substring(0, IPDStore.MAX_ALERT_CLOSED_BY_LENGTH);
		}
		super.setClosedByUserid(uid);
	}

	/**
	 * Sets the uuid of the feed.
	 * 
	 * @throws IllegalArgumentException
	 *             if uuid is longer than 64 characters
	 */
	public void setFeedUUID(String feedUUID) throws IllegalArgumentException {
		// Null is accepted; an over-long value throws and leaves the current feedUUID unchanged.
		if ((feedUUID != null) && (feedUUID.length() > IPDStore.MAX_FEED_UUID_LENGTH)) {
			throw new IllegalArgumentException();
		}
		this.feedUUID = feedUUID;
	}

	public void setNewAlert(boolean newAlert) {
		this.newAlert = newAlert;
	}

	public void setSymptomCatalog(String symptomCatalog) {
		this.symptomCatalog = symptomCatalog;
	}

	public void setSymptomId(int symptomId) {
		this.symptomId = symptomId;
	}

	/**
	 * Return whether this alert has a positive timeout, as set via
	 * 
	 * @see #setTimeout(int)
	 * @return
	 */
	public boolean isWatched() {
		int timeout = getTimeout();
		return timeout > 0;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public JSONObject toJSON(Locale locale, boolean expanded, String clientHostname, String port) throws JSONException {
		// A null locale falls back to the JVM default for every localized field below.
		if (locale == null) {
			locale = Locale.getDefault();
		}

		JSONObject jAlert = new JSONObject();
		jAlert.put("alertID", alertUid);
		jAlert.put("severity", getSeverity());
		// Holds display names, while affectedSolutionUids on the next line holds the raw uids.
		jAlert.put("affectedSolutions", getAffectedSolutions(locale));
		jAlert.put("affectedSolutionUids", getListAsString(getAffectedSolutions(), -1));
		jAlert.put("affectedResources", getAffectedResources(locale));
		jAlert.put("earliestOccurrence", getEarliestOccurrence());
		jAlert.put("latestOccurrence", getLatestOccurrence());
		jAlert.put("repeatCount", getRepeatCount());
		jAlert.put("displayName", getDisplayName(locale));
		jAlert.put("description", getDescription(locale));

		jAlert.put("AlertType", getLegacyState());
		jAlert.put("closedDate", getCloseDate());
		jAlert.put("closedBy", getClosedByUserid());
		jAlert.put("alertLockedBy", getLockedByUserid());
		// This is the cached URL, which may be null; the expanded branch overwrites it with a
		// freshly built URL or "".
		jAlert.put("alertSummaryUrl", summaryUrl);
		jAlert.put("reportableDefect", isReportableDefect());

		// detailed data
		if (expanded) {
			String[] argv = getActionDirectives();
			if (argv != null) {
				int num = argv.length;
				String symptomSubDirName = getSymptomSubDirName();
				JSONArray actions = new JSONArray();
				for (int j = 0; j < num; j++) {
					// Each directive becomes a path under the doc root's saf_symptoms folder and
					// the symptom's subdirectory.
					String fqTopic = ServerUtils.getDocRoot() + "saf_symptoms" + File.separatorChar + symptomSubDirName + File.separatorChar
							+ argv[j];
					actions.put(fqTopic);
				}
				jAlert.put("actionDirectives", actions);
			} else {
				jAlert.put("actionDirectives", new JSONArray());
			}

			jAlert.put("alertRecurringProblemCount", getRecurringProblemCount());
			jAlert.put("alertRecurringProblemLastClosedBy", getRecurringProblemLastClosedBy());
			jAlert.put("alertRecurringProblemInterval", IPDStore.getRetainDays());

			String url = buildSummaryUrl();
			if (url == null) {
				url = "";
			}
			jAlert.put("alertSummaryUrl", url);

			String solution = getSolution(locale);
			if (solution == null) {
				solution = "";
			}
			jAlert.put("alertSolution", solution);

			// Catalog file, version, XPath rule and locales are only added when fine-level logging
			// is on.
			if (LogFactory.getLogger().isFineEnabled()) {
				jAlert.put("catalogFilename", getSymptomCatalogFilename());
				jAlert.put("catalogVersion", getSymptomCatalogVersion());
				jAlert.put("xpathRule", getXpathExpression());
				jAlert.put("supportedLocales", getListAsString(getSupportedLocales(), -1));
			}
		}

		/*
		 * CBE context data
		 */
		Properties props = getProblemContext();
		if (props == null) {
			props = new Properties();
		}
		// get or make sure to update the solutionUid entries
		if (affectedSolutions != null && !affectedSolutions.isEmpty()) {
			props.setProperty("saf_solutionUid", getListAsString(getAffectedSolutions(), -1));
		}
		if (!props.isEmpty()) {
			JSONArray context = new JSONArray();
			// Each entry is sent as "key=value"; the order follows the Properties key set and is
			// not sorted.
			Iterator it = props.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String val = props.getProperty(key);
				context.put(key + "=" + val);
			}
			jAlert.put("alertCbeContext", context);
		}
		return jAlert;
	}

	/**
	 * Translate the list of resource(s) affected by this alert to a list (string) of each resource's localized display name.
	 * 
	 * @param locale
	 *            the locale to use for finding translatable data values
	 * @return
	 */
	public String getAffectedResources(Locale locale) {
		String uids = "";
		// A null or empty list yields "".
		List<String> list = super.getAffectedResources();
		if (list != null && !list.isEmpty()) {
			uids = getDisplayName(locale, list, false);
		}
		return uids;
	}

	/**
	 * Translate the list of solution(s) affected by this alert to a list (string) of each *solution's* localized display name.
	 * 
	 * @param locale
	 *            the locale to use for finding translatable data values
	 * @return
	 */
	public String getAffectedSolutions(Locale locale) {
		String uids = "";
		List<String> list = super.getAffectedSolutions();
		if (list != null && !list.isEmpty()) {
			uids = getDisplayName(locale, list, true);
		}
		return uids;
	}

	/**
	 * Turns the stored source location, either a host name or an address, into a canonical host
	 * name, using the local host when no location is stored. Lookup failure is logged and returns
	 * "".
	 */
	public String getAffectedSystem() {
		Properties props = getProblemContext();
		String addr = props.getProperty("sourceComponentId.location");
		String host = "";
		InetAddress ia = null;
		try {
			if (addr != null) {
				// the location may be a host name or an address
				ia = InetAddress.getByName(addr);
			} else {
				// use the localhost as a fallback
				ia = InetAddress.getLocalHost();
			}
			host = ia.getCanonicalHostName();
		} catch (UnknownHostException e) {
			LogFactory.getLogger().exception(CLAS, "getAffectedSystem", e);
		}
		return host;
	}

	/**
	 * Lookup the display names of each key in the list, which may be either a uid for a solution or resource. This display name is used in the UI.
	 * 
	 * @param locale
	 * @param uidList
	 *            list of sol or res uids
	 * @param isSolution
	 *            true if items in uidList are solns, otherwise we assume are resource uids
	 * @return
	 */
	private String getDisplayName(Locale locale, List<String> uidList, boolean isSolution) {
		StringBuilder sb = new StringBuilder();
		Iterator listIt = uidList.iterator();
		while (listIt.hasNext()) {
			String uid = (String) listIt.next();
			String name = null;
			if (isSolution) {
				// returns translated display name of solution
				name = CustomEventHelper.getSolutionDisplayName(uid, locale, null);
			} else {
				// returns translated display name of resource
				name = CustomEventHelper.getResourceDisplayName(uid, locale, null);
			}
			// Blank or missing names fall back to the uid, so ["a","b"] where only "a" has a name
			// gives "Name A, b".
			if ((name != null) && (SharedUtils.trimUtil(name).length() > 0)) {
				sb.append(name);
			} else {
				sb.append(uid);
			}
			if (listIt.hasNext()) {
				// Not the last one, so add the separator
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	/*
	 * Truncates the userid to 64 characters
	 */
	@Override
	public void setLockedByUserid(String userid) {
		// Cut to MAX_ALERT_LOCKED_BY_LENGTH characters, in the same way as setClosedByUserid.
		String uid = userid;
		if (uid != null && uid.length() > IPDStore.MAX_ALERT_LOCKED_BY_LENGTH) {
			uid = uid.substring(0, IPDStore.MAX_ALERT_LOCKED_BY_LENGTH);
		}
		super.setLockedByUserid(uid);
	}

	@Override
	public String toString() {
		return "Alert: alertUid = " + alertUid + ", severity = " + getSeverity() + ", affectedSolutions = "
				+ getListAsString(getAffectedSolutions(), -1) + ", affectedResources = " + getListAsString(getAffectedResources(), -1)
				+ ", earliestOccurrence = " + getEarliestOccurrence() + ", latestOccurrence = " + getLatestOccurrence();
	}

	@Override
	public String getSummaryUrl() {
		// Delegates so that the cached URL is built on first access instead of returned as null.
		return buildSummaryUrl();
	}

	/**
	 * Get the ready-to-use URL to this alert's summary html file, but only if the summary file exists. The summary file is registered with a uri
	 * maintained by the FileService.
	 * 
	 * @return
	 */
	public String buildSummaryUrl() {
		/*
		 * summaryUrl is cached; however, if flush is needed call: super.setSummaryUrl(null)
		 */
		String url = super.getSummaryUrl();
		// With no summary file, null is returned and nothing is cached, so a call after
		// persistSummary will still publish the file.
		if (url == null) {
			File summary = getSummaryFile();
			if (summary != null) {
				FileService fs = FileService.getInstance();
				String uriFragment = FILE_SERVICE_PREFIX + getFileIdentifer() + ".html";
				// The mapping is created only the first time; after that the existing mapping's
				// link is reused, e.g. for "/ipd/42.html".
				if (fs.getInfo(uriFragment) == null) {
					// create the mapping if this is first time we are getting
					// the link
					url = fs.publishFile(uriFragment, summary, false);
				} else {
					// if this is not first time calling this method, just get
					// the already-published link
					url = fs.getInfo(uriFragment).getLink();
				}
				// cache the url so we only have to figure it out once
				setSummaryUrl(url);
			}
		}
		return url;
	}

	/**
	 * @return true if the symptom for this alert is a 'report' or 'reportable defect with report'
	 */
	public boolean isReport() {
		// Covers two of the symptom types; isAutoRun and isReportableDefect test others, and
		// REPORTABLE_DEFECT_WITH_REPORT satisfies both this and isReportableDefect.
		short type = getSymptomType();
		return ((type == Symptom.REPORT) || (type == Symptom.REPORTABLE_DEFECT_WITH_REPORT));
	}

	/**
	 * @return true if the symptom for this alert is auto-run
	 */
	public boolean isAutoRun() {
		short type = getSymptomType();
		return (type == Symptom.AUTO_RUN);
	}

	/**
	 * @return true if the symptom for this alert is a 'reportable defect with notify' or 'reportable defect with report'
	 */
	@Override
	public boolean isReportableDefect() {
		short type = getSymptomType();
		return ((type == Symptom.REPORTABLE_DEFECT_WITH_NOTIFY) || (type == Symptom.REPORTABLE_DEFECT_WITH_REPORT));
	}

	public short getSymptomType() {
		return symptomType;
	}

	public void setSymptomType(short type) {
		symptomType = type;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * Get html that makes up the beginning of the report.
	 * 
	 * @param locale
	 *            the locale to display the report in.
	 * @return
	 */
	public String getReport(Locale locale) {
		// add solution to this symptom to report
		String solution = getSolution(locale);
		String solnCell = null;
		// A blank solution gives a null cell, so Mailman receives no extra row.
		if ((solution != null) && (solution.trim().length() > 0)) {
			// The solution is passed as a MessageFormat argument, so its own quotes or braces are
			// not parsed as pattern text.
			String fmt = "<tr style=\"font-family: sans-serif; font-weight: normal; font-size: 0.8em;\">"
					+ "<td bgcolor=\"#FFFFFF\" colspan=\"2\" style=\"padding: 1em;\">{0}</td></tr>";
			solnCell = MessageFormat.format(fmt, solution);
		}

		String report = Mailman.generateHtmlText(this, locale, null, null, null, solnCell, true, false);
		if (report != null) {
			// The html and body tags are stripped so the result can be embedded in another page.
			report = report.replace("<html>", "");
			report = report.replace("</html>", "");
			report = report.replace("<body>", "");
			report = report.replace("</body>", "");
		}
		return report;
	}

	public String getReportWithStepStatus(Locale locale) {
		return getReportWithStepStatus(locale, true);

	}

	/**
	 * Builds the report with extra rows: the solution, then, when step status exists, a title row,
	 * a column-header row and one row per step with its result. A false flag keeps the full html
	 * document.
	 */
	public String getReportWithStepStatus(Locale locale, boolean extractHtmlBody) {
		// add solution to this symptom to report
		String solution = getSolution(locale);
		String solnCell = "";
		if ((solution != null) && (solution.trim().length() > 0)) {
			String fmt = "<tr style=\"font-family: sans-serif; font-weight: normal; font-size: 0.8em;\">"
					+ "<td bgcolor=\"#FFFFFF\" colspan=\"2\" style=\"padding: 1em;\">{0}</td></tr>";
			solnCell = MessageFormat.format(fmt, solution);
		}

		StringBuffer additionalTableCells = new StringBuffer(solnCell);

		// Add in Step Status if this is present.
		String[][] data = getStepStatus();

		// For example, data {{"Collect","OK"}} adds the title row, the header row and one "Collect
		// | OK" row.
		if (data != null) {
			int numItems = data.length;
			String fmt = null;
			Object[] fmtArgs = new Object[2];
			fmtArgs[0] = "";
			fmtArgs[1] = "";
			// This pattern uses only {0}; the second argument, still "", is ignored.
			fmt = "<tr style=\"font-family: sans-serif; font-weight: normal; font-size: 0.8em;\">"
					+ "<td bgcolor=\"#FFFFFF\" colspan=\"2\" style=\"padding: 1em;\">{0}</td></tr>";

			fmtArgs[0] = IpdResources.get().getString("alertRunStepsResult", locale);
			additionalTableCells.append(MessageFormat.format(fmt, fmtArgs));

			fmtArgs[0] = "<strong>" + IpdResources.get().getString("alertStepColHeader", locale) + "</strong>";
			fmtArgs[1] = "<strong>" + IpdResources.get().getString("alertResultColHeader", locale) + "</strong>";
			fmt = "<tr style=\"font-family: sans-serif; font-size: 0.8em;\" valign=\"top\">"
					+ "<td bgcolor=\"#FFFFFF\" style=\"padding-left: 2em;\">{0}<BR/></td><td bgcolor=\"#FFFFFF\">{1}</td></tr>";
			additionalTableCells.append(MessageFormat.format(fmt, fmtArgs));

			for (int n = 0; n < numItems; n++) {
				fmtArgs[0] = data[n][0];
				fmtArgs[1] = data[n][1];
				fmt = "<tr style=\"font-family: sans-serif; font-size: 0.8em;\" valign=\"top\">"
						+ "<td bgcolor=\"#FFFFFF\" style=\"padding-left: 2em;\">{0}<BR/></td><td bgcolor=\"#FFFFFF\">{1}</td></tr>";
				additionalTableCells.append(MessageFormat.format(fmt, fmtArgs));
			}
		}
		String report = Mailman.generateHtmlText(this, locale, null, null, null, additionalTableCells.toString(), true, false);
		if ((report != null) && extractHtmlBody) {
			report = report.replace("<html>", "");
			report = report.replace("</html>", "");
			report = report.replace("<body>", "");
			report = report.replace("</body>", "");
		}
		return report;
	}

	public String getRecurringHistoryString(Locale locale) {
		String problemRepeatString = null;
		// A negative count left by a failed reload falls into the no-history branch.
		int problemRepeatCount = getRecurringProblemCount();
		if (problemRepeatCount > 0) {
			int problemRepeatInterval = IPDStore.getRetainDays();
			String lastUser = getRecurringProblemLastClosedBy();
			problemRepeatString = IpdResources.get().getString("alertHistoryExists", new String[] { problemRepeatCount + "",
					problemRepeatInterval + "" }, locale);
			if (lastUser != null && lastUser.length() > 0) {
				// The last closer is added only when it is known and not empty.
				problemRepeatString += "  " + IpdResources.get().getString("alertHistoryLastClosedBy", new String[] { lastUser }, locale);
			}
		} else {
			problemRepeatString = IpdResources.get().getString("alertHistoryNone", locale);
		}
		return problemRepeatString;
	}

	/**
	 * Same as replaceVariables, without HTML escaping.
	 */
	public String replaceAppListVar(String action, Locale locale) {
		return replaceVariables(action, locale);
	}

	public String replaceVariables(String action, Locale locale) {
		return replaceVariables(action, locale, false);
	}

	/**
	 * Replaces placeholders in a fixed order: the application list, the Domino instance value,
	 * then every context key starting with "__". Values are HTML-escaped only when the flag is
	 * set.
	 */
	private String replaceVariables(String action, Locale locale, boolean convertResultToHtml) {
		if (action == null) {
			return null;
		}
		// inject the list of affected applications
		if (action.contains("APPLICATION_LIST")) {
			// Every occurrence of the literal text is replaced by the comma-separated solution
			// display names.
			action = action.replace("APPLICATION_LIST", getAffectedSolutions(locale));
		}
		// replace the Domino instance variable with its value from the problem context
		Properties props = getProblemContext();
		if (action.contains("DOMINO_INSTANCE")) {
			props = getProblemContext();
			if (props != null) {
				String value = props.getProperty(DOMINO_INSTANCE);
				if (value != null) {
					if (convertResultToHtml) {
						value = SharedUtils.createHTMLSafeString(value);
					}
					// When the context lacks the key, the placeholder stays in the text.
					action = action.replace(DOMINO_INSTANCE, value);
				}
			}
		}

		// problem context properties whose names start with two underscores
		// are injected wherever their name appears in the text
		if (action.contains("__")) {
			// Each such key is replaced wherever it appears, e.g. context "__PORT=8080" turns
			// "port __PORT" into "port 8080".
			for (Object key : props.keySet()) {
				String sKey = (String) key;
				if (sKey.startsWith("__")) {
					String value = props.getProperty(sKey);
					if (convertResultToHtml) {
						value = SharedUtils.createHTMLSafeString(value);
					}
					action = action.replace(sKey, value);
				}
			}
		}
		return action;
	}

	/**
	 * Get the state in its legacy form, where state 3 is reported as open (0).
	 * 
	 * @return the legacy status of the alert
	 */
	public int getLegacyState() {
		// Every other state value is returned unchanged.
		int status = getState();
		if (status == 3) {
			status = 0;
		}
		return status;
	}

	public void setStepStatus(String[][] stepStatus) {
		autoStepStatus = stepStatus;
	}

	public String[][] getStepStatus() {
		return autoStepStatus;
	}

	public ArrayList<Locale> getSupportedLocales() {
		// Refilled whenever the list is empty, so a symptom with no locales queries the store on
		// each call.
		if (supportedLocales == null) {
			supportedLocales = new ArrayList<Locale>();
		}
		if (supportedLocales.isEmpty()) {
			// Get from backing store
			ArrayList<String> locales = IPDStore.getRepresentedLocales(symptomId);
			if (locales != null) {
				for (String locString : locales) {
					// Strings that do not parse to a locale are dropped.
					Locale loc = SymptomUtils.getLocale(locString, false);
					if (loc != null) {
						supportedLocales.add(loc);
					}
				}
			}
		}
		// The cached list itself is returned, so changes made by a caller persist in this alert.
		return supportedLocales;
	}

	public String getXpathExpression() {
		// Unlike the catalog, the rule is read from the store on every call.
		return IPDStore.getXPathRule(symptomId);
	}

	public String getSymptomCatalogFilename() {
		// Derived from the lazily cached catalog, so it costs a store lookup only on first use.
		return LogUtils.getCatalogFilename(getSymptomCatalog());
	}

	public String getSymptomCatalogVersion() {
		return LogUtils.getCatalogVersion(getSymptomCatalog());
	}
}
