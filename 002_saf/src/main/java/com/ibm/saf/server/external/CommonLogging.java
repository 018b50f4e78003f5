/*
 * Logs entry, exit and caught exceptions for code under com.ibm.saf, choosing the join points with
 * the pointcuts declared at the top. The pointcuts split code into a set logged with argument and
 * return values, a set logged without them, a set excluded from all advice, and a set whose catch
 * blocks are not reported. Entry and exit lines are written only when the current logger has
 * finest enabled and is not the println logger. Exceptions are reported at the start of catch
 * blocks, with some socket, SQL and IO cases filtered out. One shared instance is created in the
 * static initializer and returned by aspectOf, and every advice catches Throwable so a logging
 * failure never reaches the advised code.
 */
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
 *  This aspect adds logging of method entry/exit and exceptions to a set of classes, defined by pointcuts.
 *
 **/
@Aspect
public class CommonLogging
{
    /**
     * Broadest selector: every join point inside any class in com.ibm.saf or its subpackages. The
     * PrintArgs pointcuts take this set minus loggedClassesNoArgs, so what remains is logged with
     * argument and return values.
     */
    @Pointcut("within(com.ibm.saf..*)")
    public void loggedClassesPrintArgs()
    {
    }


    /**
     * Join points logged without argument or return values. The PrintArgs pointcuts exclude this
     * set, so a match here is never printed with its values even though it also lies under
     * com.ibm.saf. The withincode terms match every join point inside the named method, while the
     * execution terms match only that method's own execution.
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
    public void loggedClassesNoArgs()
    {
    }


    /**
     * Join points excluded from every advice in this aspect, including exception reporting.
     * LogFactory is used unqualified from this package, so within(com.ibm.saf.server.external..*)
     * also covers it and this aspect itself. The advice therefore does not advise the logging code
     * it calls.
     */
    @Pointcut("within(com.ibm.saf.server.external..*) || " +
            "within(com.ibm.saf.server.external.BaseResource*) || " +
            "within(com.ibm.saf.server.util.*Log*) || " +
            "within(org.json..*) || " +
            "within(com.ibm.saf..*Resources) || " +
            "within(com.ibm.saf.server.AgentLogger) || "+
            "within(com.ibm.saf.server.GenericLogger) || "+
            "within(com.ibm.saf.server.util.Win32APIHelper) || "+
            "execution(public static boolean pidExists()) || "+
            "execution(protected static int getPIDState()) || "+
            "execution(public boolean isServerRunning()) || "+
            "within(com.ibm.saf.server.util.ServerUtils) || "+
            "within(com.ibm.saf.server.AgentCredential) || "+
            "(within(com.ibm.saf.middlewareTasks.ihs.ApacheConfFile) && execution(int determineBlockType(java.lang.String))) || " +
            "within(com.ibm.saf.middlewareTasks.ihs.ApacheConfFile$ConfDataBlock) || " +
            "(within(com.ibm.saf.server.util.ServerUtils) && execution(java.lang.String trimUtil(java.lang.String))) || " +
            "within(com.ibm.saf.server.ClasspathExtender) || "+
            "within(com.ibm.saf.ipdServices.EventCreatorTask$ModifiedErrPrintlnLogger) || "+
            "within(com.ibm.saf.ipd.symptom.ScriptMerge$ModifiedErrPrintlnLogger) ")
    public void ignoreClasses()
    {
    }

    /**
     * Code whose catch blocks are not reported by beforeException. Entry and exit logging for
     * these still follows the other pointcuts unless ignoreClasses also matches.
     */
    @Pointcut("(within(com.ibm.saf.server.HttpListener) && withincode(void run())) || " +
            "within(com.ibm.saf..*Resources) || " +
            "within(com.ibm.saf.server.KeepAlive*) || " +
            "(within(com.ibm.saf.server.ConsoleAgentServer) && withincode(boolean isAnotherInstanceRunning())) || " +
            "(within(com.ibm.saf.server.HttpResponse) && withincode(boolean send(java.io.OutputStream, boolean))) || " +
            "within(com.ibm.saf.coreTasks.BatchAgent) || " +
            "within(com.ibm.saf.server.util.SafPlugin) || " +
            "(within(com.ibm.saf.server.HttpRequest) && withincode(boolean parseHeader(java.io.InputStream))) || " +
            "(within(com.ibm.saf.ipd.symptom.SymptomDownloadUtils) && withincode(java.util.ArrayList<java.lang.String> downloadSymptomDbs(java.lang.String, java.util.Locale, java.lang.String)))")
    public void ignoreExceptionsInMethod()
    {
    }

