/*
 * Parses command-line options into the file locations for a symptom build, then merges action
 * scripts into a destination directory and, unless merge-only was asked for, runs a build step
 * over the merged symptom file. main installs a console logger, then calls extractParams, merge
 * and translate in that order; merge and translate read only the fields that extractParams filled
 * in. A token that is not a known option is glued back onto the value of the last recognised
 * option, so paths containing "-" survive being split.
 */
package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.server.external.ErrPrintlnLogger;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Holds the parsed option values between the parse, merge and translate steps; each instance is
 * meant for one run.
 */
public class ScriptMerge
{
	private static final String CLAS = ScriptMerge.class.getCanonicalName();
	/**
	 * When true, main ignores the real arguments and parses defaultValues instead.
	 */
	private static final boolean DEBUG = false;
	/**
	 * Stays null until merge builds it from the parsed fields.
	 */
	private ScriptMerger merger;
	private File fSymptomdb;
	private File fScripts;
	private File fAntFiles;
	private File fPropFiles;
	private File fScheme;
	private File fDest;
	private File fISCHelpMapping;
	/**
	 * Kept as the raw option text and handed to the merger unchanged, unlike the path options,
	 * which become File objects.
	 */
	private String sAdditionalFiles;
	/**
	 * Set by the -mergeOnly flag; when true, translate does nothing.
	 */
	private boolean bMergeOnly;
	public static final String copyright0 = "Licensed Materials - Property of Examplesoft";
    public static final String copyright1 = "5724-S81 ";
    public static final String copyright2 = "(C) Copyright Examplesoft " + "2007"
                                              + " All Rights Reserved.";
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";

	public ScriptMerge()
	{
		merger = null;
		fSymptomdb = null;
		fScripts = null;
		fAntFiles = null;
		fPropFiles = null;
		fScheme = null;
		fDest = null;
        fISCHelpMapping = null;
        sAdditionalFiles = null;
        bMergeOnly = false;
	}

	/**
	 * Fills the option fields from args and then defaults any option that was not given. Example:
	 * the single token "-sym /a/b.symptom" splits at the space into key "sym" and value
	 * "/a/b.symptom", while the two tokens "-sym" and "/a/b.symptom" consume the next argument as
	 * the value. Keys are compared without regard to case.
	 */
	public void extractParams(String args[])
		throws Exception
	{
		String sLastKey = null;
		String sKey = null;
		String sValue = null;
		for(int i = 0; i < args.length; i++)
		{
			sKey = args[i];
			if(sKey != null && sKey.startsWith("-"))
			{
				sKey = sKey.substring(1);
				// The value is either in the same argument after a space or in the next argument
				int iSpace = sKey.indexOf(" ");
				// A space at index 0 does not count as a split, so such a token takes its value
				// from the next argument.
				if(iSpace > 0)
				{
					sValue = sKey.substring(iSpace + 1);
					sKey = sKey.substring(0, iSpace);
				} else
				// mergeOnly is a flag without a value: the next argument stays an option
				if(sKey.equalsIgnoreCase("mergeOnly"))
					sValue = "";
				else
				if(++i < args.length)
					sValue = args[i];
				else
					sValue = null;
			}
			// A key whose value is missing or empty is treated as a path fragment with no value;
			// only mergeOnly is accepted here as a real option.
			if(sKey == null || sValue == null || sValue.equalsIgnoreCase(""))
			{
                if(sKey != null && sKey.equalsIgnoreCase("mergeOnly"))
                    bMergeOnly = true;
                else
                {
                    // continue skips the sLastKey update, so later fragments still attach to the
                    // same earlier option.
                    updateLastKey(sLastKey, sKey, null);
                    continue;
                }
            }
            else if(sKey.equalsIgnoreCase("sym"))
                fSymptomdb = new File(sValue);
            else if(sKey.equalsIgnoreCase("dst"))
                fDest = new File(sValue);
            else if(sKey.equalsIgnoreCase("scr"))
                fScripts = new File(sValue);
            else if(sKey.equalsIgnoreCase("xsd"))
                fScheme = new File(sValue);
            else if(sKey.equalsIgnoreCase("ant"))
                fAntFiles = new File(sValue);
            else if(sKey.equalsIgnoreCase("nls"))
                fPropFiles = new File(sValue);
            else if(sKey.equalsIgnoreCase("mergeOnly"))
                bMergeOnly = true;
            else if(sKey.equalsIgnoreCase("ISCHelpMapping"))
                fISCHelpMapping = new File(sValue);
            else if(sKey.equalsIgnoreCase("otherScriptFiles"))
                sAdditionalFiles = sValue;
            else
            {
                // Unknown key with a value, e.g. "-b c" after "-scr /tmp/a": it becomes part of
                // the scr path instead of an error, and sLastKey stays "scr".
                updateLastKey(sLastKey, sKey, sValue);
                continue;
            }
            // Only recognised options, including mergeOnly, become the target for later fragments;
            // fragments after mergeOnly match no branch in updateLastKey and are dropped.
            sLastKey = sKey;
		}
		
		// Options not given default to locations in the current directory
		if(fAntFiles == null)
			fAntFiles = new File((new StringBuilder()).append(".").append(File.separator).toString());

        if(fPropFiles == null)
            fPropFiles = new File((new StringBuilder()).append(".").append(File.separator).toString());
        
        if(fScheme == null)
            fScheme = new File((new StringBuilder()).append(".").append(File.separator).append("iru_actionScript.xsd").toString());

        if(fScripts == null)
            fScripts = new File((new StringBuilder()).append(".").append(File.separator).toString());

        // Only this default output folder is created here; a folder given with -dst is used as
        // given.
        if(fDest == null)
        {
            fDest = new File((new StringBuilder()).append(".").append(File.separator).append("output").toString());
            if(!fDest.exists())
                fDest.mkdirs();
        }
    }
	
