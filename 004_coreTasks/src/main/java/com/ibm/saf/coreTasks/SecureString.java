package com.ibm.saf.coreTasks;

/**
 * A container that holds a string and masks the string on a toString call.  
 * Note, the Java heap will have the string and possibly multiple copies 
 * located about based on processing of task execution.
 */

public class SecureString {
	private static final String copyright0 = "Licensed Materials - Property of IBM";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright IBM Corporation 2007  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private String sourceData;
	private String privateData;
	
	
	/**
	 * Constructor.
	 * @param source the full string
	 * @param mask the part of the string to hide on toString
	 */
	public SecureString(String source, String mask) {
		sourceData = source;
		privateData = mask;		
	}
	
	/** 
	 * Returns the unmasked string.
	 */
	public String getString() {
		return sourceData;
	}
	
	/**
	 * Return the contained data as a masked string.
	 */
	@Override
	public String toString() {
		// With no mask the data comes back unchanged, and a null source yields null.
		if (privateData == null || sourceData == null)
			return sourceData;
		// Every occurrence of the mask becomes eight asterisks. For example, source "user:pw" with
		// mask "pw" gives "user:********".
		return sourceData.replace(privateData, "********");
	}
}