    /**
     * Constructor executions in the NoArgs set that ignoreClasses does not exclude.
     */
    @Pointcut("loggedClassesNoArgs() && (!ignoreClasses() && execution(new(..)))")
    void enterConstructorNoArgs()
    {
    }


    /**
     * Constructor executions under com.ibm.saf that are in neither the NoArgs nor the ignored set;
     * these are logged with their arguments.
     */
    @Pointcut("loggedClassesPrintArgs() && (!loggedClassesNoArgs() && (!ignoreClasses() && execution(new(..))))")
    void enterConstructorPrintArgs()
    {
    }


    /**
     * execution(* *(..)) matches method executions only, not constructors, which the
     * enterConstructor pointcuts cover.
     */
    @Pointcut("loggedClassesNoArgs() && (!ignoreClasses() && (execution(* *(..))))")
    void enterMethodNoArgs()
    {
    }


    // adding "execution(new(..)") adds constructors
    @Pointcut("loggedClassesPrintArgs() && (!loggedClassesNoArgs() && (!ignoreClasses() && (execution(* *(..)))))")
    void enterMethodPrintArgs()
    {
    }


    /**
     * handler(*) is the start of a catch block and args(e) binds the caught value. Because e is
     * typed Exception, a caught Throwable that is not an Exception, such as an Error, is not
     * reported.
     */
    @Before("(loggedClassesNoArgs() || loggedClassesPrintArgs()) && (!ignoreClasses() && (handler(*) && (!ignoreExceptionsInMethod() && args(e))))")
    public void beforeException(Exception e, JoinPoint.StaticPart thisJoinPointStaticPart,JoinPoint thisJoinPoint)
    {

        // SocketException and SSLException both extend IOException, so they must be tested before
        // the IOException branch. Otherwise they would be filtered only on the "505" text and
        // logged at every level.
        try
        {
            //ignore certain exceptions
            if(e instanceof SocketException || e instanceof SSLException){
                //skip all but finest
                if(!LogFactory.getLogger().isFinestEnabled()) return;

            }
            else if(e instanceof SQLException){
                // A SQLException whose message contains "Derby system shutdown" is dropped; with a
                // null message it is still logged.
                String message = e.getLocalizedMessage();
                if(   message != null &&
                        (
                            message.contains("Derby system shutdown")
                         )
                ) return;
            }
            else if(e instanceof IOException){
                // Any other IOException whose message contains "505" anywhere is dropped.
                String message = e.getLocalizedMessage();
                if(   message != null &&
                        (
                            message.contains("505")
                         )
                ) return;
            }


            StringBuffer logMessage=new StringBuffer();
            // A null message is appended as the text "null".
            logMessage.append(e.getLocalizedMessage());

            Object oThis=null;
            // getThis is null at static join points, and getClassName then passes null as the
            // class name.
            if(thisJoinPoint!=null)
            {
                oThis=thisJoinPoint.getThis();
            }
            LogFactory.getLogger().exception(getClassName(oThis),thisJoinPointStaticPart.getSignature().toString(),logMessage.toString(), e);
        }
        catch(Throwable ex)
        {
            // Failures are only printed to stderr, so the advised catch block still runs normally.
            System.err.println("Exception thrown in aspect : [before(Exception e)] : "+thisJoinPointStaticPart.getSignature()+" : "+ex);
        }
    }


    @Before("enterConstructorNoArgs()")
    public void beforeEnterConstructorNoArgs(JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint)
    {

        // The finest check comes first, so at coarser log levels each advice costs only this call.
        try
        {
            // Log message only if Logger is set to log finest messages.
            if(!LogFactory.getLogger().isFinestEnabled()) return;

            // An identity comparison: no entry line is written while the active logger is the
            // println logger.
            if(LogFactory.getLogger()!=LogFactory.getPrintlnLogger())
            {
                StringBuffer logMessage=new StringBuffer();
                logMessage.append("entry [noArgs]");

                Object oThis=null;
                if(thisJoinPoint!=null)
                {
                    oThis=thisJoinPoint.getThis();
                }
                // Uses the same numeric arguments as every entry and exit advice in this aspect.
                LogFactory.getLogger().log(300,100,getClassName(oThis),thisJoinPointStaticPart.getSignature().toString(),logMessage.toString());
            }

        }
        catch(Throwable e)
        {
            System.err.println("Exception thrown in aspect : [before() : enterConstructorNoArgs()] : "+thisJoinPointStaticPart.getSignature()+" : "+e);
        }
    }


