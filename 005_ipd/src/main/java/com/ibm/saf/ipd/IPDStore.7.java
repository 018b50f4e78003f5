package com.ibm.saf.ipd;

import com.ibm.saf.ipd.symptom.SymptomParser;
import com.ibm.saf.server.external.LogFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.prefs.Preferences;

/**
 *
 * This class is the facade to the DB2 Alerts store. DB2 stores a set of active alerts. Each
 * alert represents a problem that was detected and it's state.
 */

public class IPDStore  {

    private static final String CLAS;

    protected static String jdbcConnection;
    private static boolean driverLoaded;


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
            // On failure false is returned, so the caller goes on to remove the symptom as if no
            // alerts referenced it.
            closeStatementAndConnection(stmt, null);
        }
        return alertsExist;
    }

}
