package com.ibm.saf.server.util;

import com.ibm.saf.server.external.BaseResources;
import com.ibm.saf.server.external.LogFactory;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class contains constants that are used with the preferences store. This is a persistent storage 
 * that is saved to a file in the operating
 * system. On Windows it is saved in the registry and on linux and unix it is
 * saved to a directory called .java.
 */
public class PrefsConstants {
    /**
     * Class name passed to the logger as the source of log entries.
     */
    private static final String CLAS = PrefsConstants.class.getCanonicalName();

    // general
    public static final String IRU_SYSTEM_ROOT = "/com/ibm/saf"; //$NON-NLS-1$
    public static final String IRU_SYSTEM_ROOT_21 = "/com/ibm/iru"; //$NON-NLS-1$
    public static final String MIGRATED_FLAG = "migrated"; //$NON-NLS-1$
    public static final String ALERT_RETAIN_DAYS = "alert_retain_days"; //$NON-NLS-1$
    public static final String ME_DEPLOYMENT_LEAVEFILES = "meDeploymentLeavefiles"; //$NON-NLS-1$

    public static final String AUTO_DISCOVERY_FLAG = "autoDiscovery"; // used to keep track of whether or not we are in the middle of auto-discovery //$NON-NLS-1$

    // Nodes
    public static final String SYSTEM_NODE = "system"; //$NON-NLS-1$
    public static final String APPSERVER_NODE = "appserver"; //$NON-NLS-1$
    public static final String WEBSERVER_NODE = "webserver"; //$NON-NLS-1$
    public static final String DATABASE_NODE = "database"; //$NON-NLS-1$
    public static final String SOLUTION_NODE = "solution"; //$NON-NLS-1$
    public static final String INFORMATION_NODE = "information"; //$NON-NLS-1$
    public static final String DEFAULT_NODE = "default"; //$NON-NLS-1$
    /**
     * Relative two-level path "information/default", so it resolves under whichever node it is
     * applied to.
     */
    public static final String DEFAULT_INFORMATION_NODE = INFORMATION_NODE + "/" + DEFAULT_NODE; //$NON-NLS-1$
    public static final String CONTEXT_NODE = "context"; //$NON-NLS-1$
    /**
     * The console agent node is named "server", so CONSOLEAGENT_PATH is "/com/ibm/saf/server".
     */
    public static final String CONSOLEAGENT_NODE = "server"; //$NON-NLS-1$
    public static final String CREDENTIALS_NODE = "credentials"; //$NON-NLS-1$
    public static final String CROSS_ADMIN_NODE = "cross_admin"; //$NON-NLS-1$
    public static final String EVENT_MANAGEMENT_NODE = "eventManagement"; //$NON-NLS-1$    
    public static final String ADDRESS_NODE = "addresses"; //$NON-NLS-1$

    public static final String PATTERNS_NODE = "logPatterns"; //$NON-NLS-1$
    public static final String LOG_MONITORS_NODE = "logMonitors"; //$NON-NLS-1$
    public static final String SYMPTOM_CATALOG_NODE = "symptomCatalog"; //$NON-NLS-1$
    public static final String SYSTEM_WIDE_SETTINGS_NODE = "systemWideSettings"; //$NON-NLS-1$
    
    // node paths under the console agent node
    public static final String CONSOLEAGENT_PATH = IRU_SYSTEM_ROOT + "/" + CONSOLEAGENT_NODE; //$NON-NLS-1$
    /**
     * Every path below is absolute and starts with "/". For example, SYSTEM_PATH is
     * "/com/ibm/saf/server/system", so it names the same node whatever node it is resolved
     * against.
     */
    public static final String SYSTEM_PATH = CONSOLEAGENT_PATH + "/" + SYSTEM_NODE; //$NON-NLS-1$
    public static final String APP_SERVER_PATH = CONSOLEAGENT_PATH + "/" + APPSERVER_NODE; //$NON-NLS-1$
    public static final String WEB_SERVER_PATH = CONSOLEAGENT_PATH + "/" + WEBSERVER_NODE; //$NON-NLS-1$
    public static final String DATABASE_PATH = CONSOLEAGENT_PATH + "/" + DATABASE_NODE; //$NON-NLS-1$
    public static final String SOLUTION_PATH = CONSOLEAGENT_PATH + "/" + SOLUTION_NODE; //$NON-NLS-1$
    public static final String CONTEXT_PATH = CONSOLEAGENT_PATH + "/" + CONTEXT_NODE; //$NON-NLS-1$
    public static final String CREDENTIALS_PATH = CONSOLEAGENT_PATH + "/" + CREDENTIALS_NODE; //$NON-NLS-1$
    public static final String CROSS_ADMIN_PATH = CONSOLEAGENT_PATH + "/" + CROSS_ADMIN_NODE; //$NON-NLS-1$
    public static final String PATTERNS_PATH = CONSOLEAGENT_PATH + "/" + PATTERNS_NODE; //$NON-NLS-1$
    public static final String LOG_MONITORS_PATH = CONSOLEAGENT_PATH + "/" + LOG_MONITORS_NODE; //$NON-NLS-1$
    public static final String SYMPTOM_CATALOG_PATH = CONSOLEAGENT_PATH + "/" + SYMPTOM_CATALOG_NODE; //$NON-NLS-1$
    public static final String SYSTEM_WIDE_SETTINGS_PATH = CONSOLEAGENT_PATH + "/" + SYSTEM_WIDE_SETTINGS_NODE; //$NON-NLS-1$
    