	// An argument that is not a known option is taken to be the rest of the previous
	// option's value that was split at a "-", so it is appended to that value again.
	private void updateLastKey(String sLastKey, String sKey, String sValue)
    {
        // A null key has nothing to append.
        if(sKey == null)
            return;
        // Rebuilds the text around the split point: for "-scr /tmp/a" followed by "-b c", the key
        // "b" and value "c" give "/tmp/a" + "-b" + " c" = "/tmp/a-b c". With no value, only "-b"
        // is appended.
        if(sValue != null)
            sValue = (new StringBuilder()).append(" ").append(sValue).toString();
        if(sValue == null)
            sValue = "";
        // With no earlier recognised option, the fragment is discarded. The path options are
        // rebuilt from getAbsolutePath, so a relative path becomes absolute, while
        // otherScriptFiles is appended as plain text.
        if(sLastKey != null)
            if(sLastKey.equalsIgnoreCase("sym"))
                fSymptomdb = new File((new StringBuilder()).append(fSymptomdb.getAbsolutePath()).append("-").append(sKey).append(sValue).toString());
            else
            if(sLastKey.equalsIgnoreCase("dst"))
                fDest = new File((new StringBuilder()).append(fDest.getAbsolutePath()).append("-").append(sKey).append(sValue).toString());
            else
            if(sLastKey.equalsIgnoreCase("scr"))
                fScripts = new File((new StringBuilder()).append(fScripts.getAbsolutePath()).append("-").append(sKey).append(sValue).toString());
            else
            if(sLastKey.equalsIgnoreCase("xsd"))
                fScheme = new File((new StringBuilder()).append(fScheme.getAbsolutePath()).append("-").append(sKey).append(sValue).toString());
            else
            if(sLastKey.equalsIgnoreCase("ant"))
                fAntFiles = new File((new StringBuilder()).append(fAntFiles.getAbsolutePath()).append("-").append(sKey).append(sValue).toString());
            else
            if(sLastKey.equalsIgnoreCase("nls"))
                fPropFiles = new File((new StringBuilder()).append(fPropFiles.getAbsolutePath()).append("-").append(sKey).append(sValue).toString());
            else
            if(sLastKey.equalsIgnoreCase("ISCHelpMapping"))
                fISCHelpMapping = new File((new StringBuilder()).append(fISCHelpMapping.getAbsolutePath()).append("-").append(sKey).append(sValue).toString());
            else
            if(sLastKey.equalsIgnoreCase("otherScriptFiles"))
                sAdditionalFiles = (new StringBuilder()).append(sAdditionalFiles).append("-").append(sKey).append(sValue).toString();

    }

