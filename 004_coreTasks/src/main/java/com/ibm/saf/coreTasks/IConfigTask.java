package com.ibm.saf.coreTasks;

import java.util.Hashtable;

/**
 * Defines an interface used by configuration type tasks, which 
 * execute on the "always-on" event for this type...
 */
public interface IConfigTask 
{
	/**
	 * Result values returned by execute
	 */
	public static final String SUCCESS = "1";
	/**
	 * Results are strings, not booleans. ConfigBaseAgent.startup treats any non-null value other
	 * than FAILED as success.
	 */
	public static final String FAILED = "0";
		
	/**
	 * Starts the task, and returns a boolean value to indicate if the 
	 * startup invocation succeeded. 
	 */
	public boolean startup();

	/**
	 * Shuts the task down, and returns a boolean value to indicate if 
	 * the shutdown invocation succeeded. 
	 */
	public boolean shutdown();

	/**
	 * Operation alters the configuration of a resource manager.  
	 * 
	 * @param xml
	 *            (Hashtable) - input data.
	 * @return (String) result of action
	 */
	public String execute(Hashtable xml);
}
