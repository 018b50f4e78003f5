package com.ibm.saf.server.external;

import com.ibm.saf.server.util.UtilResources;

/**
 * Version, build and fix pack of this server.
 */
public class VersionManager
{
	private static final String CLAS = VersionManager.class.getCanonicalName();

	private static final String VERSION = "1.0";
	private static final String BUILD = "1";
	private static final String FIXPACK = "0";

	public static String getVersion()
	{
		return VERSION;
	}

	public static String getBuild()
	{
		return BUILD;
	}

	public static String getFixpack()
	{
		return FIXPACK;
	}

	/**
	 * @return the localized version line of the product, e.g. "SimpleAgent version 1.0 (build 1, fix pack 0)"
	 */
	public static String getInfoAsNLSString(String product)
	{
		return UtilResources.get().getString(BaseResources.COMMON_VERSION, new String[] { product, getVersion(), getBuild(), getFixpack() });
	}

	/**
	 * Writes the version line at the top of a new log file, through the current logger.
	 */
	public static void addVersionToLog(String product)
	{
		LogFactory.getLogger().log(900, 100, CLAS, "addVersionToLog", getInfoAsNLSString(product));
	}
}
