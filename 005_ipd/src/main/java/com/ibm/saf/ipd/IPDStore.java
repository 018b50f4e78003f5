package com.ibm.saf.ipd;

import java.io.File;

/**
 * Static holder of table, column and connection settings for the alerts database. All state is
 * static, so it is shared by every user in the JVM.
 */
public class IPDStore {

    public static final String copyright0 = "Licensed Materials - Property of Example Vendor"; //$NON-NLS-1$
    public static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
    public static final String copyright2 = "(C) Copyright Example Vendor 2004, 2007  All Rights Reserved."; //$NON-NLS-1$
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$

    private static final String CLAS = IPDStore.class.getName();

    //  The name of the database in which all the tables of interest are stored
    //

    protected static final String DATABASE_NAME
        = "SAF_ALERTS"; //$NON-NLS-1$

    //  Internal: Schema, table, view, & columns of the open alerts table
    //

    private static final String ALERTS_SCHEMA
        = "SAFALERTS"; //$NON-NLS-1$

    /**
     * Qualified with the schema, this gives "SAFALERTS.Alerts", so no default schema needs to be
     * set on the connection.
     */
    private static final String ALERTS_TABLE
        = ALERTS_SCHEMA + "." + "Alerts"; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The view lives in the same schema as the table it is named after.
     */
    private static final String ACTIVE_ALERTS_VIEW
        = ALERTS_SCHEMA + "." + "ActiveAlerts"; //$NON-NLS-1$ //$NON-NLS-2$

    private static final String ALERT_UID
        = "AlertUID"; //$NON-NLS-1$
    private static final String SYMPTOM_ID
        = "SymptomID"; //$NON-NLS-1$
    private static final String AFFECTED_SOLUTIONS
        = "AffectedSolutions"; //$NON-NLS-1$
    private static final String AFFECTED_RESOURCES
        = "AffectedResources"; //$NON-NLS-1$
    private static final String REPEAT_COUNT
        = "RepeatCount"; //$NON-NLS-1$
    private static final String LATEST_OCCURRENCE
        = "LatestOccurrence"; //$NON-NLS-1$
    private static final String EARLIEST_OCCURRENCE
        = "EarliestOccurrence"; //$NON-NLS-1$
    private static final String ALERT_STATE
        = "AlertState"; //$NON-NLS-1$
    private static final String ALERT_SEVERITY
        = "AlertSeverity"; //$NON-NLS-1$
    private static final String ALERT_CLOSE_TIME
        = "AlertCloseTime"; //$NON-NLS-1$
    private static final String ALERT_CLOSED_BY_USERID
        = "AlertClosedBy"; //$NON-NLS-1$
    private static final String ALERT_LOCKED_BY_USERID
        = "AlertLockedBy"; //$NON-NLS-1$
    private static final String ALERT_FEED_UUID
        = "AlertFeedUUID"; //$NON-NLS-1$
    private static final String ALERT_TIMEOUT_MINS
        = "AlertTimeoutMins"; //$NON-NLS-1$

    //  Internal: Schema, table, & columns of the symptoms table
    //

    private static final String SYMPTOM_TABLE
        = ALERTS_SCHEMA + "." + "Symptoms"; //$NON-NLS-1$ //$NON-NLS-2$

    private static final String SYMPTOM_CATALOG
        = "SymptomCatalog"; //$NON-NLS-1$
    private static final String SYMPTOM_RULE_UUID
        = "SymptomRuleUUID"; //$NON-NLS-1$
    private static final String SYMPTOM_XPATH_RULE
        = "SymptomXPathRule"; //$NON-NLS-1$
    private static final String SYMPTOM_SEVERITY
        = "SymptomSeverity"; //$NON-NLS-1$
    private static final String SYMPTOM_COMPONENT_TYPE
        = "SymptomComponentType"; //$NON-NLS-1$
    private static final String SYMPTOM_ACTION_DIRECTIVES
        = "SymptomActionDirectives"; //$NON-NLS-1$
    private static final String ACTIVE_CATALOG
        = "activeCatalog"; //$NON-NLS-1$
    private static final String SYMPTOM_TIMEOUT_MINS
        = "SymtpomTimeoutMins"; //$NON-NLS-1$
    private static final String SYMPTOM_TYPE
        = "SymptomType"; //$NON-NLS-1$

