package com.ibm.saf.ipd;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;

public class IPDStore {

	private static final String CLAS;

	protected static String jdbcConnection;

	private static boolean driverLoaded;

	private static int retainDays;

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
			Alert alert = (Alert) alerts.get(i);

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

}
