package com.ibm.saf.restfulCore;

import com.ibm.saf.coreTasks.ITask;

import java.util.Hashtable;

/**
 * Interface for a Restful task.
 *
 */
public interface IRestfulTask extends ITask {

	/**
	 * Fields in an interface are always public static final, so every implementing class inherits
	 * these strings as constants.
	 */
	public static final String copyright0 = "Licensed Materials - Property of IBM";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright IBM Corporation 2005, 2006  All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	    
	
	/**
	 * Runs the task.
	 * @param sessionId is the client's session token
	 * @param json the JSON text posted by the client
	 * @param htParams is the set of request parameters
	 * @return the response text for the client
	 */
	public String execute(String sessionId, String json, Hashtable htParams);
	
}
