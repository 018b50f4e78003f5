package com.ibm.saf.coreTasks;

import java.util.Hashtable;

/**
 * Defines an interface used by any task that can 
 * be triggerable (snappable). 
 */
public interface IRuntimeTask extends ITask
{
	//===================================================================
	// Triggered data keys...
	//===================================================================
	public static final String ROUTABLE = "routable";
	
	/**
	 * @param xml input data
	 * @return result of execution
	 */
	public String execute(Hashtable xml);
}
