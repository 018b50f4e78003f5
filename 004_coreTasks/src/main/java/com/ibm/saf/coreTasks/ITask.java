package com.ibm.saf.coreTasks;

import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.util.IStatus;

import java.net.URL;
import java.util.Hashtable;

/**
 * This is the contract for every task. It holds the systemInfo key names, response metadata
 * (encoding, MIME type, expiration, status), the task context and an attached file URL.
 */
public interface ITask
{
	//===================================================================
	// Keys to systemInfo information...
	//===================================================================
	public static final String HOSTNAME = "hostname";
	public static final String IP = "ipaddr";
	public static final String COOKIES = "cookies";
	public static final String LOCALE_KEY = "locale";
	public static final String USER_KEY = "user";
	public static final String PASS_KEY = "pass";
	public static final String ENCPASS_KEY = "encryptedPass";
	/**
	 * Look up entries through this constant, because its key string differs from its name.
	 */
	public static final String CREDENTIAL_KEY = "redential";
	public final static String CLIENT_VERSION_KEY = "clientVersion";
	public final static String CLIENT_TYPE_KEY = "clientType";
	 /** mime type for XML. */
    public static final String XML_MIME_TYPE = "application/xml";
    /** mime type for JSON. */
    public static final String JSON_MIME_TYPE = "application/json";
    
	public static final String DATA_FORMAT = "dataFormat";
	public static final String SCRIPTS_FOLDER="scripts";
	
	/** Checks if the configuration for the implementing task is valid. */
	public boolean configurationValid(Hashtable xml);

	/** Checks login details for the implementing task. */
	public boolean login(AgentCredential credential);

	/** Gets the output content encoding. */
	public String getResponseEncoding();

	public void setResponseEncoding(String encoding);

	/** Gets the output mime type of the task. */
	public String getResponseMimeType();

	/**
	 * XML_MIME_TYPE and JSON_MIME_TYPE are the MIME values this interface defines for output.
	 */
	public void setResponseMimeType(String mime);

	/**
	 * Gets the time at which the output of the task will expire.
	 */
	public long getResponseExpiration();

	public void setResponseExpiration(long expires);

	/**
	 * Gets or sets the status of the request.
	 */
	public void setResponseStatus(IStatus status);

	public IStatus getResponseStatus();

	public ITaskContext getTaskContext();

	public void setTaskContext(ITaskContext context);

	public void attachFile(URL file);

	public URL getAttachedFile();
}
