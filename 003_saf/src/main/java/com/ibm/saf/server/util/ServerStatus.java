/*
 * Holds the outcome flags and texts of one request as it passes connection, validation,
 * authentication and execution, and turns them into JSON. Each step updates its flag and text
 * through the setters, and toJSON copies all ten fields into one JSONObject for the answer.
 */
package com.ibm.saf.server.util;

import com.ibm.saf.server.external.LogFactory;

import org.json.JSONObject;

/**
 * Status of one request. A request is valid and authenticated until a step says otherwise; it
 * counts as executed only once a task ran (ConsoleAgentConnection answers 404, 401 or 500 from
 * these flags, in that order).
 */
public class ServerStatus implements IStatus
{
	private static final String CLAS = ServerStatus.class.getCanonicalName();

	/**
	 * Empty strings rather than null, so a status no step touched still yields string values in
	 * toJSON.
	 */
	private String version = "";
	private String requestURI = "";
	private boolean connected = false;
	private String connectedText = "";
	/**
	 * A step that sets validated to false without setValidatedText leaves the text empty, so a
	 * failure can come out with no explanation; authenticated and its text follow the same
	 * pattern.
	 */
	private boolean validated = true;
	private String validatedText = "";
	private boolean authenticated = true;
	private String authenticatedText = "";
	/**
	 * Starts false and only setExecuted turns it on, so a request that stopped before any task
	 * stays unexecuted.
	 */
	private boolean executed = false;
	private String executedText = "";

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public void setRequestURI(String uri)
	{
		this.requestURI = uri;
	}

	public boolean connected()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	public String getConnectedText()
	{
		return connectedText;
	}

	public boolean validated()
	{
		return validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	public String getValidatedText()
	{
		return validatedText;
	}

	public void setValidatedText(String text)
	{
		this.validatedText = text;
	}

	public boolean authenticated()
	{
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated)
	{
		this.authenticated = authenticated;
	}

	public String getAuthenticatedText()
	{
		return authenticatedText;
	}

	public void setAuthenticatedText(String text)
	{
		this.authenticatedText = text;
	}

	public boolean executed()
	{
		return executed;
	}

	public void setExecuted(boolean executed)
	{
		this.executed = executed;
	}

	public String getExecutedText()
	{
		return executedText;
	}

	public void setExecutedText(String text)
	{
		this.executedText = text;
	}

	/**
	 * @return the status as {version, requestURI, connected, validated, validatedText, ...}
	 */
	public JSONObject toJSON()
	{
		JSONObject jStatus = new JSONObject();
		// A failure part way keeps the keys already added and still returns that partly filled
		// object, never null.
		try
		{
			// A field set to null is left out, since org.json's put with a null value removes the
			// key instead of storing it.
			jStatus.put("version", version);
			jStatus.put("requestURI", requestURI);
			jStatus.put("connected", connected);
			jStatus.put("connectedText", connectedText);
			jStatus.put("validated", validated);
			jStatus.put("validatedText", validatedText);
			jStatus.put("authenticated", authenticated);
			jStatus.put("authenticatedText", authenticatedText);
			jStatus.put("executed", executed);
			jStatus.put("executedText", executedText);
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "toJSON", e);
		}
		return jStatus;
	}
}
