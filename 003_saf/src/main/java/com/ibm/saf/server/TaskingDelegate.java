/*
 * Resolves a client's JSON request to a task class, authenticates it, runs it and packs the
 * outcome into a JSON response whose header carries the status on every return path.
 * processRequest drives the whole flow. It reads the request header, copies the request data into
 * a table, derives the client locale and maps the command key to a class name through
 * determineClass. It then loads and instantiates the task, builds its context with getTaskContext,
 * checks configuration and login, and calls executeTask. The instance fields hold per-request
 * state that processRequest sets and the helper methods read, so those helpers depend on it
 * running first, while the two static tables cache key-to-class-name mappings and loaded classes
 * across all instances.
 */
package com.ibm.saf.server;

import com.ibm.saf.coreTasks.IRuntimeTask;
import com.ibm.saf.coreTasks.ITask;
import com.ibm.saf.coreTasks.TaskContext;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.SafPlugin;
import com.ibm.saf.server.util.ServerStatus;
import com.ibm.saf.server.util.ServerUtils;

import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * The TaskingDelegate class is responsible for handling standard
 * SAF tasking.
 *
 */
public class TaskingDelegate implements IDelegate
{        

	/** Private reference to fully qualified classname. 
	 * 
	 * 
	 */
	private static final String CLAS = com.ibm.saf.server.TaskingDelegate.class.getCanonicalName();
    
	/** The command. */
	protected ConsoleAgentConnection.Command command = null;

	/** The status. */
	protected ServerStatus status = null;

	/** The parent. */
	protected ConsoleAgentConnection parent = null;
	
	/** The quick ref. */
	protected static Hashtable<String, String> quickRef = null;
    
	/** The quick ref class. */
	protected static Hashtable<String, Class> quickRefClass = new Hashtable<String, Class>();

	/** The user. */
	protected String sUser = "";
    
	/** The client locale. */
	protected Locale localeClient = Locale.getDefault();       
	
	/** The worker. */
	protected WorkerThread worker = null;
	
	/** The data. */
	protected Hashtable<String, String> data = null;

	/** The copyrights. */
	private static final String 
        copyright0 = "Licensed Materials - Property of Example Corp",
        copyright1 = "5724-S81 ",
        copyright2 = "(C) Copyright Example Corporation 2005, 2006  All Rights Reserved.",
        copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";


