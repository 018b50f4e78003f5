package com.ibm.saf.ipd;
import com.ibm.saf.server.external.LogFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class IPDStore {
	
	private static final String	CLAS;
	protected static String		jdbcConnection;
	private static boolean		driverLoaded;

	private static int queryForExistingAlert(Alert alert, Connection conn) {
		PreparedStatement stmt = null;
		int existingAlertUid = -1;
		
		try {
			// A comma is added only while the text is under 256 characters. storeAlert applies the
			// same rule before its insert, so equal lists give equal stored text. Text ending
			// "x,y" becomes "x,y,". Both copies must change together.
			String resourcesString = Alert.getListAsString(alert.getAffectedResources(), 256);
			if (resourcesString != null && !resourcesString.endsWith(",") && resourcesString.length() < 256) {
				resourcesString += ",";
			}
			String solutionsString = Alert.getListAsString(alert.getAffectedSolutions(), 256);
			if (solutionsString != null && !solutionsString.endsWith(",") && solutionsString.length() < 256) {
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
				updateAlert(alert, conn, incrementCount);
				closeStatementAndConnection(null, conn);
				return existingAlertUid;
			} else {
				alert.setNewAlert(true);
				String resourcesString = Alert.getListAsString(alert.getAffectedResources(), 256);
				if (resourcesString != null && !resourcesString.endsWith(",") && resourcesString.length() < 256) {
					resourcesString += ",";
				}
				String solutionsString = Alert.getListAsString(alert.getAffectedSolutions(), 256);
				if (solutionsString != null && !solutionsString.endsWith(",") && solutionsString.length() < 256) {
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
	
}