    /**
     * This node sits one level deeper, under the solution node:
     * "/com/ibm/saf/server/solution/eventManagement".
     */
    public static final String EVENT_MANAGEMENT_PATH = SOLUTION_PATH + "/" + EVENT_MANAGEMENT_NODE; //$NON-NLS-1$

    // common keys
    public static final String SYSTEM = "system"; //$NON-NLS-1$
    public static final String OS_PLATFORM = "os_platform"; //$NON-NLS-1$
    public static final String OS_PLATFORM_UNTRANSLATED = "os_platform_untranslated"; //$NON-NLS-1$
    public static final String SERVER_PLATFORM = "server_platform"; //$NON-NLS-1$
    public static final String CONSOLE_AGENT_PORT = "consoleAgent_port"; //$NON-NLS-1$
    public static final String CPU_ATTENTION_THRESHOLD = "cpuAttentionThreshold";
	public static final String CPU_WARNING_THRESHOLD = "cpuWarningThreshold";
	public static final String CPU_ALARM_THRESHOLD = "cpuAlarmThreshold";
	public static final String RAC_PORT = "rac_port"; //$NON-NLS-1$

    // common IRU keys from the migration
    public static final String CONSOLE_AGENT_VERSION = "consoleAgent_version"; //$NON-NLS-1$
    public static final String WSC_PORT = "wsc_port"; //$NON-NLS-1$
    public static final String WSC_SECURE_PORT = "wsc_secure_port"; //$NON-NLS-1$

    // common keys from instance info
    public static final String EMBEDDED = "embedded"; //$NON-NLS-1$
    public static final String PROFILE_BIN_PATH = "profile_bin_path"; //$NON-NLS-1$
    public static final String PROFILE_NAME = "profile_name"; //$NON-NLS-1$
    public static final String INSTANCE_NAME = "instance_name"; //$NON-NLS-1$
    public static final String WAS_APP_PORT = "was_app_port"; //$NON-NLS-1$

    public static final String INSTANCE = "instance"; //$NON-NLS-1$
    public static final String PING_URL = "pingurl"; //$NON-NLS-1$

    // schedule mgmt keys
    public static final String FAIL_SCHEDULE_BACKUP = "fail_schedule_backup"; //$NON-NLS-1$
    public static final String FAIL_CLEAR_BACKUP = "fail_clear_backup"; //$NON-NLS-1$
    public static final String FAIL_CANCEL_DATES_BACKUP = "fail_cancel_dates_backup"; //$NON-NLS-1$
    public static final String FAIL_MODIFY_BACKUP = "fail_modify_backup"; //$NON-NLS-1$

    public static final String SOLUTION_URL = "solutionurl"; //$NON-NLS-1$
    public static final String FTP_SERVER = "ftpserver"; //$NON-NLS-1$
    public static final String FTP_USER_ID = "ftpuserid"; //$NON-NLS-1$
    public static final String FTP_PWD_HINT = "ftppwdhint"; //$NON-NLS-1$

    /**
     * Same string as DATABASE_NODE, and SYSTEM matches SYSTEM_NODE. One names a key and the other
     * names a node, so changing either value leaves the other as it is.
     */
    public static final String DATABASE = "database"; //$NON-NLS-1$
    public static final String JDBC_PORT = "jdbc_port"; //$NON-NLS-1$
    public static final String JMX_PORT = "jmx_port"; //$NON-NLS-1$
    public static final String ALIAS = "alias"; //$NON-NLS-1$
    public static final String NODE_STATE = "node_state";
    public static final String EXTENSION_ID = "extension_id";
    public static final String INSTALL_PATH = "install_path";
    public static final String DB_CLIENT_TYPE = "dbclienttype"; //$NON-NLS-1$

    public static final String VERSION = "version"; //$NON-NLS-1$
    public static final String ORDINAL = "ordinal"; //$NON-NLS-1$
    public static final String TITLE = "title"; //$NON-NLS-1$
    public static final String DESCRIPTION = "description"; //$NON-NLS-1$
    /**
     * The trailing dot separates the prefix from the node name in createUID. For node "solution"
     * the result is "com.ibm.mmconsole.solution" plus a number.
     */
    public static final String UID_PREFIX = "com.ibm.mmconsole."; //$NON-NLS-1$

