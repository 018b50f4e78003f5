package com.ibm.saf.ipd;

import com.ibm.saf.server.external.LogFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;

/**Insert a message into DB2 for later correlation and troubleshooting.
 */
public class IPDStore 
{
	private static final String CLAS = IPDStore.class.getName(); //not to be translated
	/**
	 * Passed to getConnection by every public query. Each call opens its own connection and closes
	 * it before returning.
	 */
	protected static String jdbcConnection;

	/**Whether the JDBC driver has been loaded. */
	private static boolean driverLoaded = false;
	
	/**Retrieve the localized text contained in a specific field in the database based on search criteria of SymptomID and Locale for the most specific 
	 * match possible.
	 * @param colName The column name to search within to return from
	 * @param symptomId The ID of the symptom which belongs to the text searched for
	 * @param locale The locale context of which this symptom text is rendered
	 * @return The text of the localized symptom 
	 */
	@AddLogging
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
	@AddLogging
	public static ArrayList<String> getRepresentedLocales() 
	{
		// -1 means no SymptomID filter, so locales of all symptoms are listed.
		ArrayList<String> locales = getRepresentedLocales(-1);
	    return locales;
	}
	
	/**
	 * A negative symptomId lists locales across all symptoms; zero or more limits the list to that
	 * symptom.
	 */
	@AddLogging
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
	@AddLogging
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
	@AddLogging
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
	
	@AddLogging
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
	
	@AddLogging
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
	
	
	@AddLogging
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
}
