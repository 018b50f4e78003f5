package com.ibm.saf.server;

import com.ibm.saf.coreTasks.ITask;
import com.ibm.saf.coreTasks.TaskContext;
import com.ibm.saf.restfulCore.IRestfulTask;
import com.ibm.saf.restfulCore.ISubscriptionListener;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.ServerStatus;
import com.ibm.saf.server.util.ServerUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.json.IJSONType;
import org.json.JSONObject;

/**
 * <P>
 * Delegate class that assists the RemoteCommandProcessor in processing a remote
 * URI.
 */
public class RestfulDelegate extends TaskingDelegate {
	private static final String CLAS = RestfulDelegate.class.getCanonicalName();
	private static final String copyright0 = "Licensed Materials - Property of IBM";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright IBM Corporation 2005, 2006  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	protected RestfulUriManager manager;

	protected String currentTask; // the task currently being worked
	protected IRestfulTask restfulTask;
	protected ISubscriptionListener listener;

	protected boolean isPrimary;
	protected TaskContext currentContext; // is always null or cloned from primaryContext
	protected TaskContext primaryContext; // assigned when processing the primary

	public RestfulDelegate()
	{
		super();
		manager = null;

		currentTask = null;
		restfulTask = null;
		listener = null;

		isPrimary = true;
		currentContext = null; // always null unless processing subscribers
		primaryContext = null; // assigned in the getTaskContext() method
	}
	
	@Logging
	public JSONObject processRequest(ConsoleAgentConnection parent, ServerStatus status) throws Exception
	{
		long startTime = System.currentTimeMillis();
		JSONObject response;
		try
		{
			ConsoleAgentConnection.Command command = parent.getRequestCommand();
			manager = new RestfulUriManager(command.sUri, command.request.getMethod(), command.parsedUri, command.json);
			// On a parse failure no task runs. Only a header with validated=false is returned, and
			// the listener is never notified.
			if (!manager.parse())
			{
				parent.warnClient(command.sUri, HttpServerConnection.WARN_BAD_URI);
				String msg = manager.getErrorMsg();
				
				status.setValidated(false);
				status.setValidatedText( msg );
				
				response = new JSONObject();
				JSONObject hdr = new JSONObject();
				response.put("comIbmSafResponseHeader", hdr);
				hdr.put("status", status.toJSON());
				return response;
			}

			currentTask = manager.getPrimaryTask();
			ServerStatus primaryStatus = status;
			if( LogFactory.getLogger().isFineEnabled())
				LogFactory.getLogger().log( 500, 200, CLAS, "processRequest", 
					ServerResources.get().getString("runPrimaryTask", new String[] { currentTask }) ); 
			// Reset so the recorded plugin time excludes URI parsing.
			startTime = System.currentTimeMillis();
			// determineClass() returns currentTask, so currentTask must hold the task name before
			// each super.processRequest call. isPrimary is still true here, which lets executeTask
			// pick up the listener and getTaskContext record primaryContext.
			response = super.processRequest(parent, primaryStatus); // getTaskContext() records the primary context here
			// Cleared before any subscriber runs, so later executeTask calls never replace the
			// listener and getTaskContext never overwrites primaryContext.
			isPrimary = false;
			
			// Are there subscribers for this task?
			if (primaryStatus.executed())
			{
				List tasks = manager.getSecondaryTasks();
				for (Iterator it = tasks.iterator(); it.hasNext();)
				{
					String subscriberName = (String) it.next();
					currentTask = subscriberName;
					if( LogFactory.getLogger().isFineEnabled())
						LogFactory.getLogger().log( 500, 200, CLAS, "processRequest", 
							ServerResources.get().getString("runPrimaryTask", new String[] { currentTask }) ); 

					// Does the subscriber listener want to execute?
					if (listener != null)
					{
						// Each subscriber gets its own clone, so changes the listener makes to the
						// context stay out of primaryContext and out of other subscribers.
						// getTaskContext returns this clone while it is non-null.
						currentContext = (TaskContext) primaryContext.clone();
						boolean execute = listener.preProcessSubscriber(subscriberName, currentContext);
						// A declined subscriber is skipped entirely: it is not executed and
						// nothing is merged.
						if (execute == false)
							continue;
					}

					// Process the subscriber
					ServerStatus secondaryStatus = new ServerStatus();
					JSONObject secondaryResponse = super.processRequest(parent, secondaryStatus);

					// Let the listener post-process the subscriber payload
					if (listener != null && secondaryResponse != null)
					{
						String primaryData = secondaryResponse.optString("comIbmSafResponseData", null);
						String hookedData = listener.postProcessSubscriber(subscriberName, secondaryStatus, primaryData);
						if (hookedData != null)
						{
							secondaryResponse.put("comIbmSafResponseData", hookedData);
						} else
						{
							// A null result from the listener drops the subscriber's data, so
							// nothing is merged for it.
							secondaryResponse.remove("comIbmSafResponseData");
						}
					}

					// Merge secondary response into primary response
					if (secondaryStatus.executed() && secondaryResponse != null)
					{
						IJSONType obj = secondaryResponse.opt("comIbmSafResponseData");
						if (obj != null)
						{
							// Accumulate rather than put, so the primary data is kept and each
							// subscriber's data is added under the same key.
							response.accumulate("comIbmSafResponseData", obj);
						}
					}
				}
			}

			// Report the subscribers have finished
			if (listener != null)
				listener.subscribersCompleted();

			if (parent != null)
				parent.getTracking().put("pluginStartTime", startTime);
			if (parent != null)
				parent.getTracking().put("pluginStopTime", System.currentTimeMillis());
			return response;
		} catch (Throwable e)
		{
			if (parent != null)
				parent.getTracking().put("pluginStartTime", startTime);
			if (parent != null)
				parent.getTracking().put("pluginStopTime", System.currentTimeMillis());

			LogFactory.getLogger().exception(CLAS, "processRequest", e);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			status.setExecuted(false);
			status.setExecutedText(sw.toString());

			response = new JSONObject();
			JSONObject hdr = new JSONObject();
			response.put("comIbmSafResponseHeader", hdr);
			hdr.put("status", status.toJSON());
			return response;
		}
	}