    /**
     * The order of this list fixes the SYMPTOM_INFO_COLS_* positions below. Changing the order, or
     * inserting a column, means renumbering them. The column name SymtpomTimeoutMins is used
     * exactly as spelled here.
     */
    private static final String SYMPTOM_INFO_COLS
        = SYMPTOM_SEVERITY
            + "," + SYMPTOM_ACTION_DIRECTIVES //$NON-NLS-1$
            + "," + SYMPTOM_CATALOG //$NON-NLS-1$
            + "," + SYMPTOM_TIMEOUT_MINS //$NON-NLS-1$
            + "," + SYMPTOM_TYPE; //$NON-NLS-1$
    /**
     * JDBC result set columns are 1-based, so the first name in SYMPTOM_INFO_COLS
     * (SymptomSeverity) is read at 1 and SymptomType at 5.
     */
    private static final int SYMPTOM_INFO_COLS_SEVERITY      = 1; // POSITION
    private static final int SYMPTOM_INFO_COLS_DIRECTIVES    = 2; // POSITION
    private static final int SYMPTOM_INFO_COLS_CATALOG       = 3; // POSITION
    private static final int SYMPTOM_INFO_COLS_TIMEOUT       = 4; // POSITION
    private static final int SYMPTOM_INFO_COLS_TYPE          = 5; // POSITION

    // Internal: Schema, table, & columns of the description table
    //
    private static final String SYMPTOM_DESCR_TABLE          = ALERTS_SCHEMA + ".SymDescr"; //$NON-NLS-1$
    private static final String SYMPTOM_DESCR_LOCALE         = "locale"; //$NON-NLS-1$
    private static final String SYMPTOM_DESCR_DESCRIPTION    = "description"; //$NON-NLS-1$
    private static final String SYMPTOM_DESCR_NAME           = "name"; //$NON-NLS-1$
    private static final String SYMPTOM_DESCR_SOLUTION       = "solution"; //$NON-NLS-1$
    /**
     * This value is 7 characters long, which fits within MAX_SYMPTOM_LOCALE_LENGTH (8).
     */
    private static final String DEFAULT_LOCALE               = "default"; //$NON-NLS-1$

    /**
     * The list expands to "name,description,solution", and the SYMPTOM_DESCR_INFO_COLS_* positions
     * must follow this order.
     */
    private static final String SYMPTOM_DESCR_INFO_COLS
        = SYMPTOM_DESCR_NAME
        + "," //$NON-NLS-1$
        + SYMPTOM_DESCR_DESCRIPTION 
        + "," //$NON-NLS-1$
        + SYMPTOM_DESCR_SOLUTION ;
          
    /**
     * These are 1-based JDBC positions within SYMPTOM_DESCR_INFO_COLS, so name is read at 1 and
     * solution at 3.
     */
    private static final int SYMPTOM_DESCR_INFO_COLS_NAME            = 1; // position
    private static final int SYMPTOM_DESCR_INFO_COLS_DESCRIPTION     = 2; // position
    private static final int SYMPTOM_DESCR_INFO_COLS_SOLUTION        = 3; // position


    //  Maximum field lengths
    //

    public static final int MAX_AFFECTED_SOLUTIONS_LENGTH
        = 256;
    /**
     * These limits are public, so they can be read outside this class.
     */
    public static final int MAX_AFFECTED_RESOURCES_LENGTH
        = 256;
    public static final int MAX_ALERT_CLOSED_BY_LENGTH
        = 64;
    public static final int MAX_ALERT_LOCKED_BY_LENGTH
        = 64;
    public static final int MAX_SYMPTOM_CATALOG_LENGTH
        = 64;
    public static final int MAX_SYMPTOM_RULE_UUID_LENGTH
        = 64;
    public static final int MAX_SYMPTOM_XPATH_LENGTH
        = 1024;
    public static final int MAX_SYMPTOM_COMPONENT_TYPE_LENGTH
        = 32;
    public static final int MAX_SYMPTOM_ACTION_DIRECTIVE_LENGTH
        = 256;
    public static final int MAX_SYMPTOM_DESCRIPTION_LENGTH
        = 1024;
    public static final int MAX_SYMPTOM_NAME_LENGTH
        = 128;
    public static final int MAX_SYMPTOM_LOCALE_LENGTH
        = 8;
    public static final int MAX_FEED_UUID_LENGTH
        = 64;
        
