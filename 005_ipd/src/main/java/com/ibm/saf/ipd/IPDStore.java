package com.ibm.saf.ipd;

import com.ibm.saf.ipd.symptom.ScriptMetaData;
import com.ibm.saf.ipd.symptom.SymptomCatalog;
import com.ibm.saf.ipd.symptom.SymptomParser;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.external.VersionManager;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.prefs.Preferences;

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
        = false;

    // Whether the database has been renamed
    private static boolean databaseRenamed
        = false;
    // Whether the database has to be recreated
    private static boolean databaseRecreateNeeded
        = true;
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

	public IPDStore(){}	
	/////////////////////////////////////////////////////////////////////
	/////// ARCHIVE database and alert files
	/////////////////////////////////////////////////////////////////////
	private static void archiveDatabaseAndAlertFiles(File dbDirectory) {
		// One suffix is shared so the archived database directory and both alert files can be
		// matched up.
		String timestamp = "_" + System.currentTimeMillis();
		File destFile = new File(dbDirectory.getParent(),  dbDirectory.getName()+timestamp);
		dbDirectory.renameTo(destFile);
		
		//move problem context file
		File pcFile = new File(Alert.PROBLEM_CONTEXT_PATH);
		if (pcFile.exists()) {
			destFile = new File(pcFile.getParent(), pcFile.getName()+timestamp);
			pcFile.renameTo(destFile);
		}
		
		//move problem log file
		pcFile = new File(Alert.PROBLEM_LOG_PATH);
		if (pcFile.exists()) {
			destFile = new File(pcFile.getParent(), pcFile.getName()+timestamp);
			pcFile.renameTo(destFile);
		}
		
		databaseRenamed = true;
	}
	
	private static Connection getConnection(String connStr) throws SQLException {
		Connection conn = null;
		while (true) {
			try {
				conn = DriverManager.getConnection(connStr);
				// Warnings are checked before the connection is returned, and any SQLException is
				// rethrown to the caller.
				checkForWarnings(conn);
				return conn;
			} catch (SQLException e) {
				if (connectionFailureCounter <= 100) {
					connectionFailureCounter++;
					
					// shut derby down once too many connections have failed
					if (connectionFailureCounter > 100) {
						shutdownDerby();
					} 
				}
				throw e;
			}
		}
	}
	
	//rotate derby logs if we have one
	private static void rolloverDerbyLog() {
		try {
			File oldDerbyLog = new File(DERBY_LOG);
			if (oldDerbyLog.exists()) {
				//rotate logs for up thru 5
				int max = 5;
				//if the oldest exists, then delete it
				File derbyRenow = new File(DERBY_LOG_PART+"_"+max+".log");
				if (derbyRenow.exists()) {
					derbyRenow.delete();
				}
				
				//rename them
				for (int j=max-1;j>=0; j--) {
					derbyRenow = new File(DERBY_LOG_PART+"_"+j+".log");
					if (derbyRenow.exists()) {
						File destDerbyRenow = new File(DERBY_LOG_PART+"_"+(j+1)+".log");
						derbyRenow.renameTo(destDerbyRenow);
					}
				}
			}
		} catch (Throwable t) {	
			LogFactory.getLogger().exception(CLAS, "rolloverDerbyLog", t);
		}
	}
	
	private static void createDatabase() {
		Connection conn = null;
		Statement stmt = null;
		
		try {

			//This will create the IPDDB database if required
			if (isDerby) {
				// Derby's create=true attribute builds the database when it does not exist yet.
				conn = getConnection(jdbcConnection + ";create=true");
			} else {
				conn = getConnection(jdbcConnection);
			}
			stmt = conn.createStatement();
		
			//need to run the report view regen
			boolean regenSystemSchemas = false;
	
			//
			// if SAFALERTS schema does NOT exist, create it....
			//
			boolean safalertsExists = false;
			ResultSet rs;
			try {
				rs = stmt.executeQuery("SELECT * FROM SYS.SYSSCHEMAS WHERE SCHEMANAME = 'SAFALERTS'");
				while (rs.next()) {
					safalertsExists = true;
					regenSystemSchemas = true;
				}
				rs.close();
		
				if (!safalertsExists) {
					//Schema doesn't exists, so let's create
					createAlertsSchemaAndTables(conn);
				} else {
					verifyVersion(conn);
				}
			} catch (SQLException error) {
				LogFactory.getLogger().log(900, 100,CLAS, "createDatabase", IpdResources.get().getString("alertExecuteError", new String[]{new Integer(error.getErrorCode()).toString()}));
				closeStatementAndConnection(null, conn);
				// A failed schema check closes the connection and abandons the rest of setup.
				return;
			}
				
			//
			// if SAFAUTOVERIFYSCHEMA schema does NOT exist, create it....
			//
			boolean safautoverifyExists = false;
			try {
				rs = stmt.executeQuery("SELECT * FROM SYS.SYSSCHEMAS WHERE SCHEMANAME = 'SAFAUTOVERIFYSCHEMA'");
				if (rs.next()) {
					safautoverifyExists = true;
					// Views are regenerated only when SAFALERTS existed but SAFAUTOVERIFYSCHEMA
					// did not, because this clears the flag set by the first check.
					regenSystemSchemas = false;
				}
				
				if (!safautoverifyExists) {
					//Schema doesn't exists, so let's create
					createAutoVerifySchemaAndTables(conn);			
				} 
			} catch (SQLException error) {
				LogFactory.getLogger().log(900, 100,CLAS, "createDatabase", IpdResources.get().getString("alertExecuteError", new String[]{new Integer(error.getErrorCode()).toString()}));
				closeStatementAndConnection(null, conn);
				return;
			}
			
			try {
				if (regenSystemSchemas) {
					recreateViews(conn);
				}
				
				//if we had to recreate the database, then let's recover the symptom annotations
				if (databaseRenamed) {
					SymptomCatalog.recoverSymptoms();
					databaseRenamed = false;
				}
			} catch (SQLException error) {
				LogFactory.getLogger().log(900, 100,CLAS, "createDatabase", IpdResources.get().getString("alertExecuteError", new String[]{new Integer(error.getErrorCode()).toString()}));
			} 
		} catch (SQLException error) {
			LogFactory.getLogger().log(900, 100,CLAS, "createDatabase", IpdResources.get().getString("alertExecuteError", new String[]{new Integer(error.getErrorCode()).toString()}));
		}
		closeStatementAndConnection(stmt, conn);
		
	}
	
	private static void verifyVersion(Connection conn) {
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
    		boolean found = false;
    		ResultSet rs = stmt.executeQuery("SELECT * FROM SYS.SYSSCHEMAS WHERE SCHEMANAME = 'SAFVERSIONINFO'");
    		while (rs.next()) {
    			found = true;
    		}
    		rs.close();
    		// Stays null when the version schema or its 'current' row is missing, and
    		// upgradeDatabase receives that null.
    		String verString = null;
    		if (found) {
    			rs = stmt.executeQuery("SELECT Version FROM SAFVERSIONINFO.VERSIONINFO WHERE level = 'current'");
    			if (rs.next()) {
    				verString = rs.getString(1);
    			}
    			rs.close();
    		} else {
    			createVersionInfoTable(conn);
    		}
    		upgradeDatabase(verString, conn);
		} catch (SQLException error) {
			LogFactory.getLogger().log(900, 100,CLAS, "verifyVersion", IpdResources.get().getString("alertExecuteError", new String[]{new Integer(error.getErrorCode()).toString()}));
			// Only the statement is closed here, because the connection belongs to the caller.
			closeStatementAndConnection(stmt, null);
		}
	}

    /**
     * Runs only when the stored version differs from the server version. The 'current' row is
     * rewritten first, then the columns are widened to the sizes used in
     * createAlertsSchemaAndTables.
     */
    private static void upgradeDatabase(String currentVersion, Connection myConnection) {
        String serverVersion = VersionManager.getVersion();
        if (!serverVersion.equals(currentVersion)) {
            Statement statement = null;
            try {
                statement = myConnection.createStatement();
                StringBuilder sb = new StringBuilder();
                sb.append("UPDATE SAFVERSIONINFO.VERSIONINFO SET Version = '");
                sb.append(serverVersion.toString() + "' WHERE ");
                sb.append("level = 'current'");
                statement.executeUpdate(sb.toString());
                // Widen the symptom name, description and XPath rule columns
                statement.executeUpdate("ALTER TABLE SAFALERTS.SymDescr ALTER name SET DATA TYPE VARCHAR(128)");
                statement.executeUpdate("ALTER TABLE SAFALERTS.SymDescr ALTER description SET DATA TYPE VARCHAR(1024)");
                statement.executeUpdate("ALTER TABLE SAFALERTS.Symptoms ALTER SymptomXPathRule SET DATA TYPE VARCHAR(1024)");


            } catch (SQLException except) {
                LogFactory.getLogger().log(900, 100, CLAS, "upgradeDatabase",
                    IpdResources.get().getString("alertExecuteError", 
                    new String[] {String.valueOf(except.getErrorCode())})); 
                // The connection is passed as null so it stays open for the caller. Only the
                // statement is closed here.
                closeStatementAndConnection(statement, null);

            }
        }
    }



    /**
     * Returns false as soon as checkForWarnings reports true after a DDL step. Returns true once
     * the 'current' version row is inserted.
     */
    private static boolean createVersionInfoTable(Connection myConnection) throws SQLException {
        Statement statement = myConnection.createStatement();
        // This call is not wrapped in try, so a failure here propagates to the caller.
        statement.execute("CREATE SCHEMA SAFVERSIONINFO");

        if (checkForWarnings(myConnection)) {
            statement.close();
            return false;
        } 

        try {
            // The stored version string must fit in VARCHAR(10). upgradeDatabase finds the row by
            // level = 'current'.
            statement.execute("CREATE TABLE SAFVERSIONINFO.VERSIONINFO( level VARCHAR(20), Version  VARCHAR(10) )");
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "createAlertsSchemaAndTables",
                IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())})); 
            statement.close();
            return false;
        }

        if (checkForWarnings(myConnection)) {
            statement.close();
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO SAFVERSIONINFO.VERSIONINFO( ");
        // The column list order (Version, level) must match the VALUES order below.
        sb.append("Version, level ) VALUES (\'");
        sb.append(VersionManager.getVersion() + "\', \'current\')");
        statement.executeUpdate(sb.toString());
        statement.close();
        return true;
    }


    /**
     * The order is schema, Alerts, the ActiveAlerts view over Alerts, Symptoms, SymDescr, and
     * finally version info. If the schema cannot be created, nothing else is attempted.
     */
    private static void createAlertsSchemaAndTables(Connection myConnection) throws SQLException {
        Statement statement = myConnection.createStatement();

        try {
            statement.execute("CREATE SCHEMA SAFALERTS");
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "createAlertsSchemaAndTables",
                IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())})); 
            statement.close();
            // An existing or failed SAFALERTS schema stops the whole creation, so existing tables
            // are not touched.
            return;
        }

        if (checkForWarnings(myConnection)) {
            statement.close();
            return;
        }

        StringBuilder sb = new StringBuilder(1024);
        sb.append("CREATE TABLE SAFALERTS.Alerts");
        sb.append("(");
        sb.append("  AlertUID              INTEGER GENERATED ALWAYS AS IDENTITY,");
        sb.append("  SymptomID             INTEGER,");
        sb.append("  AffectedSolutions     VARCHAR(256),");
        sb.append("  AffectedResources     VARCHAR(256),");
        sb.append("  RepeatCount           INTEGER,");
        sb.append("  LatestOccurrence      BIGINT,");
        sb.append("  EarliestOccurrence    BIGINT,");
        sb.append("  AlertState            SMALLINT,");
        sb.append("  AlertSeverity         SMALLINT,");
        sb.append("  AlertCloseTime       BIGINT,");
        sb.append("  AlertClosedBy VARCHAR(64),");
        sb.append("  AlertLockedBy VARCHAR(64),");
        sb.append("  AlertFeedUUID VARCHAR(64),");
        sb.append("  AlertTimeoutMins     INTEGER");
        sb.append(")");

        try {
            statement.execute(sb.toString());
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "createAlertsSchemaAndTables",
                IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())})); 
            statement.close();
            statement = myConnection.createStatement();
        }

        if (checkForWarnings(myConnection)) {
            statement.close();
            return;
        }

        // Create ActiveAlerts View
        sb.setLength(0);
        sb.append("CREATE VIEW SAFALERTS.ActiveAlerts AS ");
        sb.append("(");
        sb.append(" SELECT * ");
        sb.append("    FROM SAFALERTS.Alerts");
        sb.append(" WHERE");
        // The auto-verify view selects AlertState = 3 from this view, so state 3 must stay in this
        // set.
        sb.append("   SAFALERTS.Alerts.AlertState IN (0,3)");
        sb.append(")");
        try {
            statement.execute(sb.toString());
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "createAlertsSchemaAndTables",
                IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())}));  
            statement.close();
            statement = myConnection.createStatement();
        }

        if (checkForWarnings(myConnection)) {
            statement.close();
            return;
        }

        // Create the symptoms table
        sb.setLength(0);
        sb.append("CREATE TABLE SAFALERTS.Symptoms");
        sb.append("(");
        sb.append("  SymptomID               INTEGER GENERATED ALWAYS AS IDENTITY,");
        sb.append("  SymptomCatalog         VARCHAR(64),");
        sb.append("  SymptomRuleUUID        VARCHAR(64),");
        // This width must match the width set by upgradeDatabase's ALTER, or upgraded and fresh
        // databases will differ.
        sb.append("  SymptomXPathRule       VARCHAR(1024),");
        sb.append("  SymptomComponentType VARCHAR(32),");
        sb.append("  SymptomActionDirectives VARCHAR(256),");
        sb.append("  SymptomSeverity         SMALLINT,");
        sb.append("  activeCatalog           SMALLINT,");
        // The column is named exactly as spelled here, and queries must use the same spelling.
        sb.append("  SymtpomTimeoutMins     INTEGER,");
        sb.append("  SymptomType SMALLINT");
        sb.append(")");
        try {
            statement.execute(sb.toString());
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "createAlertsSchemaAndTables",
                IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())})); 
            statement.close();
            statement = myConnection.createStatement();
        }

        if (checkForWarnings(myConnection)) {
            statement.close();
            return;
        }

        // Create the symptom description table
        sb.setLength(0);
        sb.append("CREATE TABLE SAFALERTS.SymDescr");
        sb.append("(");
        sb.append("  SymptomID                INTEGER,");
        sb.append("  locale      VARCHAR(8),");
        sb.append("  description VARCHAR(1024),");
        // The name and description widths must match the ALTER statements in upgradeDatabase.
        sb.append("  name      VARCHAR(128),");
        sb.append("  solution    VARCHAR(32672)");
        sb.append(")");

        try {
            statement.execute(sb.toString());
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "createAlertsSchemaAndTables",
                IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())})); 
            statement.close();
            statement = myConnection.createStatement();
        }

        if (checkForWarnings(myConnection)) {
            statement.close();
            return;
        }

        // Version info is written only after every alert table step has passed its warning check.
        // The boolean result is ignored.
        createVersionInfoTable(myConnection);
        statement.close();
    }

    /**
     * The view built here reads SAFALERTS.ActiveAlerts, so this must run after
     * createAlertsSchemaAndTables.
     */
    private static void createAutoVerifySchemaAndTables(Connection myConnection) 
        throws SQLException {
        Statement statement = myConnection.createStatement();

        try {
            statement.execute("CREATE SCHEMA SAFAUTOVERIFYSCHEMA");
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "createAutoVerifySchemaAndTables",
            IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())})); 
            statement.close();
            // If the schema cannot be created, the table and view are skipped.
            return;
        }

        if (checkForWarnings(myConnection)) {
            statement.close();
            return;
        }

        StringBuilder sb = new StringBuilder(1024);
        sb.append("CREATE TABLE SAFAUTOVERIFYSCHEMA.AutoVerifyTable");
        sb.append("(");
        sb.append("  SymptomCatalog         VARCHAR(64),");
        sb.append("  SymptomActionDirective VARCHAR(256)");
        sb.append(")");

        try {
            statement.execute(sb.toString());
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "createAutoVerifySchemaAndTables",
                IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())})); 
            statement.close();
        }

        if (checkForWarnings(myConnection)) {
            statement.close();
            return;
        }

        // Create AutoVerifyOpenAlertsView View
        sb.setLength(0);
        sb.append("CREATE VIEW SAFAUTOVERIFYSCHEMA.AutoVerifyOpenAlertsView AS ");
        sb.append("(");
        sb.append(" SELECT * ");
        // This view is built on the ActiveAlerts view, not on the base table, so it inherits that
        // view's state filter.
        sb.append("    FROM SAFALERTS.ActiveAlerts");
        sb.append(" WHERE");
        sb.append("   SAFALERTS.ActiveAlerts.AlertState = 3");
        sb.append(")");

        try {
            statement.execute(sb.toString());
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "createAlertsSchemaAndTables",
                IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())})); 
            statement.close();
        }

        if (checkForWarnings(myConnection)) {
            statement.close();
            return;
        }

        statement.close();        

    }

    /**
     * The dependent auto-verify view is dropped before ActiveAlerts and recreated after it,
     * because a view cannot be dropped or created while its base is missing. No SQLException is
     * caught here.
     */
    private static void recreateViews(Connection myConnection) throws SQLException {

        Statement statement = myConnection.createStatement();

        statement.execute("DROP VIEW SAFAUTOVERIFYSCHEMA.AutoVerifyOpenAlertsView");

        statement.execute("DROP VIEW SAFALERTS.ActiveAlerts");

        StringBuilder sb = new StringBuilder(1024);
        // Create ActiveAlerts View
        sb.setLength(0);
        sb.append("CREATE VIEW SAFALERTS.ActiveAlerts AS ");
        sb.append("(");
        sb.append(" SELECT * ");
        sb.append("    FROM SAFALERTS.Alerts");
        sb.append(" WHERE");
        sb.append("   SAFALERTS.Alerts.AlertState IN (0,3)");
        sb.append(")");
        statement.execute(sb.toString());

        // Create AutoVerifyOpenAlertsView View
        sb.setLength(0);
        sb.append("CREATE VIEW SAFAUTOVERIFYSCHEMA.AutoVerifyOpenAlertsView AS ");
        sb.append("(");
        sb.append(" SELECT * ");
        sb.append("    FROM SAFALERTS.ActiveAlerts");
        sb.append(" WHERE");
        sb.append("   SAFALERTS.ActiveAlerts.AlertState = 3");
        sb.append(")");
        statement.execute(sb.toString());
        statement.close();        

    }

    /**
     * Opens a fresh connection for each call and closes it on both the success and failure paths.
     * Throws when no driver is loaded.
     */
    public static int queryForExistingAlert(Alert alertToCheck) throws Exception {

        // -1 is also returned when the lookup fails with an SQLException.
        int id = -1;

        if (!driverLoaded()) {
            throw new Exception("noLoadedDriver");
        }

        Connection myConnection = null;
        // Never assigned in this method. It is only handed to the close helper.
        Statement statement = null;

        try {
            myConnection = getConnection(jdbcConnection);
            id = queryForExistingAlert(alertToCheck, myConnection);
            closeStatementAndConnection(statement, myConnection);
        } catch (SQLException except) {
            LogFactory.getLogger().log(900, 100, CLAS, "storeAlert",
                IpdResources.get().getString("alertExecuteError", 
                new String[] {String.valueOf(except.getErrorCode())})); 
            closeStatementAndConnection(statement, myConnection);
            return -1;
        }
        return id;
    }

	private static int queryForExistingAlert(Alert alert, Connection conn) {
		PreparedStatement stmt = null;
		int existingAlertUid = -1;
		
		try {
			// A comma is added only while the text is under 256 characters. storeAlert applies the
			// same rule before its insert, so equal lists give equal stored text. Text ending
			// "x,y" becomes "x,y,". Both copies must change together.
			String resourcesString = Alert.getListAsString(alert.getAffectedResources(), MAX_AFFECTED_RESOURCES_LENGTH);
			if (resourcesString != null && !resourcesString.endsWith(",") && resourcesString.length() < MAX_AFFECTED_RESOURCES_LENGTH) {
				resourcesString += ",";
			}
			String solutionsString = Alert.getListAsString(alert.getAffectedSolutions(), MAX_AFFECTED_SOLUTIONS_LENGTH);
			if (solutionsString != null && !solutionsString.endsWith(",") && solutionsString.length() < MAX_AFFECTED_SOLUTIONS_LENGTH) {
				solutionsString += ",";
			}
			StringBuilder sb = new StringBuilder(1024);
			sb.append("SELECT * FROM SAFALERTS.Alerts"); //$NON-NLS-1$
			sb.append(" WHERE "); //$NON-NLS-1$
			sb.append("SymptomID = " + alert.getSymptomId() + " AND "); //$NON-NLS-1$ //$NON-NLS-2$
			// Only rows in states 0, 2 and 3 can be matched; an alert in any other state is never
			// reused.
			sb.append("AlertState IN ( 0,2,3) AND "); //$NON-NLS-1$
			sb.append("AffectedResources = ? AND "); //$NON-NLS-1$
			sb.append("AffectedSolutions = ? AND "); //$NON-NLS-1$
			sb.append("AlertTimeoutMins = " + alert.getTimeout()); //$NON-NLS-1$
			stmt = conn.prepareStatement(sb.toString());
			// a missing list is compared as the text "null"
			stmt.setString(1, String.valueOf(resourcesString));
			stmt.setString(2, String.valueOf(solutionsString));
			stmt.executeQuery();
			checkForWarnings(conn);
			ResultSet rs = stmt.getResultSet();
			ArrayList<Alert> existing = IPDStore.getAlertsFromResultSet(rs, null, null);
			rs.close();
			stmt.close();
			if (existing != null && !existing.isEmpty()) {
				String[] alertTokens = alert.getTokens(false);
				// An alert without tokens matches only a stored alert that also has none.
				if (alertTokens == null || alertTokens.length == 0) {
					for (Iterator<Alert> iter = existing.iterator(); iter.hasNext(); ) {
						Alert p = iter.next();
						String[] testTokens = p.getTokens(false);
						if (testTokens == null || testTokens.length == 0) {
							existingAlertUid = p.getAlertUid();
							// A state 2 alert takes on the stored state when that is 0 or 3.
							if (alert.state == 2 && (p.state == 0 || p.state == 3)) {
								alert.setState(p.state);
							}
							break;
						}
					}
				} else {
					for (Iterator<Alert> iter = existing.iterator(); iter.hasNext(); ) {
						Alert p = iter.next();
						String[] testTokens = p.getTokens(false);
						// Tokens must be equal in the same order.
						if (Arrays.equals(alertTokens, testTokens)) {
							existingAlertUid = p.getAlertUid();
							if (alert.state == 2 && (p.state == 0 || p.state == 3)) {
								alert.setState(p.state);
							}
							break;
						}
					}
				}
			}
		} catch (SQLException e) {
			LogFactory.getLogger().log(900, 100, CLAS, "queryForExistingAlert", 
					IpdResources.get().getString("alertExecuteError", new String[] { String.valueOf(e.getErrorCode()) } ));
			closeStatementAndConnection(stmt, null);
		}
		// Stays -1 when no row matches or the query fails.
		return existingAlertUid;
	}
	
	private static synchronized boolean updateAlert(Alert alert, Connection conn, boolean incrementCount) {
		boolean blnRC = true;
		PreparedStatement stmt = null;
		try
		{
			if (incrementCount) {
				// The stored count plus one is written, so a missing row gives 1.
				alert.setRepeatCount(getRepeatCountForAlert(conn, alert.getAlertUid()) + 1);
			}
			ArrayList<String> params = new ArrayList<String>();
			StringBuilder sb = new StringBuilder(1024);
			sb.append("UPDATE SAFALERTS.Alerts"); //$NON-NLS-1$
			sb.append(" SET RepeatCount = " + alert.getRepeatCount() + ", "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("LatestOccurrence = " + alert.getLatestOccurrence() + ", "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("AlertState = " + alert.getState() + ", "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("AlertTimeoutMins = " + alert.getTimeout()); //$NON-NLS-1$
			// Only state 1 records a close time and closer. A negative close date is replaced by
			// the current time. The feed id is written only outside state 1.
			if (alert.getState() == 1) {
				if (alert.getCloseDate() < 0) {
					alert.setCloseDate(System.currentTimeMillis());
				}
				sb.append(", AlertCloseTime = " + alert.getCloseDate()); //$NON-NLS-1$
				if (alert.getClosedByUserid() != null) {
					sb.append(", AlertClosedBy = ?");	//$NON-NLS-1$
					params.add(alert.getClosedByUserid());
				}
			} else if (alert.getFeedUUID() != null) {
				sb.append(", AlertFeedUUID = ? "); //$NON-NLS-1$
				params.add(alert.getFeedUUID());
			}
			// The lock column is always set, so a null lock is stored as an empty string.
			if (alert.getLockedByUserid() == null) {
				alert.setLockedByUserid("");
			}
			sb.append(", AlertLockedBy = ?");	//$NON-NLS-1$
			params.add(alert.getLockedByUserid());
			sb.append(" WHERE AlertUID = " + alert.getAlertUid()); //$NON-NLS-1$
			stmt = conn.prepareStatement(sb.toString());
			// Values are bound in the order their placeholders were appended.
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			stmt.executeUpdate();
			// Only database warnings turn the result false.
			if (checkForWarnings(conn)) {
				blnRC = false;
				LogFactory.getLogger().log(900, 100, CLAS, "updateAlert", 
						IpdResources.get().getString("alertUpdateDatabaseError")); 
			}
			stmt.close();
		} catch (SQLException e) {
			LogFactory.getLogger().log(900, 100, CLAS, "updateAlert", 
					IpdResources.get().getString("alertExecuteError", new String[] { String.valueOf(e.getErrorCode()) } ));
			closeStatementAndConnection(stmt, conn);
			blnRC = false;
		}
		return blnRC;
	}
			
	/**
	 * Method storeAlert.
	 * @param alert
	 * @return int
	 */
	public static synchronized int storeAlert(Alert alert, boolean incrementCount) throws Exception {
		int rc = -1;
		
		// Without a loaded driver the call throws. A null alert, or one with neither list, returns
		// -1 without any database access.
		if (!driverLoaded()) {
			throw new Exception("noLoadedDriver");
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		if (alert == null || (alert.getAffectedResources() == null
								&& alert.getAffectedSolutions() == null)) {
			return rc;
		}
		
		try {
			conn = getConnection(jdbcConnection);
			int existingAlertUid = alert.getAlertUid();
			// Severity and timeout are read from the symptom before matching, because the match
			// compares the timeout.
			if (existingAlertUid < 0) {
				int severity = IPDStore.getSeverityForSymptom(conn, alert.getSymptomId());
				alert.setSeverity(severity);
				int timeout = IPDStore.getTimeoutForSymptom(conn, alert.getSymptomId());
				alert.setTimeout(timeout);
				existingAlertUid = queryForExistingAlert(alert, conn);
			}
			// A watched alert that matches an existing row is returned unchanged.
			if (alert.isWatched() && existingAlertUid > -1) {
				alert.setAlertUid(existingAlertUid);
				closeStatementAndConnection(null, conn);
				return existingAlertUid;
			} else if (existingAlertUid > -1) {
				if (alert.getAlertUid() < 0) {
					alert.setNewAlert(false);
					alert.setAlertUid(existingAlertUid);
					// An alert that already carries a count keeps it instead of the stored count
					// plus one.
					if (incrementCount && alert.getRepeatCount() > 0) {
						incrementCount = false;
					}
				}
				boolean updated = updateAlert(alert, conn, incrementCount);
				closeStatementAndConnection(null, conn);
				if (updated) {
					return existingAlertUid;
				}
			} else {
				alert.setNewAlert(true);
				String resourcesString = Alert.getListAsString(alert.getAffectedResources(), MAX_AFFECTED_RESOURCES_LENGTH);
				if (resourcesString != null && !resourcesString.endsWith(",") && resourcesString.length() < MAX_AFFECTED_RESOURCES_LENGTH) {
					resourcesString += ",";
				}
				String solutionsString = Alert.getListAsString(alert.getAffectedSolutions(), MAX_AFFECTED_SOLUTIONS_LENGTH);
				if (solutionsString != null && !solutionsString.endsWith(",") && solutionsString.length() < MAX_AFFECTED_SOLUTIONS_LENGTH) {
					solutionsString += ",";
				}

				StringBuilder sb = new StringBuilder(1024);
				sb.append("INSERT INTO SAFALERTS.Alerts"); //$NON-NLS-1$
				sb.append("(SymptomID,AffectedSolutions,AffectedResources," //$NON-NLS-1$
					+ "RepeatCount,LatestOccurrence,EarliestOccurrence," //$NON-NLS-1$
					+ "AlertState,AlertSeverity,AlertTimeoutMins) VALUES"); //$NON-NLS-1$
				sb.append(" (" + alert.getSymptomId() + ", ?, ?,"); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append(alert.getRepeatCount() + ","); //$NON-NLS-1$
				sb.append(alert.getLatestOccurrence() + ","); //$NON-NLS-1$
				sb.append(alert.getEarliestOccurrence() + ","); //$NON-NLS-1$
				sb.append(alert.getState() + ","); //$NON-NLS-1$
				sb.append(alert.getSeverity() + ","); //$NON-NLS-1$
				sb.append(alert.getTimeout() + ")"); //$NON-NLS-1$
				stmt = conn.prepareStatement(sb.toString(), Statement.RETURN_GENERATED_KEYS);
				// a missing list is stored as the text "null"
				stmt.setString(1, String.valueOf(solutionsString));
				stmt.setString(2, String.valueOf(resourcesString));
				stmt.executeUpdate();
				checkForWarnings(conn);
				ResultSet rs = stmt.getGeneratedKeys();
				// With no generated key rc stays -1 and the call throws.
				if (rs.next()) {
					rc = rs.getInt(1);
					alert.setAlertUid(rc);
				} 
				rs.close();
				stmt.close();
				conn.close();
			}
		} catch (SQLException e) {
			LogFactory.getLogger().log(900, 100, CLAS, "storeAlert", 
					IpdResources.get().getString("alertExecuteError", new String[] { String.valueOf(e.getErrorCode()) } ));			
			closeStatementAndConnection(stmt, conn);
		}

		// notify sender a transaction fault occurred
		if (rc < 0) {
			throw new Exception("alertNotSet");
		}
		return rc;
	}
	
	/**
	 * Method getRepeatCountForAlert.
	 * @param conn
	 * @param alertUid
	 * @return int
	 */
	private static int getRepeatCountForAlert(Connection conn, int alertUid) {
		Statement stmt = null;
		
		try {
			stmt = conn.createStatement();
			String query = "SELECT RepeatCount FROM SAFALERTS.Alerts WHERE AlertUID = " + alertUid; //$NON-NLS-1$
			stmt.executeQuery(query);
			checkForWarnings(conn);
			ResultSet rs = stmt.getResultSet();
			// Returns 0 when the row is missing or the query fails. The connection is left open
			// for the caller.
			if (rs.next()) {
				int repeatCount = rs.getInt(1);
				stmt.close();
				return repeatCount;
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			LogFactory.getLogger().log(900, 100, CLAS, "queryForExistingAlert", 
					IpdResources.get().getString("alertExecuteError", new String[] { String.valueOf(e.getErrorCode()) } ));
			closeStatementAndConnection(stmt, null);
		}
		return 0;
	}
	
	protected static boolean checkForWarnings(Connection conn) {
		if (conn == null) {
			return false;
		}
		try {
			SQLWarning warning = conn.getWarnings();
			if (warning == null) {
				return false;
			}
			
			// logging stops at the first warning with code 0 or 10000
		    while (warning != null && warning.getErrorCode() != 0 && warning.getErrorCode() != 10000) {
		    	LogFactory.getLogger().log(900, 100, 
		    			CLAS, "checkForWarnings",
		    			IpdResources.get().getString("alertSqlWarning", new String[] { String.valueOf(warning.getErrorCode()) } ));
		    	warning = warning.getNextWarning();
		    }
			// Clearing lets the next check see only new warnings.
			conn.clearWarnings();
		} catch (SQLException e) {
			LogFactory.getLogger().log(900, 100, 
					CLAS, "checkForWarnings", 
					IpdResources.get().getString("alertExecuteError", new String[] { String.valueOf(e.getErrorCode()) } ));
		}
	    // Also true when reading the warnings fails.
	    return true;
	}

	public static Alert getAlert(String alertId, Locale locale) throws Exception {

		if (!driverLoaded())
			throw new Exception("noLoadedDriver");
		// only a plain number is put into the query
		if (alertId == null || !alertId.trim().matches("[+-]?\\d+"))
			throw new Exception("alertNotFound");
		Alert alert = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = getConnection(jdbcConnection);
			stmt = conn.createStatement();

			String query = "SELECT * FROM SAFALERTS.Alerts WHERE AlertUID = " + alertId.trim();
			stmt.executeQuery(query);

			checkForWarnings(conn);

			ResultSet rs = stmt.getResultSet();

			ArrayList<Alert> alerts = getAlertsFromResultSet(rs, conn, locale);
			// Zero or several matching rows leave alert null, which is reported as alertNotFound.
			if (alerts != null && alerts.size() == 1)
				alert = alerts.get(0);

			rs.close();
			stmt.close();
			conn.close();
		}

		catch (SQLException sqle) {
			LogFactory.getLogger().log(900, 100, CLAS, "getAlert",
					IpdResources.get().getString("alertExecuteError", new String[] { sqle.getErrorCode() + "" }));
			closeStatementAndConnection(stmt, conn);
		}
		// A logged SQLException also ends here, so callers see alertNotFound and not the SQL
		// error.
		if (alert == null) {
			throw new Exception("alertNotFound");
		}
		return alert;
	}

	/**
	 * Return alerts whose AffectedSolutions (or AffectedResources) field
	 * contains one of the given UIDs. State 0 reads active alerts; otherwise
	 * closed alerts are read and expired ones are removed.
	 * 
	 * @param solutions
	 *            List of solution or resource UIDs
	 * @param state
	 *            0 for active alerts, 1 for closed alerts
	 * @param isSolution
	 *            true if the UIDs are solutions, false if they are resources
	 * @return List of alerts that match
	 * @throws Exception
	 */

	public static ArrayList<Alert> getAlertsFor(String[] solutions, int state, boolean isSolution, Locale locale)
			throws Exception {

		if (!driverLoaded())
			throw new Exception("noLoadedDriver");

		// A null or empty list returns an empty result without opening a connection.
		if (solutions == null || solutions.length == 0)
			return new ArrayList<Alert>(0);

		int numSolutions = solutions.length;
		ArrayList<Alert> alerts = new ArrayList<Alert>(25);
		String col = "AffectedSolutions";

		if (!isSolution) {
			col = "AffectedResources";
		}

		Connection conn = null;
		Statement stmt = null;
		try {
			conn = getConnection(jdbcConnection);
			stmt = conn.createStatement();

			StringBuilder query = new StringBuilder(1024);
			if (state == 0) {
				query.append(
						"SELECT * FROM SAFALERTS.ActiveAlerts WHERE (" + 
				col + " LIKE '%" + 
								String.valueOf(SharedUtils.trimUtil(solutions[0])).replace("'", "''") + ",%'");
			} else {
				query.append("SELECT * FROM SAFALERTS.Alerts WHERE AlertState=1 AND (" + 
						col + " LIKE '%" + 
								String.valueOf(SharedUtils.trimUtil(solutions[0])).replace("'", "''") + ",%' ");
			}

			// Each UID is trimmed and its single quotes doubled, as for the first one.
			for (int i = 1; i < numSolutions; i++)
				query.append(" OR " + col + " LIKE '%" + 
						String.valueOf(SharedUtils.trimUtil(solutions[i])).replace("'", "''") + ",%'");

			// The parentheses keep the OR chain together, so the timeout test below applies to
			// every UID.
			query.append(")");
			query.append(" AND AlertTimeoutMins = 0");
			stmt.executeQuery(query.toString());

			checkForWarnings(conn);
			ResultSet rs = stmt.getResultSet();
			alerts = getAlertsFromResultSet(rs, conn, locale);
			// The rows are already copied into the list, so the same statement can be reused for
			// the DELETEs below.
			rs.close();

			// If a delete fails partway, the SQLException is logged and the caller gets the list
			// with only the alerts removed so far taken out.
			if (state == 1)
				removeExpiredClosedAlerts(alerts, conn, stmt);
			stmt.close();
			conn.close();
		}

		catch (SQLException sqle) {
			LogFactory.getLogger().log(900, 100, CLAS, "getAlert",
					IpdResources.get().getString("alertExecuteError", new String[] { sqle.getErrorCode() + "" }));
			closeStatementAndConnection(stmt, conn);
		}
		return alerts;
	}

	/**
	 * Return all active alerts for the specified UID (solution or resource)
	 * 
	 * @param uid
	 *            Unique Identifier of solution a resource
	 * @param solution
	 *            boolean True if specified UID is a solution
	 * @return List of alerts
	 * @throws Exception
	 */

	public static ArrayList<Alert> getAllActiveAlerts(String uid, boolean solution) throws Exception {

		if (!driverLoaded())
			throw new Exception("noLoadedDriver");

		ArrayList<Alert> alerts = new ArrayList<Alert>();

		String query;
		Connection conn = null;
		Statement stmt = null;
		String col = "AffectedSolutions";

		if (solution == false) {
			col = "AffectedResources";
		}

		try {
			conn = getConnection(jdbcConnection);
			stmt = conn.createStatement();

			query = "SELECT * FROM SAFALERTS.ActiveAlerts WHERE " + 
			col + " LIKE '%" + 
					String.valueOf(uid).replace("'", "''") + ",%' AND " + "AlertTimeoutMins" + " = 0";

			stmt.executeQuery(query);

			checkForWarnings(conn);

			ResultSet rs = stmt.getResultSet();

			alerts = getAlertsFromResultSet(rs, null, null);

			rs.close();
			stmt.close();
			conn.close();
		}

		catch (SQLException sqle) {
			LogFactory.getLogger().log(900, 100, CLAS, "getAlert",
					IpdResources.get().getString("alertExecuteError", new String[] { sqle.getErrorCode() + "" }));
			closeStatementAndConnection(stmt, conn);
		}
		return alerts;

	}

	/**
	 * Return all closed alerts for the specified UID (Solution or resource)
	 * 
	 * @param uid
	 *            Unique Identifier of Solution or resource
	 * @param solution
	 *            boolean True if specified UID is a solution
	 * @param maxRetrieve
	 *            not used
	 * @return List of closed alerts that are not expired
	 * @throws Exception
	 *             thrown when no driver is loaded
	 */

	public static ArrayList<Alert> getAllClosedAlerts(String uid, boolean solution, int maxRetrieve) throws Exception {

		if (!driverLoaded())
			throw new Exception("noLoadedDriver");

		ArrayList<Alert> alerts = new ArrayList<Alert>();

		Connection conn = null;
		Statement stmt = null;

		String col = "AffectedSolutions";

		if (solution == false) {
			col = "AffectedResources";
		}

		try {
			conn = getConnection(jdbcConnection);
			stmt = conn.createStatement();

			StringBuilder query = new StringBuilder(256);
			query.append("SELECT * FROM SAFALERTS.Alerts");
			query.append(
					" WHERE " + 
					col + " LIKE '%" + 
					String.valueOf(uid).replace("'", "''") + ",%' ");
			query.append(" AND AlertState=1");

			stmt.executeQuery(query.toString());

			checkForWarnings(conn);

			ResultSet rs = stmt.getResultSet();
			alerts = getAlertsFromResultSet(rs, null, null);
			rs.close();

			// Runs after rs is closed and the list is built, because it reuses stmt for DELETEs.
			removeExpiredClosedAlerts(alerts, conn, stmt);

			stmt.close();
			conn.close();

		}

		catch (SQLException sqle) {
			LogFactory.getLogger().log(900, 100, CLAS, "getAlert",
					IpdResources.get().getString("alertExecuteError", new String[] { sqle.getErrorCode() + "" }));
			closeStatementAndConnection(stmt, conn);
		}
		return alerts;
	}

	/**
	 * This method Removes expired closed alerts
	 */

	private static int removeExpiredClosedAlerts(ArrayList<Alert> alerts, Connection conn, Statement stmt)
			throws Exception {
		long diff;
		double diffDays;
		int countRemoved = 0;

		if (alerts == null || alerts.size() == 0)
			return 0;
		for (int i = 0; i < alerts.size(); i++) {
			Alert alert = alerts.get(i);

			diff = System.currentTimeMillis() - alert.getCloseDate();

			// Milliseconds since closing as fractional days, e.g. 302,400,000 ms gives 3.5 days.
			diffDays = diff / 1000.0 / 60.0 / 60.0 / 24.0;
			// Strictly greater, so with retainDays 3 an alert closed 3.5 days ago is deleted but
			// one closed exactly 3.0 days ago is kept.
			if (diffDays > retainDays) {
				// The database row goes first; if that throws, the alert stays in the list and the
				// rest of the loop is not run.
				removeAlert(alert, conn, stmt);
				countRemoved++;
				alerts.remove(i);
				// Stepping back keeps the loop on the element that slid into slot i after the
				// remove; without it the alert after each removed one would be skipped.
				i--;
				LogFactory.getLogger().log(800, 100, CLAS, "removeExpiredClosedAlerts",
						IpdResources.get().getString("alertRemovedAlert",
								new String[] { alert.getAlertUid() + "", retainDays + "" }));
			}
		}
		return countRemoved;
	}

	/**
	 * Removes the specified alert from the Alerts table.
	 * 
	 * @throws SQLException
	 */

	private static void removeAlert(Alert a, Connection conn, Statement stmt) throws SQLException {

		// Remove the alert from the Alerts table

		String stmtString = "DELETE FROM SAFALERTS.Alerts WHERE AlertUID=" + a.getAlertUid();

		// Uses the caller's connection and statement and does not close them; the caller owns
		// both.
		stmt.executeUpdate(stmtString);
		checkForWarnings(conn);
		a.deleteSummary();
		a.deleteProblemContext();
	}

	public static boolean removeAlert(Alert a) throws Exception {

		if (!driverLoaded())
			throw new Exception("noLoadedDriver");

		boolean success = false;

		Connection conn = null;
		Statement stmt = null;

		try {
			conn = getConnection(jdbcConnection);

			// Remove the alert from the Alerts table
			stmt = conn.createStatement();
			String stmtString = "DELETE FROM SAFALERTS.Alerts WHERE AlertUID=" + a.getAlertUid();
			stmt.executeUpdate(stmtString);
			checkForWarnings(conn);
			stmt.close();
			conn.close();
		} catch (SQLException se) {
			LogFactory.getLogger().log(900, 100, CLAS, "removeAlert",
					IpdResources.get().getString("alertExecuteError", new String[] { se.getErrorCode() + "" }));
			closeStatementAndConnection(stmt, conn);
			return success;
		}
		// Summary and problem context are deleted only after the DELETE succeeded; on an
		// SQLException they are kept and false is returned.
		a.deleteSummary();
		a.deleteProblemContext();
		success = true;
		return success;

	}

	/**
	 * Create ArrayList of alerts from a result set
	 */

	/**
	 * @param conn
	 *            Can be null if symptom details not required
	 * @param locale
	 * @return the alerts read so far on SQLExceptions, size zero arraylist when
	 *         no matches found.
	 */
	private static ArrayList<Alert> getAlertsFromResultSet(ResultSet rs, Connection conn, Locale locale) {
		// Columns are read by position from SELECT *, so the table's column order must match the
		// indexes below.
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		try {
			while (rs.next()) {

				Alert alert = new Alert(locale);

				// columns in the order of the Alerts table
				alert.setAlertUid(rs.getInt(1));
				alert.setSymptomId(rs.getInt(2));
				alert.setAffectedSolutions(Alert.getStringAsList(rs.getString(3)));
				alert.setAffectedResources(Alert.getStringAsList(rs.getString(4)));
				alert.setRepeatCount(rs.getInt(5));
				alert.setLatestOccurrence(rs.getLong(6));
				alert.setEarliestOccurrence(rs.getLong(7));
				alert.setState(rs.getInt(8));
				alert.setSeverity(rs.getInt(9));
				alert.setCloseDate(rs.getLong(10));
				alert.setClosedByUserid(rs.getString(11));
				alert.setLockedByUserid(rs.getString(12));
				alert.setFeedUUID(rs.getString(13));
				alert.setTimeout(rs.getInt(14));

				// A null conn skips symptom details; getAllActiveAlerts and getAllClosedAlerts
				// rely on this.
				if (conn != null) {
					setSymptomInfo(alert, conn, locale);
				}

				alerts.add(alert);
			}

		} catch (SQLException sqle) {
			LogFactory.getLogger().log(900, 100, CLAS, "getAlertsFromResultSet",
					IpdResources.get().getString("alertExecuteError", new String[] { sqle.getErrorCode() + "" }));
		}

		return alerts;
	}

    /**
     * Fills the alert with its symptom data and the localized name, description
     * and solution.
     */
    private static void setSymptomInfo(final Alert alert, Connection dbConnection, final Locale locale) {
        if (alert == null || dbConnection == null) {
            return;
        }
        Statement statement = null;
        final int symptomId = alert.getSymptomId();

        try {
            statement = dbConnection.createStatement();
            StringBuilder query = new StringBuilder(512);
            query.append("SELECT SymptomSeverity,SymptomActionDirectives,SymptomCatalog,");
            query.append("SymtpomTimeoutMins,SymptomType FROM ");
            query.append("SAFALERTS.Symptoms");
            query.append(" WHERE SymptomID = " + symptomId);
            final String symptomQuery = query.toString();
            statement.executeQuery(symptomQuery);
            ResultSet rs = statement.getResultSet();
            if (rs.next()) {
                String actionDirectives = rs.getString(SYMPTOM_INFO_COLS_DIRECTIVES);
                if (actionDirectives != null) {
                    alert.setActionDirectives(actionDirectives.split(","));
                }
                alert.setSymptomCatalog(rs.getString(SYMPTOM_INFO_COLS_CATALOG));
                alert.setSeverity(rs.getInt(SYMPTOM_INFO_COLS_SEVERITY));
                alert.setSymptomType(rs.getShort(SYMPTOM_INFO_COLS_TYPE));
                alert.setTimeout(rs.getInt(SYMPTOM_INFO_COLS_TIMEOUT));
            }
            rs.close();

            /* Now that we have all the symptom-level data, add the "displayed" data */
            if (locale != null) {
                // try language_country first, then fall back
                String localeStr = null;
                String language = null;
                String country = null;
                language = locale.getLanguage();
                country = locale.getCountry();
                localeStr = language;
                if (country != null && country.trim().length() > 0) {
                    localeStr += "_" + country;
                }
                // use the default locale key if there is none
                if (localeStr == null) {
                    localeStr = "default";
                }
                query.setLength(0);
                query.append("SELECT name,description,solution FROM ");
                query.append("SAFALERTS.SymDescr");
                query.append(" WHERE SymptomID = " + symptomId + " AND ");
                query.append("locale" + " = '" + localeStr.replace("'", "''") + "'");
                final String descriptionQuery = query.toString();
                // Both queries run on one Statement. Running a new query on it ends the previous
                // ResultSet, so each result is read fully before the next executeQuery.
                statement.executeQuery(descriptionQuery);
                rs = statement.getResultSet();
                boolean found = false;
                if (rs.next()) {
                    found = true;
                    alert.setDescription(rs.getString(SYMPTOM_DESCR_INFO_COLS_DESCRIPTION));
                    alert.setDisplayName(rs.getString(SYMPTOM_DESCR_INFO_COLS_NAME));
                    alert.setSolution(rs.getString(SYMPTOM_DESCR_INFO_COLS_SOLUTION));
                } else if (!localeStr.equals(language)) {
                    // fall back to the language alone
                    rs.close();
                    query.setLength(0);
                    query.append("SELECT name,description,solution FROM ");
                    query.append("SAFALERTS.SymDescr");
                    query.append(" WHERE SymptomID = " + symptomId + " AND ");
                    query.append("locale" + " = '" + language.replace("'", "''") + "'");
                    final String descriptionQueryLanguage = query.toString();
                    statement.executeQuery(descriptionQueryLanguage);
                    rs = statement.getResultSet();
                    if (rs.next()) {
                        found = true;
                        alert.setDescription(rs.getString(SYMPTOM_DESCR_INFO_COLS_DESCRIPTION));
                        alert.setDisplayName(rs.getString(SYMPTOM_DESCR_INFO_COLS_NAME));
                        alert.setSolution(rs.getString(SYMPTOM_DESCR_INFO_COLS_SOLUTION));
                    }
                }
                if (!found && !localeStr.equals("default")) {
                    // fall back to default
                    rs.close();
                    query.setLength(0);
                    query.append("SELECT name,description,solution FROM ");
                    query.append("SAFALERTS.SymDescr");
                    query.append(" WHERE SymptomID = " + symptomId + " AND ");
                    query.append("locale" + " = '" + "default"
                            + "'");
                    final String defaultQuery = query.toString();
                    statement.executeQuery(defaultQuery);
                    rs = statement.getResultSet();
                    if (rs.next()) {
                        alert.setDescription(rs.getString(SYMPTOM_DESCR_INFO_COLS_DESCRIPTION));
                        alert.setDisplayName(rs.getString(SYMPTOM_DESCR_INFO_COLS_NAME));
                        alert.setSolution(rs.getString(SYMPTOM_DESCR_INFO_COLS_SOLUTION));
                    }
                }
                rs.close();
            }

            statement.close();
        } catch (final SQLException e) {
            LogFactory.getLogger().log(900,
                    100,
                    CLAS,
                    "queryForExistingAlert",
                    IpdResources.get().getString(
                            "alertExecuteError", new String[] { e.getErrorCode() + "" }));
            // Passes null for the connection because it belongs to the caller. Only the statement
            // opened here is closed.
            closeStatementAndConnection(statement, null);
        }
    }

    /**
     * Method returns the count of all alerts - if isSolution is true, return
     * alerts for the UID solution, else return all alerts for the UID resource
     * - where severity >= 50.  This is an alarm.
     * 
     * @param uid the resource or solution UID.
     * @param isSolution true for solution UID.  false for resource UID.
     * @throws Exception if no driver is loaded
     */
    public static int getAlertAlarmCount(String uid, boolean isSolution) throws Exception {
        int numAlerts = 0;

        // A null UID returns 0 without checking the driver or touching the database.
        if (uid != null) {
            numAlerts = getAlertCounts(new String[] { uid }, isSolution, ">=");
        }
        return numAlerts;
    }

    /**
     * Method returns the count of alerts counting each solution reported -
     * where severity < 50.  This is a warning.
     * 
     * @param uid A list of reported solutions
     * @return Number of alert rows with solution reported
     */
    public static int getAlertWarningCount(String[] uid, boolean isSolution) throws Exception {
        return getAlertCounts(uid, isSolution, "<");
    }

    /**
     * Method returns the count of alerts counting each solution reported -
     * where severity >= 50.  This is an alarm.
     * 
     * @param uid A list of reported solutions
     * @return Number of alert rows with solution reported
     */
    public static int getAlertAlarmCount(String[] uid, boolean isSolution) throws Exception {
        return getAlertCounts(uid, isSolution, ">=");
    }

    /**
     * Method returns the count of all alerts - if isSolution is true, return
     * alerts for the UID solution, else return all alerts for the UID resource
     * - where severity < 50.  This is a warning.
     * 
     * @param uid the resource or solution UID.
     * @param isSolution true for solution UID.  false for resource UID.
     * @throws Exception if no driver is loaded
     */
    public static int getAlertWarningCount(String uid, boolean isSolution) throws Exception {
        int numAlerts = 0;

        if (uid != null) {
            numAlerts = getAlertCounts(new String[] { uid }, isSolution, "<");
        }
        return numAlerts;
    }

    /**
     * Method returns the count of active alerts affecting any of the given
     * solution or resource UIDs.
     *
     * @param uid A list of solution or resource UIDs
     * @return Number of matching alert rows
     * @throws Exception if no driver is loaded
     */
    private static int getAlertCounts(String[] uid, boolean isSolution,
            String severityAlarmMinThresholdCompareOperator) throws Exception {
        int numAlerts = 0;
        //
        // Make sure driver is loaded
        if (!driverLoaded()) {
            throw new Exception("noLoadedDriver");
        }

        if (uid == null || uid.length == 0) {
            return 0;
        }

        Connection connection = null;
        Statement statement = null;

        String filterName = "AffectedSolutions";
        if (!isSolution) {
            filterName = "AffectedResources";
        }
        final int numSolutions = uid.length;

        try {
            connection = getConnection(jdbcConnection);
            statement = connection.createStatement();

            StringBuilder query = new StringBuilder(256);
            query.append("SELECT COUNT(*) AS rowcount FROM " + "SAFALERTS.ActiveAlerts");
            // Each UID is matched as a comma-terminated entry anywhere in the list column. For
            // example, "R1" matches "R0,R1,". Several UIDs are OR-ed, so a row matching more than
            // one is counted once.
            query.append(" WHERE (" + filterName
                    + " LIKE '%" + String.valueOf(SharedUtils.trimUtil(uid[0])).replace("'", "''")
                    + ",%' ");
            for (int i = 1; i < numSolutions; i++) {
                query.append(" OR " + filterName
                        + " LIKE '%" + String.valueOf(SharedUtils.trimUtil(uid[i])).replace("'", "''")
                        + ",%'");
            }
            query.append(")" + " AND ");

            // Severity partition is determined by criteria provided.  Hence, set the
            // query criteria severity to the threshold to be compared.
            query.append("AlertSeverity" + " "
                    + severityAlarmMinThresholdCompareOperator + " " + 50);
            // Only alerts without a timeout
            query.append(" AND " + "AlertTimeoutMins" + " = 0");

            statement.executeQuery(query.toString());
            checkForWarnings(connection);
            ResultSet resultSet = statement.getResultSet();
            // COUNT(*) always yields exactly one row, so next() is not checked.
            resultSet.next();
            numAlerts = resultSet.getInt("rowcount");
            resultSet.close();
            statement.close();
            connection.close();
        } catch (final SQLException e) {
            LogFactory.getLogger().log(900,
                    100,
                    CLAS,
                    "getAlertWarningCount",
                    IpdResources.get().getString(
                            "alertExecuteError", new String[] { e.getErrorCode() + "" }));
            closeStatementAndConnection(statement, connection);
        }

        return numAlerts;
    }

    /**
     * Method closes the statement and connection objects
     *
     * @param statement
     * @param connection
     */
    protected static void closeStatementAndConnection(Statement statement, Connection connection) {
        // Closing the statement first means a null statement or connection is simply skipped.
        // Passing null for the connection leaves it open.
        try {
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (final SQLException e) {
            LogFactory.getLogger().log(900,
                    100,
                    CLAS,
                    "closeStatementAndConnection",
                    IpdResources.get().getString(
                            "alertExecuteError", new String[] { e.getErrorCode() + "" }));
        }
    }

    /**
     * Returns the symptom id for this symptom. If the symptom does not exist
     * yet, a new record (row) will be added to the database
     * 
     * @param symptomCatalog   catalog of this symptom
     * @param ruleUUID         The UUID
     * @param xpathRule        the xpath rule as a string
     * @param componentType    the product_name from the snapshot
     * @param actionDirectives comma-separated, ordered list of actions
     * @param severity         the severity
     * @param timeout          the timeout
     * @return symptomId
     * @throws Exception       if no driver loaded, symptom not stored
     */
    public static int storeSymptom(String symptomCatalog,
            String ruleUUID, String xpathRule, String componentType,
            String actionDirectives, int severity, int timeout, boolean isDiagnosticTest, 
            boolean isReport, boolean isReportableDefect) throws Exception {
        // Stores with isAutoRun false, so the AUTO_RUN type is never chosen through this overload.
        return storeSymptom(symptomCatalog, ruleUUID, xpathRule, componentType,
                actionDirectives, severity, timeout, isDiagnosticTest,
                isReport, isReportableDefect, false);

    }

    public static int storeSymptom(String symptomCatalog,
            String ruleUUID, String xpathRule, String componentType,
            String actionDirectives, int severity, int timeout, boolean isDiagnosticTest, 
            boolean isReport, boolean isReportableDefect, boolean isAutoRun) throws Exception {
        // Make sure driver is loaded
        if (!driverLoaded()) {
            throw new Exception("noLoadedDriver");
        }

        Connection connection = null;

        int symptomId = -1;
        Statement statement = null;
        try {
            connection = getConnection(jdbcConnection);
            // A symptom already stored for this rule UUID and catalog is reused. No second row is
            // inserted and no other argument is compared.
            symptomId = queryForExistingSymptom(ruleUUID, symptomCatalog, connection);
            if (symptomId > -1) {
                closeStatementAndConnection(null, connection);
                return symptomId;
            }

            // Precedence is diagnostic test, then report (with or without defect), then reportable
            // defect, then auto run. Last comes auto-verifiable, decided from the first action
            // directive only. Anything else stays NOTIFY.
            short symptomType = Symptom.NOTIFY;
            if (isDiagnosticTest) {
                symptomType = Symptom.DIAG_TEST;
            } else if (isReport) {
                if (isReportableDefect) {
                    symptomType = Symptom.REPORTABLE_DEFECT_WITH_REPORT;
                } else {
                    symptomType = Symptom.REPORT;
                }
            } else if (isReportableDefect) {
                symptomType = Symptom.REPORTABLE_DEFECT_WITH_NOTIFY;
            } else if (isAutoRun) {
                symptomType = Symptom.AUTO_RUN;
            } else if (actionDirectives != null && actionDirectives.length() > 0) {

                // "a,b" yields ["a","b"], and only "a" is checked for auto-verification.
                String[] actions = actionDirectives.split(",");
                if (actions.length > 0) {
                    boolean isAutoVerifiable = isActionDirectiveAutoVerifiable(connection,
                            symptomCatalog, actions[0]);
                    if (isAutoVerifiable) {
                        symptomType = Symptom.AUTO_VERIFIABLE;
                    }
                }
            }

            // Escape single quotes for the SQL literal
            xpathRule = xpathRule.replaceAll("'", "''");
            statement = connection.createStatement();
            StringBuilder query = new StringBuilder(1024);
            query.append("INSERT INTO " + "SAFALERTS.Symptoms");
            query.append("(SymptomCatalog,SymptomRuleUUID,SymptomXPathRule,");
            query.append("SymptomComponentType,SymptomActionDirectives,SymptomSeverity,activeCatalog,SymtpomTimeoutMins,SymptomType) VALUES");
            query.append(" (");
            // String.valueOf writes a null catalog, UUID or component type as the text 'null'.
            // Null action directives, by contrast, are stored as SQL NULL.
            query.append("'"
                    + String.valueOf(symptomCatalog).replace("'", "''") + "'" + ", "
                    + "'" + String.valueOf(ruleUUID).replace("'", "''") + "'" + ", "
                    + "'" + xpathRule);
            query.append("'" + ", "
                    + "'" + String.valueOf(componentType).replace("'", "''") + "'" + ", ");
            if (actionDirectives == null) {
                query.append("NULL, ");
            } else {
                query.append("'" + actionDirectives.replace("'", "''") + "'" + ", ");
            }
            // The literal 1 fills activeCatalog, so every new symptom is inserted as active.
            query.append(severity + ", 1," + timeout + ", " + symptomType + ")");

            statement.executeUpdate(query.toString(),
                    Statement.RETURN_GENERATED_KEYS);

            checkForWarnings(connection);

            // The generated SymptomID is read from the first key column. If no key comes back,
            // symptomId stays -1 and the check below throws.
            ResultSet resultSet = statement.getGeneratedKeys();
            if (resultSet.next()) {
                symptomId = resultSet.getInt(1);
            }

            resultSet.close();
            statement.close();
            connection.close();
        } catch (final SQLException e) {
            LogFactory.getLogger().log(900,
                    100,
                    CLAS,
                    "storeSymptom",
                    IpdResources.get().getString(
                            "alertExecuteError", new String[] { e.getErrorCode() + "" }));
            closeStatementAndConnection(statement, connection);
        }

        // Symptom not set?
        if (symptomId < 0) {
            throw new Exception("symptomNotSet");
        }
        return symptomId;
    }

    /**
     * This method queries the Symptoms table to find a symptom.
     *
     * @param ruleUUID The rule UUID
     * @param symptomCatalog The symptom catalog string
     * @param conn database connection
     *
     * @return The Symptoms table ID of existing symptom, -1 if none
     */
    private static int queryForExistingSymptom(String ruleUUID, String symptomCatalog, Connection conn) {
        // -1 is returned both when no symptom matches and when the query fails, so callers see the
        // same value in both cases.
        int existingSymptomID = -1;
        PreparedStatement stmt = null;
        try {

            StringBuilder query = new StringBuilder(1024);
            query.append("SELECT SymptomID FROM SAFALERTS.Symptoms");
            query.append(" WHERE ");
            query.append("SymptomRuleUUID = ? AND ");
            query.append("SymptomCatalog = ?");

            stmt = conn.prepareStatement(query.toString());
            stmt.setString(1, ruleUUID);
            stmt.setString(2, symptomCatalog);
            ResultSet results = stmt.executeQuery();
            checkForWarnings(conn);
            // Only the first matching row is read. If several rows share the rule UUID and
            // catalog, the query has no ORDER BY, so which ID is returned is left to the database.
            if (results.next()) {
                int id = results.getInt(1);
                results.close();
                stmt.close();
                existingSymptomID = id;
            } else {
                results.close();
                stmt.close();
                existingSymptomID = -1;
            }

        } catch (SQLException e) {
            LogFactory.getLogger().log(900, 100,
                                             CLAS, "queryForExistingAlert",
                                             IpdResources.get().getString("alertExecuteError",
                                                                                new String[] { Integer.toString(e.getErrorCode()) }));
            // Only the statement is closed here. The connection belongs to the caller and stays
            // open.
            closeStatementAndConnection(stmt, null);
        }
        return existingSymptomID;
    }


    /**
     * Get the rules associated with a particular component type.
     *
     * @param componentType The type of component for which we should retrieve rules.
     * @param ruleType The condition on the symptom type, appended to the query.
     *
     * @return An ArrayList of Symptom objects
     */
    private static ArrayList<Symptom> getRules(String componentType, String ruleType) {
        // Returns null if the driver is not loaded or componentType is null. If the query fails,
        // the list built so far is returned, possibly empty, so a failure can look like "no
        // rules".
        if (!driverLoaded()) {
            LogFactory.getLogger().log(900, 200,
                                        CLAS, "getRules",
                                        IpdResources.get().getString("db2JDBCLoadFailed"));
            return null;
        }

        if (componentType == null) {
            return null;
        }

        // A null ruleType falls back to excluding diagnostic tests, the same filter the public
        // getRules(String) passes.
        if (ruleType == null) {
            ruleType = " != " + Symptom.DIAG_TEST;
        }

        // one bound value per comma-separated component type
        String[] componentTypes = componentType.split(",", -1);

        ArrayList<Symptom> alList = new ArrayList<Symptom>();
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = getConnection(jdbcConnection);

            //Create a query
            StringBuilder query = new StringBuilder(1024);
            query.append("SELECT * FROM SAFALERTS.Symptoms");

            query.append(" WHERE SymptomComponentType IN (");
            // One placeholder per split entry, so "a,b" gives "IN (?,?)". Because the split limit
            // is -1, trailing empty entries are kept: "a," binds "a" and "". An empty
            // componentType binds a single "".
            for (int i = 0; i < componentTypes.length; i++) {
                query.append(i == 0 ? "?" : ",?");
            }
            query.append(") AND ");
            // ruleType is placed in the SQL text as is, not bound. It must be a complete condition
            // that starts with a comparison operator, e.g. " != " + DIAG_TEST gives "SymptomType
            // != " followed by that value.
            query.append("SymptomType" + ruleType + " AND ");
            query.append("activeCatalog = 1 ");
            // Highest severity first. Callers receive the rules in this order.
            query.append("ORDER BY SymptomSeverity DESC");

            stmt = conn.prepareStatement(query.toString());
            for (int i = 0; i < componentTypes.length; i++) {
                stmt.setString(i + 1, componentTypes[i]);
            }
            ResultSet results = stmt.executeQuery();
            checkForWarnings(conn);
            while (results.next()) {
                // Columns are read by position from SELECT *, so these indexes (1, 2, 4, 6, 10)
                // depend on the column order of the Symptoms table.
                Symptom ali = new Symptom(results.getInt(1), results.getString(4));
                ali.setCatalogUid(results.getString(2));
                ali.setActionDirectives(results.getString(6));
                ali.setType(results.getShort(10));
                alList.add(ali);
            }
            results.close();
            stmt.close();

            conn.close();
        } catch (SQLException e) {
            LogFactory.getLogger().log(900, 100,
                                            CLAS, "getAlert",
                                            IpdResources.get().getString("alertExecuteError",
                                                                               new String[] { Integer.toString(e.getErrorCode()) }));
            // This method opened the connection, so on failure it closes it here.
            closeStatementAndConnection(stmt, conn);
        }

        return alList;
    }


    /**
     * Get the rules associated with a particular component type.
     *
     * @param componentType The type of component for which we should retrieve rules.
     *
     * @return An ArrayList of Symptom objects
     */
    public static ArrayList<Symptom> getRules(String componentType) {
        return getRules(componentType, " != " + Symptom.DIAG_TEST);
    }


    /**
     * Get the symptoms for diagnostic testing based on a particular component type.
     *
     * @param componentType The type of component for which we should retrieve symptoms for diagnostic testing.
     *
     * @return An ArrayList of Symptom objects
     */
    public static ArrayList<Symptom> getSymptomsForDiagnosticTesting(String componentType) {
        // Diagnostic tests that carry action directives. The manual-check query below selects the
        // same type where the directives are null, so the two lists never overlap.
        return getRules(componentType, " = " + Symptom.DIAG_TEST + " AND " + "SymptomActionDirectives" + " IS NOT NULL");
    }


    /**
     * Get the manual checks for diagnostic testing based on a particular component type.
     *
     * @param componentType The type of component for which we should retrieve manual checks for diagnostic testing.
     *
     * @return An ArrayList of Symptom objects
     */
    public static ArrayList<Symptom> getManualChecksForDiagnosticTesting(String componentType) {
        return getRules(componentType, " = " + Symptom.DIAG_TEST + " AND " + "SymptomActionDirectives" + " IS NULL");
    }


    /**
     * This method deactivates the symptoms in the catalog 'symptomCatalog' (if it is not null)
     * and then cleans up deactivated symptoms and symptom catalogs.
     *
     * @param symptomCatalog The symptom catalog to deactivate.
     *
     * @return an ArrayList of symptom catalogs to be deleted from the symptom catalog table.
     */
    public static ArrayList<Preferences> deactivateSymptoms(String symptomCatalog) {
        if (!driverLoaded()) {
            LogFactory.getLogger().log(900, 200,
                                             CLAS, "deactivateSymptoms",
                                             IpdResources.get().getString("db2JDBCLoadFailed"));
            return null;
        }
        ArrayList<Preferences> catalogsToDelete = null;
        Connection conn = null;
        try {
            conn = getConnection(jdbcConnection);
        } catch (SQLException e) {
            LogFactory.getLogger().log(900, 100,
                                             CLAS, "deactivateSymptoms",
                                             IpdResources.get().getString("alertExecuteError",
                                                                                new String[] { Integer.toString(e.getErrorCode()) }));
            closeStatementAndConnection(null, conn);
            return null;
        }
        // A null catalog skips deactivation, and only the cleanup of already deactivated symptoms
        // and catalogs runs.
        if (symptomCatalog != null) {
            deactivateSymptomIdsForCatalog(conn, symptomCatalog);
        }
        // Cleanup reuses this connection, so it is closed once, after both steps.
        catalogsToDelete = cleanupDeactivatedCatalogs(conn);
        closeStatementAndConnection(null, conn);
        return catalogsToDelete;
    }


    /**
     * This method is called to clean up deactivated alert symptoms
     * and symptom catalogs.
     *
     * @param conn database connection
     *
     * @return an ArrayList of symptom catalogs to be deleted from the symptom catalog table.
     */
    public static ArrayList<Preferences> cleanupDeactivatedCatalogs (Connection conn) {
        // A non-null connection stays owned by the caller and is not closed in this method.
        boolean ownConnection = (conn == null);
        if (conn == null) {
            if (!driverLoaded()) {
                LogFactory.getLogger().log(900, 200,
                                                 CLAS, "cleanupDeactivatedCatalogs",
                                                 IpdResources.get().getString("db2JDBCLoadFailed"));
                return null;
            }
            try {
                conn = getConnection(jdbcConnection);
            } catch (SQLException e) {
                LogFactory.getLogger().log(900, 100,
                                                 CLAS, "cleanupDeactivatedCatalogs",
                                                 IpdResources.get().getString("alertExecuteError",
                                                                                    new String[] { Integer.toString(e.getErrorCode()) }));
                closeStatementAndConnection(null, conn);
                return null;
            }
        }
        ArrayList<String> symptomIds = getDeactivatedSymptoms(conn);
        // If no symptoms are deactivated, the catalog pass is skipped and null is returned. An
        // empty list means inactive catalogs exist but all still have symptoms.
        if (symptomIds == null || symptomIds.isEmpty()) {
            closeStatementAndConnection(null, ownConnection ? conn : null);
            return null;
        }
        for (int i = 0; i < symptomIds.size(); i++) {
            String symptomId = symptomIds.get(i);
            // A symptom is kept while any alert still references it. A later cleanup removes it
            // once those alerts are gone.
            if (!alertsExistForSymptom (conn, symptomId)) {
                removeSymptom(conn, symptomId);
            }
        }
        /*
         * At this point, all deactivated symptoms with alerts pointing to them are still in the
         * Symptoms table. Now find the inactive symptom catalogs that have no symptoms
         * referring to them in the Symptoms table. These catalogs are returned for deletion
         * from the symptom catalog table and their AutoVerify entries are removed.
         */
        ArrayList<Preferences> inactiveSymptomCatalogs = SymptomParser.getSymptomCatalogNodes(false);
        if (inactiveSymptomCatalogs == null || inactiveSymptomCatalogs.isEmpty()) {
            closeStatementAndConnection(null, ownConnection ? conn : null);
            return null;
        }
        ArrayList<Preferences> catalogsToDelete = new ArrayList<Preferences>();
        for (int i = 0; i < inactiveSymptomCatalogs.size(); i++) {
            Preferences symptomCatalog = inactiveSymptomCatalogs.get(i);
            String symptomCatalogId = symptomCatalog.name();
            // This check must run after the symptom removal above, so catalogs whose last symptoms
            // were just deleted count as empty.
            if (!symptomsExistForCatalog(conn, symptomCatalogId)) {
                catalogsToDelete.add(symptomCatalog);
                // AutoVerify rows are deleted here. The catalog itself is only returned, and
                // deleting it from the symptom catalog table is left to the caller.
                removeAutoVerifyEntriesForCatalog(conn, symptomCatalogId);
            }
        }
        closeStatementAndConnection(null, ownConnection ? conn : null);
        return catalogsToDelete;
    }


    /**
     * This method deletes symptoms from the AutoVerifyTable that reference the specified catalog.
     *
     * @param conn - database connection
     * @param catalog - symptom catalog uuid
     */
    private static void removeAutoVerifyEntriesForCatalog(Connection conn, String catalog) {
        PreparedStatement stmt = null;
        try {
            String query = "DELETE FROM SAFAUTOVERIFYSCHEMA.AutoVerifyTable WHERE SymptomCatalog= ?";
            stmt = conn.prepareStatement(query);
            stmt.setString(1, catalog);
            stmt.executeUpdate();
            checkForWarnings(conn);
            stmt.close();
        } catch (SQLException e) {
            LogFactory.getLogger().log(900, 100,
                                             CLAS, "removeAutoVerifyEntriesForCatalog",
                                             IpdResources.get().getString("alertExecuteError",
                                                                                new String[] { Integer.toString(e.getErrorCode()) }));
            // Only the statement is closed. The caller's connection stays open for the remaining
            // cleanup steps.
            closeStatementAndConnection(stmt, null);
        }
    }


    /**
     * This method determines whether any symptoms from a catalog still exist
     * in the Symptoms table.
     *
     * @param conn Database connection
     * @param symptomCatalogId The symptom catalog uuid
     *
     * @return true if symptoms exist for specified catalog
     */
    private static boolean symptomsExistForCatalog(Connection conn, String symptomCatalogId) {
        boolean symptomsExist = false;
        PreparedStatement stmt = null;
        try {
            String s = "SELECT COUNT(*) AS rowcount FROM SAFALERTS.Symptoms" +
                       " WHERE SymptomCatalog = ?";
            stmt = conn.prepareStatement(s);
            stmt.setString(1, symptomCatalogId);
            ResultSet rs = stmt.executeQuery();
            checkForWarnings(conn);
            // COUNT(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            int rowCount = rs.getInt("rowcount");
            rs.close();
            if (rowCount > 0) {
                symptomsExist = true;
            }
            stmt.close();
        } catch (SQLException e) {
            LogFactory.getLogger().log(900, 100,
                                             CLAS, "getAlertAlarmCount",
                                             IpdResources.get().getString("alertExecuteError",
                                                                                new String[] { Integer.toString(e.getErrorCode()) }));
            // Only the statement is closed here, and false is returned, so the catalog is treated
            // as having no symptoms.
            closeStatementAndConnection(stmt, null);
        }
        return symptomsExist;
    }


    /**
     * This method removes a symptom from the Symptoms table which
     * implies that the symptom detail (descriptions from the SymDescr table)
     * should also be removed.
     *
     * @param conn database connection
     * @param symptomID database id of symptom
     */
    private static void removeSymptom(Connection conn, String symptomID) {
        // symptomID goes into the SQL text as a literal, so it must be the numeric ID as read from
        // the Symptoms table.
        if (symptomID == null) {
            return;
        }
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            String query = "DELETE FROM SAFALERTS.Symptoms WHERE SymptomID=" + symptomID;
            stmt.executeUpdate(query);
            checkForWarnings(conn);

            // The symptom's descriptions in SymDescr are deleted along with its Symptoms row,
            // using the same ID.
            query = "DELETE FROM SAFALERTS.SymDescr WHERE SymptomID=" + symptomID;
            stmt.executeUpdate(query);
            checkForWarnings(conn);

            stmt.close();
        } catch (SQLException e) {
            LogFactory.getLogger().log(900, 100,
                                             CLAS, "removeAlert",
                                             IpdResources.get().getString("alertExecuteError",
                                                                                new String[] { Integer.toString(e.getErrorCode()) }));
            // Only the statement is closed. The connection stays with the caller, who loops over
            // further symptoms.
            closeStatementAndConnection(stmt, null);
        }
    }


    /**
     * This method determines whether any alerts point to the symptom detail stored in the Symptoms table.
     *
     * @param conn Database connection
     * @param symptomID database id of symptom
     *
     * @return true if there are alerts pointing to the symptom
     */
    private static boolean alertsExistForSymptom(Connection conn, String symptomID) {
        boolean alertsExist = false;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            String s = "SELECT COUNT(*) AS rowcount FROM SAFALERTS.Alerts WHERE SymptomID = " + symptomID;
            // The result is fetched through getResultSet() instead of the return value of
            // executeQuery; both refer to the same result.
            stmt.executeQuery(s);
            checkForWarnings(conn);
            ResultSet rs = stmt.getResultSet();
            rs.next();
            int rowCount = rs.getInt("rowcount");
            rs.close();
            if (rowCount > 0) {
                alertsExist = true;
            }
            stmt.close();
        } catch (SQLException e) {
            LogFactory.getLogger().log(900, 100,
                                             CLAS, "getAlertAlarmCount",
                                             IpdResources.get().getString("alertExecuteError",
                                                                                new String[] { Integer.toString(e.getErrorCode()) }));
            // On failure true is returned, so the caller keeps the symptom.
            alertsExist = true;
            closeStatementAndConnection(stmt, null);
        }
        return alertsExist;
    }

	 /**
	  * Returns the ids of inactive symptoms as decimal strings, such as 42 as "42". On a SQL error
	  * the ids read before the failure are still returned; with no inactive symptoms the list is
	  * empty.
	  */
	 private static ArrayList getDeactivatedSymptoms (Connection conn)
	    {
	        Statement stmt = null;
	        ArrayList ids = new ArrayList();

	        try
	        {
	            stmt = conn.createStatement();

	            
	            String query = "SELECT SymptomID FROM SAFALERTS.Symptoms WHERE activeCatalog = 0";
	            stmt.executeQuery(query);
	            checkForWarnings(conn);
	            ResultSet rs = stmt.getResultSet();

	            while (rs.next())
	            {
	                int symptomId = rs.getInt(1);
	                ids.add("" + symptomId); 
	            }

	            rs.close();
	            stmt.close();
	        }
	        catch (SQLException e)
	        {
	            LogFactory.getLogger().log(900, 100, CLAS, "getAlert", IpdResources.get().getString("alertExecuteError", 
	                    new String[] {Integer.toString(e.getErrorCode())}));
	            closeStatementAndConnection(stmt, null);
	        }

	        return ids;
	    }
	 
	 /**
	  * Marks every symptom in the catalog inactive. Warnings are logged but do not stop the
	  * method, and SQL errors are only logged.
	  */
	 private static void deactivateSymptomIdsForCatalog (Connection conn, String symptomCatalog)
	    {
	        PreparedStatement stmt = null;

	        try
	        { 
	            StringBuilder query = new StringBuilder(512);
	            query.append("UPDATE SAFALERTS.Symptoms");
	            query.append(" SET activeCatalog = 0 "); 
	            query.append(" WHERE SymptomCatalog = ?");

	            // the catalog name is bound as a parameter instead of being pasted into the SQL
	            stmt = conn.prepareStatement(query.toString());
	            stmt.setString(1, symptomCatalog);

	            stmt.executeUpdate();

	            if (checkForWarnings(conn))
	            {
	                LogFactory.getLogger().log(900, 100, CLAS, "deactivateSymptomIdsForCatalog", IpdResources.get()
	                        .getString("alertUpdateDatabaseError"));
	            }

	            stmt.close();
	        }
	        catch (SQLException e)
	        {
	            LogFactory.getLogger().log(900, 100, CLAS, "deactivateSymptomIdsForCatalog", IpdResources.get().getString(
	                    "alertExecuteError", new String[] {Integer.toString(e.getErrorCode())}));
	            closeStatementAndConnection(stmt, null);
	        }
	    }
	 	 
	    /**
	     * Returns the severity of the first matching row, or -1 when no row matches or the query
	     * fails.
	     */
	    private static int getSeverityForSymptom (Connection conn, int symptomId)
	    {
	        Statement stmt = null;
	        int value = -1;

	        try
	        { 
	            stmt = conn.createStatement();

	            // The id is an int, so only its decimal digits and sign end up in the SQL text.
	            String query = "SELECT SymptomSeverity FROM SAFALERTS.Symptoms WHERE SymptomID = " + symptomId;
	            stmt.executeQuery(query);
	            checkForWarnings(conn);
	            ResultSet rs = stmt.getResultSet();

	            if (rs.next())
	            { 
	                int severity = rs.getInt(1);
	                stmt.close();
	                return severity;
	            }

	            rs.close();
	            stmt.close();
	        }
	        catch (SQLException e)
	        {
	            LogFactory.getLogger().log(900, 100, CLAS, "queryForExistingAlert", IpdResources.get().getString(
	                    "alertExecuteError", new String[] {Integer.toString(e.getErrorCode())}));
	            closeStatementAndConnection(stmt, null);
	        }

	        return value;
	    }
	    
	    /**
	     * Returns the timeout column of the first matching row, or -1 when no row matches or the
	     * query fails.
	     */
	    private static int getTimeoutForSymptom (Connection conn, int symptomId)
	    {
	        Statement stmt = null;
	        int value = -1;

	        try
	        { 
	            stmt = conn.createStatement();

	            String query = "SELECT SymtpomTimeoutMins FROM SAFALERTS.Symptoms WHERE SymptomID = " + symptomId;
	            stmt.executeQuery(query);
	            checkForWarnings(conn);
	            ResultSet rs = stmt.getResultSet();

	            if (rs.next())
	            { 
	                int severity = rs.getInt(1);
	                rs.close();
	                stmt.close();
	                return severity;
	            }

	            rs.close();
	            stmt.close();
	        }
	        catch (SQLException e)
	        {
	            LogFactory.getLogger().log(900, 100, CLAS, "queryForExistingAlert", IpdResources.get().getString(
	                    "alertExecuteError", new String[] {Integer.toString(e.getErrorCode())}));
	            closeStatementAndConnection(stmt, null);
	        }

	        return value;
	    }	  	    
	    
	    /**
	     * Opens a connection for this call only and closes it on both the success and the failure
	     * path. Without a loaded driver it only logs and stores nothing.
	     */
	    public static void storeSymptomDescription (int symptomId, Locale locale, String description, String name, String solution)
	    {
	        if (!driverLoaded())
	        {
	            LogFactory.getLogger().log(900, 200, CLAS, "getRules", IpdResources.get().getString("db2JDBCLoadFailed"));
	        }
	        else
	        {
	            Connection conn = null;

	            try
	            {
	                conn = getConnection(jdbcConnection);

	                storeSymptomDescription(conn, symptomId, locale, description, name, solution);

	                closeStatementAndConnection(null, conn);
	            }
	            catch (SQLException e)
	            {
	                LogFactory.getLogger().log(900, 100, CLAS, "storeAlert", IpdResources.get().getString("alertExecuteError",
	                        new String[] {Integer.toString(e.getErrorCode())}));
	                closeStatementAndConnection(null, conn);
	            }
	        }
	    }
	    
	    /**
	     * Resolves the symptom id from the rule and catalog, then stores the texts on one
	     * connection opened for this call.
	     */
	    public static void storeSymptomDescription (String ruleUuid, String symptomCatalog, Locale locale, String description, String name, String solution)
	    {
	        if (!driverLoaded())
	        {
	            LogFactory.getLogger().log(900, 200, CLAS, "getRules", IpdResources.get().getString("db2JDBCLoadFailed"));
	        } else
	        {
	            Connection conn = null;

	            try
	            {
	                conn = getConnection(jdbcConnection);

	                int symptomId = queryForExistingSymptom(ruleUuid, symptomCatalog, conn);

	                // A negative id stops here without storing anything. The connection is closed
	                // first because the return skips the close below.
	                if (symptomId < 0)
	                {
	                    closeStatementAndConnection(null, conn);
	                    return;
	                }

	                storeSymptomDescription(conn, symptomId, locale, description, name, solution);

	                closeStatementAndConnection(null, conn);
	            }
	            catch (SQLException e)
	            {
	                LogFactory.getLogger().log(900, 100, CLAS, "storeAlert", IpdResources.get().getString("alertExecuteError",
	                        new String[] {Integer.toString(e.getErrorCode())}));
	                closeStatementAndConnection(null, conn);
	            }
	        }
	    }
	  
	    /**
	     * Writes one localized text row for a symptom; failures are logged and not rethrown. Each
	     * call inserts a new row, and nothing here checks for an existing row for the same symptom
	     * and locale.
	     */
	    private static void storeSymptomDescription (Connection conn, int symptomId, Locale locale, String description, String name, String solution)
	    {
	        
	        String localeString = null;
	        if (locale != null) localeString = locale.toString();
	        // A null locale is stored under the key "default"; otherwise Locale.toString() is
	        // used, so Locale.US becomes "en_US".
	        if (localeString == null) localeString = "default";
	         PreparedStatement stmt = null;
	        try
	        {
	            // the texts are cut to the column sizes and bound as parameters
	            if (description == null) description = "";
	            // A 1500-character description is kept as its first 1024 characters; a null
	            // becomes an empty string, so no column gets a null.
	            if (description.length() > MAX_SYMPTOM_DESCRIPTION_LENGTH) description = description.substring(0, MAX_SYMPTOM_DESCRIPTION_LENGTH);

	            if (name == null) name = "";
	            if (name.length() > MAX_SYMPTOM_NAME_LENGTH) name = name.substring(0, MAX_SYMPTOM_NAME_LENGTH);
	            if (solution == null) solution = "";
	            if (solution.length() > MAX_SYMPTOM_SOLUTION_LENGTH) solution = solution.substring(0, MAX_SYMPTOM_SOLUTION_LENGTH);

			StringBuilder query = new StringBuilder(1024);
			query.append("INSERT INTO SAFALERTS.SymDescr");
			query.append("(SymptomID,locale,description,");
			query.append("name,solution) VALUES");
			query.append(" (?, ?, ?, ?, ?)");

	            stmt = conn.prepareStatement(query.toString());
	            stmt.setInt(1, symptomId);
	            stmt.setString(2, localeString);
	            stmt.setString(3, description);
	            stmt.setString(4, name);
	            stmt.setString(5, solution);

	            stmt.executeUpdate();

	            checkForWarnings(conn);

	            stmt.close();
	        }
	        catch (SQLException e)
	        {
	            LogFactory.getLogger().log(900, 100, CLAS, "storeAlert", IpdResources.get().getString("alertExecuteError",
	                    new String[] {Integer.toString(e.getErrorCode())}));
	            // On failure the caller's connection is closed here as well, not only the
	            // statement.
	            closeStatementAndConnection(stmt, conn);
	        }
	    }

	    public static String getDescriptionForSymptom (int symptomId, Locale locale)
	    {
	        // The first argument names the column to read and matches a column written by the
	        // insert above.
	        return getLocalizedTextForSymptom("description", symptomId, locale);
	    }
	    
	    public static String getNameForSymptom (int symptomId, Locale locale)
	    {
	        return getLocalizedTextForSymptom("name", symptomId, locale);
	    }
	    
	    public static String getSolutionForSymptom (int symptomId, Locale locale)
	    {
	        return getLocalizedTextForSymptom("solution", symptomId, locale);	        
	        }

	/**Retrieve the localized text contained in a specific field in the database based on search criteria of SymptomID and Locale for the most specific 
	 * match possible.
	 * @param colName The column name to search within to return from
	 * @param symptomId The ID of the symptom which belongs to the text searched for
	 * @param locale The locale context of which this symptom text is rendered
	 * @return The text of the localized symptom 
	 */
	private static String getLocalizedTextForSymptom(String colName, int symptomId, Locale locale)
	{
			String value = null;
			if(!driverLoaded())
			{
				LogFactory.getLogger().log(900,200, CLAS, "getRules", IpdResources.get().getString("db2JDBCLoadFailed"));
			}
			else 
			{
				String tmpLocale = null;
				String language = null;
				String country = null;
				
				if(null != locale)
				{
					language = locale.getLanguage();
					country = locale.getCountry();
					// Builds the lookup key, e.g. language "en" with country "US" gives "en_US";
					// an empty or blank country leaves just "en".
					tmpLocale = language;
						
					if(null != country && country.trim().length()>0)
					{
						tmpLocale += "_"+country;
					}
					
				}
				
				// A null locale looks up the "default" rows directly.
				if(tmpLocale==null){
					tmpLocale="default";
				}
				
				Connection conn = null;
				PreparedStatement stmt = null;
				ResultSet resultSet = null;
				
				try 
				{
					conn = getConnection(jdbcConnection);
					StringBuilder sql = new StringBuilder(1024);
					sql.append("SELECT "+colName+" FROM "+"SAFALERTS.SymDescr");
					sql.append(" WHERE SymptomID = ? AND "+"locale");
					sql.append(" = ?");
					stmt = conn.prepareStatement(sql.toString());
					stmt.setInt(1, symptomId);
					stmt.setString(2, tmpLocale);
					stmt.executeQuery();
					checkForWarnings(conn);
					resultSet = stmt.getResultSet();
					
					// If several rows match, the last one read is kept.
					while(resultSet.next())
					{
						value = resultSet.getString(1);					
					}
					
					resultSet.close();
	
					// If this locale string is not found, try just the language portion.
					if(null == value || value.length()==0 && !tmpLocale.equals(language))
					{
						stmt.setString(2, language);
						stmt.executeQuery();
						checkForWarnings(conn);
						resultSet = stmt.getResultSet();
						
						if(resultSet.next())
						{
							value = resultSet.getString(1);					
						}
						
						resultSet.close();
					}
					
					// If the language is not found, try and use the default symptom locale
					if(null == value || value.length()==0 && !tmpLocale.equals("default"))
					{
						stmt.setString(2, "default");
						stmt.executeQuery();
						checkForWarnings(conn);
						resultSet = stmt.getResultSet();
						
						if(resultSet.next())
						{
							value = resultSet.getString(1);					
						}
						resultSet.close();
					}					
					stmt.close();
					conn.close();
				} 
				catch (SQLException e) 
				{
					// Text found by an earlier query before the failure is still returned.
					LogFactory.getLogger().log(900,100, CLAS, "storeAlert", IpdResources.get().
							getString("alertExecuteError", new String[]{Integer.toString(e.getErrorCode())}));
					closeStatementAndConnection(stmt, conn);
				}
			}				
			return value;
		
	}

	/**Get all of the represented locales for this system.
	 * 
	 * @return An ArrayList of all represented locales
	 */
	public static ArrayList<String> getRepresentedLocales() 
	{
		// -1 means no SymptomID filter, so locales of all symptoms are listed.
		return getRepresentedLocales(-1);
	}
	
	/**
	 * A negative symptomId lists locales across all symptoms; zero or more limits the list to that
	 * symptom.
	 */
	public static ArrayList<String> getRepresentedLocales(int symptomId) 
	{	
			ArrayList<String> localesList = null;
			
	    	if(!driverLoaded())
	        {
	           LogFactory.getLogger().log(900,200, CLAS, "getRules", IpdResources.get().getString("db2JDBCLoadFailed"));
	        }
	        else 
	        {
	        	Connection conn = null;
	        	Statement stmt = null;
	            
	        	// Created before the query, so a failure part way returns the locales read so far;
	        	// null is returned only when the driver is not loaded.
	        	localesList = new ArrayList<String>();
	        	ResultSet resultSet = null;
	        	
	        	try 
	        	{
	                conn = getConnection(jdbcConnection);
	                stmt = conn.createStatement();
	                StringBuilder sql = new StringBuilder(1024);
	                sql.append("SELECT DISTINCT locale FROM "+"SAFALERTS.SymDescr");
	                // "default" rows are left out so only real locale names are listed.
	                sql.append(" WHERE locale NOT IN ('default')");
	                if(symptomId >=0)
	                {
	                	sql.append(" AND SymptomID = "+symptomId);
	                }
					stmt.executeQuery(sql.toString());
	            	checkForWarnings(conn);
	                resultSet = stmt.getResultSet();
	                
		             while(resultSet.next())
		             {
		                 String locale = resultSet.getString(1);
		                 localesList.add(locale);
		             }
		             
		             resultSet.close();
		             
		             stmt.close();
		             
					conn.close();
	            } 
	            catch (SQLException e) 
	            {
	            	LogFactory.getLogger().log(900, 100, CLAS, "getLocales", IpdResources.get().
							getString("alertExecuteError", new String[]{Integer.toString(e.getErrorCode())}));
	            	closeStatementAndConnection(stmt, conn);
	            }
	        }
	        return localesList;
	}
	
	/**Retrieve the symptom catalog for the given symptom ID.
	 * 
	 * @param symptomId Unique ID of the symptom being searched for
	 * @return The symptom catalog, or null if none was found 
	 */
	public static String getSymptomCatalog(int symptomId)
	{
			// Stays null when no symptom row matches, the driver is not loaded, or the query
			// fails.
			String symptCatalog = null;; 
			
			if(!driverLoaded())
			{
	        	LogFactory.getLogger().log(900,200, CLAS, "getSymptomCatalog", IpdResources.get().getString("db2JDBCLoadFailed"));
			}
			else 
			{
	        	Connection conn = null;
	        	Statement stmt = null;
	        	ResultSet resultSet = null;
	        	
	        	try 
	        	{
	                conn = getConnection(jdbcConnection);
	                stmt = conn.createStatement();
	                String sql = "SELECT SymptomCatalog FROM SAFALERTS.Symptoms"+
	                							 " WHERE SymptomID = "+symptomId;
					stmt.executeQuery(sql);
	            	checkForWarnings(conn);
	                resultSet = stmt.getResultSet();
	                
		             while(resultSet.next())
		             {
		                 symptCatalog = resultSet.getString(1);
		                 // Only the first matching row is used.
		                 break;
		             }
		             
		             resultSet.close();
		             stmt.close();
					conn.close();
					
	            } 
	            catch (SQLException e) 
	            {
	            	LogFactory.getLogger().log(900,100, CLAS, "storeAlert", IpdResources.get().
							getString("alertExecuteError", new String[]{Integer.toString(e.getErrorCode())}));
	            	closeStatementAndConnection(stmt, conn);
	            }
			}			
			return symptCatalog;
	}
	/**Retrieve the XPath rule for the given symptom ID.
	 * 
	 * @param symptomId Unique ID of the symptom being searched for
	 * @return The XPath rule to be applied 
	 */
	public static String getXPathRule(int symptomId)
	{
			String XPathRule = null; 
			// Negative IDs return null without touching the database.
			if(symptomId < 0)
			{
				return XPathRule;
			}
			else if(!driverLoaded())
			{
	        	LogFactory.getLogger().log(900,200, CLAS, "getXPathRule", IpdResources.get().getString("db2JDBCLoadFailed"));
			}
			else 
			{
	        	Connection conn = null;
	        	Statement stmt = null;
	        	ResultSet resultSet = null;
	        	
	        	try 
	        	{
	                conn = getConnection(jdbcConnection);
	                stmt = conn.createStatement();
	                String sql = "SELECT SymptomXPathRule FROM SAFALERTS.Symptoms"+
	                							 " WHERE SymptomID = "+symptomId;
						
	                stmt.executeQuery(sql);
	                checkForWarnings(conn);
	                
	                resultSet = stmt.getResultSet();
	                
		             while(resultSet.next())
		             {
		            	 XPathRule = resultSet.getString(1);
		                 break;
		             }
		             
		             resultSet.close();
		             stmt.close();
					conn.close();

	            } 
	            catch (SQLException e) 
	            {
	            	LogFactory.getLogger().log(900,100, CLAS, "getXPathRule", IpdResources.get().
							getString("alertExecuteError", new String[]{Integer.toString(e.getErrorCode())}));
	            	closeStatementAndConnection(stmt, conn);
	            }
			}			
			return XPathRule;
	}
	
	public static String [] getActionDirectives(int symptomId)
	{
		String [] actionDirectives = null; 
		if(!driverLoaded())
		{
        	LogFactory.getLogger().log(900,200, CLAS, "getActionDirectives", IpdResources.get().getString("db2JDBCLoadFailed"));
		}
		else 
		{
        	Connection conn = null;
        	try 
        	{
                conn = getConnection(jdbcConnection);
                // The helper uses this connection but does not close it; closing it here is this
                // method's job.
                actionDirectives = getActionDirectives(symptomId, conn);
                conn.close();
            } 
            catch (SQLException e) 
            {
            	LogFactory.getLogger().log(900,100, CLAS, "storeAlert", IpdResources.get().
						getString("alertExecuteError", new String[]{Integer.toString(e.getErrorCode())}));
            	closeStatementAndConnection(null, conn);
            }
		}	
		return actionDirectives;
	}
	
	private static String[] getActionDirectives(int symptomId, Connection conn) {

		String[] actionDirective = null;

		if (!driverLoaded()) {
			LogFactory.getLogger().log(900, 200, CLAS, "getActionDirectives",
					IpdResources.get().getString("db2JDBCLoadFailed"));
		} else {
			Statement stmt = null;
			try {
				String directive = null;
				stmt = conn.createStatement();
				String sql = "SELECT SymptomActionDirectives FROM SAFALERTS.Symptoms"
						+ " WHERE SymptomID = " + symptomId;
				stmt.executeQuery(sql);
				ResultSet resultSet = stmt.getResultSet();

				while (resultSet.next()) {
					directive = resultSet.getString(1);
				}

				resultSet.close();
				stmt.close();
				// Splits the stored list on commas, e.g. "a,b" gives {"a","b"}. Trailing empty
				// entries are dropped, and a null column value leaves the result null.
				if (directive != null)
					actionDirective = directive.split(",");

			} catch (SQLException e) {
				LogFactory.getLogger().log(900, 100, CLAS, "storeAlert",
						IpdResources.get().
								getString("alertExecuteError", 
										new String[] { Integer.toString(e
												.getErrorCode()) }));
				// Only the statement is closed here; the connection belongs to the caller.
				closeStatementAndConnection(stmt, null);
			}
		}
		return actionDirective;
	}
	
	
	public static int queryForSymptom(String componentType, String[] xPathFragments)
	{
			// Stays -1 when the driver is not loaded, no active symptom matches, or the query
			// fails.
			int symptomId = -1;
			if(!driverLoaded())
			{
				LogFactory.getLogger().log(900,200, CLAS, "queryForSymptom", IpdResources.get().getString("db2JDBCLoadFailed"));;
			}
			else 
			{
				Connection conn = null;
				PreparedStatement stmt = null;
	        	try {
					conn = getConnection(jdbcConnection);
					
					StringBuilder sql = new StringBuilder(1024);
					sql.append("SELECT SymptomID FROM SAFALERTS.Symptoms");
					sql.append(" WHERE ");
					sql.append("SymptomComponentType = ? AND ");
					
					sql.append("activeCatalog = 1"); 

					
					if(xPathFragments!=null)
					{
						// One LIKE clause per fragment, all joined by AND, so a symptom must
						// contain every fragment. The clause count must equal the number of
						// parameters bound below.
						for(int frag=0; frag<xPathFragments.length; frag++)
						{
							sql.append(" AND SymptomXPathRule LIKE ?");
						}
					}
					// Ascending order means the row with the lowest SymptomSeverity value is the
					// one returned.
					sql.append(" ORDER BY SymptomSeverity ASC");
					
					// bind the component type and each fragment as a LIKE '%...%' pattern
					stmt = conn.prepareStatement(sql.toString());
					// A null component type is bound as the text "null", not as SQL NULL.
					stmt.setString(1, String.valueOf(componentType));
					if(xPathFragments!=null)
					{
						for(int frag=0; frag<xPathFragments.length; frag++)
						{
							// Parameter 1 is the component type, so fragment 0 binds to index 2,
							// fragment 1 to 3, and so on. Each fragment matches anywhere in the
							// rule, e.g. "foo" becomes "%foo%".
							stmt.setString(frag+2, "%"+xPathFragments[frag]+"%");
						}
					}
					stmt.executeQuery();
					checkForWarnings(conn);
		        	
		        	//just get the first
					ResultSet resultSet = stmt.getResultSet();
					if(resultSet.next())
					{
						int id = resultSet.getInt(1);
						resultSet.close();
						// The result set is closed before the statement and connection are
						// released.
						closeStatementAndConnection(stmt, conn);
						symptomId = id;
					} 
					else
					{
						try {
							stmt.close();
							conn.close();
						} 
						catch (SQLException e) 
						{
							LogFactory.getLogger().log(900, 100, CLAS, "queryForSymptom", 
									IpdResources.get().getString("alertExecuteError", new String[]{Integer.toString(e.getErrorCode())}));
							closeStatementAndConnection(stmt, conn);
						}
					}
				} 
				catch (SQLException e) 
				{
					LogFactory.getLogger().log(900, 100, CLAS, "queryForSymptom", 
						IpdResources.get().getString("alertExecuteError", new String[]{Integer.toString(e.getErrorCode())}));
					closeStatementAndConnection(stmt, conn);
				}
			}
		return symptomId;
	}

	public static void updateRecurringProblemData(Alert alert)
	{
		if(!driverLoaded()) {
			LogFactory.getLogger().log(900, 200, CLAS, "updateRecurringProblemData",
					IpdResources.get().getString("db2JDBCLoadFailed"));
			return;
		}
		
		if(alert != null)
		{
			Connection connection = null;
			Statement query = null;
			
			try {
				connection = getConnection(jdbcConnection);
				
				String affectedResources = Alert.getListAsString(alert.getAffectedResources(), 256);
				// The '%uid,%' LIKE patterns in getAlertsAroundTime expect each list entry to end
				// in a comma. A list shorter than 256 characters gets one appended, e.g. "a,b"
				// becomes "a,b,", so the equality test matches that form.
				if((affectedResources != null) && (!affectedResources.endsWith(","))
						&& (affectedResources.length() < 256))
				{
					affectedResources += ","; //$NON-NLS-1$
				}
				String affectedSolutions = Alert.getListAsString(alert.getAffectedSolutions(), 256);
				if((affectedSolutions != null) && (!affectedSolutions.endsWith(","))
						&& (affectedSolutions.length() < 256))
				{
					affectedSolutions += ","; //$NON-NLS-1$
				}
				

				query = connection.createStatement();
				 
				// quotes in the lists are doubled so they stay inside the SQL string literals
				StringBuilder querystring = new StringBuilder(1024);
				querystring.append("SELECT * FROM SAFALERTS.Alerts WHERE "); //$NON-NLS-1$
				querystring.append("SymptomID = " + alert.getSymptomId() + " AND "); //$NON-NLS-1$ //$NON-NLS-2$
				querystring.append("AlertState=1 AND "); //$NON-NLS-1$
				// String.valueOf turns a null list into the text "null", which is then compared
				// literally.
				querystring.append("AffectedResources = '" + String.valueOf(affectedResources).replace("'", "''") + "' AND "); //$NON-NLS-1$ //$NON-NLS-2$
				querystring.append("AffectedSolutions = '" + String.valueOf(affectedSolutions).replace("'", "''") + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				query.executeQuery(querystring.toString());
				
				checkForWarnings(connection);
				 
				ResultSet result = query.getResultSet();
				int count = 0;
				long lastCloseDate = 0;
				String lastClosedBy = null;
				//	create the alert objects from this data
				ArrayList<Alert> list = getAlertsFromResultSet(result, null, null);
				result.close();
				
				if((list != null) && (!list.isEmpty()))
				{
					String[] testTokens = alert.getTokens(false);
					// Tokens are compared only when the new alert has any; without tokens, every
					// closed alert with the same symptom, resources and solutions counts.
					boolean tokenCompare = ((testTokens != null) && (testTokens.length > 0)) ? true : false;
					//	count the matching closed alerts and remember the latest one to be closed
					for(int i = 0; i < list.size(); i++)
					{
						Alert testAlert = list.get(i);
						boolean addInstance = true;
						if(tokenCompare)
						{
							if(!Arrays.equals(testTokens, testAlert.getTokens(false)))
								addInstance = false;
						}
						
						if(addInstance)
						{
							count++;
							
							// Only a close date above the starting 0 sets lastClosedBy, and on
							// equal dates the first row read wins.
							if(testAlert.getCloseDate() > lastCloseDate)
							{
								lastCloseDate = testAlert.getCloseDate();
								lastClosedBy = testAlert.getClosedByUserid();
							}
						}
					}
				}
			
			// With no matches the count is 0 and lastClosedBy is null; after an SQLException
			// neither setter is reached and the alert keeps its old values.
			alert.setRecurringProblemCount(count);
			alert.setRecurringProblemLastClosedBy(lastClosedBy);
			query.close();
			connection.close();
			
			} catch (SQLException e) {
				LogFactory.getLogger().log(900, 100, CLAS, "storeAlert", IpdResources.get().getString("alertExecuteError", new String[] {e.getErrorCode() + ""} ));
				closeStatementAndConnection(query, connection);

			}
		}
	}
	

	/**
	 * Get the number of days for which to retain closed alerts.
	 * @return this number of days
	 */
	public static int getRetainDays() {
		return retainDays;
	}
	
	/**
	 * Set the number of days for which to retain closed alerts.
	 * @param value	this number of days
	 */
	public static void setRetainDays(int value) {
		retainDays = value;
	}
	
	/**
	 * Return the active alerts whose AlertTimeoutMins field is set, so that
	 * their timeout has to be watched.
	 * @return these alerts, an empty list on a database error, or null if no
	 * JDBC driver could be loaded.
	 */
	public static ArrayList<Alert> getAlertsThatNeedWatching() {
		if(!driverLoaded()) {
			LogFactory.getLogger().log(900, 200, CLAS, "getAlertsThatNeedWatching",
					IpdResources.get().getString("db2JDBCLoadFailed"));
			return null;
		}

		ArrayList<Alert> list = null;

		Connection connection = null;
		Statement query = null;
		ResultSet result = null;
		try {
			connection = getConnection(jdbcConnection);
			
			query = connection.createStatement();

			String querystring = "SELECT * FROM SAFALERTS.ActiveAlerts WHERE AlertTimeoutMins > 0"; //$NON-NLS-1$
			query.executeQuery(querystring);
			
			checkForWarnings(connection);
			
			result = query.getResultSet();
			
			//	create the alert objects from this data
			list = getAlertsFromResultSet(result, null, null);
			//	all done
			result.close();
			closeStatementAndConnection(query, connection);

		} catch (SQLException e) {
			LogFactory.getLogger().log(900, 100, CLAS, "getAlert", IpdResources.get().getString("alertExecuteError", new String[] {e.getErrorCode() + ""} ));
			closeStatementAndConnection(query, connection);
		}
		
		// A missing list becomes an empty one, so callers see null only when no driver is loaded.
		if(list == null)
		{
			list = new ArrayList<Alert>(0);
		}
		return list;
	}

	/**
	 * Search the database for the closed alerts that are past their expiration time
	 * and for the created alerts that are older than a day.
	 * For each alert that is found, delete its Problem Context, then delete
	 * the alert itself.
	 * @return a comma separated list of the uids of the alerts that were deleted.
	 */
	public static String removeExpiredClosedAlerts() {
		if(!driverLoaded()) {
			LogFactory.getLogger().log(900, 200, CLAS, "getAlertsThatNeedWatching",
					IpdResources.get().getString("db2JDBCLoadFailed"));
			return null;
		}

		Connection connection = null;
		Statement query = null;
		ResultSet result = null;
		StringBuilder buf = null;
		long expiredDate = System.currentTimeMillis() - getRetainDays() * MILLIS_PER_DAY;
		// Alerts in state 2 expire one day after their earliest occurrence, whatever getRetainDays
		// returns.
		long unopenedAlertExpiration = System.currentTimeMillis() - MILLIS_PER_DAY;
		
		try {
			connection = getConnection(jdbcConnection);
			
			query = connection.createStatement();

			//	find all of the soon-to-become orphan alerts
			//
			StringBuilder querystring = new StringBuilder();
			// This WHERE clause must stay identical to the DELETE below, so that every row deleted
			// there has first had its Problem Context removed in the loop.
			querystring.append("SELECT AlertUID FROM SAFALERTS.Alerts WHERE (AlertState = 1");  //$NON-NLS-1$
			querystring.append(" AND AlertCloseTime < " + expiredDate + ") OR (" + "AlertState" + " = " + 2); //$NON-NLS-1$ //$NON-NLS-2$
			querystring.append(" AND EarliestOccurrence < " + unopenedAlertExpiration + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			result = query.executeQuery(querystring.toString());
			
			// A failure while walking the rows is logged here and rethrown, so the DELETE is
			// skipped; buf then holds only the uids handled before the failure.
			try {
				// for each alert, delete its resources from column storage
				Alert temp = new Alert();
				
				buf = new StringBuilder();
				
				while(result.next()) {
					int uid = result.getInt(1);
					
					temp.setAlertUid(uid);
					
					// The Problem Context is removed before the alert itself is destroyed.
					temp.deleteProblemContext();
					temp.deleteSummary();
					temp.destroy();
				
					// Each uid is followed by a comma, e.g. "12,15,"; no matching rows give an
					// empty string, and null comes back only if buf was never created.
					buf.append(uid + ",");
				}
			}
			catch (SQLException e2) {
				LogFactory.getLogger().log(900, 100, CLAS, "removeExpiredClosedAlerts", IpdResources.get().getString("alertExecuteError", new String[] {e2.getErrorCode() + ""} ));
				throw e2;
			}
			
			result.close();
			
			querystring.setLength(0);
			querystring.append("DELETE FROM SAFALERTS.Alerts WHERE (AlertState = 1");  //$NON-NLS-1$
			querystring.append(" AND AlertCloseTime < " + expiredDate + ") OR (" + "AlertState" + " = " + 2); //$NON-NLS-1$ //$NON-NLS-2$
			querystring.append(" AND EarliestOccurrence < " + unopenedAlertExpiration + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			query.executeUpdate(querystring.toString());
			
			checkForWarnings(connection);
			//	all done
			closeStatementAndConnection(query, connection);

		} catch (SQLException e) {
			LogFactory.getLogger().log(900, 100, CLAS, "removeExpiredClosedAlerts", IpdResources.get().getString("alertExecuteError", new String[] {e.getErrorCode() + ""} ));
			closeStatementAndConnection(query, connection);
		}
		
		String resultString = null;
		if(buf != null)
		{
			resultString = buf.toString();
		}
		return resultString;
	}
	
	/**
	 * Gets the alerts that are not in the created state, have no timeout, affect one of the
	 * given solutions and whose EarliestOccurrence lies within deltaTime of alertSubmissionTime.
	 * 
	 * @param localeInfo The locale used to build the alerts.
	 * 
	 * @return The matching alerts; an empty list if no solution uids are given.
	 * @throws Exception if no JDBC driver could be loaded
	 */
	public static ArrayList <Alert> getAlertsAroundTime(ArrayList<String> arrayList, long alertSubmissionTime, long deltaTime, Locale localeInfo) throws Exception {
		if(!driverLoaded()) {
			throw new Exception("noLoadedDriver");
		}

		ArrayList <Alert> list = null;
		
		// No solution uids means no database access at all.
		if((arrayList==null) || (arrayList.size()==0))
		{
			list = new ArrayList <Alert> (0);
		}		
		else
		{
		
			int numSymptoms=arrayList.size();
			Connection connection = null;
			Statement query = null;
			ResultSet result = null;
			
			list = new ArrayList <Alert> ();
			
			try {
				connection = getConnection(jdbcConnection);
				
				query = connection.createStatement();
	
				//	first try to create a view to perform the delta search
				//	(quotes in the uids are doubled so they stay inside the SQL string literals)
				StringBuilder querystring = new StringBuilder(1024);
				boolean deltaCreated = true;
				
				// The view holds the alert columns plus DELTA, the distance from the submission
				// time, e.g. EarliestOccurrence 1000 and submission time 1300 give 300. If
				// creating it fails for any reason, the fallback query below applies the same
				// filters directly.
				querystring.append("CREATE VIEW DELTAS (" + getColumnsForAlert() + ",DELTA) AS (");
				querystring.append("SELECT " + getColumnsForAlert() + ", ABS(" + "EarliestOccurrence" + " - " + alertSubmissionTime + ") AS DELTA ");
				querystring.append(" FROM SAFALERTS.Alerts WHERE AlertState!=2 AND (AffectedSolutions LIKE '%" + String.valueOf(SharedUtils.trimUtil(arrayList.get(0))).replace("'", "''") + ",%' ");
				for(int symptomIndex=1; symptomIndex< numSymptoms; symptomIndex++){
					querystring.append(" OR AffectedSolutions LIKE '%" + String.valueOf(SharedUtils.trimUtil(arrayList.get(symptomIndex))).replace("'", "''") + ",%'");
				}
				querystring.append(")");
			
				// This closes the view's SELECT; the solution conditions are kept in their own
				// parentheses so the ORs do not bypass the other conditions.
				querystring.append(" AND AlertTimeoutMins = 0)");
				
				try {
					query.execute(querystring.toString());
				}
				catch (SQLException e2) {
					LogFactory.getLogger().log(900, 100, CLAS, "getAlertsAroundTime", IpdResources.get().getString("alertExecuteError", new String[] {e2.getErrorCode() + ""} ));
					deltaCreated = false;
				}
				
				
				//	then run the query, with or without the delta view's help.
				querystring.setLength(0);
				// The fallback orders only by AlertState, while the view path also puts the
				// closest occurrences first within each state.
				if(!deltaCreated) {
					querystring.append("SELECT * FROM SAFALERTS.Alerts WHERE AlertState!=2");  //$NON-NLS-1$
					querystring.append(" AND (AffectedSolutions LIKE '%" + String.valueOf(SharedUtils.trimUtil(arrayList.get(0))).replace("'", "''") + ",%' ");
					for(int symptomIndex=1; symptomIndex< numSymptoms; symptomIndex++){
						querystring.append(" OR AffectedSolutions LIKE '%" + String.valueOf(SharedUtils.trimUtil(arrayList.get(symptomIndex))).replace("'", "''") + ",%'");
					}
					querystring.append(")");
					
					querystring.append(" AND AlertTimeoutMins = 0");
					querystring.append(" AND ABS(EarliestOccurrence - " + alertSubmissionTime + ") <= " + deltaTime);
					querystring.append(" ORDER BY AlertState ASC");
				}
				else {
					querystring.append("SELECT * FROM DELTAS WHERE DELTA <= " + deltaTime);
					querystring.append(" ORDER BY AlertState ASC, DELTA ASC");
				}
				
				query.executeQuery(querystring.toString());
				
				checkForWarnings(connection);
				
				result = query.getResultSet();
				
				//	create the alert objects from this data
				list = getAlertsFromResultSet(result, connection, localeInfo);
				
				//	delete the view if it was used
				if(deltaCreated)
					query.executeUpdate("DROP VIEW DELTAS");
				
				//	all done
				result.close();
				query.close();
				connection.close();
	
			} catch (SQLException e) {
				LogFactory.getLogger().log(900, 100, CLAS, "getAlert", IpdResources.get().getString("alertExecuteError", new String[] {e.getErrorCode() + ""} ));
				closeStatementAndConnection(query, connection);
			}
			
		}
		
		return list;
	}

	/**
	 * The CREATE VIEW column names and its SELECT both use this list, so both always have the same
	 * count and order, with DELTA added after them.
	 */
	private static String getColumnsForAlert() {
		StringBuilder querystring = new StringBuilder();

		querystring.append("AlertUID,");
		querystring.append("SymptomID,");
		querystring.append("AffectedSolutions,");
		querystring.append("AffectedResources,");
		querystring.append("RepeatCount,");
		querystring.append("LatestOccurrence,");
		querystring.append("EarliestOccurrence,");
		querystring.append("AlertState,");
		querystring.append("AlertSeverity,");
		querystring.append("AlertCloseTime,");
		querystring.append("AlertClosedBy,");
		querystring.append("AlertLockedBy ,");
		querystring.append("AlertFeedUUID,");
		querystring.append("AlertTimeoutMins");
		
		return querystring.toString();
	}

	

	/**
	 * Once shutdown is set this always returns false. Loading is tried again on each call while
	 * connectionFailureCounter is at most 100.
	 */
	protected static boolean driverLoaded() {
		if (shutdown) {
			return false;
		}
		if (!driverLoaded) {
			if (connectionFailureCounter <= 100) {
				try {
					// The Derby system properties are set before the driver class is loaded,
					// because Derby reads them when it boots.
					if (isDerby) {
						String docroot = ServerUtils.getDocRoot();
						System.setProperty("derby.system.home", docroot);
						String derbyLog = DERBY_LOG;
						//	keep the derby log level minimal
						System.setProperty("derby.stream.error.file", derbyLog);
						System.setProperty("derby.stream.error.logSeverityLevel", "20000");
					}
					Class.forName(jdbcDriver).newInstance();
					driverLoaded = true;

					if(isDatabaseRecreateNeeded()) {
						//	Create the database tables, etc, for Alerts
						setDatabaseRecreateNeeded(false);
						createDatabase();
					}
						
				} catch (Exception e) {
					LogFactory.getLogger().log(900, 100, CLAS, "driverLoaded", IpdResources.get().getString("db2JDBCLoadFailed"));
				}
			}
		}
		return driverLoaded;
	}

	

	public static void shutdownDerby() {
		// Setting shutdown first stops driverLoaded() from loading the driver again.
		shutdown = true;
	
		if (isDerby && driverLoaded) {

			try {
				driverLoaded = false;
				
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
				// Reaching this line means getConnection returned without the shutdown exception
				// Derby normally raises, so this is logged as a failure.
				LogFactory.getLogger().log(900, 200, CLAS, "shutdownDerby", IpdResources.get().getString("derbyShutdownFailed"));
				
			} catch (SQLException e) {
				// Derby reports a normal shutdown with an SQLException
				LogFactory.getLogger().log(800, 100, CLAS, "shutdownDerby", IpdResources.get().getString("derbyShutdownSuccessful"));
			}
		}
	}

	/**
	 * Returns the distinct symptom component types of a symptom catalog.
	 * 
	 * @param catalog the symptom catalog
	 * 
	 * @return the component types, or <code>null</code> when the JDBC driver is not loaded
	 */
	public static ArrayList<String> getPatternKeysFor(String catalog) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// Stays null when the driver is missing, whereas a SQL failure returns an empty or partial
		// list. Callers must handle both.
		ArrayList<String> patternKeys = null;
		if(!driverLoaded()) {
			LogFactory.getLogger().log(900, 200, CLAS, "getRules", IpdResources.get().getString("db2JDBCLoadFailed"));
			return patternKeys;
		}

		patternKeys = new ArrayList<String>();
		try {
			conn = getConnection(jdbcConnection);
			final StringBuilder query = new StringBuilder(1024);
			query.append("SELECT DISTINCT SymptomComponentType FROM SAFALERTS.Symptoms");
			query.append(" WHERE SymptomCatalog = ?");
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, catalog);
			stmt.executeQuery();
			checkForWarnings(conn);

			// The ResultSet returned by executeQuery is not kept; it is fetched again here from
			// the statement.
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				patternKeys.add(rs.getString(1));
			}

			rs.close();
			stmt.close();
			conn.close();
		} catch (SQLException e2) {
			LogFactory.getLogger().log(900, 100, CLAS, "getLocales", IpdResources.get().getString("alertExecuteError", new String[]{""+e2.getErrorCode()}));
			closeStatementAndConnection(stmt, conn);
		}

		return patternKeys;
	}

	/**
	 * Checks to see if a particular actionDirectiveName is <code>AutoVerifiable</code>
	 * 
	 * @param conn the open connection to use
	 * @param symptomCatalog the symptom catalog associated with the script
	 * @param actionDirective the script
	 * 
	 * @return <code>true</code> or <code>false</code> telling whether or not the actionDirective is auto-verifiable or not
	 */
	private static boolean isActionDirectiveAutoVerifiable(Connection conn, String symptomCatalog, String actionDirective) {
		PreparedStatement stmt = null;

		if(!driverLoaded()) {
			LogFactory.getLogger().log(900, 200, CLAS, "isActionDirectiveAutoVerifiable", IpdResources.get().getString("db2JDBCLoadFailed"));
			return false;
		}

		try {	
			boolean result = false;

			final String query 
			= "SELECT * FROM "
					+ "SAFAUTOVERIFYSCHEMA.AutoVerifyTable" 
					+ " WHERE "
					+ "SymptomActionDirective" + " = ?" 
					+ " AND " 
					+ "SymptomCatalog" + " = ?";

			stmt = conn.prepareStatement(query);
			stmt.setString(1, actionDirective);
			stmt.setString(2, symptomCatalog);

			stmt.executeQuery();

			ResultSet rs = stmt.getResultSet();

			// Any matching row is enough; the row contents are not read.
			if (rs.next()) {
				result = true;
			}

			rs.close();
			stmt.close();

			return result;

		} catch (SQLException e) {
			LogFactory.getLogger().log(900, 100, CLAS, "isActionDirectiveAutoVerifiable", IpdResources.get().getString("alertExecuteError", new String[]{""+e.getErrorCode()}));
			// The connection belongs to the caller, so only the statement is closed here, on
			// success and on failure alike.
			closeStatementAndConnection(stmt, null);
			return false;
		}
	}

	/**
	 * @param affectedSolutions the uids of the solutions that are affected
	 * 
	 * @return ArrayList<Alert> list of auto-verifiable alerts associated with the solutions
	 */
	public static ArrayList<Alert> getOpenAutoVerifiableAlertsForSolutions(String[] affectedSolutions) {
		return getOpenAutoVerifiableAlertsFor(affectedSolutions, true);
	}

	/**
	 * @param affectedResources the uids of the resources that are affected
	 * 
	 * @return ArrayList<Alert> list of auto-verifiable alerts associated with the resources
	 */
	public static ArrayList<Alert> getOpenAutoVerifiableAlertsForResources(String[] affectedResources) {
		return getOpenAutoVerifiableAlertsFor(affectedResources, false);
	}

	/**
	 * Get all opened auto-verifyable alerts in the system that also match the affect
	 * solutions or resources. This method either places affected solutions or resources into an SQL query
	 * 
	 * @param uids the array of unique ids from solutions and resources to be used in the query
	 * @param isSolution <code>boolean</code> indicates whether the uids are from solutions or resources
	 * 
	 * @return <code>Arraylist<Alert></code> containing all of the alerts that match the affected solutions or resource
	 */
	private static ArrayList<Alert> getOpenAutoVerifiableAlertsFor(String[] uids, boolean isSolution) {

		if(!driverLoaded()) {
			LogFactory.getLogger().log(900, 200, CLAS, "getOpenAutoVerifiableAlertsFor", IpdResources.get().getString("db2JDBCLoadFailed"));
			return new ArrayList<Alert>(0);
		}
		// Return early because the query always needs at least one placeholder and reads uids[0].
		if (uids == null || uids.length == 0) {
			return new ArrayList<Alert>(0);
		}
		final int numSolutions = uids.length;

		Connection conn = null;
		PreparedStatement stmt = null;
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		// col is only ever one of two fixed column names, which is why it can be concatenated into
		// the SQL while the uids are bound as parameters.
		String col = "AffectedSolutions";
		if(!isSolution) {
			col = "AffectedResources";
		}

		try {
			conn = getConnection(jdbcConnection);

			final StringBuilder query = new StringBuilder(1024);
			query.append("SELECT * FROM " + "SAFAUTOVERIFYSCHEMA.AutoVerifyOpenAlertsView" + " WHERE (" + col + " LIKE ? ");

			// Emits one extra "OR col LIKE ?" per uid after the first, so three uids give three
			// placeholders. The binding loop below must fill exactly that many.
			for (int i = 1; i < numSolutions; i++) {
				query.append(new StringBuilder(" OR " + col + " LIKE ?").toString());
			}

			query.append(")");

			//Now we need to add in that the alert has a TIMEOUT of 0;
			query.append("  AND " + "AlertTimeoutMins" + " = 0");

			stmt = conn.prepareStatement(query.toString());
			// Each uid becomes a pattern of the form "%uid,%", so it only matches where the uid is
			// followed by a comma inside the comma-separated column; "S1" gives "%S1,%". JDBC
			// parameters are 1-based, hence i + 1.
			stmt.setString(1, "%" + SharedUtils.trimUtil(uids[0]) + ",%");
			for (int i = 1; i < numSolutions; i++) {
				stmt.setString(i + 1, "%" + SharedUtils.trimUtil(uids[i]) + ",%");
			}

			stmt.executeQuery();
			checkForWarnings(conn);

			ResultSet rs = stmt.getResultSet();

			alerts = getAlertsFromResultSet(rs, null, null);

			rs.close();
			stmt.close();
			conn.close();

		} catch (SQLException e1) {
			LogFactory.getLogger().log(900, 100, CLAS, "getOpenAutoVerifiableAlertsFor", IpdResources.get().getString("alertExecuteError", new String[]{""+e1.getErrorCode()}));
			closeStatementAndConnection(stmt, conn);
		}
		return alerts;
	}

	/**
	 * @return ArrayList<Alert> all open auto-verifiable alerts with a timeout of 0
	 */
	public static ArrayList<Alert> getAllOpenAutoVerifiableAlerts() {
		if(!driverLoaded()) {
			LogFactory.getLogger().log(900, 200, CLAS, "getOpenAutoVerifiableAlertsFor", IpdResources.get().getString("db2JDBCLoadFailed"));
			return new ArrayList<Alert>(0);
		}

		Connection conn = null;
		Statement stmt = null;
		ArrayList<Alert> alerts = new ArrayList<Alert>();

		try {
			conn = getConnection(jdbcConnection);
			// A plain Statement is enough because this query takes no input values.
			stmt = conn.createStatement();

			final String query = "SELECT * FROM " + "SAFAUTOVERIFYSCHEMA.AutoVerifyOpenAlertsView" + " WHERE " + "AlertTimeoutMins" + " = 0";

			stmt.executeQuery(query);
			checkForWarnings(conn);

			ResultSet rs = stmt.getResultSet();

			alerts = getAlertsFromResultSet(rs, null, null);

			rs.close();
			stmt.close();
			conn.close();

		} catch (SQLException e1) {
			LogFactory.getLogger().log(900, 100, CLAS, "getOpenAutoVerifiableAlertsFor", IpdResources.get().getString("alertExecuteError", new String[]{""+e1.getErrorCode()}));
			closeStatementAndConnection(stmt, conn);
		}
		return alerts;
	}

	/**
	 * Update the autoverify(ability) for a particular catalog and action directive name.  The information is derived from the list of
	 * ScriptMetaData.  
	 * 
	 * @param catalog the symptom catalog that the ScriptMetaData belong to
	 * @param metaData the ScriptMetaData 
	 */
	public static void updateAutoVerifiable(String catalog, ArrayList<ScriptMetaData> metaData) {

		if(!driverLoaded()) {
			LogFactory.getLogger().log(900, 200, CLAS, "updateAutoVerifiable", IpdResources.get().getString("db2JDBCLoadFailed"));
			return;
		}
		if(metaData == null||metaData.isEmpty()||catalog == null) {
			return;
		}

		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = getConnection(jdbcConnection);

			final StringBuilder query = new StringBuilder(1024);

			for(ScriptMetaData md : metaData) {
				// Only auto-verifiable entries get a row; others are skipped, not removed.
				if(md.isAutoVerifiable()) {

					final String actionDirective = md.getName();

					query.append("INSERT INTO " + "SAFAUTOVERIFYSCHEMA.AutoVerifyTable");
					query.append("(" + "SymptomCatalog" + "," + "SymptomActionDirective" +") VALUES");
					query.append(" (");
					query.append("?, ?)");
					stmt = conn.prepareStatement(query.toString());
					stmt.setString(1, catalog);
					stmt.setString(2, actionDirective);
					stmt.executeUpdate();
					checkForWarnings(conn);
					stmt.close();
					// Clear the buffer so the next INSERT is built fresh instead of being appended
					// to the previous one.
					query.setLength(0);
				}
			}
			// The last statement is already closed at this point; this call is what releases the
			// connection.
			closeStatementAndConnection(stmt, conn);
		} catch (SQLException e1) {
			LogFactory.getLogger().log(900, 100, CLAS, "updateAutoVerifiable", IpdResources.get().getString("alertExecuteError", new String[]{""+e1.getErrorCode()}));
			LogFactory.getLogger().exception(CLAS, "updateAutoVerifiable", e1);
			closeStatementAndConnection(stmt, conn);
		} catch (Throwable e) {
			LogFactory.getLogger().exception(CLAS, "updateAutoVerifiable", e);
			closeStatementAndConnection(stmt, conn);
		}
	}

	/**
	 * Flags the database for recreation, shuts it down and archives its files.
	 */
	public static void dropDerbyDatabase() {
		//flag the database to be recreated
		setDatabaseRecreateNeeded(true);
		//shut the database down before its files are archived
		if(!shutdown) {
			shutdownDerby();
		}
		// The name is appended directly, so the path is only right when the doc root ends in a
		// separator.
		final File databaseDirectory = new File(ServerUtils.getDocRoot() + "SAF_ALERTS");
		if(databaseDirectory.exists()) {
			archiveDatabaseAndAlertFiles(databaseDirectory);
		}
	}

	public static boolean isDatabaseRecreateNeeded() {
		return databaseRecreateNeeded;
	}

	public static void setDatabaseRecreateNeeded(boolean databaseNeedRecreate) {
		databaseRecreateNeeded = databaseNeedRecreate;
	}

	public static void resetShutdownFlag() {
		// Clearing this lets dropDerbyDatabase shut the database down again on a later call.
		shutdown = false;
		// Also restarts the count of consecutive connection failures.
		connectionFailureCounter = 0;  //new database, earlier connection failures no longer count
	}

}