	/**
	 * This method has the fully qualified class name sent that the
	 * RemoteCommandProcessor will use to instantiate the class. This method
	 * should perform any custom URI manipulation/validation necessary to
	 * determine the task class to execute.
	 * 
	 * @return fully qualified class name of task that should be executed.
	 * @throws Exception
	 */
	@Logging
	protected String determineClass() throws Exception
	{
		return currentTask;
	}

	/**
	 * Provides a chance for the plugin to perform any additional setup steps
	 * necessary before the task is executed.
	 * 
	 * @param remoteCmd Instantiated ITask class as found in the ClassLoader.
	 * @param status ServerStatus that must be provided if the ITask class is
	 * not executed.
	 * @return java.lang.String that will be returned to the client (i.e. output
	 * from the task). Must return null if RemoteCommandProcessor is suppose to
	 * call ITask.execute() method.
	 * @throws Exception
	 */
	@Logging
	protected String executeTask(ITask remoteCmd, ServerStatus status) throws Exception
	{
		ServerUtils.getAuditLog().log(ServerResources.get().getString("saAuditNewRequest", new String[] { sUser, remoteCmd.getClass().getCanonicalName() }));

		if (worker != null && remoteCmd != null)
			worker.setTrackingInfo("restfulDelegate", "execute[" + remoteCmd.getClass().getCanonicalName() + "]");

		// Automatically subscribe the listener if this is the primary task
		this.restfulTask = (IRestfulTask) remoteCmd;
		if (isPrimary)
		{
			// Is the plugin itself a listener?
			if (this.restfulTask instanceof ISubscriptionListener)
			{
				this.listener = (ISubscriptionListener) this.restfulTask;
				List subscribers = manager.getSecondaryTasks();
				if (subscribers != null && subscribers.size() > 0)
				{
					this.listener.subscribersDetected(subscribers);
				}
			}
		}

		// Set before execute so the task runs as executed. It is reverted only when there is
		// neither a payload nor an attached file.
		status.setExecuted(true);
		String payload = this.restfulTask.execute(manager.getLUID(), manager.getAction(), genHashtableFromJSON(command.json, true));
		if (payload == null && restfulTask.getAttachedFile() == null)
		{
			status.setExecuted(false);
			// An empty string is returned instead of null, because null would ask the processor to
			// call ITask.execute().
			payload = "";
		}
		return payload;
	}

	@Logging
	protected TaskContext getTaskContext()
	{
		if (currentContext != null)
		{
			return currentContext;
		}

		if (isPrimary)
		{
			primaryContext = super.getTaskContext();
			return primaryContext;
		} else
		{
			return super.getTaskContext();
		}
	}

}
