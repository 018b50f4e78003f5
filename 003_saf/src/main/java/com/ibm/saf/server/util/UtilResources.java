/*
 * Supplies this package's localized strings through one lazily created resource object that reads
 * the shared base string bundle.
 */
package com.ibm.saf.server.util;

import com.ibm.saf.server.external.BaseResources;

/**
 * Resources for this package. 
 */
public class UtilResources extends BaseResources
{
	public static BaseResources singleton = null;
	
	public String getBundleName()
	{
		// ServerUtils.loadLibrary looks up its load-failure message in this bundle.
		return "com.ibm.saf.server.external.BaseStrings";
	}
	
	public static BaseResources get()
	{
		if( singleton == null )
			singleton = new UtilResources();
		return singleton;
	}
}
