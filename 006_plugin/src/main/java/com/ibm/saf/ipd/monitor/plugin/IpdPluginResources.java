/*
 * Gives lazy, shared access to the localized strings that the plugin's component providers read
 * for names and descriptions. get() creates one IpdPluginResources on the first call and returns
 * that same object afterwards, and getBundleName() tells the inherited BaseResources lookup which
 * resource bundle to load.
 */
package com.ibm.saf.ipd.monitor.plugin;

import com.ibm.saf.server.external.BaseResources;

/**
 * Encapsulation for the IpdPluginStrings.properties resource access.
 */
public class IpdPluginResources extends BaseResources {
	public static final String copyright0 = "Licensed Materials - Property of Example Vendor";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright Example Vendor "
			+ "2007 All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - "
			+ "Use, duplication or disclosure restricted by "
			+ "GSA ADP Schedule Contract with Example Vendor.";

	/** applying the singleton pattern */
	public static BaseResources singleton = null;

	/**
	 * Keys into the bundle; the providers in this package pass these same key texts as string
	 * literals rather than through these constants.
	 */
	public static final String IPD_SAF_SENSOR_NAME = "ipdSafSensorName";
	public static final String IPD_SAF_SENSOR_DESCRIPTION = "ipdSafSensorDescription";
	public static final String IPD_SAF_OUTPUTTER_NAME = "ipdSafOutputterName";
	public static final String IPD_SAF_OUTPUTTER_DESCRIPTION = "ipdSafOutputterDescription";

	/* (non-Javadoc)
	 * @see com.ibm.saf.server.external.BaseResources#getBundleName()
	 */
	public String getBundleName() {
		return "com.ibm.saf.ipd.monitor.plugin.IpdPluginStrings";
	}

	/**
	 * @return access to the singleton instance of this
	 */
	public static BaseResources get() {
		// Built on the first call only, and later calls return the stored object. The field is
		// public and not final, so code that assigns it changes what get() returns.
		if (singleton == null)
			singleton = new IpdPluginResources();

		return singleton;
	}
}
