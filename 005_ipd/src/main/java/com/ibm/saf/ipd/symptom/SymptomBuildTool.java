/*
 * Builds localized symptom database files from one source database and a directory of .properties
 * files. In partial mode, createPartialDatabase first cuts the definitions out of the source
 * catalog and writes them with an id line. run then loads the matching properties through
 * findPropFiles and keeps the default set in defaultProps. It calls createLangSpecificDatabase
 * once per other locale and once more for the merged database, replacing %key% placeholders inside
 * name and message elements. main checks four paths and always runs in partial mode.
 */
package com.ibm.saf.ipd.symptom;

import com.ibm.saf.server.external.SharedUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

@SuppressWarnings("nls")
public class SymptomBuildTool {

	public static final String copyright0=
	"Licensed Materials - Property of Example Vendor";		                    
	public static final String copyright1=
	"5724-S81 "; //$NON-NLS-1$                                
	public static final String copyright2=
	"(C) Copyright Example Vendor 2007 All Rights Reserved."; //$NON-NLS-1$  
	public static final String copyright3=
	"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$


	private static final String className = SymptomBuildTool.class.getCanonicalName();

	/**
	 * The name of fSymptomDB, minus its last extension, is the base name used to find properties
	 * files and to name every output file.
	 */
	File fSymptomDB = null;
	File fOutputDir = null;
	File fProp = null;
	File fMergedSymptom = null;
	/**
	 * When true, run builds a trimmed copy of fSymptomDB and localizes that copy rather than the
	 * file itself.
	 */
	boolean bPartial = true;

	/**
	 * Holds the properties from the file named exactly base.properties; it is set only by run, so
	 * createLangSpecificDatabase called before run has no fallback and missing keys become
	 * --MISSING--.
	 */
	Properties defaultProps = null;