    /**
     * Same flow as the no-args constructor advice, but every argument is appended to the line.
     */
    @Before("enterConstructorPrintArgs()")
    public void beforeEnterConstructorPrintArgs(JoinPoint.StaticPart thisJoinPointStaticPart,JoinPoint thisJoinPoint)
    {
        try
        {
            // Log message only if Logger is set to log finest messages.
            if(!LogFactory.getLogger().isFinestEnabled()) return;

            if(LogFactory.getLogger()!=LogFactory.getPrintlnLogger())
            {
                StringBuffer logMessage=new StringBuffer();
                logMessage.append("entry [args]");

                if(thisJoinPoint!=null)
                {
                    Object[] arguments=thisJoinPoint.getArgs();
                    if(arguments!=null)
                    {
                        for(int counter=0;counter<arguments.length;counter++)
                        {
                            // The values are rendered by string concatenation. For example,
                            // arguments "a" and 5 give "entry [args] : Argument [0]=a : Argument
                            // [1]=5", and a null argument prints as "null".
                            logMessage.append(" : Argument ["+counter+"]="+arguments[counter]);
                        }
                    }
                }
                Object oThis=null;
                if(thisJoinPoint!=null)
                {
                    oThis=thisJoinPoint.getThis();
                }
                LogFactory.getLogger().log(300,100,getClassName(oThis), thisJoinPointStaticPart.getSignature().toString(), logMessage.toString());
            }
        }
        catch(Throwable e)
        {
            System.err.println("Exception thrown in aspect : [before() : enterConstructorPrintArgs()] : "+thisJoinPointStaticPart.getSignature()+" : "+e);
        }
    }


    /**
     * Runs for methods in the NoArgs set, so only the signature and "entry [noArgs]" are written.
     */
    @Before("enterMethodNoArgs()")
    public void beforeEnterMethodNoArgs(JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint)
    {
        try
        {
            // Log message only if Logger is set to log finest messages.
            if(!LogFactory.getLogger().isFinestEnabled()) return;

            if(LogFactory.getLogger()!=LogFactory.getPrintlnLogger())
            {
                StringBuffer logMessage=new StringBuffer();
                logMessage.append("entry [noArgs]");

                Object oThis=null;
                if(thisJoinPoint!=null)
                {
                    oThis=thisJoinPoint.getThis();
                }

                LogFactory.getLogger().log(300,100,getClassName(oThis),thisJoinPointStaticPart.getSignature().toString(),logMessage.toString());
            }
        }
        catch(Throwable e)
        {
            System.err.println("Exception thrown in aspect : [before() : enterMethodNoArgs()] : "+thisJoinPointStaticPart.getSignature()+" : "+e);
        }
    }


    /**
     * Method form of the argument-printing entry advice, with the same output format as for
     * constructors.
     */
    @Before("enterMethodPrintArgs()")
    public void beforeEnterMethodPrintArgs(JoinPoint.StaticPart thisJoinPointStaticPart,JoinPoint thisJoinPoint)
    {
        try
        {
            // Log message only if Logger is set to log finest messages.
            if(!LogFactory.getLogger().isFinestEnabled()) return;

            if(LogFactory.getLogger()!=LogFactory.getPrintlnLogger())
            {
                StringBuffer logMessage=new StringBuffer();
                logMessage.append("entry [args]");

                if(thisJoinPoint!=null)
                {
                    Object[] arguments=thisJoinPoint.getArgs();
                    if(arguments!=null)
                    {
                        for(int counter=0;counter<arguments.length;counter++)
                        {
                            logMessage.append(" : Argument ["+counter+"]="+arguments[counter]);
                        }
                    }
                }
                Object oThis=null;
                if(thisJoinPoint!=null)
                {
                    oThis=thisJoinPoint.getThis();
                }
                LogFactory.getLogger().log(300,100,getClassName(oThis), thisJoinPointStaticPart.getSignature().toString(), logMessage.toString());
            }
        }
        catch(Throwable e)
        {
            System.err.println("Exception thrown in aspect : [before() : enterMethodPrintArgs()] : "+thisJoinPointStaticPart.getSignature()+" : "+e);
        }
    }



