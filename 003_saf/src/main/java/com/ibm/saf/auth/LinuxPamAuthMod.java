package com.ibm.saf.auth;

import com.ibm.saf.coreTasks.CommonRuntimeAgent;
import com.ibm.saf.coreTasks.CoreTasksResources;
import com.ibm.saf.coreTasks.PamCodes;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.LogFactory;

/**
 * Hands the password check to the agent given through setCaller, then maps its PAM return code to
 * an AUTH_ code.
 */
public class LinuxPamAuthMod implements IAuthenticationModule {
	private static final String CLAS = LinuxPamAuthMod.class.getCanonicalName();
	private static final String copyright0 = "Licensed Materials - Property of Sample Vendor"; //$NON-NLS-1$
	private static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
	private static final String copyright2 = "(C) Copyright Sample Vendor Corporation 2005, 2006  All Rights Reserved."; //$NON-NLS-1$
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp."; //$NON-NLS-1$

	public LinuxPamAuthMod() {
		super();
		caller = null;
		// The field stays -1 until a verifyUser call gets a result back from checkUser.
		pamReturn = -1;
	}
	/**
	 * @param caller the agent that performs the user check
	 */
	public void setCaller(CommonRuntimeAgent caller) {
		this.caller = caller;
	} 
	
	private CommonRuntimeAgent caller;
	private int pamReturn;
	

/**
 * The Linux authentication module validates a userID/password set through
 * the user check of its caller 
 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.saf.auth.IAuthenticationModule#verifyUser(com.ibm.saf.server.AgentCredential)
	 */

	public int verifyUser(AgentCredential credential) {
		int authResult = AUTH_GENERAL_ERR;
		// If setCaller was never called or the credential is null, the exception is caught below
		// and the result is AUTH_GENERAL_ERR.
		try {
			/*
			 * Call caller to do an engine user check.
			 */

			pamReturn = caller.checkUser(credential.getUserID(), 
					                     credential.getPassword());

			//	 If the PAM return is zero, the userID/password was successfully authenticated.
			if (pamReturn != PamCodes.PAM_SUCCESS){
                // The check keeps the resource lookup and message building off the path unless
                // fine logging is enabled.
                if (LogFactory.getLogger().isFineEnabled()){ 
                    LogFactory.getLogger().log(500, 100,
                                               CLAS, "verifyUser", 
                                               CoreTasksResources.get().getString("caPamError",
                                                                          new String[]{(new Integer(pamReturn)).toString()}));
                }
                // Non-zero codes are mapped here, for example 12 gives AUTH_NEW_AUTHTOK_REQD and
                // an unlisted code gives AUTH_GENERAL_ERR.
                authResult = convertPamToAuth(pamReturn);
			}
			else {
				authResult = AUTH_SUCCESS;
			}
		}
		catch (Throwable t) {
                // Catching Throwable means even Errors do not escape; the caller always gets an
                // AUTH_ code.
                LogFactory.getLogger().exception(CLAS, "verifyUser", t);
				authResult = AUTH_GENERAL_ERR;
		} 
		return (authResult);
	} 
	
	/**
	 * @return int pam authentication return code
	 */
	public int getPamCode(){
	  // This holds the code from the latest completed checkUser call. If that call threw, the
	  // earlier value, or -1, remains.
	  return pamReturn;		
	}


	
	protected int convertPamToAuth(int pamReturn) {

		
		//Convert associated PAM error code to authentication module code
        switch (pamReturn){

        case PamCodes.PAM_SUCCESS:        //No error, there is a successful PAM authenticate; return 0.
            return AUTH_SUCCESS;
        	
        // Codes 7 and 8 both map to AUTH_CRED_INSUFFICIENT. Every case returns, so the order of
        // the cases does not matter.
        case PamCodes.PAM_AUTH_ERR:
        case PamCodes.PAM_CRED_INSUFFICIENT:
        	return AUTH_CRED_INSUFFICIENT; 	
          
        case PamCodes.PAM_USER_UNKNOWN:
        	return AUTH_USER_UNKNOWN;     

        case PamCodes.PAM_ACCT_EXPIRED:
        	return AUTH_ACCT_EXPIRED; 
        	
       	case PamCodes.PAM_NEW_AUTHTOK_REQD:
        	return AUTH_NEW_AUTHTOK_REQD; 

        case PamCodes.PAM_CRED_EXPIRED:
        	return AUTH_CRED_EXPIRED; 	
        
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
