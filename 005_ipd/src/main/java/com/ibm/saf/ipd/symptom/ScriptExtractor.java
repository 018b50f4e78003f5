/*
 * Turns the scripts stored in a symptom database file into script files with metadata. The
 * constructor records the database file and three output directories. The extract overloads all
 * funnel into the two-flag version, which checks the database, creates missing directories and
 * pulls the script texts. For each distinct text it writes a temporary file, loads and validates a
 * ScriptMetaData from it, and writes the valid ones as UTF-8 XML named after the script. main runs
 * this from the command line with four path arguments, and every public entry reports to the
 * CommonLogging aspect.
 */
package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.CustomEventHelper;
import com.ibm.saf.server.external.CommonLogging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class ScriptExtractor {
	
	@SuppressWarnings("all")
	public ScriptExtractor(final File symptomdb, final File scriptdir,
			final File antdir, final File propdir) {
		// The four constructor arguments reach the join point as one Object array.
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this,
				new Object[] { symptomdb, scriptdir, antdir, propdir });
		CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$3$91bcac49(ajc$tjp_0, point);
		this.fSymptomdb = null;
		fScriptDir = null;
		fAntDir = null;
		fPropDir = null;
		
		this.fSymptomdb = symptomdb;
		fScriptDir = scriptdir;
		fAntDir = antdir;
		fPropDir = propdir;
	}
	
	/**
	 * Extract scripts from symptom db. It is up to
	 * the client to decide what to with the scripts, etc.
	 * 
	 * @throws Exception
	 */
	
	@SuppressWarnings("all")
	public ArrayList<ScriptMetaData> extract() throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_1, point);
		// Defaults are to keep extracted nodes in the database and to resolve the ISC help mapper.
		ArrayList<ScriptMetaData> ajc$ret = extract(false, true);
		CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(
				ajc$ret,
				ajc$tjp_1,
				point);
		return ajc$ret;
	}
	
	/**
	 * @see #extract()
	 * @param removeExtractedNodes
	 * @throws Exception
	 */
	
	@SuppressWarnings("all")
	public ArrayList<ScriptMetaData> extract(boolean removeExtractedNodes) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this,
				Conversions.booleanObject(removeExtractedNodes));
		CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_2, point);
		// Same as the two-flag version with help resolution forced on.
		ArrayList<ScriptMetaData> ajc$ret = extract(removeExtractedNodes, true);
		CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(
				ajc$ret,
				ajc$tjp_2,
				point);
		return ajc$ret;
	}
	/**
	 * @param removeExtractedNodes
	 * @param resolveIscHelp
	 * @throws Exception
	 */
	
	@SuppressWarnings("all")
	public ArrayList<ScriptMetaData> extract(boolean removeExtractedNodes, boolean resolveIscHelp) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this,
				Conversions.booleanObject(removeExtractedNodes),
				Conversions.booleanObject(resolveIscHelp));
		CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_3, point);
				
		// The database file must exist, or the method fails before creating any directory. The
		// exception message is the file's canonical path.
		if (!fSymptomdb.exists()) {
			throw new FileNotFoundException(fSymptomdb
					.getCanonicalPath());
		}
		
		// mkdirs also creates missing parent directories.
		if (!fScriptDir.exists()) {
			fScriptDir.mkdirs();
		}
		
		if (!fAntDir.exists()) {
			fAntDir.mkdirs();
		}

		if (!fPropDir.exists()) {
			fPropDir.mkdirs();
		}

		// removeExtractedNodes is passed straight through to the database utility, and each
		// element is treated as one script's text.
		ArrayList scripts = SymptomUtils.extractScriptsFromSymptomDB(
				fSymptomdb, removeExtractedNodes);
		ArrayList<ScriptMetaData> metaData = new ArrayList(scripts.size());
		
		ArrayList<String> rawData = new ArrayList(scripts.size());
		
		for (Iterator iterator = scripts.iterator(); iterator.hasNext();) {
			String sData = (String) iterator.next();
			
			// Texts are compared by content, so an identical script listed twice is processed only
			// once, at its first position.
			if (rawData.contains(sData)) {
				continue;
			}
			rawData.add(sData);
			// The temporary file is named by the current time in milliseconds, inside the script
			// directory.
			File fTemp = new File(fScriptDir, String.valueOf(System
					.currentTimeMillis()));

			PrintWriter writer = new PrintWriter(
					new OutputStreamWriter(
							new FileOutputStream(fTemp), "UTF-8")); //$NON-NLS-1$

			writer.write(sData);
			writer.flush();
			writer.close();
			// The mapper is looked up by the database's file name alone, and stays null when
			// resolveIscHelp is false.
			File iscHelpMapper = null;
			if (resolveIscHelp) {
				iscHelpMapper = CustomEventHelper
						.getIscHelpMapper(fSymptomdb.getName());
			}
			ScriptMetaData meta = new ScriptMetaData((File) null,
					iscHelpMapper);
			// Metadata is parsed from the temporary copy, with the ant and property directories
			// passed to the loader.
			meta.loadFromFile(fTemp, fAntDir, fPropDir);
			
			// An invalid script is dropped without an error: its temporary file is removed and
			// nothing is added to the result.
			if (!meta.validate()) {
				fTemp.delete();
				continue;
			}
			// The final file takes the script's own name in the script directory. FileOutputStream
			// replaces any existing file of that name.
			fTemp.delete();
			File scriptFile = new File(fScriptDir, meta.getName());
			
			writer = new PrintWriter(new OutputStreamWriter(
							new FileOutputStream(scriptFile), "UTF-8")); //$NON-NLS-1$
			// The declaration names UTF-8 to match the writer's encoding.
			writer
					.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
			// The XML prolog goes before the script tag.
			writer.write(meta.toXML(ScriptMetaData.PrologLocation.beforeScriptTag).toString());
			writer.flush();
			writer.close();
			metaData.add(meta);
		}
		CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(
				metaData,
				ajc$tjp_3,
				point);
		// The list holds only the valid scripts, in the order their texts first appeared.
		return metaData;
	}
	
	@SuppressWarnings("all")
	public static void main(final String[] argv) {
		// The cast makes the argument array a single join-point argument instead of a spread
		// array.
		JoinPoint point = Factory.makeJP(ajc$tjp_5, null, null, (Object) argv);
		CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_5, point);
		try {
			// Exactly the first four arguments are used, in order: database, script, ant and
			// property paths. Fewer than four throws ArrayIndexOutOfBoundsException, which the
			// catch turns into exit status 1.
			File symptomdb = new File(argv[0]);
			File scriptdir = new File(argv[1]);
			File antdir = new File(argv[2]);
			File propdir = new File(argv[3]);
			ScriptExtractor ext = new ScriptExtractor(symptomdb, scriptdir,
					antdir, propdir);
			// The returned list is discarded, so the files written to disk are the only output.
			ext.extract();
		} catch (Throwable t) {
			// Only Exceptions are passed to the logging aspect's handler advice. Errors are only
			// printed. Any failure ends the process with status 1.
			if (t instanceof Exception) {
				CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(
						(Exception) t,
						ajc$tjp_4,
						Factory.makeJP(ajc$tjp_4, null, null, t));
			}
			t.printStackTrace();
			System.exit(1);
		}
		// This is reached only on success, since the catch always exits. The null matches the void
		// return.
		CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(
				null,
				ajc$tjp_5,
				point);
	}
	
	public static final String copyright0 = "Licensed Materials - Property of IBM"; //$NON-NLS-1$
	public static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
	public static final String copyright2 = "(C) Copyright IBM Corporation 2007 All Rights Reserved."; //$NON-NLS-1$
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	private static final String CLAS = ScriptExtractor.class
			.getCanonicalName();

	private File fSymptomdb = null;
	
	private File fScriptDir = null;
	
	private File fAntDir = null;
	
	private File fPropDir = null;
	
	public static final String SAF_TASKS_FOLDER = "saf_symptoms"; //$NON-NLS-1$
	
	public static final String SAF_SCRIPTS_FOLDER = "scripts"; //$NON-NLS-1$
	
	private static final JoinPoint.StaticPart ajc$tjp_0;
	private static final JoinPoint.StaticPart ajc$tjp_1;
	private static final JoinPoint.StaticPart ajc$tjp_2;
	private static final JoinPoint.StaticPart ajc$tjp_3;
	private static final JoinPoint.StaticPart ajc$tjp_4;
	private static final JoinPoint.StaticPart ajc$tjp_5;

	// Join point descriptors passed to the logging aspect
	static {
		Factory factory = new Factory("ScriptExtractor.java", ScriptExtractor.class);
		ajc$tjp_0 = factory.makeSJP("constructor-execution", (factory.makeConstructorSig("1", "com.ibm.saf.ipd.symptom.ScriptExtractor", "java.io.File:java.io.File:java.io.File:java.io.File:", "fSymptomdb:fScripts:fAntFiles:fPropFiles:", "")), 57);
		ajc$tjp_1 = factory.makeSJP("method-execution", (factory.makeMethodSig("1", "extract", "com.ibm.saf.ipd.symptom.ScriptExtractor", "", "", "java.lang.Exception:", "java.util.ArrayList")), 69);
		ajc$tjp_2 = factory.makeSJP("method-execution", (factory.makeMethodSig("1", "extract", "com.ibm.saf.ipd.symptom.ScriptExtractor", "boolean:", "removeExtractedNodes:", "java.lang.Exception:", "java.util.ArrayList")), 81);
		ajc$tjp_3 = factory.makeSJP("method-execution", (factory.makeMethodSig("1", "extract", "com.ibm.saf.ipd.symptom.ScriptExtractor", "boolean:boolean:", "removeExtractedNodes:resolveIscHelp:", "java.lang.Exception:", "java.util.ArrayList")), 93);
		// Describes the Throwable catch clause in main, used by the handler advice.
		ajc$tjp_4 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.symptom.ScriptExtractor", "java.lang.Throwable:", "t:"), 200);
		ajc$tjp_5 = factory.makeSJP("method-execution", (factory.makeMethodSig("9", "main", "com.ibm.saf.ipd.symptom.ScriptExtractor", "[Ljava.lang.String;:", "argv:", "", "void")), 188);
	}
}
/**
* Extracts scripts from a symptom database into script metadata files.
*/
