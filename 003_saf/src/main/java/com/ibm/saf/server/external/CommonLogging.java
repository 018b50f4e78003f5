package com.ibm.saf.server.external;

import java.io.IOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.net.ssl.SSLException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Aspect that weaves finest-level entry and exit tracing and caught-exception logging into
 * com.ibm.saf classes. Every advice catches Throwable, so a logging failure never reaches the
 * advised code.
 */
@Aspect
public class CommonLogging {
	// aspectj logging
    
	@Pointcut("within(com.ibm.saf..*)")
    public void loggedClassesPrintArgs() {
		//no generation
	}
    
	/**
	 * Sensitive information, don't print the arguments.
	 */
	@Pointcut("within(com.ibm.saf.server.HttpBasicData) || " +
			"within(com.ibm.saf.server.AgentSecretInfoManager) || " +
			"(within(com.ibm.saf.coreTasks.BaseRuntimeAgent) && withincode(boolean verifyCommand(java.util.Hashtable))) || " +
			"within(com.ibm.saf.client.HttpUrlConnection) || " +
			"within(com.ibm.saf.client.UrlConnection) || " +
			"within(com.ibm.saf.client.SafRequest) || " +
			"(within(com.ibm.saf..*) && withincode(void setPasswordResults(java.lang.String, java.lang.String, boolean))) || " +
			"(within(com.ibm.saf.server.external.*) && execution(java.lang.String encryptPassBase64(java.lang.String))) || " +
			"(within(com.ibm.saf.server.external.*) && execution(boolean isEncryptedPass(java.lang.String))) || " +
			"(within(com.ibm.saf.server.external.*) && execution(java.lang.String decryptPassBase64(java.lang.String))) || " +
			"(within(com.ibm.saf.server.external.*) && execution(int getEncryptedPassVersion(java.lang.String))) || " +
			"(within(com.ibm.saf..*) && withincode(java.lang.String getPassword())) || " +
			"(within(com.ibm.saf..*) && withincode(java.lang.String getPassword(boolean))) || " +
			"(within(com.ibm.saf..*) && withincode(java.lang.String configurationValid(java.util.Hashtable))) || " +
			"(within(com.ibm.saf..*) && withincode(void setPassword(java.lang.String)))")
	public void loggedClassesNoArgs() {
		// no generation
    }
    
    // ignore logging in these classes
    @Pointcut("within(com.ibm.saf.server.external..*) || " +
		"within(com.ibm.saf.server.external.BaseResource*) || " +
		"within(com.ibm.saf.server.util.*Log*) || " +
		"within(org.json..*) || " +
		"within(com.ibm.saf..*Resources) || " +
		"within(com.ibm.saf.server.AgentLogger) || " +
		"within(com.ibm.saf.server.GenericLogger) || " +
		"within(com.ibm.saf.server.util.Win32APIHelper) || " +
		"execution( public static boolean pidExists()) || " +
		"execution( protected static int getPIDState()) || " +
		"execution( public boolean isServerRunning()) || " +
		"within(com.ibm.saf.server.util.ServerUtils) || " +
		"within(com.ibm.saf.server.AgentCredential) || " +
		"(within(com.ibm.saf.middlewareTasks.ihs.ApacheConfFile) && execution( int determineBlockType(java.lang.String))) || " +
		"within(com.ibm.saf.middlewareTasks.ihs.ApacheConfFile$ConfDataBlock) || " +
		"(within(com.ibm.saf.server.util.ServerUtils) && execution( java.lang.String trimUtil(java.lang.String))) || " +
		"within(com.ibm.saf.server.ClasspathExtender) || " +
		"within(com.ibm.saf.ipd.symptom.ScriptMerge$ModifiedErrPrintlnLogger)"
		)
	public void ignoreClasses() {
		// no generation
	}
    
