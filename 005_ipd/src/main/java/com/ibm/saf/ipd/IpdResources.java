/*
 * Supplies one shared resource object for this module and a long list of public string keys
 * grouped by prefix: alert, monitor, catalog, sym, sensor, outputter, derby and a few others. get
 * creates the instance lazily, stores it in the public static field and returns it typed as the
 * base class. getBundleName returns a fixed dotted bundle name. The key fields hold no logic; each
 * field only carries its key text, and several field names are spelled differently from the text
 * they hold.
 */
package com.ibm.saf.ipd;

import com.ibm.saf.server.external.BaseResources;

/**
 * This class will load the resources for Intelligent Problem Determination.
 * 
 */
//@aspect:instrument static
public class IpdResources extends BaseResources {
	
	/**
	 * Public compile-time constants holding legal notice text; like every static final String in
	 * this class, javac copies the value into each class that references it.
	 */
	public static final String copyright0 = "Licensed Materials - Property of IBM"; //$NON-NLS-1$
	public static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
	public static final String copyright2 = "(C) Copyright IBM Corporation 2007 All Rights Reserved."; //$NON-NLS-1$;
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Holds the shared instance. It starts null and the first get call fills it. Because it is
	 * public and non-final, outside code can replace it or set it back to null, and that changes
	 * what get returns next.
	 */
	public static BaseResources singleton = null;

	/**
	 * Returns the same fixed dotted name on every call, whatever the instance state, so every
	 * IpdResources object reports one bundle name.
	 */
	public String getBundleName() {
		return "com.ibm.saf.ipd.IpdStrings"; //$NON-NLS-1$
	}
	
	
	/**
	 * @return the singleton object
	 */
	public static BaseResources get() {
		// Lazy creation: the first call, or any call after the field has been set back to null,
		// builds a new IpdResources. Otherwise the stored object comes back unchanged, so two
		// calls in a row return the same reference.
		if (singleton == null)
			singleton = new IpdResources();

		return singleton;
	}

	
	
	/**
	 * Key constants start here. Since javac inlines them, changing a key's text has no effect in
	 * callers that are already compiled until they are rebuilt. Names and keys mostly map upper
	 * snake case to lower camel case, as COMMON_NULL_NODE holds commonNullNode, but several
	 * differ, so search by the key text rather than by the field name.
	 */
	public static final String COMMON_NULL_NODE = "commonNullNode"; //$NON-NLS-1$
	public static final String DB2_JDBC_LOAD_FAILED = "db2JDBCLoadFailed"; //$NON-NLS-1$
	public static final String ALERT_EXECUTE_ERROR = "alertExecuteError"; //$NON-NLS-1$
	public static final String ALERT_UPDATE_DATABASE_ERROR = "alertUpdateDatabaseError"; //$NON-NLS-1$
	public static final String ALERT_SQL_WARNING = "alertSqlWarning"; //$NON-NLS-1$
	public static final String ALERT_REMOVED_ALERT = "alertRemovedAlert"; //$NON-NLS-1$
	public static final String ALERT_FAILURE_IN_PARSING = "alertFailureInParsing"; //$NON-NLS-1$
	/**
	 * The field and its key are spelled differently: SUCCESFULLY in the name, Successfully in the
	 * key. Likewise, PROVIDVED in a field name below holds Provided, and CANT holds Cannot.
	 */
	public static final String ALERT_SUCCESFULLY_PARSED = "alertSuccessfullyParsed"; //$NON-NLS-1$
	public static final String ALERT_INVALID_PATTERN_STRING = "alertInvalidPatternString"; //$NON-NLS-1$
	public static final String ALERT_PROCESS_EVENT_NO_MATCH = "alertProcessEventNoMatch"; //$NON-NLS-1$
	public static final String ALERT_PROCESS_EVENT_NO_RESOURCE = "alertProcessEventNoResource"; //$NON-NLS-1$
	public static final String ALERT_NO_MAIL_SERVER_PROVIDVED = "alertNoMailServerProvided"; //$NON-NLS-1$
	public static final String ALERT_INVALID_MAIL_SERVER_PORT = "alertInvalidMailServerPort"; //$NON-NLS-1$
	public static final String ALERT_MAIL_SERVER_INVALID_DATA = "alertMailServerInvalidData"; //$NON-NLS-1$
	/**
	 * The key text is spelled UnReachable with a capital R; an entry meant for this key must use
	 * that exact casing.
	 */
	public static final String ALERT_MAIL_SERVER_UNREACHABLE = "alertMailServerUnReachable"; //$NON-NLS-1$
	public static final String ALERT_EMAIL_ADDRESS_INVALID = "alertEmailAddressInvalid"; //$NON-NLS-1$
	public static final String ALERT_CANT_TEST_EMAILS = "alertCannotTestEmails"; //$NON-NLS-1$
	public static final String ALERT_ERROR_SENDING_TEST_EMAIL = "alertErrorSendingTestEmail"; //$NON-NLS-1$
	public static final String ALERT_INVALID = "alertInvalid"; //$NON-NLS-1$
	public static final String ALERT_MISSING_CONFIG = "alertMissingConfig"; //$NON-NLS-1$
	
