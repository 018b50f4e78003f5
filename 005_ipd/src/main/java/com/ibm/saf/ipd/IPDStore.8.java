package com.ibm.saf.ipd;
import com.ibm.saf.server.external.LogFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static access to the SAFALERTS symptom tables. SQL errors are logged and turned into empty or -1
 * results rather than thrown.
 */
public class IPDStore {
	private static final String CLAS = IPDStore.class.getName();
	
	/**
	 * Connection target used by the public store methods for each new connection.
	 */
	protected static String jdbcConnection;
	
	private static boolean driverLoaded = false;
	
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
	            SQLException error = e;
	            LogFactory.getLogger().log(900, 100, CLAS, "getAlert", IpdResources.get().getString("alertExecuteError", 
	                    new String[] {Integer.toString(error.getErrorCode())}));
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
	            SQLException error = e;
	            LogFactory.getLogger().log(900, 100, CLAS, "deactivateSymptomIdsForCatalog", IpdResources.get().getString(
	                    "alertExecuteError", new String[] {Integer.toString(error.getErrorCode())}));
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
	            SQLException error = e;
	            LogFactory.getLogger().log(900, 100, CLAS, "queryForExistingAlert", IpdResources.get().getString(
	                    "alertExecuteError", new String[] {Integer.toString(error.getErrorCode())}));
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
	            SQLException error = e;
	            LogFactory.getLogger().log(900, 100, CLAS, "queryForExistingAlert", IpdResources.get().getString(
	                    "alertExecuteError", new String[] {Integer.toString(error.getErrorCode())}));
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
	                SQLException error = e;
	                LogFactory.getLogger().log(900, 100, CLAS, "storeAlert", IpdResources.get().getString("alertExecuteError",
	                        new String[] {Integer.toString(error.getErrorCode())}));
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
	                SQLException error = e;
	                LogFactory.getLogger().log(900, 100, CLAS, "storeAlert", IpdResources.get().getString("alertExecuteError",
	                        new String[] {Integer.toString(error.getErrorCode())}));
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
	            if (description.length() > 1024) description = description.substring(0, 1024);

	            if (name == null) name = "";
	            if (name.length() > 128) name = name.substring(0, 128);
	            if (solution == null) solution = "";
	            if (solution.length() > 32672) solution = solution.substring(0, 32672);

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
	            SQLException error = e;
	            LogFactory.getLogger().log(900, 100, CLAS, "storeAlert", IpdResources.get().getString("alertExecuteError",
	                    new String[] {Integer.toString(error.getErrorCode())}));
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
}