    @AfterReturning(pointcut="enterMethodNoArgs()",returning="obj")
    public void afterReturningEnterMethodNoArgs(Object obj, JoinPoint.StaticPart thisJoinPointStaticPart,JoinPoint thisJoinPoint)
    {
        try
        {
            // Log message only if Logger is set to log finest messages.
            if(!LogFactory.getLogger().isFinestEnabled()) return;

            if(LogFactory.getLogger()!=LogFactory.getPrintlnLogger())
            {
                StringBuffer logMessage=new StringBuffer();
                logMessage.append("exit  [noArgs]");

                Object oThis=null;
                if(thisJoinPoint!=null)
                {
                    oThis=thisJoinPoint.getThis();
                }
                LogFactory.getLogger().log(300,100,getClassName(oThis),thisJoinPointStaticPart.getSignature().toString(),logMessage.toString());
            }
        }
        catch(Throwable e)
        {
            System.err.println("Exception thrown in aspect : [after() returning(Object obj) : enterMethodNoArgs()] : "+thisJoinPointStaticPart.getSignature()+" : "+e);
        }
    }


    /**
     * Logs the returned value with the exit line for methods in the PrintArgs set.
     */
    @AfterReturning(pointcut="enterMethodPrintArgs()",returning="obj")
    public void afterReturningEnterMethodPrintArgs(Object obj, JoinPoint.StaticPart thisJoinPointStaticPart,JoinPoint thisJoinPoint)
    {
        try
        {
            // Log message only if Logger is set to log finest messages.
            if(!LogFactory.getLogger().isFinestEnabled()) return;

            if(LogFactory.getLogger()!=LogFactory.getPrintlnLogger())
            {
                StringBuffer logMessage=new StringBuffer();
                logMessage.append("exit  [args]");

                // For a void method obj is null, so the line reads "Return object=null".
                logMessage.append(" : Return object="+obj);

                Object oThis=null;
                if(thisJoinPoint!=null)
                {
                    oThis=thisJoinPoint.getThis();
                }
                LogFactory.getLogger().log(300,100,getClassName(oThis),thisJoinPointStaticPart.getSignature().toString(),logMessage.toString());
            }
        }
        catch(Throwable e)
        {
            System.err.println("Exception thrown in aspect : [after() returning(Object obj) : enterMethodPrintArgs()] : "+thisJoinPointStaticPart.getSignature()+" : "+e);
        }
    }


    /* get the class name from the object
     * @return the class name
     */
    protected String getClassName(Object clas)
    {
        // Null for static join points, where no instance exists.
        if(clas==null) return null;
        Class c=clas.getClass();
        if(c==null) return null;
        return c.getName();
    }


    /**
     * Holds any failure from creating the instance, so aspectOf can report it as the cause.
     */
    private static Throwable initFailureCause;
    /**
     * Set once by the static initializer and read by aspectOf and hasAspect.
     */
    public static CommonLogging perSingletonInstance;

    /**
     * Creating the instance here means it exists before any advice is looked up. A failure is kept
     * rather than thrown, so class initialization itself still succeeds.
     */
    static
    {
        try
        {
            postClinit();
        }
        catch (Throwable e)
        {
            initFailureCause = e;
        }
    }


    /**
     * Returns the shared instance, or throws NoAspectBoundException with the stored cause if
     * creation failed.
     */
    public static CommonLogging aspectOf() {
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com_ibm_saf_server_external_CommonLogging",initFailureCause);
        }
        return perSingletonInstance;
    }

    /**
     * True only when the static initializer created the instance.
     */
    public static boolean hasAspect() {
        if(perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void postClinit(){
        perSingletonInstance = new CommonLogging();
    }


    /*
     * The names the AspectJ compiler gives the advices (numbered in declaration order). The
     * woven calls in the code name these; each hands on to its advice.
     */
    public void ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(Exception e, JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint)
    {
        beforeException(e, thisJoinPointStaticPart, thisJoinPoint);
    }

    public void ajc$before$com_ibm_saf_server_external_CommonLogging$3$91bcac49(JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint)
    {
        beforeEnterConstructorPrintArgs(thisJoinPointStaticPart, thisJoinPoint);
    }

    public void ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint)
    {
        beforeEnterMethodPrintArgs(thisJoinPointStaticPart, thisJoinPoint);
    }

    /**
     * Passes the returned value through as obj, so the logged return object is the one the advised
     * method produced.
     */
    public void ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(Object obj, JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint)
    {
        afterReturningEnterMethodPrintArgs(obj, thisJoinPointStaticPart, thisJoinPoint);
    }


}
