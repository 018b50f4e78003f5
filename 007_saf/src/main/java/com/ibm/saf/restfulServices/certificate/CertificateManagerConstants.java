/*
 * Groups fixed string values for certificate management: two action names, three header names for
 * command, query and result, and three keys named for restart, keystore and certificate
 * identifier. The class has no methods, so callers only read these public constants.
 */
package com.ibm.saf.restfulServices.certificate;

public class CertificateManagerConstants {
	
	private static final String copyright0 = "Licensed Materials - Property of IBM";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright IBM Corporation 2006  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	// start locals      ------------------------------------------------------------------------------------------------------------------
	private static final String CLAS = CertificateManagerConstants.class.getCanonicalName();

	/**
	 * Action values are lowercase single words; code comparing against them must match this exact
	 * spelling.
	 */
	public static final String ACTION_RESET_KEYSTORE = "resetkeystore";
	public static final String ACTION_QUERY_UUID = "queryuuid";
	
	public static final String CMD_HEADER = "comIbmSafCertMgrCmd";
	public static final String QUERY_HEADER = "comIbmSafCertMgrQuery";
	public static final String RESULT_HEADER = "comIbmSafCertMgrResult";
	
	/**
	 * These key strings are short lowercase tokens, distinct from the action values above.
	 */
	public static final String CERT_RESTART_KEY = "restart";
	public static final String CERT_KEYSTORE_KEY = "keystore";
	public static final String CERT_UUID_KEY = "certuuid";
    // end locals      ------------------------------------------------------------------------------------------------------------------

}