    // exception handlers in these places are not logged
    @Pointcut("(within(com.ibm.saf.server.HttpListener) && withincode(void run())) || " +
		"within(com.ibm.saf..*Resources) || " +
		"within(com.ibm.saf.server.KeepAlive*) || " +
		"(within(com.ibm.saf.server.ConsoleAgentServer) && withincode(boolean isAnotherInstanceRunning())) || " +
		"(within(com.ibm.saf.server.HttpResponse) && withincode(boolean send(java.io.OutputStream, boolean))) || " +		
		"within(com.ibm.saf.coreTasks.BatchAgent) || " +
		"within(com.ibm.saf.server.util.SafPlugin) || " +
		"(within(com.ibm.saf.server.HttpRequest) && withincode(boolean parseHeader(java.io.InputStream))) || " +
		"(within(com.ibm.saf.ipd.symptom.SymptomDownloadUtils) && withincode(java.util.ArrayList<java.lang.String> downloadSymptomDbs(java.lang.String, java.util.Locale, java.lang.String)))")
	public void ignoreExceptionsInMethod() {
		//no generation
	}
    
    /**
     * Matches only the sensitive join points. The trace line names the constructor but never its
     * arguments.
     */
    @Pointcut("loggedClassesNoArgs() && !ignoreClasses() && execution(new(..))")
    void enterConstructorNoArgs() {}
    
    /**
     * Excluding loggedClassesNoArgs keeps the two entry pointcuts disjoint, so no constructor is
     * traced twice and sensitive constructors never have their arguments printed.
     */
    @Pointcut("loggedClassesPrintArgs() && !loggedClassesNoArgs() && !ignoreClasses() && execution(new(..))")
    void enterConstructorPrintArgs() {}
    
    @Pointcut("loggedClassesNoArgs() && !ignoreClasses() && execution(* *(..))")
    void enterMethodNoArgs() {}
    
    /**
     * Same split for methods. Moving a method from the no-args list into this one would write its
     * arguments, such as passwords, to the log.
     */
    @Pointcut("loggedClassesPrintArgs() && !loggedClassesNoArgs() && !ignoreClasses() && execution(* *(..))")
    void enterMethodPrintArgs() {}
    
    /**
     * Fires before the body of a matching catch block. args(e) binds the caught object, so the
     * advice runs only when that object is an Exception.
     */
    @Before("(loggedClassesNoArgs() || loggedClassesPrintArgs()) && !ignoreClasses() && handler(*) && !ignoreExceptionsInMethod() && args(e)")
    public void beforeHandler(Exception e, JoinPoint.StaticPart joinPointStaticPart, JoinPoint joinPoint) {
    	// SocketException and SSLException are IOException subclasses. They must be tested before
    	// the IOException branch, or they would reach the 505 check and skip the finest-only rule.
    	try {
	    	//type filtering
	    	if (e instanceof SocketException || e instanceof SSLException) {
	    		//stack trace in finest
	    		if (!LogFactory.getLogger().isFinestEnabled())
	    			return;
	    	} else if (e instanceof SQLException) {
	    		//when derby shuts down, it throws a SQLException that we should not log
	    		String msg = e.getLocalizedMessage();
	    		// The Derby shutdown is reported through a SQLException, so that one is dropped by
	    		// its message text.
	    		if (msg != null && msg.contains("Derby system shutdown"))
	    			return;
	    	} else if (e instanceof IOException){
                //skip I/O errors whose message contains 505
                String msg = e.getLocalizedMessage();
                if (msg != null && msg.contains("505"))
                    return;
	    	}
		    		
    		StringBuffer messageBuffer = new StringBuffer();
    		Object oThis = null;
    		
    		// A null localized message is appended as the text "null".
    		messageBuffer.append(e.getLocalizedMessage());
    		
    		if (joinPoint != null) {
    			// getThis() is null in a static context, and the class name logged is then null.
    			oThis = joinPoint.getThis();
    		}
    		
    		LogFactory.getLogger().exception(getClassName(oThis), joinPointStaticPart.getSignature().toString(), 
    				messageBuffer.toString(), e);
    	} catch (Throwable t) {
    		//last option
    		System.err.println("Exception thrown in aspect : [before(Exception e)] : " + joinPointStaticPart.getSignature() + " : " + t);
    	}
    }