	public SymptomBuildTool(File fSymptomDB, File fOutputDir, File fProp, File fMergedSymptom, boolean bPartial) {
		super();
		try {
			this.fOutputDir = fOutputDir;
			this.fSymptomDB = fSymptomDB;
			this.fProp = fProp;
			this.fMergedSymptom = fMergedSymptom;
			this.bPartial = bPartial;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each non-default locale is written to fOutput as base_locale.symptom built from fBase. The
	 * merged database is localized with the default set only, written as base.symptom, and skipped
	 * when no default file was found. A null result from any pass throws, leaving earlier outputs
	 * on disk.
	 */
	public void run() throws Exception {
		File fBase = null;
		File fOutput = null;
		if (bPartial) {
			fBase = createPartialDatabase();
			// The partial file is written into fOutputDir, so its parent is that same directory.
			fOutput = fBase.getParentFile();
		} else {
			fBase = this.fSymptomDB;
			fOutput = this.fOutputDir;
		}

		ArrayList alProps = findPropFiles();
		Properties prop = null;
		Iterator it = alProps.iterator();
		// the default properties are the fallback of every locale, so they are found first
		while (it.hasNext()) {
			prop = (Properties)it.next();
			if ("default".equalsIgnoreCase((String)prop.get("locale"))) {
				defaultProps = prop;
			}
		}
		// Second pass: the default locale is skipped because it serves only as fallback and for
		// the merged database.
		it = alProps.iterator();
		while (it.hasNext()) {
			prop = (Properties)it.next();
			if ("default".equalsIgnoreCase((String)prop.get("locale"))) {
				continue;
			}
			
			System.err.println("[info] Working on locale: " + prop.get("locale"));
			File fResult = createLangSpecificDatabase(prop, fBase, fOutput, true);
			if (fResult == null) {
				System.err.println("[error] Failed for locale: " + prop.get("locale"));
				throw new Exception("[Error] Locale " + prop.get("locale") + " failed with errors.");
			} else {
				System.err.println("[info] Success for locale: " + prop.get("locale"));
			}
		}
		if (defaultProps != null) {
			System.err.println("[info] Working on merged symptomDB.");
			File fResult = createLangSpecificDatabase(defaultProps, this.fMergedSymptom, fOutput, false);
			if (fResult == null) {
				throw new Exception("[Error] Merged symptomDB failed with errors.");
			} else {
				System.err.println("[info] Success for default locale");
			}
		}		
	}

	/**
	 * Reads fSource into memory with CRLF line endings, substitutes placeholders and writes UTF-8
	 * output. The name comes from fSymptomDB, not fSource: for symptoms.xml and locale de it is
	 * symptoms_de.symptom, or symptoms.symptom when bUseLocale is false. Returns null without
	 * writing when a placeholder lacks its closing % or closing tag.
	 */
	public File createLangSpecificDatabase(Properties prop, File fSource, File fOutputDir, boolean bUseLocale) throws Exception {
		String sName = fSymptomDB.getName().substring(0, fSymptomDB.getName().lastIndexOf("."));
		if (bUseLocale) {
			sName += ("_" + prop.get("locale") + ".symptom");
		} else {
			sName += ".symptom";
		}
		File fOut = new File(fOutputDir, sName);

		InputStreamReader reader = new InputStreamReader(new FileInputStream(fSource), "UTF-8");
		LineNumberReader lineReader = new LineNumberReader(reader);

		String sLine = null;
		StringBuilder sbFile = new StringBuilder();

		while ((sLine = lineReader.readLine()) != null) {
			sbFile.append(sLine+"\r\n");
		}

		lineReader.close();
		reader.close();

		// Replace each %key% inside a <name> or <message> element with its localized value
		int iIndex = -1;
		int iBegin = 0;
		// Example: in <name>%title%</name> with title=Disk full, the last > before the first %
		// ends <name>, the key runs to the next %, and the span from <name> through </name>
		// becomes <name>Disk full</name>. Any other text inside that element is dropped.
		while ((iIndex = sbFile.indexOf("%", iBegin)) != -1) {
			int iTagEnd = sbFile.substring(iBegin, iIndex).lastIndexOf(">");
			int iTagStart = -1;
			// A % with no > between iBegin and it ends the whole scan, leaving later placeholders
			// untouched.
			if (iTagEnd < 0) {
				break;
			}
			iTagEnd += iBegin;
			if(iTagEnd >= sbFile.length()) break;
			
			String sTag = sbFile.substring(iBegin, iTagEnd+1);
			// Moving past this % means a percent sign not preceded by an opening name or message
			// tag is skipped, and scanning resumes after it.
			iBegin = iIndex + 1;
			String sPre = "<name>";
			String sPost = "</name>";
			if (!sTag.endsWith(sPre)) {
				sPre = "<message>";
				if (!sTag.endsWith(sPre)) {
					continue;
				}
				sPost = "</message>";
			}
			iTagStart = iTagEnd - sPre.length() + 1;

			int iEnd = sbFile.indexOf("%", iBegin);
			if (iEnd == -1) {
				System.err.println("[Error] Could not find ending %. Corrupt keyword!");
				System.err.println(sbFile.substring(iIndex));
				return null;
			}

			String sKey = sbFile.substring(iBegin, iEnd);
			String sValue = prop.getProperty(sKey);
			if (sValue == null) {
				System.err.println("[Warning] No value for " + sKey);
				// A missing key falls back to the default properties, or to "--MISSING--" otherwise.
				// Only a missing closing '%' or closing tag aborts the file.
				if (defaultProps != null) {
					sValue = defaultProps.getProperty(sKey, "--MISSING--");
				} else {
					sValue = "--MISSING--";
				}
				// not going to error out if a message is missing
			}
			sValue = SharedUtils.substituteXmlChars(sValue);

			// When the closing tag is absent, indexOf returns -1, which makes iTmp equal iIndex -
			// 1; the check below relies on that.
			int iTmp = iIndex + sbFile.substring(iIndex).indexOf(sPost);
			int iTmpEnd = iTmp + sPost.length();
			if (iTmp < iIndex) {
				System.err.println("[Error] Could not find ending xml Tag that surrounds the keyword.");
				return null;
			}
			
			sTag = sPre + sValue + sPost;
			sbFile.replace(iTagStart, iTmpEnd, sTag);
			// Scanning resumes after the inserted element, so % characters inside a substituted
			// value are never read as placeholders.
			iBegin = iTagStart + sTag.length();
		}

		Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fOut),"UTF8"));
		fw.write(sbFile.toString());
		fw.flush();
		fw.close();