	/**
	 * The process request method is used by the ConsoleAgentConnection 
	 * to delegate specific request logic based on the client request
	 * command.
	 * The process request method will return a JSONObject that
	 * should be sent back to the client.
	 *
	 * @param parent the parent
	 * @param status The ServerStatus instance the delegate will use
	 * to return info about the requests status.
	 * 
	 * @return the jSON object
	 * 
	 * @throws Exception the exception
	 */
	public JSONObject processRequest( ConsoleAgentConnection parent, ServerStatus status) throws Exception
	{    		
		try
		{             	
			// The cast requires the calling thread to be a WorkerThread; on any other thread it
			// throws, and the generic Throwable handler below reports the failure.
			worker = (WorkerThread) Thread.currentThread();

			command = parent.getRequestCommand();
			this.status = status;
			this.parent = parent;
			    
			// A request without a command, a JSON body or a comIbmSafRequestHeader object is
			// rejected with executed=false, since every later step reads that header.
			if( command == null || command.json == null || command.json.optJSONObject("comIbmSafRequestHeader") == null)
			{
				status.setExecuted(false);
				status.setExecutedText("corrupted data detected in TaskingDelegate");
				JSONObject jResponse = new JSONObject();
				JSONObject jHeader = new JSONObject();
				jResponse.put("comIbmSafResponseHeader", jHeader);
				jHeader.put("status", status.toJSON() );
				return jResponse;
			}
			
			JSONObject jRequestHeader = command.json.optJSONObject("comIbmSafRequestHeader");
	    	// Besides returning the table, this call stores it in the data field, which
	    	// executeTask later hands to the task; the local variable and the field refer to the
	    	// same table.
	    	Hashtable data = genHashtableFromJSON(command.json, true);
	    	
	    	// The header's locale wins; only when the header has no locale value does the locale
	    	// of the underlying request apply.
	    	String sLocale = jRequestHeader.optString("locale", null);
	    	if( sLocale == null)
	    	{
	    		sLocale = command.request.getLocale();
	    	}	    	
	    	
	    	if( sLocale != null)
	    	{
	    		// Hyphens become underscores so both forms split alike: "en-US" yields
	    		// Locale("en","US") and "fr" yields Locale("fr"), tokens after the country are
	    		// ignored, and an empty string leaves the server default locale in place.
	    		sLocale = sLocale.replace("-", "_");		    	
	    		StringTokenizer st = new StringTokenizer(sLocale,"_");
	    		if( st.hasMoreTokens())
	    		{
	    			String sLang = st.nextToken();
	    			if( st.hasMoreTokens())
	    			{
	    				String sCountry = st.nextToken();
	    				localeClient = new Locale(sLang,sCountry);
	    			}
	    			else
	    			{
	    				localeClient = new Locale(sLang);	    				
	    			}
	    		}
	    	}		    

	    	// A null class name means no plugin maps the command key; client access is still
	    	// checked first, so a locked-out client gets the lockout message rather than the
	    	// unsupported-page one.
	    	String sClass = determineClass();    		    	    	
			//see if we can pull out the client IP
			String sIP = jRequestHeader.optString("ipaddr");									

	    	if( sClass == null)
	    	{	    		
				// For unmapped keys a lockout is written to both the logger and the audit log,
				// whereas the same check for mapped keys below writes only to the logger.
				if( parent.verifyClientAccess() == false )
				{
					LogFactory.getLogger().log(900, 300, CLAS, "processRequest", ServerResources.get().getString("saCaExileClientAccess", new String[] { sIP }) );
					ServerUtils.getAuditLog().log(ServerResources.get().getString("saCaExileClientAccess", new String[] { sIP }));
					String message = ServerResources.get().getString("caLockedOut", localeClient);
					status.setValidated(false);
					status.setValidatedText(message);
					JSONObject jResponse = new JSONObject();
					JSONObject jHeader = new JSONObject();
					jResponse.put("comIbmSafResponseHeader", jHeader);
					jHeader.put("status", status.toJSON() );
					return jResponse;
				}

				// An unmapped key is audited with the client IP and key, and the connection is
				// warned with WARN_BAD_URI before the not-supported response is returned.
				ServerUtils.getAuditLog().log(ServerResources.get().getString("saCaBadCmdIssued", new String[] { sIP, command.sKey }));
				LogFactory.getLogger().log(900, 300, CLAS, "processRequest", ServerResources.get().getString("saCaBadCmdIssued", new String[] { sIP, command.sKey }));
				parent.warnClient(command.sUri, HttpServerConnection.WARN_BAD_URI);
		        String message = ServerResources.get().getString("caPageNotSupported", localeClient);                
				status.setValidated(false);
				status.setValidatedText(message);
				JSONObject jResponse = new JSONObject();
				JSONObject jHeader = new JSONObject();
				jResponse.put("comIbmSafResponseHeader", jHeader);
				jHeader.put("status", status.toJSON() );
				return jResponse;
	    	}
	    	if( parent.verifyClientAccess() == false )
			{
				LogFactory.getLogger().log(900, 300, CLAS, "processRequest", ServerResources.get().getString("saCaExileClientAccess", new String[] { sIP }) );
				String message = ServerResources.get().getString("caLockedOut", localeClient);
				status.setValidated(false);
				status.setValidatedText(message);
				JSONObject jResponse = new JSONObject();
				JSONObject jHeader = new JSONObject();
				jResponse.put("comIbmSafResponseHeader", jHeader);
				jHeader.put("status", status.toJSON() );
				return jResponse;
			}
			// The plugin timer starts only after access is granted; each later exit records
			// pluginStopTime, as do both exception handlers when a connection is present.
			parent.getTracking().put("pluginStartTime", System.currentTimeMillis());
			ITask remoteCmd = null;			
			command.sClass = sClass;
			// Loaded classes are cached by name in the shared quickRefClass table, so
			// Class.forName runs with the extender's class loader only the first time a task class
			// is seen; a fresh task instance is still created for every request.
			Class c = quickRefClass.get(sClass);
			if( c == null )
			{
				c = Class.forName(sClass, true, ClasspathExtender.getClassLoader());
				quickRefClass.put(sClass, c);
			}
			// A loaded class that is not an ITask fails this cast and goes to the generic handler,
			// while a missing class lands in the ClassNotFoundException handler as an unsupported
			// page.
			remoteCmd = (ITask) c.newInstance();
			if( LogFactory.getLogger().isFineEnabled())
			{
				LogFactory.getLogger().log(500, 100, CLAS, "processRequest", ServerResources.get().getString("caStartingCmd", new String[] { command.sClass } ));
			}
			
			// The context is attached before configurationValid, login and execute are called, so
			// each of those task calls runs with it in place.
			TaskContext taskContext = getTaskContext();
			remoteCmd.setTaskContext(taskContext);
			
			// A task that rejects the request data ends the request with validated=false and the
			// configuration message audited, and no login is attempted.
			if( remoteCmd.configurationValid(data) == false )
			{
				parent.getTracking().put("pluginStopTime", System.currentTimeMillis());
				String message = ServerResources.get().getString("caInvalidConfiguration", localeClient);
				ServerUtils.getAuditLog().log( message );
				status.setValidated(false);
				status.setValidatedText(message);
				JSONObject jResponse = new JSONObject();
				JSONObject jHeader = new JSONObject();
				jResponse.put("comIbmSafResponseHeader", jHeader);
				jHeader.put("status", status.toJSON() );
				return jResponse;
			}
			status.setValidated(true);			
			// Two candidate credentials are built: the user and pass from the JSON header, falling
			// back to the decrypted Base64 encryptedPass when pass is missing or empty, and then
			// the username and password of the underlying request.
			sUser = jRequestHeader.optString("user");
			String sPass = jRequestHeader.optString("pass");
			if( sPass == null || sPass.equals("") )
			{
				sPass = jRequestHeader.optString("encryptedPass", null);
				if( sPass != null )
				{
					//decrypt the password before continuing
					sPass = SharedUtils.decryptPassBase64(sPass);
				}
			}
			
			AgentCredential[] creds = new AgentCredential[2];
			creds[0] = new AgentCredential( sUser, sPass );
			// sUser is overwritten here with the request's username, so after a failed login the
			// audit entry names that user rather than the header user.
			sUser = command.request.getUsername();
			sPass = command.request.getPassword();
			creds[1] = new AgentCredential(sUser, sPass);

			if( (worker != null) && (remoteCmd != null) )
			{
				worker.setTrackingInfo("taskingDelegate", "login[" + sClass + "]");
			}
			boolean login = false;
			for( int i = 0; i < creds.length; i++ )
			{
				AgentCredential cred = creds[i];					
				// A candidate with both user ID and password empty is skipped unless it is the
				// last one, so at least the request credential is tried; for example, an empty
				// header user and password go straight to the request credential, and a header
				// credential that fails login also falls through to it.
				if( cred.getUserID().equals("") && cred.getPassword().equals("") && (i < creds.length - 1) )
				{
					continue;
				}
				taskContext.setAgentCredential(cred);
				if( LogFactory.getLogger().isFineEnabled())
				{
					LogFactory.getLogger().log(500, 100, CLAS, "processRequest", ServerResources.get().getString("caClientUser", new String[] { cred.getUserID()}) );
				}
				// The credential is set on the task context just before login so the context
				// matches the credential being tested; the first successful login ends the loop
				// and keeps that user for the audit entry in executeTask.
				login = remoteCmd.login(cred);
				if( login ) 
				{
					sUser = cred.getUserID();
					sPass = cred.getPassword();
					break;
				}
			}
			// When no candidate logs in, the client is warned with WARN_BAD_UID_PASS and the
			// response carries authenticated=false.
			if( !login )
			{
				parent.getTracking().put("pluginStopTime", System.currentTimeMillis());
				parent.warnClient(command.sUri, HttpServerConnection.WARN_BAD_UID_PASS);
				String message = ServerResources.get().getString("commonInvalidUserPassword", localeClient);
				ServerUtils.getAuditLog().log(message + " userId[" + sUser + "]");
				status.setAuthenticated(false);
				status.setAuthenticatedText(message);
				JSONObject jResponse = new JSONObject();
				JSONObject jHeader = new JSONObject();
				jResponse.put("comIbmSafResponseHeader", jHeader);
				jHeader.put("status", status.toJSON() );
				return jResponse;
			}
			else
			{
				status.setAuthenticated(true);
			}
			
			// The same status object is handed to the task, and because the header status is
			// serialized only after executeTask returns, changes made to it during execution reach
			// the client.
			remoteCmd.setResponseStatus(status);

			//execute the task
			String sResult = executeTask(remoteCmd, status);

			JSONObject jResponse = new JSONObject();
			JSONObject jHeader = new JSONObject();
			jResponse.put("comIbmSafResponseHeader", jHeader);
			jHeader.put("status", status.toJSON() );
									                            
			// An attached file URL takes precedence and any string result is then dropped;
			// otherwise the result is added only when it is non-null and non-empty.
			URL url = remoteCmd.getAttachedFile();
			if( url != null )
			{
				jResponse.put("comIbmSafResponseAttachedFile", url.toExternalForm());
			}
			else if( sResult != null && !sResult.equals("") )
			{
				//add the result to the JSON Response for transport back to the client
				jResponse.put("comIbmSafResponseData", sResult);
			}

			// Encoding, cookies, MIME type and expiration are read from the task after execution,
			// so values set while it ran are the ones reported.
			jHeader.put("encoding", remoteCmd.getResponseEncoding());
			jHeader.put("cookies", remoteCmd.getTaskContext().getCookies() );
			jHeader.put("mime-type", remoteCmd.getResponseMimeType());		
			jHeader.put("expires", remoteCmd.getResponseExpiration());
									
			parent.getTracking().put("pluginStopTime", System.currentTimeMillis());
			return jResponse;
		}
		catch( ClassNotFoundException cnfe )
		{
			if( parent != null )
				parent.getTracking().put("pluginStopTime", System.currentTimeMillis());
			LogFactory.getLogger().exception(CLAS, "processRequest", cnfe );
			// A task class that cannot be loaded is reported the same way as an unmapped command
			// key, as an unsupported page with validated=false.
			String message = ServerResources.get().getString("caPageNotSupported", localeClient);	            
			status.setValidated(false);
			status.setValidatedText(message);
			JSONObject jResponse = new JSONObject();
			JSONObject jHeader = new JSONObject();
			jResponse.put("comIbmSafResponseHeader", jHeader);
			jHeader.put("status", status.toJSON() );
			return jResponse;
		}				
		catch (Throwable e) 
		{
		    // Any other failure, including one thrown by the task's execute after executeTask set
		    // executed=true, is reported with executed=false and the exception message, or its
		    // simple class name when the message is null.
		    if( parent != null )
		        parent.getTracking().put("pluginStopTime", System.currentTimeMillis());
			LogFactory.getLogger().exception(CLAS, "processRequest", e );			
	        String sMessage = e.getMessage();
	        status.setExecuted(false);
	        status.setExecutedText( sMessage != null ? sMessage : e.getClass().getSimpleName() );
			JSONObject jResponse = new JSONObject();
			JSONObject jHeader = new JSONObject();
			jResponse.put("comIbmSafResponseHeader", jHeader);
			jHeader.put("status", status.toJSON() );
			return jResponse;
		}		
	}

	
	/**
	 * The determine class method is responsible for determining the correct task
	 * to be executed given the command key of the request command.
	 *
	 * @return the task class name, or <code>null</code> when the command key is not mapped.
	 * 
	 * @throws Exception the exception
	 */
	protected String determineClass() throws Exception
	{
		// quickRef is built once from the task mappings of each plugin whose type is not RESTFUL
		// and then shared by all delegates; it is assigned only after the table is filled.
		if( quickRef == null )
		{
			Hashtable<String, String> table = new Hashtable<String, String>();
			synchronized (table) 
			{
				List plugins = ServerUtils.getPlugins();
				for( Iterator i = plugins.iterator(); i.hasNext(); )
		        {
		            SafPlugin plugin = (SafPlugin)i.next();
		            // Restful plugins contribute no task mappings.
		            if( plugin.getType() == SafPlugin.RESTFUL )
		            {
		                continue;
		            }
		            Map taskMap = plugin.getTaskMappings();	            	            
	                if( taskMap != null )
	                {
	                	// When two plugins map the same command key, the plugin later in the list
	                	// wins because putAll overwrites earlier entries.
	                	table.putAll(taskMap);
	                }
		        }

			}
			quickRef = table;
		}
		// Returns null for a key absent from all mappings, which processRequest treats as an
		// unsupported command.
		return quickRef.get(command.sKey);		
	}