    @Before("enterConstructorNoArgs()")
    public void beforeEnterConstructorNoArgs(JoinPoint.StaticPart joinPointStaticPart, JoinPoint joinPoint) {
    	try {
    		// Tested before any string is built, so tracing costs little when finest is off.
    		if (!LogFactory.getLogger().isFinestEnabled())
    			return;
    		// nothing is traced when the println logger is in use
	    	if (LogFactory.getLogger() != LogFactory.getPrintlnLogger()) {
	    		StringBuffer messageBuffer = new StringBuffer();
	    		Object oThis = null;
	    		
	    		messageBuffer.append("entry [noArgs]");
	    		if (joinPoint != null) {
	    			oThis = joinPoint.getThis();
	    		}
    		
	    		// level 300 (finest), message type 100
	    		LogFactory.getLogger().log(300, 100, getClassName(oThis), 
	    				joinPointStaticPart.getSignature().toString(), messageBuffer.toString());
	    	}
    	} catch (Throwable t) {
    		//last option
    		System.err.println("Exception thrown in aspect : [before() : enterConstructorNoArgs()] : " + joinPointStaticPart.getSignature() + " : " + t);
    	}
    }
    
    @Before("enterConstructorPrintArgs()")
    public void beforeEnterConstructorPrintArgs(JoinPoint.StaticPart joinPointStaticPart, JoinPoint joinPoint) {
    	try {
    		if (!LogFactory.getLogger().isFinestEnabled())
    			return;
    		// nothing is traced when the println logger is in use
	    	if (LogFactory.getLogger() != LogFactory.getPrintlnLogger()) {
	    		StringBuffer messageBuffer = new StringBuffer();
	    		Object oThis = null;
	    		
	    		messageBuffer.append("entry [args]");
	    		if (joinPoint != null) {
    				Object[] args = joinPoint.getArgs();
    				if (args != null) {
	    				for (int i = 0; i < args.length; i ++) {
	    					// String concatenation calls toString() on each argument, and a null
	    					// argument prints as "null". If an argument's toString() throws, the
	    					// catch below reports it and the advised method still runs.
	    					messageBuffer.append(" : Argument [" + i + "]=" + args[i]);
	    				}
    				}
    			}
	    		
	    		oThis = null;
	    		if (joinPoint != null) {
	    			oThis = joinPoint.getThis();
	    		}
	    		
	    		LogFactory.getLogger().log(300, 100, getClassName(oThis), 
	    				joinPointStaticPart.getSignature().toString(), messageBuffer.toString());
	    	}
    	} catch (Throwable t) {
    		//last option
    		System.err.println("Exception thrown in aspect : [before() : enterConstructorPrintArgs()] : " + joinPointStaticPart.getSignature() + " : " + t);
    	}
    }

    @Before("enterMethodNoArgs()")
    public void beforeEnterMethodNoArgs(JoinPoint.StaticPart joinPointStaticPart, JoinPoint joinPoint) {
    	try {
    		if (!LogFactory.getLogger().isFinestEnabled())
    			return;
    		// nothing is traced when the println logger is in use
	    	if (LogFactory.getLogger() != LogFactory.getPrintlnLogger()) {
	    		StringBuffer messageBuffer = new StringBuffer();
	    		Object oThis = null;
	    		
	    		messageBuffer.append("entry [noArgs]");
	    		if (joinPoint != null) {
	    			oThis = joinPoint.getThis();
	    		}
    		
	    		LogFactory.getLogger().log(300, 100, getClassName(oThis), 
	    				joinPointStaticPart.getSignature().toString(), messageBuffer.toString());
	    	}
    	} catch (Throwable t) {
    		//last option
    		System.err.println("Exception thrown in aspect : [before() : enterMethodNoArgs()] : " + joinPointStaticPart.getSignature() + " : " + t);
    	}
    }
    
