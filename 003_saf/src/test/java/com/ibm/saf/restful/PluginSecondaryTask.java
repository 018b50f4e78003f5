/*
 * Accepts any login and configuration; in RestfulServicesTest its answer reaches the client nested
 * under "hooked" by the primary's postProcessSubscriber, after the primary's own answer.
 */
package com.ibm.saf.restful;

import com.ibm.saf.restfulCore.BaseRestfulTask;
import com.ibm.saf.server.AgentCredential;

import java.util.Hashtable;

import org.json.JSONObject;

/** Test plugin's secondary (subscriber) restful task on /test/echo/: answers {"secondary":LUID}. */
public class PluginSecondaryTask extends BaseRestfulTask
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
		return new JSONObject().put("secondary", LUID).toString();
	}
}
