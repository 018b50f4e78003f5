package com.ibm.saf.ipd;

import com.ibm.saf.ipd.symptom.ScriptMetaData;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Class interacts with the SAF_ALERTS database.
 */
public class IPDStore {

	/** connection string handed to getConnection */
	protected static String jdbcConnection;

	/**
	 * Set once the JDBC driver has been loaded; every query method checks driverLoaded() first.
	 */
	private static boolean driverLoaded = false;
	/**
	 * True after the database has been shut down; prevents a second shutdown in dropDerbyDatabase.
	 */
	private static boolean shutdown = false;
	/**
	 * Set by dropDerbyDatabase and stays set until setDatabaseRecreateNeeded(false) is called.
	 */
	private static boolean databaseRecreateNeeded = false;

	/** keeps track of how many consecutive failures we have had trying to obtain a connection */
	private static int connectionFailureCounter = 0;
	/**
	 * Class name used in log entries.
	 */
	private static final String CLAS = IPDStore.class.getSimpleName();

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
			final SQLException sqlEx = e2;
			LogFactory.getLogger().log(900, 100, CLAS, "getLocales", IpdResources.get().getString("alertExecuteError", new String[]{""+sqlEx.getErrorCode()}));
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
			final SQLException sqlEx = e;
			LogFactory.getLogger().log(900, 100, CLAS, "isActionDirectiveAutoVerifiable", IpdResources.get().getString("alertExecuteError", new String[]{""+sqlEx.getErrorCode()}));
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
			stmt.setString(1, "%" + uids[0] + ",%");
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
			final SQLException sqlEx = e1;
			LogFactory.getLogger().log(900, 100, CLAS, "getOpenAutoVerifiableAlertsFor", IpdResources.get().getString("alertExecuteError", new String[]{""+sqlEx.getErrorCode()}));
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
			final SQLException sqlEx = e1;
			LogFactory.getLogger().log(900, 100, CLAS, "getOpenAutoVerifiableAlertsFor", IpdResources.get().getString("alertExecuteError", new String[]{""+sqlEx.getErrorCode()}));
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
			final SQLException sqlEx = e1;
			LogFactory.getLogger().log(900, 100, CLAS, "updateAutoVerifiable", IpdResources.get().getString("alertExecuteError", new String[]{""+sqlEx.getErrorCode()}));
			LogFactory.getLogger().exception(CLAS, "updateAutoVerifiable", sqlEx);
			closeStatementAndConnection(stmt, conn);
		} catch (Throwable e) {
			final Throwable t = e;
			LogFactory.getLogger().exception(CLAS, "updateAutoVerifiable", t);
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