	/**
	 * From here to ALERT_ALREADY_CLOSED, names and keys follow the plain pattern with no spelling
	 * differences.
	 */
	public static final String ALERT_CAPTION = "alertCaption"; //$NON-NLS-1$
	public static final String ALERT_AFFECTED_SOLUTIONS = "alertAffectedSolutions"; //$NON-NLS-1$
	public static final String ALERT_AFFECTED_RESOURCES = "alertAffectedResources"; //$NON-NLS-1$
	public static final String ALERT_AFFECTED_SYSTEM = "alertAffectedSystem"; //$NON-NLS-1$
	public static final String ALERT_TIME = "alertTime"; //$NON-NLS-1$
	public static final String ALERT_SEVERITY = "alertSeverity"; //$NON-NLS-1$
	public static final String ALERT_DESCRIPTION = "alertDescription"; //$NON-NLS-1$
	public static final String ALERT_DEFAULT_CONSOLE_NAME = "alertDefaultConsoleName"; //$NON-NLS-1$
	public static final String ALERT_HISTORY = "alertHistory"; //$NON-NLS-1$
	public static final String ALERT_LINK_TEXT = "alertLinkText"; //$NON-NLS-1$
	public static final String ALERT_SUBSCRIPTION_TEXT1 = "alertSubscriptionText1"; //$NON-NLS-1$
	public static final String ALERT_SUBSCRIPTION_TEXT2 = "alertSubscriptionText2"; //$NON-NLS-1$
	public static final String ALERT_SUBSCRIPTION_LINK_TEXT = "alertSubscriptionLinkText"; //$NON-NLS-1$
	public static final String ALERT_MAIL_MISSING_TEXT = "alertMailMissingText"; //$NON-NLS-1$
	public static final String ALERT_ALREADY_CLOSED = "alertAlreadyClosed"; //$NON-NLS-1$
	
	public static final String ALERT_NOTIFICATION_NOT_SENT = "alertNotificationNotSent"; //$NON-NLS-1$
	public static final String ALERT_INVESTIGATE_PROBLEM_TEXT = "alertInvestigateProblemText"; //$NON-NLS-1$
	/**
	 * The key drops the word Action: ALERT_ACTION_FILE_NOT_FOUND holds alertFileNotFound.
	 */
	public static final String ALERT_ACTION_FILE_NOT_FOUND = "alertFileNotFound"; //$NON-NLS-1$
	
	public static final String ALERT_HISTORY_NONE = "alertHistoryNone";
	public static final String ALERT_HISTORY_EXISTS = "alertHistoryExists";
	public static final String ALERT_HISTORY_LAST_CLOSED_BY = "alertHistoryLastClosedBy";
	