    @Before("enterMethodPrintArgs()")
    public void beforeEnterMethodPrintArgs(JoinPoint.StaticPart joinPointStaticPart, JoinPoint joinPoint) {
    	try {
    		if (!LogFactory.getLogger().isFinestEnabled())
    			return;
    		// nothing is traced when the println logger is in use
	    	if (LogFactory.getLogger() != LogFactory.getPrintlnLogger()) {
	    		StringBuffer messageBuffer = new StringBuffer();
	    		Object oThis = null;
	    		
	    		messageBuffer.append("entry [args]");
	    		if (joinPoint != null) {
    				Object[] args = joinPoint.getArgs();
    				if (args != null) {
	    				for (int i = 0; i < args.length; i ++) {
	    					messageBuffer.append(" : Argument [" + i + "]=" + args[i]);
	    				}
    				}
    			}
	    		
	    		oThis = null;
	    		if (joinPoint != null) {
	    			oThis = joinPoint.getThis();
	    		}
	    		
	    		LogFactory.getLogger().log(300, 100, getClassName(oThis), 
	    				joinPointStaticPart.getSignature().toString(), messageBuffer.toString());
	    	}
    	} catch (Throwable t) {
    		//last option
    		System.err.println("Exception thrown in aspect : [before() : enterMethodPrintArgs()] : " + joinPointStaticPart.getSignature() + " : " + t);
    	}
    }
    
    /**
     * Runs only on normal return. A method that exits by throwing gets an entry line but no exit
     * line. The return value is not written, because these are the sensitive join points.
     */
    @AfterReturning(pointcut="enterMethodNoArgs()", returning="obj")
    public void afterReturningMethodNoArgs(Object obj, JoinPoint.StaticPart joinPointStaticPart, JoinPoint joinPoint) {
    	try {
    		if (!LogFactory.getLogger().isFinestEnabled())
    			return;
    		// nothing is traced when the println logger is in use
	    	if (LogFactory.getLogger() != LogFactory.getPrintlnLogger()) {
	    		StringBuffer messageBuffer = new StringBuffer();
	    		Object oThis = null;
	    		
	    		messageBuffer.append("exit  [noArgs]");
	    		if (joinPoint != null) {
	    			oThis = joinPoint.getThis();
	    		}
    		
	    		LogFactory.getLogger().log(300, 100, getClassName(oThis), 
	    				joinPointStaticPart.getSignature().toString(), messageBuffer.toString());
	    	}
    	} catch (Throwable t) {
    		//last option
    		System.err.println("Exception thrown in aspect : [after() returning(Object obj) : enterMethodNoArgs()] : " + joinPointStaticPart.getSignature() + " : " + t);
    	}
    }
   
    @AfterReturning(pointcut="enterMethodPrintArgs()", returning="obj")
    public void afterReturningMethodPrintArgs(Object obj, JoinPoint.StaticPart joinPointStaticPart, JoinPoint joinPoint) {
    	try {
    		if (!LogFactory.getLogger().isFinestEnabled())
    			return;
    		
    		// nothing is traced when the println logger is in use
	    	if (LogFactory.getLogger() != LogFactory.getPrintlnLogger()) {
	    		StringBuffer messageBuffer = new StringBuffer();
	    		Object oThis = null;
	    		
	    		messageBuffer.append("exit  [args]");
	    		// Writes the return value through its toString(). Void methods show "null".
	    		messageBuffer.append(" : Return object=" + obj);
	    		
	    		oThis = null;
	    		if (joinPoint != null) {
	    			oThis = joinPoint.getThis();
	    		}
    			
	    		LogFactory.getLogger().log(300, 100, getClassName(oThis), 
	    				joinPointStaticPart.getSignature().toString(), messageBuffer.toString());
	    	}
    	} catch (Throwable t) {
    		//last option
    		System.err.println("Exception thrown in aspect : [after() returning(Object obj) : enterMethodPrintArgs()] : " + joinPointStaticPart.getSignature() + " : " + t);
    	}
    }
    
    /**
     * Returns null for a null object, which is the case in static contexts, so the logger gets a
     * null class name rather than an exception.
     */
    protected String getClassName(Object clas) {
		if (clas == null) {
			return null;
		}
		
		Class<?> c = clas.getClass();
		
		if (c == null) {
			return null;
		}
		
		return c.getName();
	}
}
