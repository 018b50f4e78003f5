package com.ibm.saf.auth;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.saf.coreTasks.CoreTasksResources;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.LogFactory;

/**
 * Checks a user ID and password against the i5/OS user profiles through the AS400 access classes.
 * It keeps no state between calls, so start and stop do nothing.
 */
public class I5NativeAuthMod implements IAuthenticationModule {
	private static final String CLAS = I5NativeAuthMod.class.getCanonicalName();
	private static final String copyright0 = "Licensed Materials - Property of Sample Vendor"; //$NON-NLS-1$
	private static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
	private static final String copyright2 = "(C) Copyright Sample Vendor Corporation 2005, 2006  All Rights Reserved."; //$NON-NLS-1$
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp."; //$NON-NLS-1$

	public I5NativeAuthMod() {
		super();
	}

/**
 * The I5 native authentication module checks a userID/password set against
 * the user profiles of the i5/OS system  
 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.saf.auth.IAuthenticationModule#verifyUser(com.ibm.saf.server.AgentCredential)
	 */
	public int verifyUser(AgentCredential credential) {
		// Starts as a general error, so a path that ends in an unexpected exception, such as a
		// null credential, still reports failure.
		int authResult = AUTH_GENERAL_ERR;
		AS400 as400 = null;
		try {
			// A null or empty user ID is rejected before any host connection is made.
			if ((credential.getUserID() != null) && (!credential.getUserID().equals("")))
			{
			  //A password is required
			  if (credential.getPassword() == null)
			  {
			      authResult = AUTH_CRED_INSUFFICIENT;			      
			  }
			  //An empty password or *CURRENT is not accepted
			  else if (credential.getPassword().equalsIgnoreCase("") || 
			      credential.getUserID().equalsIgnoreCase("*CURRENT") ||
			      credential.getPassword().equalsIgnoreCase("*CURRENT"))
			  {
                  authResult = AUTH_CRED_INSUFFICIENT;
			  } else {
				  // The AS400 object is created only after the local checks pass, so rejected
				  // input never reaches the host. Once created, it is disconnected in the finally
				  // block.
				  as400 = new AS400();
				  boolean bPassed = as400.authenticate(credential.getUserID(), credential.getPassword());
				  /*
				   * If authenticate fails, we fail, otherwise succeed
				   */
				  if (!bPassed){
                      // The check keeps the resource lookup and message building off the path
                      // unless fine logging is enabled.
                      if (LogFactory.getLogger().isFineEnabled()){ 
                          LogFactory.getLogger().log(500, 100,
                                                     CLAS, "verifyUser", 
                                                     CoreTasksResources.get().getString("caPamError", new String[]{"false"}));
                      }
                      authResult = AUTH_GENERAL_ERR;					
				  } else {
					  authResult = AUTH_SUCCESS;
				  }
			  }  
			}
			else
			{
				authResult = AUTH_CRED_INSUFFICIENT;
			}
		} catch (AS400SecurityException securityException) {
            //Translate the security exception returned into something this code knows
            if (LogFactory.getLogger().isFineEnabled()){ 
                LogFactory.getLogger().log(500, 100,
                                           CLAS, "verifyUser", 
                                           CoreTasksResources.get().getString("caPamError",
                                                                      new String[]{(new Integer(securityException.getReturnCode())).toString()}));
            }
            // The return code of the security exception picks the result, for example 31 becomes
            // AUTH_ACCT_EXPIRED.
            authResult = convertI5ToAuth(securityException.getReturnCode());          
        } catch (Exception ioe) {
            //Log the failure; the result stays a general error
            LogFactory.getLogger().exception(CLAS, "verifyUser", ioe);
		} finally {
			// This runs on every path once the object exists, including after exceptions, so no
			// services stay connected.
			if (as400 != null) {
				as400.disconnectAllServices();
				as400 = null;
			}
		} 
		return authResult;
	}
	
	
	
	/**
	 * @param i5ReturnCode the return code of the AS400 security exception
	 * @return the matching AUTH_ code
	 */
	protected int convertI5ToAuth(int i5ReturnCode) {
		//Convert associated I5 error code to authentication module code
        switch (i5ReturnCode){
        // Codes 30 and 32 both mean AUTH_USER_UNKNOWN. Any code not listed falls to
        // AUTH_GENERAL_ERR.
        case 7:
              return AUTH_CRED_EXPIRED;

        case 30:
        case 32:
              return AUTH_USER_UNKNOWN;

        case 31:
              return AUTH_ACCT_EXPIRED;

        case 40:
        	return AUTH_CRED_INSUFFICIENT;

        default:		// unrecognized error
              return AUTH_GENERAL_ERR;
        }
	}
	


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.saf.auth.IAuthenticationModule#start()
	 */
	public void start() {
		// generally, no "initialization" is required - hence this should
		// generally be empty

	} 
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.saf.auth.IAuthenticationModule#stop()
	 */
	public void stop() {
		//generally, no "cleanup" is necessary - hence this should
		// generally not do anything
	} 
	
 
	
	
}
