package com.ibm.saf.ipd;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.ServerUtils;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class IPDStore {
	private static final String CLAS;
	private final static String DERBY_LOG;
	private static String jdbcDriver;
	protected static String jdbcConnection;
	protected static boolean isDerby;
	
	private static boolean driverLoaded;
	private static boolean shutdown;
	private static int retainDays;
	private static int connectionFailureCounter;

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
				SQLException sqlExc = e;
				LogFactory.getLogger().log(900, 100, CLAS, "storeAlert", IpdResources.get().getString("alertExecuteError", new String[] {sqlExc.getErrorCode() + ""} ));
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
			SQLException sqlExc = e;
			LogFactory.getLogger().log(900, 100, CLAS, "getAlert", IpdResources.get().getString("alertExecuteError", new String[] {sqlExc.getErrorCode() + ""} ));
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
		// 86400000 ms = one day
		long expiredDate = System.currentTimeMillis() - getRetainDays() * 86400000L;
		// Alerts in state 2 expire one day after their earliest occurrence, whatever getRetainDays
		// returns.
		long unopenedAlertExpiration = System.currentTimeMillis() - 86400000L;
		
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
			
			// A failure while walking the rows is logged here and the DELETE still runs; buf then
			// holds only the uids handled before the failure.
			try {
				// for each alert, delete its resources from column storage
				Alert temp = new Alert();
				
				buf = new StringBuilder();
				
				while(result.next()) {
					int uid = result.getInt(1);
					
					temp.setAlertUid(uid);
					
					// The Problem Context is removed before the alert itself is destroyed.
					temp.deleteProblemContext();
					temp.destroy();
				
					// Each uid is followed by a comma, e.g. "12,15,"; no matching rows give an
					// empty string, and null comes back only if buf was never created.
					buf.append(uid + ",");
				}
			}
			catch (SQLException e2) {
				SQLException sqlExc = e2;
				LogFactory.getLogger().log(900, 100, CLAS, "removeExpiredClosedAlerts", IpdResources.get().getString("alertExecuteError", new String[] {sqlExc.getErrorCode() + ""} ));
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
			SQLException sqlExc = e;
			LogFactory.getLogger().log(900, 100, CLAS, "removeExpiredClosedAlerts", IpdResources.get().getString("alertExecuteError", new String[] {sqlExc.getErrorCode() + ""} ));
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
					SQLException sqlExc = e2;
					LogFactory.getLogger().log(900, 100, CLAS, "getAlertsAroundTime", IpdResources.get().getString("alertExecuteError", new String[] {sqlExc.getErrorCode() + ""} ));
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
				SQLException sqlExc = e;
				LogFactory.getLogger().log(900, 100, CLAS, "getAlert", IpdResources.get().getString("alertExecuteError", new String[] {sqlExc.getErrorCode() + ""} ));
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
}