    /**
     * Builds a fresh merger from the current fields on each call and validates before writing
     * anything into fDest. The help mapping and additional files may still be null here, because
     * extractParams gives them no default.
     */
    public void merge()
        throws Exception
    {
        merger = new ScriptMerger(fSymptomdb, fScripts, fAntFiles, fPropFiles, fScheme, fISCHelpMapping, sAdditionalFiles);
        merger.validate();
        merger.merge(fDest);
    }

    /**
     * Expects the merged symptom file in fDest under the same file name as the -sym input;
     * fSymptomdb must have been set by -sym, or getName throws NullPointerException.
     */
    public void translate()
        throws Exception
    {
        if(!bMergeOnly)
        {    
            File fMerged = new File(fDest, fSymptomdb.getName());
            SymptomBuildTool tool = new SymptomBuildTool(fSymptomdb, fDest, fPropFiles, fMerged, false);
            tool.run();
        }
    }

    public static void main(String argv[])
    {
        // Each entry holds an option and its value in one string separated by a space, the form
        // that extractParams splits within a single token.
        String defaultValues[] = { 
                                   "-sym " + 
                                   "/Dev/BBP/BBP_CMVC_MIRROR/cmn.pgm/service.bbp/server/src/BBPSymptoms.symptom",
                                   "-scr " + 
                                   "/Dev/BBP/BBP_CMVC_MIRROR/cmn.pgm/service.bbp/server/" + "src/actions",
                                   "-nls " + 
                                   "/Dev/BBP/BBP_CMVC_MIRROR/cmn.pgm/service.bbp/server/" + "src/nls",
                                   "-xsd " + 
                                   "/Dev/BBP/BBP_CMVC_MIRROR/cmn.pgm/service.bbp/server/" + "src/actions/iru_actionScript.xsd",
                                   "-ant " + 
                                   "/Dev/BBP/BBP_CMVC_MIRROR/cmn.pgm/service.bbp/server/" + "src/scripts",
                                   "-dst " + 
                                   "/Dev/BBP/gen/cmn.pgm/service.bbp/server/" + "build/symptoms",
                                   "-ISCHelpMapping " + 
                                   "/Dev/BBP/BBP_CMVC_MIRROR/cmn.pgm/service.bbp/server/" + 
                                   "src/com.ibm.bbp.service/ManualStepHelp_mappings.properties"
        };
        try
        {
            System.err.println(IpdResources.get().getString("symMergeTitle"));
            // The null test comes first so that argv[0] is never read on a null array; fewer than
            // two arguments, "?", or a first argument containing "help" prints usage and exits
            // with status 1.
            if(argv == null || argv.length < 2 || argv[0].equalsIgnoreCase("?") || SharedUtils.trimUtil(argv[0]).contains("help"))
            {
                System.err.println((new StringBuilder()).append("   ").append(IpdResources.get().getString("symMergeOpts1")).toString());
                System.err.println((new StringBuilder()).append("   ").append(IpdResources.get().getString("symMergeOpts2")).toString());
                System.err.println((new StringBuilder()).append("   ").append(IpdResources.get().getString("symMergeOpts3")).toString());
                System.err.println((new StringBuilder()).append("        ").append(IpdResources.get().getString("symMergeOpts4")).toString());
                System.err.println((new StringBuilder()).append("   ").append(IpdResources.get().getString("symMergeOpts5")).toString());
                System.err.println((new StringBuilder()).append("        ").append(IpdResources.get().getString("symMergeOpts6")).toString());
                System.err.println((new StringBuilder()).append("   ").append(IpdResources.get().getString("symMergeOpts7")).toString());
                System.err.println((new StringBuilder()).append("        ").append(IpdResources.get().getString("symMergeOpts8")).toString());
                System.err.println((new StringBuilder()).append("   ").append(IpdResources.get().getString("symMergeOpts9")).toString());
                System.err.println((new StringBuilder()).append("        ").append(IpdResources.get().getString("symMergeOpts10")).toString());
                System.err.println((new StringBuilder()).append("   ").append(IpdResources.get().getString("symMergeOpts11")).toString());
                System.err.println((new StringBuilder()).append("        ").append(IpdResources.get().getString("symMergeOpts12")).toString());
                System.exit(1);
            }
            ScriptMerge merger = new ScriptMerge();
            // The logger is an inner class, so it must be created through an outer instance.
            ModifiedErrPrintlnLogger lggr = merger.new ModifiedErrPrintlnLogger();
            // Installed before parsing so that all later logging goes through the filtered console
            // logger.
            LogFactory.setDefaultLogger(lggr);
            if(DEBUG)
                argv = defaultValues;
            merger.extractParams(argv);
            merger.merge();
            merger.translate();
            // Reached only when every step succeeds; on failure the catch block exits without
            // calling destroy.
            LogFactory.destroy();
        }
        catch(Throwable t)
        {
            // Any error or exception from any step ends the run with the stack trace and exit
            // status 1.
            t.printStackTrace();
            System.exit(1);
        }
    }
    /**
     * Console logger that prefixes each printed line with "[info] " and writes to standard error;
     * the log overloads print only severity 1000 unless tracing is on.
     */
    public class ModifiedErrPrintlnLogger extends ErrPrintlnLogger 
    {

