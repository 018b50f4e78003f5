package com.ibm.saf.ipd;

import com.ibm.saf.coreTasks.ICoreTasksKeys;

/**
 * Contains the interface keys to IPD agents.
 */
public interface IPDTaskKeys extends ICoreTasksKeys {

    /** agent key - catalog import URL */
    public static final String CATALOG_IMPORT_URL_KEY = "catalogImportURL";

    /** agent key - catalog update URL */
    public static final String CATALOG_UPDATE_URL_KEY = "catalogUpdateURL";

    /** add catalog task key */
    public static final String ADD_CATALOG = "addCatalog";

    /** remove catalog task key */
    public static final String REMOVE_CATALOG = "removeCatalog";

    /** get open alerts task key */
    public static final String QUERY_ALERTS = "getAlerts";

    /** get open alerts counts task key */
    public static final String QUERY_OPEN_ALERT_COUNTS = "getOpenAlertCounts";

    /** get action directives text task key */
    public static final String GET_ACTION_DIRECTIVES = "getActionDirectives";

    /** get action XML for SRA details task key */
    public static final String GET_ACTION_XML = "getActionXML";

    /** get alert details (for links) task key */
    public static final String GET_ALERT_DETAILS = "getAlertDetails";

    /** get instance names task key */
    public static final String GET_KNOWN_INST_NAMES = "getKnownInstNames";

    /** persist an alert summary key */
    public static final String PERSIST_ALERT_SUMMARY = "persistAlertSummary";

    /** close an alert task key */
    public static final String CLOSE_ALERT = "closeAlert";

    /** update an action directive in an existing alert task key */
    public static final String UPDATE_ALERT = "updateAlert";

    /** alert state key */
    public static final String STATE = "alertState";

    /** alert id key */
    public static final String ALERT_ID = "alertID";

    /** action directive key */
    public static final String ACTION_DIRECTIVE = "actionDirective";

    /** brief details about alert */
    public static final String ALERT_SUMMARY = "alertSummary";

    /** recurring problem count key */
    public static final String ALERT_RECURRING_PROBLEM_COUNT = "alertRecurringProblemCount";

    /** recurring problem last closed by key */
    public static final String ALERT_RECURRING_PROBLEM_LAST_CLOSED_BY =
                                                                       "alertRecurringProblemLastClosedBy";

    /** recurring problem interval key */
    public static final String ALERT_RECURRING_PROBLEM_INTERVAL =
                                                                 "alertRecurringProblemInterval";

    /** alert cbe context key */
    public static final String ALERT_CBE_CONTEXT = "alertCbeContext";

    /** alert counts by context key */
    public static final String ALERT_COUNTS = "alertCounts";

    /** alert locked by key */
    public static final String ALERT_LOCKED_BY = "alertLockedBy";

    /** alert tokens extracted by pattern */
    public static final String ALERT_TOKENS = "alertTokens";

    /** alert summary URL key */
    public static final String ALERT_SUMMARY_URL = "alertSummaryUrl";

    /** task key - set default system downtime settings */
    public static final String SET_SYSTEM_WIDE_SETTINGS =
                                                         "setSystemWideSettings";

    /** task key - get default system downtime settings */
    public static final String GET_SYSTEM_WIDE_SETTINGS =
                                                         "getSystemWideSettings";

    /**
     * task key - return true if default system downtime settings have been set
     */
    public static final String SYSTEM_WIDE_SETTINGS_HAVE_BEEN_SET =
                                                                   "systemWideSettingsHaveBeenSet";

    /** task key - subscribe or unsubscribe a user to global alerts */
    public static final String SYSTEM = "system";

    /** return URL for user to change their alert subscription settings */
    public static final String CHANGE_SUBSCRIPTIONS_URL =
                                                         "changeSubscriptionsUrl";

    /** status message id to indicate CBE was parsed */
    public static final String CBE_PARSED = "AGF02013";

    /** status message id to indicate CBE against which action was attempted
        is not found */
    public static final String NO_MATCH_FOR_CBE = "AGF02054";

    /** status message id to indicate Alert was already closed */
    public static final String ALERT_ALREADY_CLOSED = "AGF02066";

    /** status message id to indicate monitor still active */
    public static final String MONITOR_STILL_ACTIVE_MSG = "AGF02078";

    /** 'Alert' */
    public static final String ALERT = "Alert";

    /** alert-specific key - the alert user-friendly name */
    public static final String ALERT_DISPLAY_NAME = "displayName";

    /** alert-specific key - description of the alert */
    public static final String ALERT_DESCRIPTION = "description";

    /** alert-specific key - the number of times this alert occurred */
    public static final String ALERT_REPEAT_COUNT = "repeatCount";

    /** alert-specific key - the date/time of Alert's latest occurence */
    public static final String ALERT_LAST_OCCURRENCE = "latestOccurrence";

    /** alert-specific key - the Alert SRA type */
    public static final String ALERT_TYPE = "AlertType";

    /** alert-specific key - the date/time of Alert's closing */
    public static final String ALERT_CLOSED_DATE = "closedDate";

    /** alert-specific key - the user who closed the Alert */
    public static final String ALERT_CLOSED_BY = "closedBy";

    /** alert-specific key - the reportable defect */
    public static final String ALERT_REPORTABLE_DEFECT = "reportableDefect";

