package com.ibm.saf.auth;

import com.ibm.saf.server.AgentCredential;

/**
 * IAuthenticationModule provides the common interface to all 
 * pluggable authentication modules.  
 */
public interface IAuthenticationModule 
{
	String copyright0 = "Licensed Materials - Property of Sample Vendor"; //$NON-NLS-1$
	String copyright1 = "5724-S81 "; //$NON-NLS-1$
	String copyright2 = "(C) Copyright Sample Vendor Corporation 2005, 2006  All Rights Reserved."; //$NON-NLS-1$
	String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp."; //$NON-NLS-1$
    /**
     *  These are the codes returned by verifyUser 
     */
    final public static int AUTH_SUCCESS = 0;
    /**
     * Only AUTH_SUCCESS is 0. Both modules start from AUTH_GENERAL_ERR and fall back to it for
     * codes they do not recognize.
     */
    final public static int AUTH_GENERAL_ERR = 10;
    final public static int AUTH_CRED_INSUFFICIENT = 20;
    final public static int AUTH_USER_UNKNOWN = 30;
    final public static int AUTH_ACCT_EXPIRED = 40;
    final public static int AUTH_CRED_EXPIRED = 50;
    /**
     * Only LinuxPamAuthMod returns this value; I5NativeAuthMod never produces it.
     */
    final public static int AUTH_NEW_AUTHTOK_REQD = 60;

	/**
	 * Neither module here holds resources, so both leave start and stop empty.
	 */
	public abstract void start();

	public abstract void stop();

	/**
	 * This is the main method that must be implemented by every authentication
	 * module in the system.
	 * 
	 * Returns an authentication code conforming to the possible values of the
	 * AUTH_ constants (success if the user could be authenticated, NewAuthTok if
	 * the user could be authenticated but the password needs to be changed,
	 * etc).
	 * 
	 * @param credential
	 *            the credential passed in by the user
	 * @return one of the AUTH_ codes
	 */
	public abstract int verifyUser(AgentCredential credential);

}
