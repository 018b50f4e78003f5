package com.ibm.saf.server;

import com.ibm.saf.coreTasks.ITask;
import com.ibm.saf.routingCore.IRoutingTask;
import com.ibm.saf.server.external.CommonLogging;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.ServerStatus;
import com.ibm.saf.server.util.ServerUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

// @formatter:off

/**
 * Responsible for taking the Json command (from the request) and processing it.  Parsing errors
 * are handled locally.  After the request uri/body is parsed, this will route the request to the
 * task which corresponds to the LUID and action that have just been parsed.
 */
public class RoutingDelegate extends TaskingDelegate  {

    private static final String copyright0 = "Licensed Materials - Property of Sample Vendor";
    private static final String copyright1 = "5724-S81 ";
    private static final String copyright2 = "(C) Copyright Sample Vendor 2005, 2006  All Rights Reserved.";
    private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
    private static final String CLAS = RoutingDelegate.class.getCanonicalName();
    protected RestfulUriManager manager;
    protected String currentTask ;
    protected IRoutingTask routingTask ;
    
    /**
     * Constructor.
     */
    public RoutingDelegate() {
        this.manager = null ;
        this.currentTask = null ;
        this.routingTask = null ;
    } // End Constructor.

    /***************************************************************************
     * Parses the request uri and body and runs the primary task. Parse and
     * execution failures are reported in the status header of the response.
     ***************************************************************************/
    @Override
    public JSONObject processRequest(ConsoleAgentConnection parent, ServerStatus status) throws Exception {
        long startTime = System.currentTimeMillis();
        JSONObject response = null ;

        try {
            //Route the requested task to a subclass.
            ConsoleAgentConnection.Command cmd = parent.getRequestCommand();
            // The manager is kept in a field because executeTask() later reads the LUID and action
            // from it, so this request must set it before the task runs.
            this.manager = new RestfulUriManager(cmd.sUri, cmd.request.getMethod(), cmd.parsedUri, cmd.json) ;
            if (!this.manager.parse(true)) {
                // A parse failure is sent with HTTP 200; the failure shows only in the status
                // header, and the response has no body.
                parent.warnClient(cmd.sUri, HttpServerConnection.WARN_BAD_URI);
                String errorMsg = this.manager.getErrorMsg() ;
                status.setValidated(false);
                status.setValidatedText(errorMsg);
                JSONObject responseBody = new JSONObject();
                JSONObject responseHead = new JSONObject();
                // This key carries the status header in both the parse-failure reply and the
                // exception reply, so both reach the client in the same shape.
                responseBody.put("comIbmSafResponseHeader", responseHead);
                responseHead.put("status", status.toJSON());
                return responseBody ;
            } // End if

            // determineClass() returns this field, so it has to be set before
            // super.processRequest() runs.
            this.currentTask = this.manager.getRoutingTask() ;

            //Execute the primary task.
            if(LogFactory.getLogger().isFineEnabled()) {
            	LogFactory.getLogger().log(500, 200, RoutingDelegate.CLAS, "processRequest", ServerResources.get().getString(ServerResources.SART_PRIMARY_TASK, new String[] { this.currentTask }));
            }

            // The start time is taken again here so the plugin timing leaves out URI parsing. If
            // an exception is thrown before this line, the catch block records the earlier time
            // from the top of the method.
            startTime = System.currentTimeMillis();
            response = super.processRequest(parent, status);
            parent.getTracking().put("pluginStartTime", startTime);
    		parent.getTracking().put("pluginStopTime", System.currentTimeMillis());
    		return response;

        } catch (Throwable e) {

        	// These null checks keep a second exception out of the handler when the parent
        	// connection was missing.
        	if (parent !=null ){
        		parent.getTracking().put("pluginStartTime", startTime);
        	}
			if (parent !=null ){
				parent.getTracking().put("pluginStopTime", System.currentTimeMillis());
			}
			
        	// Every Throwable, including Errors, becomes an executed=false status whose text is
        	// the full stack trace.
        	LogFactory.getLogger().exception(CLAS, "processRequest", e);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            status.setExecuted(false);
            status.setExecutedText(sw.toString());
            JSONObject responseBody = new JSONObject();
            JSONObject responseHead = new JSONObject();
            responseBody.put("comIbmSafResponseHeader", responseHead);
            responseHead.put("status", status.toJSON());
            response = responseBody ;
        }

        // Only the catch path reaches this return.
        return response ;
    } // End processRequest().

    /***************************************************************************
     * Determine the class that can process the request.
     * @return The name of the current routing task.
     * @throws Exception Failure.
     ***************************************************************************/
    @Override
    protected String determineClass() throws Exception {
    	// This stays null until processRequest() has parsed a request successfully.
    	return this.currentTask ;
    } // End determineClass().

    /****************************************************************************
     * Executes the request command based on the Action and LUID derived from the
     * request.  This permits a single task to support a broader LUID and Id space.
     * The remoteCmd must be derived from the IRoutingTask interface to permit the
     * possibility.
     * @param remoteCmd The command class instantiated from the client.
     * @param status The status block for any error messages.
     * @return The data to respond to the client, or an empty string.  The "body" is
     *  what is returned.  The header is the status header.
     * @throws Exception onFailure.
     ****************************************************************************/
    @Override
    protected String executeTask(ITask remoteCmd, ServerStatus status) throws Exception {
        // Process request here!
        ServerUtils.getAuditLog().log(
            ServerResources.get().getString(ServerResources.AUDIT_REQUEST, new String[] { this.sUser,
                remoteCmd.getClass().getCanonicalName() }));

        if (worker != null && remoteCmd != null) {
            worker.setTrackingInfo("RoutingDelegate",
                "execute[" + remoteCmd.getClass().getCanonicalName() + "]");
        }

        // Cast the remote command object now ...
        this.routingTask = (IRoutingTask) remoteCmd ;
        // This is set before routing and turned back to false below when route() returns null.
        status.setExecuted(true);

        //Pick out the request body JSONObject data and route it to the class.  If this command wishes
        //to support more than one action (GET POST, PUT, DELETE) and LUID, it can simply switch on the
        //action.
        JSONObject rData = this.command.json.optJSONObject("comIbmSafRequestData");
        // optJSONObject() yields null when comIbmSafRequestData is absent or not an object, so
        // route() can receive null data.
        JSONObject outputJData = this.routingTask.route(this.manager.getLUID(), this.manager.getAction(), rData) ;
        // A null result from the task is returned as an empty string, not as JSON.
        String outputData = "" ;
        if (outputJData == null) {
            status.setExecuted(false);
        } else {
        	outputData = outputJData.toString() ;
        }// else

        return outputData;
    } // End executeTask().

} // End RoutingDelegate.