    /** alert group key - closed alerts */
    public static final String CLOSED_ALERTS = "ClosedAlerts";

    /** alert group key - active alerts */
    public static final String ACTIVE_ALERTS = "ActiveAlerts";

    /** alert-specific key - the severity of the Alert */
    public static final String SEVERITY = "severity";

    /** alert-specific key - the affected solutions */
    public static final String AFFECTED_SOLUTIONS = "affectedSolutions";

    /** alert-specific key - the affected solution UIDs */
    public static final String AFFECTED_SOLUTION_UIDS =
                                                       "affectedSolutionUids";

    /** alert-specific key - the affected resources */
    public static final String AFFECTED_RESOURCES = "affectedResources";

    /** alert-specific key - the earliest occurrence of the alert */
    public static final String ALERT_EARLIEST_OCCURRENCE =
                                                          "earliestOccurrence";

    /** task key - return full action directives text */
    public static final String ACTION_DIRECTIVES = "actionDirectives";

    /** task key - return value: the alert details */
    public static final String ALERT_DETAILS = "alertDetails";

    /** task key - return value: the extended alert details */
    public static final String ALERT_EXTENDED_DETAILS = "extendedAlertDetails";

    /** return value: the analyzed solution directives */
    public static final String ALERT_SOLUTION = "alertSolution";

    /** action XML for SRA details related to the alert */
    public static final String ACTION_XML = "actionXml";

    /** the list of instance names of the given server type */
    public static final String INST_NAMES = "instNames";

    /** the pattern keys extracted when using import catalog */
    public static final String PATTERNS_KEYS_EXTRACTED =
                                                        "patternsKeysExtracted";

    /**
     * the key used to communicate to servers, whether an alert should be
     * auto closed
     */
    public static final String AUTOVERIFY = "autoVerify";

    /** the message ID for information - no notifications available */
    public static final String NO_NOTIFICATIONS_MSG = "AGF02063";

    /** the error key to identify that the alert was not found */
    public static final String ALERT_NOT_FOUND = "alertNotFound";

    /** automation client steps key */
    public static final String CLIENT_STEPS = "clientSteps";

    /** automation server steps key */
    public static final String SERVER_STEPS = "serverSteps";

    /** content key for user reported diagnostics */
    public static final String RESOURCE_USER_REPORTED_DIAG = "userReportedDiag";

    /** agent action to get steps from catalog */
    public static final String ACTION_GET_STEPS = "getSteps";

    /** agent action to save custom information */
    public static final String ACTION_SAVE_CUSTOM_INFO = "saveCustomInfo";

    /** the target time */
    public static final String TARGET_TIME = "targetTime";

    /** the action time windows */
    public static final String TIME_WINDOW = "timeWindow";

    /**
     * Number of milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000. Because it is a long,
     * multiplying it by an int count stays in long arithmetic. For example, 30 days is
     * 2,592,000,000, which is past the int maximum of 2,147,483,647 but fits here.
     */
    public static final long TWENTY_FOUR_HOURS = 86400000;

    /**
     * Key for diagnostic test data. Unlike most keys in this interface, its string value does not
     * match the constant's name. When tracing uses, search for the literal as well as the
     * constant.
     */
    public static final String DIAGNOSTIC_TEST = "iruDiagnostics";

    /**
     * Key for the problem description text. It differs from ALERT_DESCRIPTION ("description"), so
     * both can sit in the same map without one overwriting the other.
     */
    public static final String PROBLEM_DESCRIPTION = "problemDescription";

    /**
     * Key for server steps that are carried out by hand. It is separate from SERVER_STEPS
     * ("serverSteps"), so manual and automated server steps stay apart in one map.
     */
    public static final String SERVER_MANUAL_STEPS = "serverManualSteps";

    /**
     * Key for a symptom's name. It is kept distinct from ALERT_DISPLAY_NAME ("displayName"), so
     * symptom data and alert data do not collide.
     */
    public static final String SYMPTOM_NAME = "symptomName";

    /**
     * Key for a symptom's description. It is separate from both PROBLEM_DESCRIPTION and
     * ALERT_DESCRIPTION, so all three can be present at once.
     */
    public static final String SYMPTOM_DESCRIPTION = "symptomDescription";

    /**
     * Key for a flag that tells server entries from client entries. Whoever writes it and whoever
     * reads it must agree on the type stored under this key.
     */
    public static final String IS_SERVER = "isServer";

    /**
     * General data key for steps. It is not the same as ACTION_GET_STEPS ("getSteps"), which names
     * an agent action rather than a data entry.
     */
    public static final String STEPS = "steps";

    /**
     * Key for server-side custom information. Server and client use separate keys so that both can
     * travel in one map without overwriting each other.
     */
    public static final String SERVER_CUSTOM_INFO = "serverCustomInfo";

    /**
     * Key for client-side custom information, the counterpart of SERVER_CUSTOM_INFO.
     */
    public static final String CLIENT_CUSTOM_INFO = "clientCustomInfo";

    /** agent key - catalog uid */
    public static final String CATALOG_UID = "catalogUid";

    /** reset CBE processor and download configuration */
    public static final String RESET_IPD_CONFIG = "resetIPDConfig";
}