    //platforms
    public static final String WINDOWS = "Windows"; //$NON-NLS-1$
    public static final String LINUX = "Linux"; //$NON-NLS-1$
    public static final String LINUX_PPC = "Linux_PPC"; //$NON-NLS-1$
    public static final String OS400 = "OS400"; //$NON-NLS-1$


    public static final String WAS_6_0 = "6.0.0"; //$NON-NLS-1$
    public static final String WAS_6_0_2 = "6.0.2"; //$NON-NLS-1$
    public static final String WAS_6_1 = "6.1"; //$NON-NLS-1$

    public static final String USERID = "userid"; //$NON-NLS-1$
    public static final String PASSWORD = "password"; //$NON-NLS-1$

    // schedule mgmt const
    public static final String RUN_DAYS = "DAYS"; //$NON-NLS-1$
    public static final String RUN_TIME = "TIME"; //$NON-NLS-1$
    public static final String LOCATION = "LOCATION"; //$NON-NLS-1$
    public static final String PROPERTIES_KEY = "properties"; //$NON-NLS-1$
    public static final String EXCLUDED_DATES = "ExcludedDates"; //$NON-NLS-1$
    public static final String SOLUTION_ID = "SolutionId"; //$NON-NLS-1$
    public static final String SOLUTION_TITLE = "SolutionTitle"; //$NON-NLS-1$
    public static final String CONSOLE_TIMEZONE_ID = "ConsoleTimezoneId"; //$NON-NLS-1$
    public static final String START_DATE = "StartDate"; //$NON-NLS-1$
    public static final String ERROR_MESSAGE = "errorMessage"; //$NON-NLS-1$

    // schedule execution
    public static final String STEP_COUNT = "StepCount"; //$NON-NLS-1$
    public static final String STEP_PREFIX = "Step"; //$NON-NLS-1$
    public static final String LAST_EXECUTION_COMPLETED = "LastExecutionCompleted"; //$NON-NLS-1$
    public static final String LAST_EXECUTION_RESULTS = "LastExecutionResults"; //$NON-NLS-1$

    // Schedule Mgmt Subkey
    public static final String START_DAY = "startday"; //$NON-NLS-1$
    public static final String FULL_BACKUP_DAYS = "fullstartdays"; //$NON-NLS-1$
    public static final String FULL_BACKUP_TIME = "fullbackuptime"; //$NON-NLS-1$
    public static final String INCREMENTAL_BACKUP_DAYS = "incrementalbackupdays"; //$NON-NLS-1$
    public static final String INCREMENTAL_BACKUP_TIME = "incrementalbackuptime"; //$NON-NLS-1$
    public static final String FULL_BACKUP_LOCATION = "fullbackuplocation"; //$NON-NLS-1$
    public static final String SCHEMA_BACKUP_LOCATION = "schemabackuplocation"; //$NON-NLS-1$
    public static final String FULL_BACKUP_TSM_SESSION = "fulltsmSessions"; //$NON-NLS-1$
    public static final String FULL_BACKUP_TSM_DIRECTORY = "fulltsmDirectory"; //$NON-NLS-1$
    public static final String INCREMENTAL_BACKUP_TSM_DIRECTORY = "incrtsmDirectory"; //$NON-NLS-1$
    public static final String SCHEMA_BACKUP_LIST = "schemaList"; //$NON-NLS-1$
    public static final String INCREMENTAL_BACKUP_LOCATION = "incrementalbackuplocation"; //$NON-NLS-1$
    public static final String INCREMENTAL_BACKUP_TSM_SESSION = "incrementaltsmsessions"; //$NON-NLS-1$
    public static final String FULL_EXCLUDED_DATES = "fullExcludedDates"; //$NON-NLS-1$
    public static final String INCREMENTAL_EXCLUDED_DATES = "incrementalExcludedDates"; //$NON-NLS-1$

    // Alert management
    public static final String ENABLED = "enabled"; //$NON-NLS-1$
    public static final String SMTP_SERVER = "smtpserver"; //$NON-NLS-1$
    public static final String SMTP_PORT = "smtpport"; //$NON-NLS-1$
    public static final String ALERT_FROM_NAME = "alertFromName"; //$NON-NLS-1$
    public static final String POLLING_INTERVAL = "pollinginterval"; //$NON-NLS-1$
    public static final String ANY_CONTACT_EVER_SET = "anyContactEverSet"; //$NON-NLS-1$
    public static final String EMAIL = "email"; //$NON-NLS-1$

    // Locale
    public static final String LOCALE = "locale"; //$NON-NLS-1$

