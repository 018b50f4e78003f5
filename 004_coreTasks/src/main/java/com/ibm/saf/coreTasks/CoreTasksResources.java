package com.ibm.saf.coreTasks;

import com.ibm.saf.server.external.BaseResources;

/**
 * 
 * Simplifies access to language specific strings.
 */
public class CoreTasksResources extends BaseResources
{
	//==============================================================================
	//Public Data Members
	//==============================================================================
	
	// Errors
	public static final String DISCOVERY_ERROR_CREATING_RETURN = "discoveryErrorCreatingReturn";

	/**
	 * These constants are keys into the CoreTasksStrings bundle and must match its entries
	 * exactly.
	 */
	public static final String CA_PAM_ERROR = "caPamError";
	public static final String CA_OS_NAME = "caOsName";
	public static final String CA_CPUAVG_ERR = "caCpuAverageError";
	public static final String UDP_FILE_NOT_FOUND = "udpFileNotFound";
	public static final String UDP_FILE_TOO_BIG = "udpFileTooBig";

	/**
	 * This is created lazily by get().
	 */
	public static BaseResources singleton = null;
	
	//==============================================================================
	//Methods
	//==============================================================================
	
	/**
	 * @see com.ibm.saf.server.external.BaseResources#getBundleName()
	 * 
	 */
	public String getBundleName() 
	{
		// This is the base name of the bundle that the inherited string lookups load.
		return "com.ibm.saf.coreTasks.CoreTasksStrings";
	}
	
	/**
	 * Returns the shared resources instance, creating it on first use.
	 * 
	 */
	public static BaseResources get()
	{
		// assumes class is not multithreadable
		if (singleton == null)
			singleton = new CoreTasksResources();
			
		// get() takes no lock, so a first call from two threads at once may build two instances.
		return singleton;
	}
}
