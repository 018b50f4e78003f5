package com.ibm.saf.routingCore;

import com.ibm.saf.coreTasks.ITask;

import org.json.JSONObject;

/**
 * A task that routes a restful request (header routable=true) elsewhere; named by the "route"
 * attribute of a plugin's restful-task. RoutingDelegate creates it as an ITask and calls route.
 */
public interface IRoutingTask extends ITask
{
	/**
	 * @param luid the rest of the URI after the matched pattern
	 * @param action the action (header action or HTTP method, lower case)
	 * @param requestData the comIbmSafRequestData of the request
	 * @return the answer data, or null when the request was not routed
	 */
	public JSONObject route(String luid, String action, JSONObject requestData);
}
