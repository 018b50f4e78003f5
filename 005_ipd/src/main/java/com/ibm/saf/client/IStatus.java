package com.ibm.saf.client;

/**
 * Status of a request sent to a SAF agent.
 */
public interface IStatus {

	/**
	 * @return true when the agent was reached, accepted the request and ran it
	 */
	public boolean completed();

	/**
	 * @return text telling why the request did not complete, or the agent's answer text
	 */
	public String getExecutedText();
}