	/**
	 * The execute task method is responsible for invoking the task.  It marks
	 * the status object as executed before running the task.
	 *
	 * @param remoteCmd the remote cmd
	 * @param status the status
	 * 
	 * @return the string
	 * 
	 * @throws Exception the exception
	 */
	protected String executeTask(ITask remoteCmd, ServerStatus status) throws Exception
	{
		// When called from processRequest, sUser at this point holds the user whose login
		// succeeded.
		ServerUtils.getAuditLog().log(ServerResources.get().getString("saAuditNewRequest", new String[] {sUser, remoteCmd.getClass().getCanonicalName()}));
        if( (worker != null) && (remoteCmd != null) )
        {
        	worker.setTrackingInfo("taskingDelegate", "execute[" + remoteCmd.getClass().getCanonicalName() + "]");
        }		
		// Executed is set before the task runs, so it stays true if execute returns normally; if
		// execute throws, processRequest's Throwable handler resets it to false.
		status.setExecuted(true);					
	    // The task must also implement IRuntimeTask, and it receives the data field filled by
	    // genHashtableFromJSON rather than a table passed in.
	    return ((IRuntimeTask)remoteCmd).execute(data);	    
	}

	/**
	 * Gets the task context.
	 *
	 * @return the task context
	 */
	protected TaskContext getTaskContext()
	{
		// Reads the header of the current command, so this must run after processRequest has set
		// command, parent and localeClient.
		JSONObject jRequestHeader = command.json.optJSONObject("comIbmSafRequestHeader");
				
		TaskContext taskContext = new TaskContext();
		taskContext.setClientLocale(localeClient);
		taskContext.setCookies(parent.getRequest().getCookies());
		taskContext.setInvokingURI(command.sUri);
		// A missing hostname or ipaddr becomes an empty string through optString, while a missing
		// clientVersion is passed on as null.
		taskContext.setClientHostname(jRequestHeader.optString("hostname"));
		taskContext.setClientIPAddress(jRequestHeader.optString("ipaddr"));
		taskContext.setClientVersion(jRequestHeader.optString("clientVersion", null));
		taskContext.setSocket(parent.socket);
		taskContext.setServerPort(new Integer(ServerUtils.getPort(null)));
		
		return taskContext;
	}
	
	/**
	 * Gen hashtable from json.
	 *
	 * @param source the source
	 * @param useCache the use cache
	 * 
	 * @return the hashtable
	 * 
	 * @throws Exception the exception
	 */
	protected Hashtable<String, String> genHashtableFromJSON( JSONObject source, boolean useCache ) throws Exception
	{
		// With useCache set, a table already stored in the data field is returned as is and the
		// source JSON is not read.
		if( useCache && (data != null) )
		{
			return data;
		}
		else
		{
			Hashtable<String, String> data = new Hashtable<String, String>();
			JSONObject srcData = source.optJSONObject("comIbmSafRequestData");
			if( srcData != null )
			{
				Iterator keys = srcData.keys();
				while( keys.hasNext() )
				{
					String key = (String)keys.next();
					// Each value under comIbmSafRequestData is converted to its string form, so
					// numbers and nested objects reach the task as text.
					data.put(key, srcData.optString(key, ""));
				}
				this.data = data;
				return data;
			}
			// A request without comIbmSafRequestData still yields and stores an empty table, so
			// the task receives a non-null map.
			this.data = data;
			return data;
		}
		
	}

}
