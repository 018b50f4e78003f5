/*
 * Maps PAM return codes to readable text. The int constants name each code, the msgs array holds
 * one description per code at the index equal to that code, and getMsg turns any int into one of
 * those descriptions. Codes outside the table fall back to the PAM_ABORT text, so callers always
 * get a non-null message.
 */
package com.ibm.saf.coreTasks;

/**
 * The PamCodes class contains constants for PAM return codes and 
 * has a method to fetch a string describing the given code.
 */

public class PamCodes {
	public static final String copyright0 = "Licensed Materials - Property of IBM";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright IBM Corporation 2005,2006  All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Codes run contiguously from 0 to 31 because getMsg uses each one directly as an index into
	 * msgs. A new code must take the next number and add its text at the matching position in
	 * msgs.
	 */
	public static final int PAM_SUCCESS = 0;
	public static final int PAM_OPEN_ERR = 1;
	public static final int PAM_SYMBOL_ERR = 2;
	public static final int PAM_SERVICE_ERR = 3;
	public static final int PAM_SYSTEM_ERR = 4;
	public static final int PAM_BUF_ERR = 5;
	public static final int PAM_PERM_DENIED = 6;
	public static final int PAM_AUTH_ERR = 7;
	public static final int PAM_CRED_INSUFFICIENT = 8;
	public static final int PAM_AUTHINFO_UNAVAIL = 9;
	public static final int PAM_USER_UNKNOWN = 10;
	public static final int PAM_MAXTRIES = 11;
	public static final int PAM_NEW_AUTHTOK_REQD = 12;
	public static final int PAM_ACCT_EXPIRED = 13;
	public static final int PAM_SESSION_ERR = 14;
	public static final int PAM_CRED_UNAVAIL = 15;
	public static final int PAM_CRED_EXPIRED = 16;
	public static final int PAM_CRED_ERR = 17;
	public static final int PAM_NO_MODULE_DATA = 18;
	public static final int PAM_CONV_ERR = 19;
	public static final int PAM_AUTHTOK_ERR = 20;
	public static final int PAM_AUTHTOK_RECOVERY_ERR = 21;
	public static final int PAM_AUTHTOK_LOCK_BUSY = 22;
	public static final int PAM_AUTHTOK_DISABLE_AGING = 23;
	public static final int PAM_TRY_AGAIN = 24;
	public static final int PAM_IGNORE = 25;
	public static final int PAM_ABORT = 26;
	public static final int PAM_AUTHTOK_EXPIRED = 27;
	public static final int PAM_MODULE_UNKNOWN = 28;
	public static final int PAM_BAD_ITEM = 29;
	public static final int PAM_CONV_AGAIN = 30;
	public static final int PAM_INCOMPLETE = 31;

	/**
	 * There are 32 entries, one per index 0 through 31, in the same order as the constants above.
	 * Inserting, removing or reordering an entry shifts every later code onto the wrong text. The
	 * last entry is split across two literals joined with + and has no trailing code marker, but
	 * it is the text for PAM_INCOMPLETE (31).
	 */
	public static String[] msgs = new String[] {
		"Successful function return",				// PAM_SUCCESS
		"dlopen() failure when dynamically",		// PAM_OPEN_ERR
		"Symbol not found",							// PAM_SYMBOL_ERR
		"Error in service module",					// PAM_SERVICE_ERR
		"System error",								// PAM_SYSTEM_ERR
		"Memory buffer error",						// PAM_BUF_ERR
		"Permission denied",						// PAM_PERM_DENIED
		"Authentication failure",					// PAM_AUTH_ERR
		"Can not access authentication data due to insufficient credentials",
													// PAM_CRED_INSUFFICIENT
		"Underlying authentication service can not retrieve authentication information",
													// PAM_AUTHINFO_UNAVAIL
		"User not known to the underlying authenticaiton module",
													// PAM_USER_UNKNOWN
		"An authentication service has maintained a retry count which has been reached.  No further retries should be attempted",
													// PAM_MAXTRIES
		"New authentication token required.This is normally returned if the machine security policies require that the password should be changed beccause the password is NULL or it has aged",
													// PAM_NEW_AUTHTOK_REQD
		"User account has expired",					// PAM_ACCT_EXPIRED
		"Can not make/remove an entry for the specified session",
													// PAM_SESSION_ERR
		"Underlying authentication service can not retrieve user credentials unavailable",
													// PAM_CRED_UNAVAIL
		"User credentials expired",
													// PAM_CRED_EXPIRED
		"Failure setting user credentials",
													// PAM_CRED_ERR
		"No module specific data is present",		// PAM_NO_MODULE_DATA
		"Conversation error",						// PAM_CONV_ERR
		"Authentication token manipulation error",	// PAM_AUTHTOK_ERR
		"Authentication information  cannot be recovered",
													// PAM_AUTHTOK_RECOVERY_ERR
		"Authentication token lock busy",			// PAM_AUTHTOK_LOCK_BUSY
		"Authentication token aging disabled",		// PAM_AUTHTOK_DISABLE_AGING
		"Preliminary check by password service",	// PAM_TRY_AGAIN
		"Ignore underlying account module regardless of whether the control flag is required, optional, or sufficient",
													// PAM_IGNORE
		"Critical error (?module fail now request)",// PAM_ABORT
		"User's authentication token has expired",	// PAM_AUTHTOK_EXPIRED
		"Module is not known",						// PAM_MODULE_UNKNOWN
		"Bad item passed to pam_*_item()",			// PAM_BAD_ITEM
		"Conversation function is event driven and data is not available yet",
													// PAM_CONV_AGAIN
		"Please call this function again to complete authentication stack. " +
		"Before calling again, verify that conversation is completed"
	};
	
	/**
	 * Returns the description for a PAM code; out-of-range input yields the PAM_ABORT description
	 * instead of throwing.
	 */
	public static String getMsg(int pamCode) {
		String ret;
		// The upper bound 31 equals msgs.length - 1, which keeps the lookup below from throwing
		// ArrayIndexOutOfBoundsException. For example, getMsg(-1) or getMsg(40) both become index
		// 26 and return "Critical error (?module fail now request)". getMsg(31) passes the check
		// and returns the last, two-part entry.
		if (pamCode < 0 || pamCode > 31)
			pamCode = PAM_ABORT;
		// At this point pamCode is in 0..31, so the lookup always succeeds. For example, getMsg(7)
		// returns "Authentication failure".
		ret = msgs[pamCode];
		
		return ret;
	}

}
