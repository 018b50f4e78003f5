/*
 * Downloads a symptom database file from a URL into a directory under the symptoms root, then
 * tries locale variants of the same file next to it. downloadSymptomDbs checks the target
 * directory, writes the base file through readWriteFileSymptomDbContents and, only if that works,
 * asks getURLsToTry for variant URLs. For file URLs the variants are the matching files found on
 * disk by getMatchingFileList and getLocaleFiles; for other protocols they are names built from
 * each supported locale key. Problems come back to the caller as localized messages, not
 * exceptions. doesSymptomExist separately searches child Preferences nodes for an active entry
 * that matches a filename and location.
 */
package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.server.external.BaseResources;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.ServerUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class SymptomDownloadUtils
{
   public static final String
         copyright0 = "Licensed Materials - Property of Exemplar Co.",
         copyright1 = "5724-S81 ",
         copyright2 = "(C) Copyright Exemplar Co. 2007 All Rights Reserved.",
         copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Exemplar Co.";

   //*************************************
   //   Constants
   //*************************************
   private static final String
         CLAS = SymptomDownloadUtils.class.getCanonicalName();

   public static final String SYMPTOM_SUBDIR = "saf_symptoms";
   
   /**
    * Computed once when the class loads; it ends with a separator so that a subdirectory name can
    * be appended directly.
    */
   public static final String SAF_SYMPTOMS_PATH = 
      ServerUtils.getDocRoot() + SYMPTOM_SUBDIR + File.separatorChar;

   //*************************************
   //   Public methods
   //*************************************
   /**
    * Download the symptom db file found at the specified URL, followed by
    *    the locale versions of that file, into the specified location.
    * @param urlString  The URL to the symptom db file to download, Must be non-null
    * @param locale  The locale used for the returned messages, must be non-null
    * @param symptomSubDirName  The subdirectory (under the symptoms root directory) 
    *                           where the symptom db files will reside once downloaded, 
    *                           must be non-null
    * @return  An <code>ArrayList</code> with messages describing the results of 
    *         calling this method, or <code>null</code> if there were no results 
    */
   //-------------------------------------------------
   public static ArrayList<String> downloadSymptomDbs(
         String urlString, Locale locale, String symptomSubDirName)
   {
      // Stays null when the base file and every variant are written without a failure message, so
      // a null return means success.
      ArrayList<String> results = null;

      try
      {
         URL url = new URL(urlString);
         String dbBaseName = getBaseSymptomFileName(urlString);
         
         // Create the full path for the symptom subdirectory
         if (symptomSubDirName.indexOf(SAF_SYMPTOMS_PATH) < 0)
            symptomSubDirName = SAF_SYMPTOMS_PATH + symptomSubDirName;
         // Canonical paths are compared, so a name such as "../other" that resolves outside the
         // root is rejected. The IllegalArgumentException is caught by the outer Throwable handler
         // and comes back as an addCatalogDownloadFailed message.
         if (!isWithinSymptomsPath(symptomSubDirName))
            throw new IllegalArgumentException(
               BaseResources.get().getString("commonInvalidArgument",
                  new String[] {"symptomSubDirName = " + symptomSubDirName}));

         //-----------------------------------------------------------
         // We first try to download the exact url that was specified
         // If no file is found at that URL, a failure message is
         // returned; otherwise attempt to download a version for each
         // of the supported locales
         //-----------------------------------------------------------
         try
         {
            URLConnection conn = url.openConnection();
            InputStream inpStream = conn.getInputStream();
            int sizeInBytes = conn.getContentLength();
            // Content is written under dbBaseName, the last path segment of the URL, inside the
            // target directory.
            ArrayList<String> failures =
               readWriteFileSymptomDbContents(url.toString(), dbBaseName,
                                              inpStream, symptomSubDirName,
                                              locale, sizeInBytes);
            // A failure on the base file returns at once, so no locale variant is attempted.
            if (failures != null && !failures.isEmpty())
            {
               if (results == null)
                  results = new ArrayList<String>();
               results.addAll(failures);
               return results;
            }
         }
         catch (FileNotFoundException fnf)
         {            
            // A missing base file is an error, unlike a missing locale variant further down.
            LogFactory.getLogger().log(900, 100, CLAS, 
                                       "downloadSymptomDbs",
                                       IpdResources.get().getString("exceptionThrown", 
                                       new String[] { urlString }),
                                       fnf);
            
            if (results == null)
               results = new ArrayList<String>();
            results.add(
               IpdResources.get().getString(
               "addCatalogFileNotFoundDownload", new String[] { urlString }, locale));
            return results;
         }
         
         // Attempt to download locale versions of the file
         HashMap<URL, String> localeURLs = getURLsToTry(url);
         // HashMap key order is unspecified, so the order in which variants are fetched is not
         // fixed.
         Set<URL> urls = localeURLs.keySet();
         for (URL newURL : urls)
         {
            try
            {
               URLConnection conn = newURL.openConnection();
               InputStream inpStream = conn.getInputStream();
               int sizeInBytes = conn.getContentLength();
               ArrayList<String> failures =
                  readWriteFileSymptomDbContents(newURL.toString(), localeURLs.get(newURL), inpStream,
                                                 symptomSubDirName, locale, sizeInBytes);
               if (failures != null && !failures.isEmpty())
               {
                  if (results == null)
                     results = new ArrayList<String>();
                  results.addAll(failures);
                  // The first variant that reports a failure ends the method, and the remaining
                  // variants are skipped.
                  return results;
               }
            }
            catch (FileNotFoundException fnf)
            {
               // Missing some/all locale versions of the file is ok
            }
            catch (Throwable t)
            {
               // Any other error on one variant is only logged; no message is added to results and
               // the loop goes on to the next URL.
               LogFactory.getLogger().log(900, 100, CLAS,
                                          "downloadSymptomDbs",
                                          IpdResources.get().getString("addCatalogDownloadFailed",
                                          new String[] { url.toString() }),
                                          t);
            }
         }
      }
      catch (MalformedURLException mue)
      {
         // Reached when urlString cannot be parsed, either by new URL or inside
         // getBaseSymptomFileName; the caller gets a cgBadUrlSpecified message.
         LogFactory.getLogger().log(900, 200, CLAS, "downloadSymptomDbs",
               IpdResources.get().getString("exceptionThrown", 
                     new String[] { urlString }),
               mue);

         if (results == null)
            results = new ArrayList<String>();
         results.add(
               IpdResources.get().getString(
                     "cgBadUrlSpecified", new String[] { urlString }, locale));
      }
      catch (Throwable t)
      {
         // Any other exceptions thrown need to be logged and a message describing 
         // the failure needs to be returned
         LogFactory.getLogger().log(900, 100, CLAS, "downloadSymptomDbs",
               IpdResources.get().getString("exceptionThrown", 
                     new String[] { urlString }),
                     t);

         if (results == null)
            results = new ArrayList<String>();
         results.add(
               IpdResources.get().getString(
               "addCatalogDownloadFailed", new String[] { urlString }, locale));
      }

      return results;
   }

   //*************************************
   //   Private methods
   //*************************************

   //-------------------------------------------------
   private static boolean isWithinSymptomsPath(String dirName) throws IOException
   {
      String root = new File(SAF_SYMPTOMS_PATH).getCanonicalPath();
      String dir = new File(dirName).getCanonicalPath();
      // The separator is appended so that a sibling such as ".../saf_symptoms2" does not pass as a
      // child of ".../saf_symptoms" by plain prefix matching.
      String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
      return dir.equals(root) || dir.startsWith(rootPrefix);
   }

   //-------------------------------------------------
   private static HashMap<URL, String> getURLsToTry(URL url) throws java.lang.Throwable
   {
      HashMap<URL, String> urlsToTry = null;
      // A null URL yields an empty map, so the caller's loop does nothing.
      if (url == null)
         urlsToTry = new HashMap<URL, String>(0);
      else
      {
         urlsToTry = new HashMap<URL, String>();
         String protocol = url.getProtocol();
         // Any protocol whose lower-cased name contains "file" takes the local-disk branch.
         if (protocol != null && protocol.toLowerCase().contains("file"))
         {
            // We are dealing with a 'file:' style URL, we need to handle
            // this differently
            String path = decodeFilePath(url.getPath());
            // The path is decoded first, so an escaped name such as "my%20db.xml" is looked up on
            // disk as "my db.xml".
            File baseFile = new File(path);
            File[] files = getMatchingFileList(baseFile);
            for (File aFile : files)
            {
               // The base file is already handled by the caller, so only the other locale files
               // are returned.
               if (aFile.equals(baseFile))
               {
                  // Base file will be attempted as a download by the calling code
                  continue;
               }
               // The map value is the bare file name, which the caller uses as the name of the
               // written copy.
               urlsToTry.put(aFile.toURL(), aFile.getName());
            }
         }
         else
         {
            // Handle download using other protocols, such as 'http:'
            String urlString = url.toString();
            String dbBaseName = getBaseSymptomFileName(urlString);
            String urlWithOutFile = urlString.substring(0, urlString.lastIndexOf(dbBaseName));
            String baseName = getBaseExtStrings(dbBaseName)[0];
            String extName  = getBaseExtStrings(dbBaseName)[1];
            Set<String> locales = SymptomUtils.getSupportedLocalesKeyset();
            for (String locKey: locales.toArray(new String[locales.size()]))
            {
               String fileNlsName = baseName + "_" + locKey;
               if (extName != null)
                  fileNlsName += "." + extName;
               urlsToTry.put(new URL(urlWithOutFile + fileNlsName), fileNlsName);
            }
         }
      }
      return urlsToTry;
   }
   
   //-------------------------------------------------
   public static File[] getMatchingFileList(File baseFile)
   {
      File[] files;
      // Never returns null: a base file or parent directory that does not exist yields an empty
      // array.
      if (!baseFile.exists())
         files = new File[0];
      else
      {
         File directory = baseFile.getParentFile();
         if (directory == null || !directory.exists())
            files = new File[0];
         else
         {
            String baseFilename = baseFile.getName();
            Hashtable<Locale, File> localeFileTable = 
               getLocaleFiles(baseFilename, directory.getAbsolutePath());
            // getLocaleFiles returns null when the directory has no matching locale files.
            if (localeFileTable == null)
               files = new File[0];
            else
            {
               Collection<File> fc = localeFileTable.values();
               files = fc.toArray(new File[fc.size()]);
            }
         }
      }
      return files;
   }
   
   //-------------------------------------------------
   // The file path of a 'file:' URL with its %-escapes decoded ("+" stays "+"); the path
   // as given when it holds a '%' that is no escape.
   static String decodeFilePath(String path)
   {
      try
      {
         // URLDecoder would turn '+' into a space, so it is escaped as %2B first and decodes back
         // to '+'.
         return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
      }
      catch (Exception e)
      {
         // URLDecoder throws on a '%' that does not start a valid escape, for example "50%off".
         return path;
      }
   }

   //-------------------------------------------------
   public static String getBaseSymptomFileName(String urlString)
         throws Throwable
   {
      URL url = new URL(urlString);
      String fileName = url.getFile();
      File dbFile = new File(fileName);

      return dbFile.getName();
   }
   
   //-------------------------------------------------
   public static String[] getBaseExtStrings(String filename)
   {
      String baseName = null;
      // The name is split at the last dot: "symp.v2.xml" gives {"symp.v2", "xml"}, "symp" gives
      // {"symp", null} and "symp." gives {"symp", ""}.
      int index = filename.lastIndexOf('.');
      String extName = null;
      if (index == -1)
         baseName = filename;
      else
      {
         baseName = filename.substring(0,index);
         extName = filename.substring(index + 1);
      }
      return new String[] { baseName, extName };
   }

   //-------------------------------------------------
   private static ArrayList<String> readWriteFileSymptomDbContents(
         String url, String filename, InputStream inpStream, 
         String symptomDirName, Locale locale, int sizeInBytes)
         throws Throwable
   {
      BufferedReader in = null;
      PrintWriter bw = null;
      int readBytes = 0;
      ArrayList<String> failures = null;
      File dbDir = new File(symptomDirName);

      // Missing parent directories are created before the output file is opened.
      if (!dbDir.exists())
         dbDir.mkdirs();

      try
      {
         in = new BufferedReader(new InputStreamReader(inpStream, "UTF-8"));
         // The append flag is false, so an earlier copy with the same name is overwritten.
         bw = new PrintWriter(new BufferedWriter(
                                 new OutputStreamWriter(
                                    new FileOutputStream(
                                       dbDir.getAbsolutePath() + File.separatorChar + filename,
                                    false), "UTF-8")));
         String line = null;

         line = in.readLine();
         // The content is copied line by line, so every line, including the last, ends with the
         // platform line separator in the written file, whatever the source used.
         while (line != null)
         {
            readBytes += line.getBytes().length;
            bw.write(line);
            bw.println();
            line = in.readLine();
         }
         
         in.close();
         bw.flush();
         bw.close();
         
         in = null;
         // The writer and reader are set to null after a normal close, so the finally block does
         // not close them again.
         bw = null;
      }
      finally
      {
         // After an exception the finally block closes whatever is still open; if the reader was
         // never created, the raw stream is closed directly.
         if (bw != null)
            bw.close();
         if (in != null)
            in.close();
         else
            inpStream.close();
      }

      // Check that file downloaded exists in directory
      File file = new File(dbDir.getAbsolutePath() + File.separatorChar + filename);
      // Reached only when the copy did not throw; an exception during the copy propagates to
      // downloadSymptomDbs instead of becoming a message.
      if (!file.exists())
      {
         // File was not downloaded correctly, add failure message
         if (failures == null)
            failures = new ArrayList<String>();
         failures.add(
            IpdResources.get().getString(
               "downloadCatalogFileDoesNotExist", new String[] { filename, url }, locale));
      }

      return failures;
   }
   
   //-------------------------------------------------
   /**
    * Check to see if the symptom already exists in the requested location
    *    on the product repository.
    * @param filename  The symptom filename, must be non-null
    * @param location  The URL where the symptom specified by <b>filename</b> resides,
    *                  must be non-null
    * @param symptomRootNode  The <code>Preference</code> node to search for the symptom, must
    *                         be non-null
    * @return  A <code>Preferences</code> object if the specified symptom is already found,
    *          otherwise <code>null</code>
    */
   //-------------------------------------------------
   public final static Preferences doesSymptomExist( 
         String filename, 
         String location, 
         Preferences symptomRootNode )
   {
      Preferences symptomNode = null;
      try
      {
         // childrenNames can throw BackingStoreException, which is logged below, and null is then
         // returned.
         String[] childrenNodes = symptomRootNode.childrenNames();
         Preferences child;

         String file;
         String nlvFiles;
         String url;
         boolean isActive;

         for (int i=0; i<childrenNodes.length; i++)
         {
            child = symptomRootNode.node( childrenNodes[i] );

            file = child.get( "filename", "" );
            nlvFiles = child.get( "nlvFiles", "" );
            url = child.get( "url", "" );
            // A missing entry counts as empty text, and a missing "active" flag counts as active.
            isActive = child.getBoolean("active", true);

            // The first match is a plain one: the stored file name and URL equal the requested
            // filename and location.
            if (isActive && file.equals( filename ) && url.equals( location )) 
            {
               symptomNode = child;
               break;
            }
            else if (isActive && 
                     nlvFiles.length() > 0 && 
                     nlvFiles.contains( filename ) && 
                     url.endsWith(file) &&
                     location.endsWith(filename) &&
                     url.substring(0,url.indexOf(file)).equals(location.substring(0, location.indexOf(filename))) )
            {
               symptomNode = child;
               break;
            }
         }
      }
      catch ( final BackingStoreException e )
      {
         LogFactory.getLogger().log(900, 100, CLAS, "downloadSymptomDbs",
               IpdResources.get().getString("exceptionThrown"),
               e);
      }

      return symptomNode;
   }
   
   //-------------------------------------------------
   public static final Hashtable<Locale, File> getLocaleFiles(
         String filename, String subDirName)
   {
      // Stays null when the directory does not exist or no file matches the filter.
      Hashtable<Locale, File> localeFiles = null;
      File subDir = new File(subDirName);
      if (subDir.exists())
      { 
         String[] parts = getBaseExtStrings(filename);
         // getBaseExtStrings always returns a two-element array, so this test always passes.
         if (parts != null && parts.length == 2)
         {
            // Search only for files that might be localized versions of 'filename'
            String baseName = parts[0];
            String extname  = parts[1];
            if (baseName == null)
               baseName = "";
            // With no extension the postfix is empty, so the filter matches on the "base_" prefix
            // alone.
            if (extname == null)
               extname = "";
            String localePrefix = baseName + "_";
            String localePostfix = extname;
   
            File[] files = subDir.listFiles(new PrefixPostfixFileFilter(localePrefix, localePostfix));
            if (files != null && files.length > 0)
            {
               // At least one locale file found, add to hashtable
               localeFiles = new Hashtable<Locale, File>(files.length);
               int prefixLength = localePrefix.length();
               int postfixLength = localePostfix.length();
               Locale fileLocale;
               String localeString;
               for (File aFile: files)
               {
                  try
                  {
                     // For "symp_de_DE.xml" the prefix "symp_" (length 5) is removed, leaving
                     // "de_DE.xml"; then "xml" (length 3) is removed, leaving "de_DE.", and the
                     // trailing dot is dropped to give "de_DE".
                     localeString = aFile.getName().substring(prefixLength);
                     localeString = localeString.substring(0, localeString.length() - postfixLength);
                     if (localeString.endsWith("."))
                        localeString = localeString.substring(0, localeString.length() - 1);
                     fileLocale = SymptomUtils.getLocale(localeString, false);
                     // Files whose suffix does not resolve to a locale are logged and left out of
                     // the table.
                     if (fileLocale != null)
                        localeFiles.put(fileLocale, aFile);
                     else
                        LogFactory.getLogger().log(500, 100, CLAS, "getLocaleFiles",
                            BaseResources.get().getString("commonInvalidArgument", 
                            		new String[] {"localeString = " + localeString}));
                  }
                  catch (Throwable t)
                  {
                     // An error on one file is logged, and the remaining files are still
                     // processed.
                     LogFactory.getLogger().exception(CLAS, "getLocaleFiles", t);
                  }
               }
            }
         }
      }
      return localeFiles;
   }
}
