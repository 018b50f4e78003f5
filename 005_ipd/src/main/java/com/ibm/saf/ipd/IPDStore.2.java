package com.ibm.saf.ipd;
import com.ibm.saf.ipd.symptom.SymptomCatalog;
import com.ibm.saf.server.external.LogFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static helpers that create, verify and archive the IPD database and its alert files.
 */
public class IPDStore
{
   
	private static final String CLAS;
	private static boolean databaseRenamed = false;
	protected static String jdbcConnection;
	protected static boolean isDerby;
	private static final String DERBY_LOG;
	private static final String DERBY_LOG_PART;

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
	
	private static int connectionFailureCounter = 0;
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
				if (connectionFailureCounter < 100) {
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
}