    public static final int MAX_SYMPTOM_SOLUTION_LENGTH
        = 32672;

    // Internal: Automatic verification table and view
    private static final String AUTO_VERIFY_SCHEMA
        = "SAFAUTOVERIFYSCHEMA"; //$NON-NLS-1$
    /**
     * Auto-verification objects live in their own schema, separate from SAFALERTS.
     */
    private static final String AUTO_VERIFY_TABLE
        = AUTO_VERIFY_SCHEMA + "." + "AutoVerifyTable"; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String SYMPTOM_ACTION_DIRECTIVE
        = "SymptomActionDirective"; //$NON-NLS-1$
    private static final String AUTO_VERIFY_OPEN_ALERTS_VIEW
        = AUTO_VERIFY_SCHEMA + "." + "AutoVerifyOpenAlertsView"; //$NON-NLS-1$ //$NON-NLS-2$
    
    // Internal: Version level information
    private static final String VERSION_SCHEMA
        = "SAFVERSIONINFO"; //$NON-NLS-1$
    /**
     * This expands to "SAFVERSIONINFO.VERSIONINFO".
     */
    private static final String VERSION_INFO_TABLE
        = VERSION_SCHEMA + "." + "VERSIONINFO"; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String VERSION
        = "Version"; //$NON-NLS-1$
    private static final String VERSION_LEVEL
        = "level"; //$NON-NLS-1$
    
    private static final String CURRENT
        = "current"; //$NON-NLS-1$
    
    //  Result code when no database driver is loaded
    //

    public static final String NO_LOADED_DRIVER
        = "noLoadedDriver"; //$NON-NLS-1$

    // Other return values
    public static final String ALERT_NOT_STORED
        = "alertNotSet"; //$NON-NLS-1$
    /**
     * Return codes are plain strings, so callers must compare them with equals, not ==.
     */
    public static final String SYMPTOM_NOT_STORED
        = "symptomNotSet"; //$NON-NLS-1$
    

    // Internal: Values used for the database connection
    //
    private static final String DERBY_DRIVER
        = "org.apache.derby.jdbc.EmbeddedDriver"; //$NON-NLS-1$
    /**
     * This expands to "jdbc:derby:SAF_ALERTS". With the embedded driver, the database is opened
     * inside this JVM rather than through a server.
     */
    private static final String DEFAULT_CONNECTION_STRING
        = "jdbc:derby:" + DATABASE_NAME; //$NON-NLS-1$
    /**
     * Combined with File.separator to build DERBY_LOG, for example "Log/derby" on Unix-like
     * systems and "Log\derby" on Windows.
     */
    private static final String DERBY_LOG_PART
        = "derby"; //$NON-NLS-1$
    // Derby log location, relative to the working directory
    private static final String DERBY_LOG
        = "Log" + File.separator + DERBY_LOG_PART; //$NON-NLS-1$
    private static final int NUM_DERBY_LOGS
        = 6;

    /**
     * Not final, so the driver can be replaced at run time. The defaults select embedded Derby.
     */
    private static String jdbcDriver
        = DERBY_DRIVER;
    /**
     * Protected and not final, so subclasses and classes in this package may point the store at
     * another database.
     */
    protected static String jdbcConnection
        = DEFAULT_CONNECTION_STRING;
    /**
     * Starts true to match the default Derby driver and connection string.
     */
    protected static boolean isDerby
        = true;

    /**
     * Starts false, meaning no driver has been loaded yet.
     */
    private static boolean driverLoaded
        = false;
    private static boolean shutdown
        = true;

    // Whether the database has been renamed
    private static boolean databaseRenamed
        = false;
    // Whether the database has to be recreated
    private static boolean databaseRecreateNeeded
        = false;
    // Number of days to retain stored data
    private static int retainDays
        = 30;
    // Milliseconds per day
    private static final long MILLIS_PER_DAY
        = 24*60*60*1000;
    // Count the number of failed connections
    private static int connectionFailureCounter
        = 0;
    // Maximum number of failed connections
    private static final int MAX_CONNECTION_FAILURES
        = 100;

}
