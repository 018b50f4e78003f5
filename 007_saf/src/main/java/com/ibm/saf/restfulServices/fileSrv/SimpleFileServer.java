package com.ibm.saf.restfulServices.fileSrv;

import com.ibm.saf.coreTasks.CoreTasksResources;
import com.ibm.saf.restfulCore.BaseRestfulTask;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.FileService;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;

 /**
 * The SimpleFileServer is a basic document server service.
 * If a guest connection has access to the service, and the
 * correct file name, it will send the file contents.
 * This service will send the file in raw form.
 */
public class SimpleFileServer extends BaseRestfulTask {
	
	private static final boolean debug = false;
	private static final String CLAS = SimpleFileServer.class.getCanonicalName();

	// Licensing Constants
	private static final String copyright0 = "Licensed Materials - Property of Example Corp";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright Example Corp 2006  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	// This is the time value for one day
	private static final long ONE_DAY = 86400000;
	
	private static Properties mimeTypes = null;
	private static synchronized void initMimeTypes()
	{
		// Callers check the field without locking, so it is checked again under the class lock to
		// load the table only once. If loading fails, it stays null and the next call tries again.
		if (mimeTypes != null)
		{
			return;
		}
		
		try
		{
			Properties prop = new Properties();
			// Loads the resource from this class's package. Its keys include the leading dot, for
			// example ".pdf".
			InputStream in = new SimpleFileServer().getClass().getResourceAsStream("mimeTypes.properties");
			prop.load(in);
			in.close();
			mimeTypes = prop;
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "initMimeTypes", e);
			
		}
	}
	
	/**
	 * Creates the file server.
	 */
	public SimpleFileServer () 
	{
		super();
	}
	
	/**
	 * This is normally overridden by a custom processor.  This method will
	 * always return the authentication as ok.
	 * @return boolean true, one can be sure the server login was ok.
	 */
	@Override
	public boolean login(AgentCredential credentials) 
	{
		// by default this will always return true.
		return true;
	}
	
	/**
	 * This will verify the configuration of this processor.
	 *
	 * @param hashKeys the configuration keys
	 * @return boolean true if the configuration is ok.
	 */
	public boolean configurationValid(Hashtable hashKeys) 
	{
		// normally this processor will have no configuration paramaters
		return true;
	}
	
	/**
	 * This is the default execution for this processor.
	 * This allows one to send UDP file data.
	 *
	 * @param LUID the logical unit identifier
	 * @param action the action to be performed on the logical unit
	 * @param hashKeys the stored key values used to process the action on the logical unit
	 * @return String the result to be sent back on the request
	 */
	@Override
	public String execute(String LUID, String action, Hashtable hashKeys) 
	{
		try
		{
			String result = null;
			
			// Ensure the requested action is the only supported one, "get"
			if (!action.equalsIgnoreCase("get"))
			{
				setResponseMimeType("text/html");
				getResponseStatus().setValidated(false);
				String msg = CoreTasksResources.get().getString("commonInvalidArgument", new String[] {"action "+action}, getTaskContext().getClientLocale());
				getResponseStatus().setValidatedText( msg );
				result = "<html>"+escapeHtml(msg)+"</html>";
			}
			
			// Check if the LUID corresponds to a servable file
			else if ( LUID==null || LUID.equals("/"))
			{
				setResponseMimeType("text/html");
				getResponseStatus().setValidated(false);
				String msg = CoreTasksResources.get().getString("udpFileNotFound", getTaskContext().getClientLocale());
				getResponseStatus().setValidatedText( msg );
				result = "<html>"+msg+"</html>";
			}
			
			// We'll keep the LUID in its own variable, because we might modify this variable.
			
			else
			{		
				String LUID2 = LUID;
				
				// Get the actual name of the desired file
				LUID2 = LUID2.substring(0, LUID2.lastIndexOf('/'));
				
				// Get the information about this file. Note that it may not be found!
				FileService.PublishInfo info = FileService.getInstance().getInfo(LUID2);
				
				if (info == null || info.getUrl()==null)
				{
					setResponseMimeType("text/html");
					getResponseStatus().setValidated(false);
					String msg = CoreTasksResources.get().getString("udpFileNotFound", getTaskContext().getClientLocale());
					getResponseStatus().setValidatedText( msg );
					result = "<html>"+msg+" "+escapeHtml(LUID2)+"</html>";
				}
				else
				{
					// If this file requires our agent to authenticate,
					// then we need to ensure we can login
					if (info.getRequiresAuth())
					{
						// This calls the base class login, not the override above that always
						// returns true, so files marked as requiring authentication are checked
						// against the agent credential.
						if (super.login(getTaskContext().getAgentCredential()) != true)
						{
							getResponseStatus().setAuthenticated(false);
							// Returning here comes before the delete-on-download step, so a failed
							// login never removes the file from the service.
							return null;
						}
					}
				
					// If this file is deleted on download, then go ahead and delete it!
					if (info.getDeleteOnDownload())
					{
						// The file is unregistered before its URL is opened. The info already
						// holds the URL, so this download can still go ahead, but a later request
						// for the same name gets "not found", even if opening fails below.
						FileService.getInstance().removeFile(LUID2);
					}
				
					// Ok, can we perform this action?
					try
					{
						URL url = info.getUrl();
						URLConnection conn = url.openConnection();
					
						if (conn == null)
						{
							// File doesn't exist - return error
							setResponseMimeType("text/html");
							getResponseStatus().setValidated(false);
							String msg = CoreTasksResources.get().getString("udpFileNotFound", getTaskContext().getClientLocale());
							getResponseStatus().setValidatedText( msg );
							return "<html>"+msg+" "+url.getPath()+"</html>";
						}
					}
					catch (Exception e)
					{
						LogFactory.getLogger().exception(CLAS, "execute", e);
						setResponseMimeType("text/html");
						getResponseStatus().setValidated(false);
						String msg = CoreTasksResources.get().getString("udpFileNotFound", getTaskContext().getClientLocale());
						getResponseStatus().setValidatedText( msg );
						return "<html>"+msg+"</html>";
					}
					
					// Send the necessary result data
					URL url = info.getUrl();
					setResponseMimeType(determineMimeType(url.getPath()));
					setResponseExpiration(determineCacheTime(info));
					
					// The response body comes from the attached file, so the returned result is
					// null.
					attachFile(url);
					
					// Return a null result.
					result = null;
				}
			}
			
			// Successfully executed
			
			return result;
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "execute", e);
			setResponseMimeType("text/html");
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(e.getMessage());
			return "<html><pre>"+escapeHtml(e.getMessage())+"</pre></html>";
		}
	}
	
	/**
	 * Encodes text for inclusion in an HTML response.
	 *
	 * @param text the plain text
	 * @return the HTML-encoded text
	 */
	private static String escapeHtml(String text)
	{
		// A null text becomes the string "null", so a null exception message still produces a
		// response body.
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Determine how long this file should be cached
	 *
	 * @param info the publication information source
	 * @return the cached age in milliseconds
	 */
	public static long determineCacheTime(FileService.PublishInfo info)
	{
		if (info == null)
		{
			// Zero milliseconds is the expiration used when there is no publication info.
			return 0;
		}
		return info.getCacheTime();
	}
	
	/**
	 * Determine the mime type
	 *
	 * @param name the name of the entity to be served
	 */
	public static String determineMimeType(String name)
	{
		if (mimeTypes == null)
		{
			initMimeTypes();
		}
		
		String mimeType = "unknown/unknown";
		// get the extension from the name
		int i;
		i = name.lastIndexOf(".");
		// A name with no dot, or one ending in a dot such as "file.", keeps "unknown/unknown".
		if ((i != -1) && (i != name.length()-1))
		{
			// Keeps the dot, so "report.pdf" looks up ".pdf" to match the keys in the table.
			name = name.substring(i);
			mimeType = mimeTypes.getProperty(name);
			if (mimeType == null)
			{
				mimeType = "unknown/unknown";
			}
		}
		
		return mimeType;
	}
}