	public static final String ALERT_NOT_SCRIPT_STEP = "alertNotScriptStep";
	public static final String ALERT_RUNSTEPS_RESULT = "alertRunStepsResult";
	/**
	 * The key is singular while the field is plural: ALERT_STEPS_COL_HEADER holds
	 * alertStepColHeader.
	 */
	public static final String ALERT_STEPS_COL_HEADER = "alertStepColHeader";
	public static final String ALERT_RESULT_COL_HEADER = "alertResultColHeader";
	
	/**
	 * The field says FILE but the key is plural: derbyLockFilesFound.
	 */
	public static final String DERBY_LOCK_FILE_FOUND = "derbyLockFilesFound"; //$NON-NLS-1$
	
	/**
	 * Monitor keys down to MONITOR_NO_PATTERN_KEY map from name to key directly.
	 */
	public static final String MONITOR_ENABLING = "monitorEnabling"; //$NON-NLS-1$
	public static final String MONITOR_UNABLE_TO_UPDATE_ADAPTER = "monitorUnableToUpdateAdapter"; //$NON-NLS-1$
	public static final String MONITOR_UNABLE_TO_START_ADAPTER = "monitorUnableToStartAdapter"; //$NON-NLS-1$
	public static final String MONITOR_DISABLING = "monitorDisabling"; //$NON-NLS-1$
	public static final String MONITOR_UNABLE_TO_STOP_ADAPTER = "monitorUnableToStopAdapter"; //$NON-NLS-1$
	public static final String MONITOR_ADAPTER_STILL_IN_USE = "monitorAdapterStillInUse"; //$NON-NLS-1$
	public static final String MONITOR_LOG_FILE_NOT_FOUND = "monitorLogFileNotFound"; //$NON-NLS-1$
	public static final String MONITOR_ADAPTER_FILE_NOT_FOUND = "monitorAdapterFileNotFound"; //$NON-NLS-1$
	public static final String MONITOR_CURRENT_ADAPTER_IS_NULL = "monitorCurrentAdapterIsNull"; //$NON-NLS-1$
	public static final String MONITOR_NO_PATTERNS = "monitorNoPatterns"; //$NON-NLS-1$
	public static final String MONITOR_STARTING_ADAPTER = "monitorStartingAdapter"; //$NON-NLS-1$
	public static final String MONITOR_STOPPING = "monitorStopping"; //$NON-NLS-1$
	public static final String MONITOR_MONITORING_SOLUTIONS_EXIST = "monitorMonitoringSolutionsExist"; //$NON-NLS-1$
	public static final String MONITOR_SENDING_EVENT = "monitorSendingEvent"; //$NON-NLS-1$
	public static final String MONITOR_STARTED_ADAPTER = "monitorStartedAdapter"; //$NON-NLS-1$
	public static final String MONITOR_INSTANCE_IS_NULL = "monitorInstanceIsNull";
	public static final String MONITOR_NO_PATTERN_KEY = "monitorNoPatternKey";
	
	public static final String MONITORING_NOT_CONFIGURED = "monitoringNotConfigured"; //$NON-NLS-1$
	/**
	 * The key keeps the letters GLA in upper case, as monitorNotAGLA.
	 */
	public static final String MONITOR_NOT_A_GLA = "monitorNotAGLA"; //$NON-NLS-1$
	
	/**
	 * This alert key stands apart from the other alert keys; where a constant is declared makes no
	 * difference to its value.
	 */
	public static final String ALERT_INVALID_RULE = "alertInvalidRule"; //$NON-NLS-1$
	
