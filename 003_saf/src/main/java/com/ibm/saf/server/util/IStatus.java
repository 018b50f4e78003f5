package com.ibm.saf.server.util;

/**
 * Status of a request.
 *
 */
public interface IStatus {
	/**
	 * Version of the format used.
	 */
	public String getVersion();

	/**
	 * @return uri identifying request.
	 */
	public String getRequestURI();

	/**
	 * @return boolean set based on connected
	 */
	public boolean connected();

	/**
	 * @return text description of the connected status
	 */
	public String getConnectedText();
	
	/**
	 * @return boolean set based on validated
	 */
	public boolean validated();
	
	/**
	 * @param validated set based on validated
	 */
	public void setValidated(boolean validated);
	
	/**
	 * @return text description of the validated status
	 */
	public String getValidatedText();

	/**
	 * @param text as a description of the validation status
	 */
	public void setValidatedText(String text);
	
	/**
	 * @return boolean based on authentication
	 */
	public boolean authenticated();
	
	/**
	 * @param authenticated boolean based on authentication
	 */
	public void setAuthenticated(boolean authenticated);
	
	/**
	 * @return text description of the authenticated status
	 */
	public String getAuthenticatedText();
	
	/**
	 * @param text as a description of the Authentication status
	 */
	public void setAuthenticatedText(String text);
	
	/**
	 * @return the status of request execution
	 */
	public boolean executed();
	
	/**
	 * @param executed the status of request execution
	 */
	public void setExecuted(boolean executed);
	
	/**
	 * @return text description of the executed status 
	 */
	public String getExecutedText();
	
	/**
	 * @param text a description of the executed status
	 */
	public void setExecutedText(String text);
}
