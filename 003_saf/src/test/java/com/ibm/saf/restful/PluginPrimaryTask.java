/*
 * Acts as the test plugin's primary task, subscription listener and route class in one object,
 * building every answer with org.json. login and configurationValid accept anything, so these URIs
 * need no credentials. The listener's start and end callbacks do nothing, and preProcessSubscriber
 * lets each subscriber run.
 */
package com.ibm.saf.restful;

import com.ibm.saf.coreTasks.ITaskContext;
import com.ibm.saf.restfulCore.BaseRestfulTask;
import com.ibm.saf.restfulCore.ISubscriptionListener;
import com.ibm.saf.routingCore.IRoutingTask;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.util.ServerStatus;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Test plugin's primary restful task on /test/echo/ (answers {"primary":LUID}), its subscription
 * listener (wraps each subscriber's answer as {"hooked":answer}) and its route class
 * (answers {"routed":LUID,"action":action,"data":requestData}).
 */
public class PluginPrimaryTask extends BaseRestfulTask implements ISubscriptionListener, IRoutingTask
{
	public boolean login(AgentCredential cred)
	{
		return true;
	}

	public boolean configurationValid(Hashtable hash)
	{
		return true;
	}

	public String execute(String LUID, String action, Hashtable hash)
	{
		return new JSONObject().put("primary", LUID).toString();
	}

	public void subscribersDetected(List<String> clients)
	{
	}

	public boolean preProcessSubscriber(String client, ITaskContext vt)
	{
		return true;
	}

	public String postProcessSubscriber(String client, ServerStatus ss, String output)
	{
		// new JSONObject(output) throws if a subscriber's answer is not a JSON object; nesting the
		// parsed object rather than the string keeps it as plain JSON in the accumulated array the
		// client gets.
		return new JSONObject().put("hooked", new JSONObject(output)).toString();
	}

	public void subscribersCompleted()
	{
	}

	public JSONObject route(String luid, String action, JSONObject requestData)
	{
		return new JSONObject().put("routed", luid).put("action", action).put("data", requestData);
	}
}
