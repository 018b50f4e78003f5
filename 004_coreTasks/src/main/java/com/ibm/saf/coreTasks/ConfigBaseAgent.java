package com.ibm.saf.coreTasks;

import java.util.Hashtable;

/**
 * Configuration task which runs on the "always-on" event
 *
 */
public class ConfigBaseAgent extends BaseAgent implements IConfigTask
{
    private static final String CLAS = ConfigBaseAgent.class.getCanonicalName();

	/**
	 * 
	 */
	public ConfigBaseAgent() 
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.ibm.saf.coreTasks.IConfigTask#startup()
	 */
	public boolean startup() 
	{
		// Startup runs execute with no input. It succeeds unless the result is null or equals
		// FAILED ("0"), ignoring case.
		String result = execute(null);
		if (result != null && !result.equalsIgnoreCase(FAILED))
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.saf.coreTasks.IConfigTask#shutdown()
	 */
	public boolean shutdown() 
	{
		// currently no-op shutdown okay
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.saf.coreTasks.IConfigTask#execute()
	 */
	public String execute(Hashtable hash) 
	{
		// silently succeed
		return SUCCESS;
	}

}