    /* constants used by the log monitoring service */
    public static final String PATTERN = "pattern"; //$NON-NLS-1$
    public static final String LOG_FILENAME = "logFile"; //$NON-NLS-1$
    public static final String ADAPTER_FILENAME = "adapterFile"; //$NON-NLS-1$
    public static final String ADAPTER_INSTANCE_FILENAME = "adapterInstanceFile"; //$NON-NLS-1$
    public static final String PATTERN_KEY = "patternKey"; //$NON-NLS-1$
    public static final String CONSOLE_URI = "consoleUri"; //$NON-NLS-1$
    public static final String CHANGE_SUBSCRIPTIONS_URI = "changeSubscriptionsUri"; //$NON-NLS-1$
    public static final String CONSOLE_TARGET_WINDOW = "consoleTargetWindow"; //$NON-NLS-1$
    public static final String LISTENING_SERVICES = "listeningServices"; //$NON-NLS-1$
    public static final String ACTIVE = "active"; //$NON-NLS-1$
    public static final String MIDDLEWARE_CONTEXT = "middlewareContext"; //$NON-NLS-1$
    public static final String ADAPTER_INSTANCE_FILE_NEEDS_REBUILD = "adapterInstanceFileNeedsRebuild"; //$NON-NLS-1$

    public static final String MONITORS = "monitors"; //$NON-NLS-1$
    public static final String ACTIVE_MONITORING_SOLUTIONS = "activeMonitoringSolutions"; //$NON-NLS-1$
    public static final String LAST_EVENT_TIMESTAMP = "lastEventTimestamp"; //$NON-NLS-1$
    public static final String FILENAME = "filename"; //$NON-NLS-1$
    public static final String NLV_FILES = "nlvFiles"; //$NON-NLS-1$
    public static final String URL = "url"; //$NON-NLS-1$
    public static final String CATALOGS = "catalogs"; //$NON-NLS-1$
    public static final String LAST_UPDATE = "lastUpdateTime"; //$NON-NLS-1$


    /**
     * Returns an unique id for use on nodes. It will use the prefixed name of
     * the node at the path plus a random number.
     * <p>
     * In the case that a BackingStoreException occurs, it is logged and the
     * last generated id is returned.
     * 
     * @param path 
     *            - path of the nodes the unique id is being created for
     * @return prefix + node name + random number
     */
    public static String createUID( String path )
    {
        // Uses UID_PREFIX.
        return createUID( path, true );
        
    } // end createUID
    
    /**
     * Returns an unique id for a child of the node at the given path, built
     * from the node name (optionally prefixed with UID_PREFIX) and a random number.
     */
    public static String createUID( String path, boolean usePrefix )
    {
        String core = "";

        // Preferences.node creates the node if it does not exist yet. Calling this therefore adds
        // the parent node to the system store.
        Preferences node = Preferences.systemRoot().node( path );

        if( usePrefix )
        {
            // name() is the last path component. For "/com/ibm/saf/server/solution" it gives
            // "solution".
            core = PrefsConstants.UID_PREFIX + node.name();
        }
        else
        {
            core = node.name();
        }

        // Math.random() is in [0,1), so the suffix is 0 to 10000 inclusive, with no padding. For
        // example, "solution7" and "solution1234" are both possible.
        String UUID = core + Math.round( 10000 * Math.random() );

        // If the store fails while checking, the last candidate is returned without a completed
        // existence check.
        try
        {
            // pick another random suffix until no child node has this name
            while( node.nodeExists( UUID ) )
            {
                UUID = core + Math.round( 10000 * Math.random() );
            }
        }
        catch( BackingStoreException e )
        {
            LogFactory.getLogger().log( 1000, 300, CLAS, "createUID",  //$NON-NLS-1$
                                        BaseResources.get().getString( "commonBackingStoreException" ), e ); //$NON-NLS-1$
        }

        // Only the name is returned. No child node is created here, so the caller must create it.
        return UUID;

    } // end createUID

    /**
     * Method cleanSlashes.
     * Returns the node name with the slashes escaped so that they do not conflict
     * with path separators.
     * @param nodeName
     * @return String
     */
    
    public static String cleanSlashes(String nodeName) {
    		// The Java literal "\\\\" is two backslash characters, and String.replace is literal,
    		// not regex. So "a/b" becomes "a\\b". Preferences treats "/" as a path separator, and
    		// every replaced slash adds one character toward the 80-character node name limit.
    		return nodeName == null ? null : nodeName.replace("/", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Method unCleanSlashes.
     * Takes a previously cleaned name and resets the slashes.
     * @param name
     * @return String
     */
    public static String unCleanSlashes(String name) {
    		// Each pair of backslashes becomes "/". A name that already held two adjacent
    		// backslashes before cleaning comes back with a slash in that place.
    		return name == null ? null : name.replace("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
    }

} // end PrefsConstants