        /**
         * When true, messages of every severity pass the filter.
         */
        public boolean bTraceOn = false;

        /**
         * Printed regardless of severity or trace setting; the context and method arguments are
         * not shown.
         */
        public void message(String oContext, String sMethod, String sString)
        {
            System.err.println((new StringBuilder()).append("[info] ").append(sString).toString());
        }

        public void log(int iSeverity, int iCheckpoint, String sMessageID, String sMethod, String sInsert)
        {
            // Only the insert text is printed; checkpoint, message ID and method are not.
            if(iSeverity != 1000 && !bTraceOn)
            {
                return;
            } else
            {
                System.err.println((new StringBuilder()).append("[info] ").append(sInsert).toString());
                return;
            }
        }

        public void log(int iSeverity, int iCheckpoint, String sMessageID, String sMethod, String sInsert, Throwable t)
        {
            if(iSeverity != 1000 && !bTraceOn)
            {
                return;
            } else
            {
                // The throwable appears through its toString form, so no stack trace is printed.
                System.err.println((new StringBuilder()).append("[info] ").append(sInsert).append(": ").append(t).toString());
                return;
            }
        }

        /**
         * The byte data and key are not printed, only the message.
         */
        public void log(int iSeverity, Object wcontext, String sKey, String message, byte data[])
        {
            if(iSeverity != 1000 && !bTraceOn)
            {
                return;
            } else
            {
                System.err.println((new StringBuilder()).append("[info] ").append(message).toString());
                return;
            }
        }

        public void log(int iSeverity, Object oContext, String sKey, String sMessage, Object parms[])
        {
            if(iSeverity != 1000 && !bTraceOn)
            {
                return;
            } else
            {
                // Arrays.toString prints "null" for a null parms array instead of throwing.
                System.err.println((new StringBuilder()).append("[info] ").append(sMessage).append(": ").append(Arrays.toString(parms)).toString());
                return;
            }
        }
    }

}
