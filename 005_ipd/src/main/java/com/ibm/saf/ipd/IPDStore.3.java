package com.ibm.saf.ipd;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.VersionManager;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static helpers that create, upgrade and query the alert database over JDBC. Schemas and views
 * must be created in dependency order.
 */
public class IPDStore {
    private final static String CLAS = IPDStore.class.getName();


    protected static String jdbcConnection;

    private static boolean driverLoaded;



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
}
