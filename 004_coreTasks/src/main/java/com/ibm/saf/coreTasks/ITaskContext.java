package com.ibm.saf.coreTasks;

import com.ibm.saf.server.AgentCredential;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The common functions provided to a task running under the SAF task controller.
 */

public interface ITaskContext
{
	/**
	 * Interface fields are implicitly public, static and final, so these strings are constants
	 * seen by every implementing class.
	 */
	static final String copyright0 = "Licensed Materials - Property of IBM";
	static final String copyright1 = "5724-S81 ";
	static final String copyright2 = "(C) Copyright IBM Corporation 2005  All Rights Reserved.";
	static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	/**
	 * Get the agent credential to process this task.
	 */
	AgentCredential getAgentCredential();
	/**
	 * Only the credential, invoking URI, IP address and cookies have setters here; locale,
	 * hostnames, client version and port are read-only through this interface.
	 */
	void setAgentCredential(AgentCredential agentCredential);
	
	/**
	 * Get the URI of the invoker.
	 */
	String getInvokingURI();
	void setInvokingURI(String invokingURI);
	
	/**
	 * Returns the locale object of the client.
	 */
	Locale getClientLocale();
	
	/**
	 * Returns the client's hostname.
	 */
	String getClientHostname();
	
	/**
	 * Returns the client's IP address.
	 */
	String getClientIPAddress();
	void setClientIPAddress(String ipAddr);
	
	/**
	 * Returns the cookies provided within the client's request.
	 */
	Hashtable getCookies();
	/**
	 * The table is raw, so callers get keys and values as untyped Objects.
	 */
	void setCookies(Hashtable cookies);
	
	/**
	 * Get the client's version number.
	 */
	String getClientVersion();
	
	/**
	 * Get the server's hostname.
	 */
	String getServerHostname();
	
	/**
	 * Get the port number on which this request is processed.
	 */
	int getServerPort();
	
}
