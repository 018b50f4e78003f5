/*
 * Checks an agent's user ID and password against Windows accounts through Win32APIHelper and
 * returns 0 on success or 10 on rejection or any thrown error. Each public method builds a join
 * point from a static part set up in the static initializer. It reports to the CommonLogging
 * aspect before its body and again after returning. start and stop do nothing beyond those two
 * reports.
 */
package com.ibm.saf.auth;

import com.ibm.saf.coreTasks.CoreTasksResources;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.Win32APIHelper;

import org.aspectj.runtime.internal.Conversions;

/**
 * Holds no instance fields, so every call to verifyUser depends only on its credential argument.
 */
public class WindowsNativeAuthMod implements IAuthenticationModule {

	/**
	 * Classname used during logging
	 */
	private static final String CLAS  = WindowsNativeAuthMod.class.getCanonicalName();
	
    private static final String copyright0 = "Licensed Materials - Property of Example Vendor"; //$NON-NLS-1$
    private static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
    private static final String copyright2 = "(C) Copyright Example Vendor 2005, 2006  All Rights Reserved."; //$NON-NLS-1$
    private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$

    @SuppressWarnings(value={"unchecked", "finally", "all"})
	public WindowsNativeAuthMod() {
        super();
        // The new instance is passed as both the executing object and the target, so the
        // constructor advice sees the object being built.
        org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(constructorJoinPoint, this, this);
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$3$91bcac49(constructorJoinPoint,joinPoint);
    }

    @SuppressWarnings(value={"unchecked", "finally", "all"})
	public int verifyUser(AgentCredential credential) {
		// The credential is attached as the join point's argument, so the before advice receives
		// it along with the call.
		org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(verifyUserJoinPoint, this, this,credential);
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(verifyUserJoinPoint,joinPoint);
        int retVal;
        try{
		// A null credential throws NullPointerException here, which the catch below turns into the
		// failure code 10.
		boolean perfUser = Win32APIHelper.getInstance().verifyWindowsUser(
				credential.getUserID(), credential.getPassword());
		if (perfUser){
			retVal = 0;
        } else {
		
		//The authentication failed. Log a message
		 if (LogFactory.getLogger().isFineEnabled()) {
				// The fine-level check skips the resource lookup and message formatting when that
				// level is off.
				LogFactory.getLogger().log(500, 100,
						CLAS, "verifyUser",
						CoreTasksResources.get().getString("caPamError", //$NON-NLS-1$
														  new String[] { "false" })); //$NON-NLS-1$	
		}
		
        // This is the same code the catch block returns, so a caller cannot tell a rejected
        // password from a failed check.
        int tempRetVal = 10;
        retVal = tempRetVal;
        }
		
        }catch (Throwable t){
        	// Only Exceptions reach the aspect's exception advice because it takes an Exception.
        	// Errors skip it but are still logged on the next line.
        	if (t instanceof Exception) {
        		com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1((Exception) t,exceptionJoinPoint,org.aspectj.runtime.reflect.Factory.makeJP(exceptionJoinPoint, this, null, t));
        	}
            LogFactory.getLogger().exception(CLAS, "verifyUser", t);
        int tempRetVal = 10;
        retVal = tempRetVal;
        }
        // The int result is boxed with Conversions.intObject because the after-returning advice
        // takes an Object.
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(Conversions.intObject(retVal),verifyUserJoinPoint,joinPoint);
        return retVal;
	}

    @SuppressWarnings(value={"unchecked", "finally", "all"})
	public void start() {
		org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(startJoinPoint, this, this);
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(startJoinPoint,joinPoint);
        Object processedRetVal = null;
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(processedRetVal,startJoinPoint,joinPoint);

	}

    @SuppressWarnings(value={"unchecked", "finally", "all"})
	public void stop() {
		org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(stopJoinPoint, this, this);
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(stopJoinPoint,joinPoint);
        Object processedRetVal = null;
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(processedRetVal,stopJoinPoint,joinPoint);

	}
	
	/**
	 * These static parts are shared by all instances and assigned once when the class is
	 * initialized, before any constructor or method can use them.
	 */
	private static org.aspectj.lang.JoinPoint.StaticPart constructorJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart exceptionJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart verifyUserJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart startJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart stopJoinPoint;
	
    static {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("WindowsNativeAuthMod.java", com.ibm.saf.auth.WindowsNativeAuthMod.class);
        constructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "com.ibm.saf.auth.WindowsNativeAuthMod", "", "", ""), 34);
        // Describes the Throwable catch clause in verifyUser, so exceptions reported there carry
        // the handler's signature.
        exceptionJoinPoint = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.auth.WindowsNativeAuthMod", "java.lang.Throwable:", "t:"), 57);
        // The modifiers string "1" matches java.lang.reflect.Modifier.PUBLIC, and the signature
        // records one AgentCredential parameter and an int return type.
        verifyUserJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "verifyUser", "com.ibm.saf.auth.WindowsNativeAuthMod", "com.ibm.saf.server.AgentCredential:", "credential:", "", "int"), 46);
        startJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "start", "com.ibm.saf.auth.WindowsNativeAuthMod", "", "", "", "void"), 68);
        stopJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "stop", "com.ibm.saf.auth.WindowsNativeAuthMod", "", "", "", "void"), 77);
    }
}
