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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

//
// This class builds all of the language specific (locale specific)
// symptom database files, given the "master" symptomDB, merged files,
// and corresponding property files.
//

public class SymptomBuildTool
{
    public static final String copyright0 = "Licensed Materials - Property of Example Corp";
    public static final String copyright1 = "5724-S81 ";
    public static final String copyright2 = "(C) Copyright Example Corp 2007 All Rights Reserved.";
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    File fSymptomDB = null;        // input file for the (default) symptomDB.
    File fOutputDir = null;        // output directory for the built files.
    File fProp = null;            // where the .properties files are.

    File fMergedSymptom = null;    // the merged symptom file, built with the default properties.
    boolean bPartial = true;    // if true, output a partial-symptomDB file.

    // main tool to create multiple .Symptom files, for every language provided.
    // input: symptomDB, merged symptomDB, and a directory with .properties files.
    //
    public SymptomBuildTool(File fSymptomDB, File fOutputDir, File fProp,
                            File fMergedSymptom, boolean bPartial) {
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

    // main driver.
    // call this to build the symptom files.
    public void run() throws Exception {

        // if partial symptomDB specified, create it and build from it
        File forLang = fSymptomDB;
        File output = fOutputDir;

        // The language files go into the same directory as the partial file, and they are filled
        // from it rather than from the full symptomDB.
        if (bPartial) {
            forLang = createPartialDatabase();
            output = forLang.getParentFile();
        }

        // first, build every locale except "default"
        // with the locale in the output file name
        ArrayList alProps = findPropFiles();
        Iterator it = alProps.iterator();

        while (it.hasNext()) {
            Properties prop = (Properties) it.next();

            // Every non-default locale is built first, and the first failure aborts the whole run.
            if (!"default".equalsIgnoreCase((String) prop.get("locale"))) {
                System.err.println("[info] Working on locale: " + prop.get("locale"));
                if (null == createLangSpecificDatabase(prop, forLang, output, true)) {
                    System.err.println("[error] Failed for locale: " + prop.get("locale"));
                    throw new Exception("[Error] Locale " + prop.get("locale") + " failed with errors.");
                }
                System.err.println("[info] Success for locale: " + prop.get("locale"));
            }
        }

        // then build the merged symptomDB from the default properties
        it = alProps.iterator();
        while (it.hasNext()) {
            Properties prop = (Properties) it.next();
            // Only the first "default" properties file is used. If there is none, the merged file
            // is never written and no error is raised.
            if ("default".equalsIgnoreCase((String) prop.get("locale"))) {
                // no locale in the output file name here
                System.err.println("[info] Working on merged symptomDB.");
                if (null == createLangSpecificDatabase(prop, fMergedSymptom, output, false)) {
                    throw new Exception("[Error] Merged symptomDB failed with errors.");
                }
                System.err.println("[info] Success for locale en");
                break;
            }
        }
    }

    // interpret one .properties file
    // fSource = source file to work with.
    // fOutputDir = directory where to put the output file.
    // bUseLocale = yes, if the locale goes into the output file name.
    // return output file; else null for errors.
    public File createLangSpecificDatabase(Properties prop, File fSource, File fOutputDir, boolean bUseLocale) throws Exception {

        // build output file name
        String sName = fSymptomDB.getName().substring(0, fSymptomDB.getName().lastIndexOf("."));
        if (bUseLocale) {
            sName += "_" + prop.get("locale") + ".symptom";
        } else {
            sName += ".symptom";
        }

        File fOut = new File(fOutputDir, sName);

        // read entire UTF-8 file into memory
        InputStreamReader isPipeReader = new InputStreamReader(new FileInputStream(fSource), "UTF-8");
        LineNumberReader isBuf = new LineNumberReader(isPipeReader);
        String sLine = null;
        StringBuilder sbFile = new StringBuilder();
        while ((sLine = isBuf.readLine()) != null) {
            // Lines are rejoined with "\r\n" whatever the source used, so every output file has
            // CRLF line endings.
            sbFile.append(sLine + "\r\n");
        }
        isBuf.close();
        isPipeReader.close();

        int iIndex = -1;
        // The search restarts at the front on each pass. This works because each pass replaces the
        // whole element holding the keyword, so that keyword is gone and the next "%" found is the
        // next keyword.
        while ((iIndex = sbFile.indexOf("%")) != -1) {

            // now have a keyword to lookup
            int iEnd = sbFile.indexOf("%", iIndex + 1);
            if (iEnd == -1) {
                // no ending percent!
                System.err.println("[Error] Could not find ending %. Corrupt keyword!");
                System.err.println(sbFile.substring(iIndex));
                return null;
            }

            String sKey = sbFile.substring(iIndex + 1, iEnd);
            String sValue = prop.getProperty(sKey);

            // A missing key returns null before anything is written. run then throws and skips the
            // remaining locales.
            if (null == sValue) {
                System.err.println("[Error] No value for " + sKey);
                return null;
            }

            // must convert XML characters so the XML document is valid later
            sValue = SharedUtils.substituteXmlChars(sValue);

            // insert these values into the xml file
            // find the xml Tag surrounding it to swap the tag out
            int iTagStart = sbFile.substring(0, iIndex).lastIndexOf("<");
            int iTagEnd = sbFile.substring(0, iIndex).lastIndexOf(">");
            if (iTagStart == -1 || iTagEnd == -1) {
                // stop replacing; the file is still written out below
                System.err.println("[Error] Could not find starting xml Tag that surrounds the ketword.");
                // Breaking here leaves any later keywords unreplaced. The file is still written
                // and returned, so run counts it as a success.
                break;
            }

            String sTag = sbFile.substring(iTagStart + 1, iTagEnd);
            // indexOf gives -1 when the closing tag is missing, which puts iNextTagStart at iIndex
            // - 1; the check below relies on that. Example: keyword at 40 with no "</name>" after
            // it gives 39, so the method returns null.
            int iNextTagStart = iIndex + sbFile.substring(iIndex).indexOf("</" + sTag + ">");
            int iNextTagEnd = iNextTagStart + ("</" + sTag + ">").length();
            if (iNextTagStart < iIndex) {
                System.err.println("[Error] Could not find ending xml Tag that surrounds the ketword.");
                return null;
            }

            // replace entire tag
            sbFile.replace(iTagStart, iNextTagEnd, "<" + sTag + ">" + sValue + "</" + sTag + ">");
        }

        // write out new file
        BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fOut), "UTF8"));
        fw.write(sbFile.toString());
        fw.flush();
        fw.close();

        return fOut;
    }

    // returns arraylist of .properties corresponding to this File.
    public ArrayList findPropFiles() throws Exception {

        Properties prop = null;
        String sName = fSymptomDB.getName().substring(0, fSymptomDB.getName().lastIndexOf("."));

        System.err.println("[info] Searching for .properties files with filename of " + sName + "*");

        // get all of the .properties that start with this file name
        FilenameFilter filterName = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.equals(sName + ".properties") || (name.startsWith(sName + "_") && name.endsWith(".properties"));
            }
        };

        // fProp must be a directory. listFiles returns null otherwise, and the loop below would
        // then throw.
        File[] faKids = fProp.listFiles(filterName);
        ArrayList alProps = new ArrayList();

        // load each property file, and fill up the Arraylist
        for (int i = 0; i < faKids.length; i++) {
            prop = new Properties();

            prop.load(new FileInputStream(faKids[i]));

            // need to fill in our own locale attribute with the correct value.
            try {

                // the locale is derived from the filename of the .properties file.
                int indexStart = sName.length() + 1;
                int indexEnd = faKids[i].getName().lastIndexOf(".");
                String sLocale = "default";
                if (indexStart < indexEnd) {
                    sLocale = faKids[i].getName().substring(indexStart, indexEnd);
                }
                // This overwrites any "locale" key loaded from the file.
                prop.put("locale", sLocale);
                System.err.println("[info] Found prop file for locale: " + sLocale);

                alProps.add(prop);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return alProps;
    }

    // strips the symptomDB down to the symptom definitions
    // of the catalog and writes them, preceded by the last id,
    // to the output directory.
    //
    // return File for created partial database.
    public File createPartialDatabase() throws Exception {

        InputStreamReader isPipeReader = new InputStreamReader(new FileInputStream(fSymptomDB), "UTF-8");
        LineNumberReader isBuf = new LineNumberReader(isPipeReader);
        StringBuilder sbOut = new StringBuilder();
        String sLine = null;

        while ((sLine = isBuf.readLine()) != null) {
            sbOut.append(sLine + "\r\n");
        }
        isBuf.close();
        isPipeReader.close();

        // here we need to strip out around the catalog.
        int iStart = sbOut.indexOf("<symptom:symptomDefinition");
        // "< 1" also rejects a match at position 0.
        if (iStart < 1) {
            throw new Exception("Could not find tag: <symptom:symptomDefinition>");
        }
        int iEnd = sbOut.lastIndexOf("</symptom:symptomCatalog");
        if (iEnd < 1) {
            throw new Exception("Could not find tag: </symptom:symptomCatalog>");
        }
        // grab the really important part of this database
        sbOut = new StringBuilder(sbOut.substring(iStart, iEnd));

        // the last id from the list of id is important here...
        iStart = sbOut.lastIndexOf("<uuid>");
        if (iStart < 1) {
            throw new Exception("Could not find tag: <uuid>");
        }
        iStart += "<uuid>".length();

        iEnd = sbOut.lastIndexOf("</uuid>");
        if (iEnd < 1) {
            throw new Exception("Could not find tag: </uuid>");
        }

        String sLastID = sbOut.substring(iStart, iEnd);

        // write out the small portion to our output directory
        File fOut = new File(fOutputDir, fSymptomDB.getName());
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(fOut), "UTF-8"));
        // This line sits ahead of the XML, so the partial file is not XML on its own. The language
        // files built from it keep this line, because only %keywords% are replaced.
        writer.write("id=" + sLastID + "\r\n"); // first line, before the XML
        writer.write(sbOut.toString());
        writer.flush();
        writer.close();

        return fOut;
    }

    public static void main(String[] argv) {
        try {
            System.err.println("Simple Agent Framework Symptom Build Tool");

            // Fewer than four arguments, or a first argument that is "?" or contains "help", only
            // prints usage.
            if (argv == null || argv.length < 4 || argv[0].equalsIgnoreCase("?") || SharedUtils.trimUtil(argv[0]).contains("help")) {
                System.err.println("SymptomBuildTool  symptomDb destinationDir propertiesDir mergedSymptom");
                return;
            }

            // trim input parms
            argv[0] = SharedUtils.trimUtil(argv[0]);
            argv[1] = SharedUtils.trimUtil(argv[1]);
            argv[2] = SharedUtils.trimUtil(argv[2]);

            // convert \ or / to File.separatorChar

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

            // Started from the command line, the tool always builds a partial database first.
            SymptomBuildTool tool = new SymptomBuildTool(fSrc, fDir, fProp, fMergedSymptom, true);
            tool.run();

            System.err.println("Success");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String CLASS_NAME = SymptomBuildTool.class.getCanonicalName();
}