	public static final String ADD_CATALOG_FILE_NOT_FOUND_DOWNLOAD = "addCatalogFileNotFoundDownload"; //$NON-NLS-1$
	public static final String ADD_CATALOG_DOWNLOAD_FAILED = "addCatalogDownloadFailed"; //$NON-NLS-1$
	/**
	 * This catalog group mixes prefixes; CG_BAD_URL_SPECIFIED holds cgBadUrlSpecified, and the
	 * other keys spell out catalog or download.
	 */
	public static final String CG_BAD_URL_SPECIFIED = "cgBadUrlSpecified"; //$NON-NLS-1$
	public static final String DOWNLOAD_CATALOG_FILE_DOES_NOT_EXIST = "downloadCatalogFileDoesNotExist"; //$NON-NLS-1$
	public static final String CATALOG_REMOVED_NULL_FILENAME = "catalogRemovedNullFilename"; //$NON-NLS-1$
	public static final String CATALOG_REMOVED_DIRECTORY_DOESNT_EXIST = "catalogRemovedDirectoryDoesntExist"; //$NON-NLS-1$
	
	public static final String SYM_NO_MSG_ID = "symNoMsgId"; //$NON-NLS-1$
	public static final String SYM_NO_LINK_ID = "symNoLinkId"; //$NON-NLS-1$
	public static final String SYM_NO_SCRIPT_STEP = "symNoScriptStep"; //$NON-NLS-1$
	public static final String SYM_NO_EFFECT_FOUND = "symNoEffectFound"; //$NON-NLS-1$
	
	
	
	public static final String SYM_MERGE_TITLE = "symMergeTitle"; //$NON-NLS-1$
	/**
	 * These are twelve numbered keys, SYM_OPTS_1 to SYM_OPTS_12. The field names drop Merge, but
	 * every key includes it, so SYM_OPTS_3 holds symMergeOpts3.
	 */
	public static final String SYM_OPTS_1 = "symMergeOpts1"; //$NON-NLS-1$
	public static final String SYM_OPTS_2 = "symMergeOpts2"; //$NON-NLS-1$
	public static final String SYM_OPTS_3 = "symMergeOpts3"; //$NON-NLS-1$
	public static final String SYM_OPTS_4 = "symMergeOpts4"; //$NON-NLS-1$
	public static final String SYM_OPTS_5 = "symMergeOpts5"; //$NON-NLS-1$
	public static final String SYM_OPTS_6 = "symMergeOpts6"; //$NON-NLS-1$
	public static final String SYM_OPTS_7 = "symMergeOpts7"; //$NON-NLS-1$
	public static final String SYM_OPTS_8 = "symMergeOpts8"; //$NON-NLS-1$
	public static final String SYM_OPTS_9 = "symMergeOpts9"; //$NON-NLS-1$
	public static final String SYM_OPTS_10 = "symMergeOpts10"; //$NON-NLS-1$
	public static final String SYM_OPTS_11 = "symMergeOpts11"; //$NON-NLS-1$
	public static final String SYM_OPTS_12 = "symMergeOpts12"; //$NON-NLS-1$
	public static final String SYM_BEGIN_VAL = "symBeginVal"; //$NON-NLS-1$
	public static final String SYM_VERIFY_DIRS = "symVerifyDirs"; //$NON-NLS-1$
	public static final String SYM_EXTRACT_SCRIPTS = "symExtractScripts"; //$NON-NLS-1$
	public static final String SYM_SCRIPTS_FOUND = "symScriptsFound"; //$NON-NLS-1$
	public static final String SYM_SCRIPT_EXISTS= "symScriptExists"; //$NON-NLS-1$
	public static final String SYM_VALIDATE_XML = "symValidateXML"; //$NON-NLS-1$
	public static final String SYM_VALIDATE_FAILED = "symValidateFailed"; //$NON-NLS-1$
	public static final String SYM_DISC_FILE = "symDiscFile"; //$NON-NLS-1$
	public static final String SYM_SCRIPT_VALID = "symScriptValid"; //$NON-NLS-1$
	/**
	 * The name and key differ: SYM_SCRIPT_END_VAL holds symEndValidation, without the word Script.
	 */
	public static final String SYM_SCRIPT_END_VAL = "symEndValidation"; //$NON-NLS-1$
    public static final String SYM_BEGIN_MERG = "symBeginMerg";  //$NON-NLS-1$
    public static final String SYM_PROC_FILE = "symProcFile"; //$NON-NLS-1$
    public static final String SYM_PROC_FILE_COMP = "symProcFileComp"; //$NON-NLS-1$
    public static final String SYM_NEW_DB = "symNewDB"; //$NON-NLS-1$
    public static final String SYM_NEW_DB_CREATED = "symNewDBCreated";
    /**
     * This key uses the full prefix symptom instead of sym: symptomCatalogNotFound.
     */
    public static final String SYM_CATALOG_NOT_FOUND = "symptomCatalogNotFound";
    public static final String SYM_PARSER_RULE_NOT_FOUND = "symParserRuleNotFound";
    public static final String SYM_PARSER_RULE_NOT_SAVED = "symParserRuleNotSaved"; 
    public static final String SYM_PARSER_CATALOG_INFO_MISSING = "symParserCatalogInfoMissing"; 
    public static final String SYM_PARSER_NO_COMPONENT_TYPE = "symParserNoComponentType"; 
    
    
    /**
     * Sensor keys map from name to key directly, including SENSOR_NO_PARSABLE_DATA below.
     */
    public static final String SENSOR_LINE_BREAKS = "sensorLineBreaks"; //$NON-NLS-1$
	public static final String SENSOR_START_PATTERN = "sensorStartPattern"; //$NON-NLS-1$
	public static final String SENSOR_PATTERN_KEY = "sensorPatternKey"; //$NON-NLS-1$
	public static final String SENSOR_LINES_SKIPPED = "sensorLinesSkipped"; //$NON-NLS-1$
	public static final String SENSOR_NO_LINES_DETECTED = "sensorNoLinesDetected"; //$NON-NLS-1$
	public static final String SENSOR_PROCESSING_LINES = "sensorProcessingLines"; //$NON-NLS-1$
	public static final String SENSOR_PATTERNS = "sensorPatterns"; //$NON-NLS-1$
	public static final String SENSOR_PATTERN_SEARCH = "sensorPatternSearch"; //$NON-NLS-1$
	public static final String SENSOR_FOUND_PATTERN = "sensorFoundPattern"; //$NON-NLS-1$
	public static final String SENSOR_SENDING_LINES = "sensorSendingLines"; //$NON-NLS-1$
	public static final String SENSOR_LINE_BEING_SENT = "sensorLineBeingSent"; //$NON-NLS-1$
	
