package com.ibm.saf.coreTasks;

import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.VersionManager;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a simple test that the SAF runtime is operational.  An
 * "It's Alive!" message is provided in the response along with the OS, version
 * and agent hash id of this runtime.
 */
public class SafAliveTask extends BaseRuntimeAgent {
	private static final String	copyright0 = "Licensed Materials - Property of IBM";
	private static final String	copyright1 = "5724-S81 ";
	private static final String	copyright2 = "(C) Copyright IBM Corporation 2006  All Rights Reserved.";
	private static final String	copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private static final boolean debug = false;
	private static final String CLAS = SafAliveTask.class.getCanonicalName();
	
	/**
	 * constructor.
	 */
	public SafAliveTask() {
		super();
	}
	
	/**
	 * Execution of this command.
	 * @param hashKeys are the parameters to be use in this agent.
	 */
	@Override
	public String execute(Hashtable hashKeys) {
		String ret = null;
		// Set first, so the JSON content type also applies when the error path returns an empty
		// body.
		setResponseMimeType("application/json");

		String servletOS = System.getProperty("os.name");
		String version = VersionManager.getVersion();
		String scriptID = getAgentUniqueId();

		try {
			JSONObject lightWeightValue = new JSONObject();
			lightWeightValue.accumulate("message", "It's Alive!");
			lightWeightValue.accumulate("OS", servletOS);
			lightWeightValue.accumulate("version", version);
			lightWeightValue.accumulate("agentHashId", scriptID);
			ret = lightWeightValue.toString();
		} catch (JSONException e) {
			LogFactory.getLogger().exception(CLAS, "execute", e);
			String excMessage = CoreTasksResources.get().getString(
					"exceptionThrown", new String[] { e.getMessage() }, getTaskContext().getClientLocale());
			
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(excMessage);
			ret = "";			
		}

		return ret;
	}
	
	/**
	 * Returns the second line of the pid file. It returns an empty string, never null, when the
	 * file is missing, has fewer than two lines or cannot be read.
	 */
	protected String getAgentUniqueId() {
		// The unique id (hash) of this agent is the second line of the pid file in the doc root.
		
		String ret = "";
		try {
			// The doc root is joined without a separator, so it must already end with one for the
			// file to sit inside it.
			File idFile = new File(ServerUtils.getDocRoot() + "com.ibm.saf.pid");
			if (!idFile.exists())
				return ret;
			LineNumberReader lnr = new LineNumberReader(new FileReader(idFile));
			try {
				// The first line is skipped; end of file here means there is no id line.
				if (lnr.readLine() == null)
					return "";
				ret = lnr.readLine();
				if (ret == null)
					return "";
			} finally {
				// Closed in finally so the early returns above also release the file.
				lnr.close();
			}
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLAS, "getAgentUniqueId", e);
			ret = "";
		}
		
		return ret;
	}
	
	/**
	 * Login credentials.
	 * Return true if successful, otherwise false.
	 */
	@Override
	public boolean login(AgentCredential credentials) {
		// No check is made; every credential is accepted.
		return true;
	}
	
	/**
	 * External validation of configuration information sufficient to run this agent.
	 * Return true if valid, otherwise false.
	 */
	@Override
	public boolean configurationValid(Hashtable hashKeys) {
		// Always valid, so no configuration keys are required to run this task.
		return true;
	}
	
}
