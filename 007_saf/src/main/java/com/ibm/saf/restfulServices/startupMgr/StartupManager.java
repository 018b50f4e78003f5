/*
 * Handles a REST request that starts, stops or reports on a configuration or daemon task
 * registered in DataStore, or updates an external keystore. execute first checks the agent
 * credential with the base class login, then requires a non-null action and a JSON body, and
 * dispatches on the lower-cased action. Each branch builds a data object, which is returned
 * wrapped under comIbmSafStartupMgrResult. Any rejected input marks the response as not validated
 * and returns null, and any exception is logged and also yields null.
 */
package com.ibm.saf.restfulServices.startupMgr;

import com.ibm.saf.coreTasks.IConfigTask;
import com.ibm.saf.coreTasks.IDaemonTask;
import com.ibm.saf.restfulCore.BaseRestfulTask;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.TimedTaskRunner;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.DataStore;
import com.ibm.saf.server.util.ServerUtils;

import java.util.Hashtable;

import org.json.JSONObject;

public class StartupManager extends BaseRestfulTask
{
	private static final boolean debug = false;
	/**
	 * Used as the class name when logging exceptions from execute.
	 */
	private static final String CLAS = StartupManager.class.getCanonicalName();
	public StartupManager() {
		super();
	}
	

	/**
	 * Accepts every credential; execute instead calls the base class login directly, so that check
	 * still applies to requests.
	 */
	@Override
	public boolean login(AgentCredential cred)
	{
		// just return true?
		return true;
	}

	
	/**
	 * execute
	 *
	 * @return String
	 * @param LUID
	 * @param action
	 * @param hashKeys
	 */
	@Override
	public String execute(String LUID, String action, final Hashtable hashKeys)
	{
		try {
			// A failed base login marks the response unauthenticated rather than invalid.
			if (!super.login(getTaskContext().getAgentCredential())) {
				getResponseStatus().setAuthenticated(false);
				return null;
			}
			setResponseMimeType("application/json");
			JSONObject msg = null;
			JSONObject cmd = null;
			JSONObject data = null;
			String act = null;
			if (action == null) {
				getResponseStatus().setValidated(false);
				return null;
			}
			if (((msg = super.getJsonFromHash(hashKeys)) == null)) {
				getResponseStatus().setValidated(false);
				return null;
			}
				// Actions match case-insensitively, so "START" and "start" take the same branch.
				if ((act=action.toLowerCase()).equals("start")) {
					if (msg == null || (cmd=msg.optJSONObject("comIbmSafStartupMgrCmd")) == null) {
						getResponseStatus().setValidated(false);
						return null;
					}
					if (cmd.optString("task", null) == null) {
						getResponseStatus().setValidated(false);
						return null;
					}
					DataStore store = DataStore.getInstance();
					IConfigTask task = null;
					IDaemonTask pTask = null;
					// Configuration tasks are searched before daemon tasks, so a name registered
					// in both always resolves to the configuration task.
					if ((task = store.getConfigTasks().get(cmd.getString("task"))) != null) {
						TimedTaskRunner runner = new TimedTaskRunner();
						runner.startConfigTask( task.getClass().getCanonicalName());
						// Status entries are keyed by the task's canonical class name, not the
						// requested name; getJSONObject throws if no entry exists, which the catch
						// below turns into a null result.
						data =TimedTaskRunner.getStatus().getJSONObject("cfgTasks").getJSONObject(task.getClass().getCanonicalName()); 
					}   else if ((pTask = store.getDaemonTasks().get(cmd.getString("task"))) != null) {
						TimedTaskRunner runner = new TimedTaskRunner();
						runner.startDaemonTask(pTask.getClass().getCanonicalName());
						data = TimedTaskRunner.getStatus().getJSONObject("perTasks").getJSONObject(pTask.getClass().getCanonicalName());
					} else {
						getResponseStatus().setValidated(false);
						return null;
					}
					
				}
				else if ((act=action.toLowerCase()).equals("stop")) {
					if (msg == null || (cmd=msg.optJSONObject("comIbmSafStartupMgrCmd")) == null) {
						getResponseStatus().setValidated(false);
						return null;
					}
					if (cmd.optString("task", null) == null) {
						getResponseStatus().setValidated(false);
						return null;
					}
					DataStore store = DataStore.getInstance();
					IConfigTask task = null;
					IDaemonTask pTask = null;
					if ((task = store.getConfigTasks().get(cmd.getString("task"))) != null) {
						TimedTaskRunner runner = new TimedTaskRunner();
						// Stop is passed the task object itself, whereas start is passed only its
						// class name.
						runner.stop(task);
						data =TimedTaskRunner.getStatus().getJSONObject("cfgTasks").getJSONObject(task.getClass().getCanonicalName());
					}  else if ((pTask = store.getDaemonTasks().get(cmd.getString("task"))) != null) {
						TimedTaskRunner runner = new TimedTaskRunner();
						runner.stop(pTask);
						data = TimedTaskRunner.getStatus().getJSONObject("perTasks").getJSONObject(pTask.getClass().getCanonicalName());
					} else {
						getResponseStatus().setValidated(false);
						return null;
					}
				}
				else if ((act=action.toLowerCase()).equals("status") || act.equals("get")) {
					if (msg == null || (cmd=msg.optJSONObject("comIbmSafStartupMgrQuery")) == null) {
						getResponseStatus().setValidated(false);
						return null;
					}
					if (cmd.optString("task", null) == null) {
						getResponseStatus().setValidated(false);
						return null;
					}
					// first check persistent tasks if we found it we are done.
					// else check the configuration tasks.   if not found we fail
					data = TimedTaskRunner.getStatus().getJSONObject("perTasks").optJSONObject(cmd.getString("task"));
					if (data != null) {
						// good
					} else if ((data=TimedTaskRunner.getStatus().getJSONObject("cfgTasks").optJSONObject(cmd.getString("task"))) != null) {
						// good
					}
					else {
						getResponseStatus().setValidated(false);
						return null;
					}
				}
				// resetkeystore support
				else if ((act=action.toLowerCase()).equals("resetkeystore")) {
					data = new JSONObject();
					// static keystore name =certificates_ext.jks
					boolean restart = ServerUtils.updateKeystore("certificates_ext.jks", "changeit", true);
					data.put("restart", restart);
					data.put("keystore", "certificates_ext.jks");
				}
			// Any action not matched above leaves data null and is rejected here.
			if (data == null) {
				getResponseStatus().setValidated(false);
				return null;
			}
			JSONObject handout = new JSONObject();
			handout.put("comIbmSafStartupMgrResult",data);
			// Added after data is placed in handout, yet it still appears in the output because
			// handout holds the same object.
			data.put("dataFormat",1);
			// Serialised with an indent of two spaces per level.
			return handout.toString(2);
			}catch (Exception e) {
			// Logged under the method name "run", although the failure comes from execute.
			LogFactory.getLogger().exception(CLAS, "run", e);
		}
		return null;
	}
	private static final String copyright0 = "Licensed Materials - Property of Acme Ltd";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright Acme Ltd 2006  All Rights Reserved."; 
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";
}