		return fOut;
	}

	/**
	 * Matches base.properties and base_*.properties in the fProp directory. Each file is loaded
	 * with Properties.load(InputStream), which reads ISO-8859-1, and tagged with a locale: the
	 * text between base_ and the last dot, or default. Example: for symptoms.xml,
	 * symptoms_fr.properties gets locale fr.
	 */
	public ArrayList findPropFiles() throws Exception {
		String sName = fSymptomDB.getName().substring(0, fSymptomDB.getName().lastIndexOf("."));
		System.err.println("[info] Searching for .properties files with filename of " + sName + "*");
		File[] faKids = fProp.listFiles(
				new FilenameFilter() {
					// An anonymous class takes no constructor arguments, so init stores the base
					// name and returns the filter itself for chaining.
					private String sName = null;

					public FilenameFilter init(String sName) {
						this.sName = sName;
						return this;
					}

					public boolean accept(File dir, String name) {
						boolean bAccept = false;
						if (name.equals(sName + ".properties")) {
							bAccept = true;
						} else if (name.startsWith(sName + "_") && name.endsWith(".properties")) {
							bAccept = true;
						}
						return bAccept;
					}
				}.init(sName)
		);
		
		ArrayList alProps = new ArrayList();
		
		for (int i = 0; i < faKids.length; i++) {
			Properties prop = new Properties();
			FileInputStream fis = new FileInputStream(faKids[i]);
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			try {
				int iStart = sName.length() + 1;
				int iEnd = faKids[i].getName().lastIndexOf(".");
				String sLocale = "default";
				// For base.properties the last dot sits right after the base name, so iStart
				// exceeds iEnd and the locale stays default.
				if ((iStart) < iEnd) {
					sLocale = faKids[i].getName().substring(iStart, iEnd);
				}
				// Stored in the same Properties object, so a key named locale in the file is
				// overwritten.
				prop.put("locale", sLocale);
				
					
				System.err.println("[info] Found prop file for locale: " + sLocale);
				
				alProps.add(prop);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return alProps;
	}

	/**
	 * Writes to fOutputDir under the source file's own name: a first line id=<last uuid>, then the
	 * text from the first <symptom:symptomDefinition up to, but excluding, the last
	 * </symptom:symptomCatalog. The catalog header and closing tag are dropped. A tag found at
	 * index 0 is treated as missing.
	 */
	public File createPartialDatabase() throws Exception {

		InputStreamReader reader = new InputStreamReader(new FileInputStream(fSymptomDB), "UTF-8");
		LineNumberReader lineReader = new LineNumberReader(reader);

		StringBuilder sbOut = new StringBuilder();

		String sLine = null;
		while ((sLine = lineReader.readLine()) != null) {
			sbOut.append(sLine+"\r\n");
		}

		lineReader.close();
		reader.close();

		int iStart = -1;
		int iEnd = -1;

		iStart = sbOut.indexOf("<symptom:symptomDefinition");
		if (iStart < 1) {
			throw new Exception("Could not find tag: <symptom:symptomDefinition>");
		}
		iEnd = sbOut.lastIndexOf("</symptom:symptomCatalog");
		if (iEnd < 1) {
			throw new Exception("Could not find tag: </symptom:symptomCatalog>");
		}
		StringBuilder sbTmp = new StringBuilder(sbOut.substring(iStart, iEnd));

		// The last uuid element in the slice supplies the value for the id line.
		iStart = sbTmp.lastIndexOf("<uuid>");
		if (iStart < 1) {
			throw new Exception("Could not find tag: <uuid>");
		}
		iStart += "<uuid>".length();
		iEnd = sbTmp.lastIndexOf("</uuid>");
		if (iEnd < 1) {
			throw new Exception("Could not find tag: </uuid>");
		}
		String sLastID = sbTmp.substring(iStart, iEnd);

		File fOut = new File(fOutputDir, fSymptomDB.getName());

		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fOut), "UTF-8"));
		writer.write("id=" + sLastID+"\r\n");
		writer.write(sbTmp.toString());
		writer.flush();
		writer.close();

		return fOut;
	}

	/**
	 * Expects symptomDb, destinationDir, propertiesDir and mergedSymptomDb; extra arguments are
	 * ignored. Only the first three are trimmed and have forward and back slashes turned into the
	 * platform separator, and all four must exist. Any exception prints its stack trace and exits
	 * with status 1.
	 */
	public static void main(String[] argv) {
		try {
			System.err.println("Simple Agent Framework Symptom Build Tool");
			// The length test comes first, so argv[0] is read only when four arguments exist; any
			// first argument containing help, even a path, shows usage instead of running.
			if (argv == null || argv.length < 4 || argv[0].equalsIgnoreCase("?")
					|| SharedUtils.trimUtil(argv[0]).contains("help")) {
				System.err.println("SymptomBuildTool  symptomDb destinationDir propertiesDir mergedSymptomDb");
				return;
			}
			argv[0] = SharedUtils.trimUtil(argv[0]);
			argv[1] = SharedUtils.trimUtil(argv[1]);
			argv[2] = SharedUtils.trimUtil(argv[2]);
			argv[0] = argv[0].replace('/', File.separatorChar);
			argv[0] = argv[0].replace('\\', File.separatorChar);
			argv[1] = argv[1].replace('/', File.separatorChar);
			argv[1] = argv[1].replace('\\', File.separatorChar);
			argv[2] = argv[2].replace('/', File.separatorChar);
			argv[2] = argv[2].replace('\\', File.separatorChar);
			File fSrc = new File(argv[0]);
			if (!fSrc.exists()) {
				throw new FileNotFoundException(argv[0]);
			}
			File fDir = new File(argv[1]);
			if (!fDir.exists()) {
				throw new FileNotFoundException(argv[1]);
			}
			File fProp = new File(argv[2]);
			if (!fProp.exists()) {
				throw new FileNotFoundException(argv[2]);
			}
			File fMergedSymptom = new File(argv[3]);
			if (!fMergedSymptom.exists()) {
				throw new FileNotFoundException(argv[3]);
			}
			

			SymptomBuildTool tool = new SymptomBuildTool(fSrc, fDir, fProp, fMergedSymptom, true);
			tool.run();
			System.err.println("Success");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
