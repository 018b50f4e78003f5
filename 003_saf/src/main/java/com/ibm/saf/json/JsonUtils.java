package com.ibm.saf.json;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.UTF16;
import com.ibm.saf.server.external.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.aspectj.runtime.internal.Conversions;
import org.json.JSONObject;

/**
 * Static helpers for reading and writing UTF-8 JSON files and for Unicode-aware trimming.
 */
public class JsonUtils  {

	/**
	 * class name used during logging
	 */
	private static final String CLAS = JsonUtils.class.getCanonicalName();
    private static final String copyright0 = "Licensed Materials - Property of Example Vendor"; //$NON-NLS-1$
    private static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
    private static final String copyright2 = "(C) Copyright Example Vendor 2006  All Rights Reserved."; //$NON-NLS-1$
    private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
	/**
	 * Cleared the first time the ICU classes fail to load. From then on, trimUtil relies on
	 * String.trim alone for every caller of this class.
	 */
	private static boolean ICUAvail = true;

    public JsonUtils() {
        super();
        org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(constructorJoinPoint, this, this);
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$3$91bcac49(constructorJoinPoint,joinPoint);
    }

    
	/**
	 * Load a commented json file. A commented json file is a normal json file 
	 * minus any empty lines and lines starting with "#".<br>
	 * A commented json file is utf-8 encoded.
	 * @param f file to load.
	 * @return a JSON object; null if file is not found or not parse-able.
	 */
    @SuppressWarnings(value={"unchecked", "finally", "all"})
	public static JSONObject loadCommentedJson(File f) {
		org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(loadCommentedJoinPoint,null,null,f);
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(loadCommentedJoinPoint,joinPoint);
        JSONObject retVal = null;
        boolean fileExists = false;
        Exception failure = null;
        try{
        	// A null file counts as absent. In that case, as for a file that does not exist, null
        	// is returned and nothing is logged.
        	fileExists = (f != null) && f.exists();
        }catch (Exception e){
        	// If exists() itself throws, the error is kept in failure and logged below, and the
        	// read is skipped.
        	com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e,loadCatchJoinPoint,org.aspectj.runtime.reflect.Factory.makeJP(loadCatchJoinPoint, null, null, e));
        	failure = e;
        }
        if (fileExists) {
        try {
        	// A commented json file is utf-8 encoded.
        	InputStreamReader isr = new InputStreamReader(new FileInputStream(f),"UTF-8"); //$NON-NLS-1$
        	LineNumberReader lnr = new LineNumberReader(isr);
        	String test = null;
        	StringBuilder strBld = new StringBuilder();
        	while ((test = lnr.readLine())!= null){
        		/** remove leading and trailing spaces.
        		 * This is needed to account for cases where
        		 * the comment character "#" is not in the 
        		 * first column.
        		 */
        		String ttest = test.trim();
        		/** avoid empty and commented lines */
        		if (ttest.equals("") || ttest.startsWith("#")){  //$NON-NLS-1$//$NON-NLS-2$
        			continue;
        		}
        		// The untrimmed line is kept, so indentation inside strings survives. Lines are
        		// joined with no separator, so a value split across lines is glued end to end. Any
        		// line whose trimmed text starts with "#" is dropped, wherever it sits in the
        		// JSON.
        		strBld.append(test);
        	}
        	lnr.close();
        	isr.close();
        	// Any read or parse error leaves retVal null and is logged below; the caller only ever
        	// sees null.
        	JSONObject tempRetVal = new JSONObject(strBld.toString());
        	retVal = tempRetVal;
        } catch (Exception e) {
        	failure = e;
        }
        }
        if (failure != null) {
        	com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(failure,loadFailJoinPoint,org.aspectj.runtime.reflect.Factory.makeJP(loadFailJoinPoint, null, null, failure));
            LogFactory.getLogger().exception(CLAS,"loadCommentedJson", failure); //$NON-NLS-1$
        }
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(retVal,loadCommentedJoinPoint,joinPoint);
        return retVal;
	}
	
	/**
	 * save a json object in a text file. Only utf-8 encoding is used.
	 *
	 * @param f The file location to save to. The file is overwritten
	 * @param data the json object to save to file
	 * @return true if successful; false otherwise.
	 */
    @SuppressWarnings(value={"unchecked", "finally", "all"})
	public static boolean saveJson(File f, JSONObject data)  {
		org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(saveJoinPoint,null,null,f,data);
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(saveJoinPoint,joinPoint);
        boolean retVal;
        try {
        	 // Opened with append set to false, so an existing file is truncated before anything
        	 // is written.
        	 PrintWriter pw = new PrintWriter(new OutputStreamWriter(
        			                               new FileOutputStream(f,false),
        			                               "UTF-8")); //$NON-NLS-1$
        	 // Written with an indent of two spaces. A null data object throws inside the try, so
        	 // the method returns false.
        	 try {
        		 pw.write(data.toString(2));
        		 pw.flush();
        	 } finally {
        		 pw.close();
        	 }
        	 
        	 boolean tempRetVal = true;
        	 retVal = tempRetVal;
		} catch (Exception e) {
			com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e,saveCatchJoinPoint,org.aspectj.runtime.reflect.Factory.makeJP(saveCatchJoinPoint, null, null, e));
            LogFactory.getLogger().exception(CLAS,"saveJson", e); //$NON-NLS-1$
			boolean tempRetVal = false;
			retVal = tempRetVal;
		}
		com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(Conversions.booleanObject(retVal),saveJoinPoint,joinPoint);
		return retVal;
	}
	
	
	/**
	 * This method removes all leading and trailing whitespaces (including line 
	 * feeds and carriage returns) from a string.
	 * 
	 * If the ICU classes are available they are used to detect Unicode 
	 * whitespace; otherwise String.trim is used. Once the ICU classes fail to 
	 * load, they are not attempted again.
	 * 
	 * @param untrimmedString
	 * @return string that is trimmed of leading and trailing whitespaces
	 */
    @SuppressWarnings(value={"unchecked", "finally", "all"})
	public static String trimUtil(String untrimmedString) {
		org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(trimJoinPoint,null,null,untrimmedString);
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(trimJoinPoint,joinPoint);
        String retVal;
        // Null and empty input come back unchanged. Input that String.trim reduces to nothing
        // comes back as an empty string without using ICU.
        if (untrimmedString != null){
        	if (!untrimmedString.equals("")){ //$NON-NLS-1$
        		String trimString = untrimmedString.trim();
        		if (!trimString.equals("")){ //$NON-NLS-1$
        			// trimString already holds the String.trim result, so if ICU fails to load,
        			// that value is what gets returned.
        			if (ICUAvail) {
        				try {
        					int ss = 0;
        					int ee = 0;

        					//find position where chars are no whitespaces
        					int x = UTF16.charAt(untrimmedString, ss);

        					// Walk forward by code points, stepping two chars over a surrogate
        					// pair, until the first non-whitespace code point; ss ends on its
        					// first char.
        					if(UCharacter.isWhitespace(x)){
        						ss += UTF16.getCharCount(x); //next char
        						for (; ss < untrimmedString.length(); ss +=UTF16.getCharCount(x)) {
        							x = UTF16.charAt(untrimmedString, ss);
        							if(!UCharacter.isWhitespace(x))
        								break; 
        						}
        					} 

        					//find back walking, end of chars that aren't whitespaces
        					for (ee= untrimmedString.length()-1;ee>ss;ee -= UTF16.getCharCount(x)) {
        						// Walk back from the last char while it is whitespace, never going
        						// below ss. For "  ab  " the forward walk stops at ss = 2 and this
        						// walk at ee = 3, giving substring(2, 4) = "ab".
        						x = UTF16.charAt(untrimmedString, ee);
        						if(!UCharacter.isWhitespace(x)) 
        							break;
        					}
        					// extract this String
        					trimString = untrimmedString.substring(ss, ee+1);
        				}
        				catch (NoClassDefFoundError ex) {
        					// the ICU classes could not be loaded; do not attempt
        					// to use them again.
        					ICUAvail = false;
        				}
        			} 
        		}
        		// Reached for all non-empty input, whether ICU ran, failed to load, or was skipped
        		// because String.trim left nothing.
        		String tempRetVal = trimString;
        		retVal = tempRetVal;
        		com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(retVal,trimJoinPoint,joinPoint);
        		return tempRetVal;
        	}
        }
        // trimUtil was not attempted use original string
        String tempRetVal = untrimmedString;
        retVal = tempRetVal;
        com.ibm.saf.server.external.CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(retVal,trimJoinPoint,joinPoint);
        return tempRetVal;
	}
	
	/**
	 * Static parts for each join point, filled once by the static initializer before any method
	 * can pass them to the advice.
	 */
	private static org.aspectj.lang.JoinPoint.StaticPart constructorJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart loadCatchJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart loadFailJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart loadCommentedJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart saveCatchJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart saveJoinPoint;

    private static org.aspectj.lang.JoinPoint.StaticPart trimJoinPoint;
	
    static {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("JsonUtils.java", com.ibm.saf.json.JsonUtils.class);
        constructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "com.ibm.saf.json.JsonUtils", "", "", ""), 36);
        loadCatchJoinPoint = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.json.JsonUtils", "java.lang.Exception:", "e:"), 80);
        loadFailJoinPoint = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.json.JsonUtils", "java.lang.Exception:", "e:"), 80);
        loadCommentedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "loadCommentedJson", "com.ibm.saf.json.JsonUtils", "java.io.File:", "f:", "", "org.json.JSONObject"), 55);
        saveCatchJoinPoint = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.json.JsonUtils", "java.lang.Exception:", "e:"), 101);
        saveJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "saveJson", "com.ibm.saf.json.JsonUtils", "java.io.File:org.json.JSONObject:", "f:data:", "", "boolean"), 89);
        trimJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "trimUtil", "com.ibm.saf.json.JsonUtils", "java.lang.String:", "untrimmedString:", "", "java.lang.String"), 119);
    }
}
