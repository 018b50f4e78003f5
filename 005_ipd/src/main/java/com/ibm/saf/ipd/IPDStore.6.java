package com.ibm.saf.ipd;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * Holds/writes data in the Alerts database.
 */
public class IPDStore {

    private static final String CLAS = IPDStore.class.getName();

    protected static String jdbcConnection;

    private static boolean driverLoaded;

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
                String actionDirectives = rs.getString(2);
                if (actionDirectives != null) {
                    alert.setActionDirectives(actionDirectives.split(","));
                }
                alert.setSymptomCatalog(rs.getString(3));
                alert.setSeverity(rs.getInt(1));
                alert.setSymptomType(rs.getShort(5));
                alert.setTimeout(rs.getInt(4));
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
                if (rs.next()) {
                    alert.setDescription(rs.getString(2));
                    alert.setDisplayName(rs.getString(1));
                    alert.setSolution(rs.getString(3));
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
                        alert.setDescription(rs.getString(2));
                        alert.setDisplayName(rs.getString(1));
                        alert.setSolution(rs.getString(3));
                    }
                } else if (!localeStr.equals("default")) {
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
                        alert.setDescription(rs.getString(2));
                        alert.setDisplayName(rs.getString(1));
                        alert.setSolution(rs.getString(3));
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
        int numAlerts = 0;
        numAlerts = getAlertCounts(uid, isSolution, "<");
        return numAlerts;
    }

    /**
     * Method returns the count of alerts counting each solution reported -
     * where severity >= 50.  This is an alarm.
     * 
     * @param uid A list of reported solutions
     * @return Number of alert rows with solution reported
     */
    public static int getAlertAlarmCount(String[] uid, boolean isSolution) throws Exception {
        int numAlerts = 0;
        numAlerts = getAlertCounts(uid, isSolution, ">=");
        return numAlerts;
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

}