	public static final String SENSOR_NO_PARSABLE_DATA = "sensorNoParsableData";

	/**
	 * Outputter keys map from name to key directly.
	 */
	public static final String OUTPUTTER_PROCESS_CBE = "outputterProcessCbe"; //$NON-NLS-1$
	public static final String OUTPUTTER_SEND_EVENT = "outputterSendEvent"; //$NON-NLS-1$
	public static final String OUTPUTTER_CBE = "outputterCbe"; //$NON-NLS-1$
	public static final String OUTPUTTER_NULL_EVENT = "outputterNullEvent"; //$NON-NLS-1$
	
	public static final String SA_START_MONITORING = "saStartMonitoring"; //$NON-NLS-1$
	
	public static final String URP_INVALID_ACTION_XML = "urpInvalidActionXML"; //$NON-NLS-1$
	
	/**
	 * Define test email fields
	 */
	
	public static final String ALERT_TEST_EMAIL_SUBJECT = "alertTestEmailSubject"; //$NON-NLS-1$
	/**
	 * The field says CONTENT but the key says Message: alertTestEmailMessage.
	 */
	public static final String ALERT_TEST_EMAIL_CONTENT = "alertTestEmailMessage"; //$NON-NLS-1$
	
	/**
	 * The last two keys, for success and failure, share the derbyShutdown prefix.
	 */
	public static final String DERBY_SHUTDOWN_SUCCESSFUL = "derbyShutdownSuccessful"; //$NON-NLS-1$
	public static final String DERBY_SHUTDOWN_FAILED = "derbyShutdownFailed"; //$NON-NLS-1$

}
