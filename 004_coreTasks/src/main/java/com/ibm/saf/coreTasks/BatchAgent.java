package com.ibm.saf.coreTasks;

import com.ibm.saf.server.external.LogFactory;

import java.io.BufferedInputStream;

/**
 * Abstract triggerable agent to provide functionality for all "batch" tasks
 */
public abstract class BatchAgent extends BaseRuntimeAgent
{
	/**
	 * Used as the class name in log calls.
	 */
	private static final String CLAS = BatchAgent.class.getCanonicalName();

	// cache name extension & command interpreter for OS...
	private static String sExt = null; 
	/**
	 * Each cache is null until its getter first runs and is then kept for the life of the JVM; the
	 * getters take no lock.
	 */
	private static String sInter = null;
	private static String sQuote = null;
	
	/**
	 * 
	 */
	public BatchAgent() {}

	/**
	 * Return the extension to add to a batch file name (.bat, .sh) if 
	 * none is present.
	 * 
	 * @return extension to use for the OS or "" if no special extension.
	 */
	public static String getExt() 
	{
		String sRet;
		
		// An empty extension is cached too, so the OS check runs only once even when no extension
		// applies.
		if (sExt != null)
			sRet = sExt;
		else
		{
			// attempt to determine which extension to use...
			String sOs = System.getProperty("os.name");
			// Upper-casing makes the match case-insensitive, e.g. "Linux" becomes "LINUX".
			sOs = sOs.toUpperCase();
			
			// Checking the level first avoids building the localized message when fine logging is
			// off.
			if (LogFactory.getLogger().isFineEnabled())
			{
				LogFactory.getLogger().log(500,
						100, CLAS, "getExt",
						CoreTasksResources.get().getString(CoreTasksResources.CA_OS_NAME, new String[] { sOs }));
			}
			
			/*
			 * Default OS detection based on OS name
			 */
			if (sOs.indexOf("WINDOWS") >= 0)	
				sExt = ".bat";
			else if ((sOs.indexOf("AIX") >=0) || (sOs.indexOf("LINUX") >=0) || (sOs.indexOf("SOLARIS") >=0))
				sExt = ".sh";
			else
				sExt = ""; // default: no extension

			sRet = sExt;
		}

		return sRet;
	}

	/**
	 * Determine the a command interpreter to use before the target
	 * of the command for the given OS. 
	 * 
	 * @return command interpreter or "" for native.
	 */
	public static String getInterperter()
	{
		String sRet;
		
		// Same lazy cache as getExt; an empty interpreter is cached as well.
		if (sInter != null)
			sRet = sInter;
		else
		{
			String sOs = System.getProperty("os.name");
			sOs = sOs.toUpperCase();

			/*
			 * Default OS detection based on OS name. The default 
			 * command "interpreter" for Windows is none--just
			 * use the bat. or .exe command.
			 * 
			 * For *nix, currently use /bin/sh.
			 * 
			 * If the default interpreter is to be overridden 
			 * (by providing the default interpretor in the
			 * file name used), that may be done by using the 
			 * full path of the interpreter, with the path surrounded
			 * by the OS appropriate quotes. 
			 */
			if (sOs.indexOf("WINDOWS") >= 0)	
				sInter = "";
			else if ((sOs.indexOf("AIX") >=0) || (sOs.indexOf("LINUX") >=0) || (sOs.indexOf("SOLARIS") >=0))
				sInter = "/bin/sh ";
			else
				sInter = ""; // default: native

			// The non-Windows value ends in a space ("/bin/sh "), so callers can put it straight
			// in front of the script path.
			sRet = sInter;
		}

		return sRet;		
	}
	
	/**
	 * Determine which string should bound the file path, as required 
	 * for an override of the default command interpreter.
	 * 
	 * @return string to bound OS specific file paths.
	 */
	public static String getQuote()
	{
		String sRet;
		
		if (sQuote != null)
			sRet = sQuote;
		else
		{
			// getOsQuote reads os.name on every call; this getter keeps its first result.
			sQuote = getOsQuote();
			sRet = sQuote;
		}

		return sRet;		
	}
	
	/**
	 * Based upon the OS, determine which string should bound the file path, as 
	 * required for an override of the default command interpreter.
	 * 
	 * @return string to bound OS specific file paths.
	 */
	public static String getOsQuote()
	{
		// Windows gets a double quote and every other OS gets the empty string, so quoting a path
		// elsewhere leaves it unchanged.
		String sRet = null;
		
		String sOs = System.getProperty("os.name");
		sOs = sOs.toUpperCase();

		/*
		 * Default OS detection based on OS name. For Windows
		 * boundary is ". Otherwise, empty.
		 */
		if (sOs.indexOf("WINDOWS") >= 0)	
			sRet = "\"";
		else
			sRet = "";

		return sRet;		
	}
	
	/** 
	 * Collect the output messages (stdout/stderr) of a process until it completes
	 *  
	 * @param p process
	 * 
	 * @return stderr messages and stdout messages, separated by a line break
	 * 
	 * @throws Exception
	 */
    public static String getOutput(Process p) throws Exception
    {
        // This local object is used only as a monitor, because wait(100) must hold its lock. It
        // gives a pause of about 100 ms between polls.
        final Integer SYNC_OBJ = new Integer(0);
        
    	String sOutMsg = "";
    	String sErrMsg = "";

        BufferedInputStream bisErr = new BufferedInputStream(p.getErrorStream());
        BufferedInputStream bisOut = new BufferedInputStream(p.getInputStream());        
        try
        {
        boolean bStop = false;
        while (!bStop)
        {
            // get any available stderr messages
	        if (bisErr != null) 
	        {
	            // Reading only what available() reports keeps each read from blocking, so stderr
	            // and stdout are drained in turn. Bytes are decoded with the platform default
	            // charset.
	            int iAvail = bisErr.available();
	            if (iAvail > 0)
	            {
	            	byte[] ba = new byte[iAvail];
	            	int iRead = bisErr.read(ba, 0, iAvail);
	            	if (iRead > 0) sErrMsg = sErrMsg + new String(ba, 0, iRead);
	            }
	        }
	        
	        // get any available stdout messages
	        if (bisOut != null) 
	        {
	            int iAvail = bisOut.available();
	            if (iAvail > 0)
	            {
	            	byte[] ba = new byte[iAvail];
	            	int iRead = bisOut.read(ba, 0, iAvail);
	            	if (iRead > 0) sOutMsg = sOutMsg + new String(ba, 0, iRead);
	            }
	        } 
        	
	        // check if the process completed. If not,
	        // wait briefly and try again
        	try 
        	{
	    		// exitValue() throws while the process is still running, and that exception is
	    		// what keeps the loop polling.
	    		p.exitValue();
	    		bStop = (bisErr.available() == 0) && (bisOut.available() == 0);
        	}
        	catch (Exception ex) 
        	{
	    		synchronized(SYNC_OBJ)
	    		{
	    	        // wait for some time
	    			SYNC_OBJ.wait(100);
	    		}
        	}            
        }
        
        }
        finally
        {
        // close streams...
        try
        {
        bisErr.close();
        }
        finally
        {
        // The result is stderr first, then CRLF, then stdout, so a process with no output gives
        // "\r\n".
        bisOut.close();
        }
        }
        
        // combine stderr and stdout...
        return sErrMsg + "\r\n" + sOutMsg;
    }}
