package com.ibm.saf.server;

import com.ibm.saf.server.util.ServerStatus;

import org.json.JSONObject;

/**
 * The interface <code>IDelegate</code> handles request messages
 * received on a SA connection.
 * 
 */

public interface IDelegate {
	
	/**
	 * Process a request message
	 * 
	 * @param connection calling protocol handler
	 * @param status status of the connection
	 * @return JSONObject response object for request message
	 * @throws Exception if processing fails
	 */
	public JSONObject processRequest(ConsoleAgentConnection connection, ServerStatus status) throws Exception;

}
