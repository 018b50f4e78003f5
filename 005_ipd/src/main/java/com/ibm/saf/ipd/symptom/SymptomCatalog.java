package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.ConfigureMonitoringTask;
import com.ibm.saf.ipd.CustomEventHelper;
import com.ibm.saf.ipd.IPDStore;
import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.ipd.LogUtils;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.PrefsConstants;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Static helpers that keep three things in step: one prefs node per catalog under
 * /com/ibm/saf/server/symptomCatalog, named by a uid; the catalog's files in saf_symptoms/<base
 * name>_<uid>; and the in-memory log patterns held by LogUtils.
 */
public class SymptomCatalog 
{
	private static final String CLASS_NAME = SymptomCatalog.class.getCanonicalName();


    /**
     * This downloads and installs a new catalog to pick up the 
     * latest log patterns.  It saves information about the 
     * catalog in the prefs tree and updates the 
     * LogUtils-maintained array of patterns.<br><br>
     * 
     * @param consoleRoot the console root directory; the catalog is 
     * stored under its saf_symptoms directory.
     * @param catalogUrl the URL of the catalog to import.
     * @param updateUrl the URL we should use if we're periodically 
     * checking for updates to a catalog.  If null, the catalogUrl
     * will be used.
     * @param patternKeys an array to which should be added the 
     * keys to the updated log patterns.
     * @param verifySymptomCatalogs a flag indicating whether the catalogs 
     * in prefs should be verified before importing a catalog.  If true, 
     * {@link #verifySymptomCatalogsInPrefs(String, ArrayList, Locale)}
     * is called with the consoleRoot and the error messages array.
     * @param locale the locale to use for messages returned from this method.
     * @return an array of error messages, or null if there are none.
     */
    public static final ArrayList<String> importCatalog(String consoleRoot, String catalogUrl, String updateUrl, ArrayList<String> patternKeys, boolean verifySymptomCatalogs, Locale locale)
    {	
        ArrayList<String> errorMessages = new ArrayList<String>();
        if (consoleRoot == null)
        {
            errorMessages.add(IpdResources.get().getString("commonNullValue", new String[] {"consoleRoot"}, locale));
            return (errorMessages);
        }
        
        // Later paths are built by plain concatenation with "saf_symptoms", so the root must end
        // with a separator.
        if (!consoleRoot.endsWith(File.separator))
        {
            consoleRoot += File.separatorChar;
        }
        if (verifySymptomCatalogs)
        {
        	// Stale prefs entries are removed before the import. If none remain, the logPatterns
        	// node is removed too.
        	verifySymptomCatalogsInPrefs(consoleRoot, errorMessages, locale);
        }
        
        try
        {
        	// Drop any trailing dots from the catalog URL
        	while(catalogUrl.endsWith("."))
        		catalogUrl = catalogUrl.substring(0, catalogUrl.length()-1);

        	// The uid becomes both the prefs node name and the directory suffix. It is created
        	// before the download so the target directory is known.
        	String uid = PrefsConstants.createUID("/com/ibm/saf/server/symptomCatalog", false);

        	String filename = SymptomDownloadUtils.getBaseSymptomFileName(catalogUrl);
        	// The uid suffix gives each import its own directory, so a new download never
        	// overwrites the files of an installed catalog.
        	String symptomSubDirName = SymptomDownloadUtils.getBaseExtStrings(filename)[0] + "_" + uid;
        	String symptomDestPath = consoleRoot + "saf_symptoms" + File.separatorChar + symptomSubDirName;
        	ArrayList <String> alTmp = SymptomDownloadUtils.downloadSymptomDbs(catalogUrl, locale, symptomDestPath);
        	if (alTmp != null && !alTmp.isEmpty())
        	{
        		errorMessages.addAll(alTmp);

        		// Returning here skips parseCatalogs, so a failed download leaves prefs and the
        		// in-memory patterns unchanged.
        		return(errorMessages); // Can't import with no files
        	}

        	// Set before parsing so that any Derby database opened during the parse resolves
        	// relative to the console root.
        	System.setProperty("derby.system.home", consoleRoot );
        	alTmp = parseCatalogs(filename, catalogUrl, consoleRoot, symptomSubDirName, uid, updateUrl, patternKeys, locale);
        	if (alTmp != null) // If an error was found
        	{
        		errorMessages.addAll(alTmp);
        	}
        }
        catch (Throwable t)
        {						
        	errorMessages.add(IpdResources.get().getString("exceptionThrown", new String [] {t.getMessage()}, locale));
        }

        // Callers test for null, not for an empty list, to detect success.
        if (errorMessages.isEmpty()) 
        {
        	errorMessages = null;
        }
        
        return(errorMessages);
    }
    
    
    /**
     * Re-imports every active catalog whose URL is a local file that has 
     * been modified since the catalog was last updated.
     * 
     * @param consoleRoot the console root directory; if null, the 
     * document root is used.
     * @param locale the locale to use for the error messages returned from this method.
     * @return an array of error messages, empty if there are none.
     */
    public static ArrayList <String> ensureLatestLocalCatalogs(String consoleRoot, Locale locale) 
    {
        ArrayList <String> errorMessages = new ArrayList <String>();
        if (consoleRoot == null)
        {
            consoleRoot = ServerUtils.getDocRoot();
        }
        
        ArrayList <Preferences> foundCatalogs = verifySymptomCatalogsInPrefs(consoleRoot, errorMessages, locale);
        
        if (foundCatalogs != null)
        {
            for (Preferences node : foundCatalogs)
            {
                String url = node.get("url", null);                
                
                if (url != null)
                {
                    try
                    {
                        URL catUrl = new URL(url);
                        String catalogScheme = catUrl.getProtocol();
                        // Only file URLs are checked. Other schemes are never re-imported here.
                        if (catalogScheme != null && catalogScheme.toLowerCase().startsWith("file"))
                        {                       
                            // Use the File class to deal with making relative URLs absolute
                            File afile = new File(SymptomDownloadUtils.decodeFilePath(catUrl.getFile()));
                            if (afile.exists())
                            {
                                long doclastModified = afile.lastModified();
                
                                // function to get the last modified date from the node
                                long scLastModified = node.getLong("lastUpdateTime", 0);
                
                                // A node with no recorded lastUpdateTime compares against 0, so
                                // any existing file causes a re-import.
                                if (doclastModified > scLastModified)
                                {
                                    // try to import the content			                            	
                                    ArrayList <String> oldPatternKeys = IPDStore.getPatternKeysFor(node.name());
                                    ArrayList <String> patternKeys = new ArrayList <String> ();
                                    // The file URL serves as both download and update URL.
                                    // Verification is off because the list being walked was just
                                    // verified.
                                    ArrayList<String> importErrors = importCatalog(consoleRoot, url, url, patternKeys, false, Locale.getDefault());			
                                    if (importErrors != null)
                                    {
                                        errorMessages.addAll(importErrors);
                                    }
                                    
                                    // Notify only when the import produced keys and they differ
                                    // from the old set in size or members. Old [a,b] with new
                                    // [b,a] sends nothing; new [a,c] notifies. An empty result,
                                    // such as from a failed import, never notifies.
                                    if (!patternKeys.isEmpty() && (patternKeys.size() != oldPatternKeys.size() || !oldPatternKeys.containsAll(patternKeys)))
                                    {
                                        CustomEventHelper.notifyHandlerOfCatalogUpdate(url, oldPatternKeys, patternKeys );	
                                    }
                                }
                            }
                        }
                    } 
                    catch (MalformedURLException e)
                    {
                        LogFactory.getLogger().log(900, 200, CLASS_NAME, "downloadSymptomDbs", 
                                IpdResources.get().getString("exceptionThrown", new String []{url}), e);
                        errorMessages.add(IpdResources.get().getString("cgBadUrlSpecified", 
                                new String[] {url}, locale));
                    }
                }
                else
                {
                    // A catalog node with no URL is reported with a null argument in the message.
                    errorMessages.add(IpdResources.get().getString("cgBadUrlSpecified", 
                            new String[] {url}, locale));
                }
            }
        }
        
        return(errorMessages);
    }
    
    
    /**
     * Removes the catalog whose file name and update URL match. Returns null when there are no
     * errors, otherwise the messages.
     */
    public static ArrayList<String> removeCatalog (String consoleRoot, String updateUrl, Locale locale)
    {
        ArrayList<String> errorMessages = new ArrayList<String>();
        try
        {
        	String filename = SymptomDownloadUtils.getBaseSymptomFileName(updateUrl);
        	Preferences node = Preferences.systemRoot().node("/com/ibm/saf/server/symptomCatalog");
        	Preferences symptomNode = SymptomDownloadUtils.doesSymptomExist(filename, updateUrl, node);
        	String catalogUid = null;
        	if (symptomNode == null)
        	{
        		errorMessages.add(IpdResources.get().getString("symptomCatalogNotFound", new String[] {filename, updateUrl}, locale));
        	}
        	else
        	{	
        		catalogUid = symptomNode.name();
        		SymptomParser.removeCatalog(symptomNode);                    
        	}

        	// This runs even when no catalog matched, in which case catalogUid is null.
        	cleanupPatterns(catalogUid);
        }	
        catch (Throwable t)
        {							
        	errorMessages.add(IpdResources.get().getString("exceptionThrown", new String [] {t.getMessage()}, locale));
        }

        if (errorMessages.isEmpty()) 
        {
        	errorMessages = null;
        }
        return(errorMessages);
    }


    /**
     * This adjusts the log monitoring patterns in memory and cleans up prefs if it 
     * needs to.<br><br>
     * @param catalogUid the uid of the catalog that is being removed.
     */
    public static void cleanupPatterns(String catalogUid)
    {
        // Figure out which patterns need to be gone
        ArrayList <Preferences> nodes = SymptomParser.getSymptomCatalogNodes(true);
        ArrayList <String> affectedPatterns = null;
        // Whether other active catalogs remain is read from prefs as they stand at the time of the
        // call. This decides between removing one catalog's keys and dropping all patterns.
        if (nodes != null && !nodes.isEmpty())
        {
            // Other catalogs are active, so just remove the patterns associated with the 
            // specified catalog
            affectedPatterns = LogUtils.removeCatalogFromKeys(catalogUid);
        }
        else
        {		    	
            try
            {
                // Must delete everything
                String [] symptomPatterns = Preferences.systemRoot().node("/com/ibm/saf/server/logPatterns").childrenNames();
                // The pattern keys are read from prefs before the in-memory patterns are cleared,
                // so every dropped key can still be announced below.
                if (symptomPatterns != null)
                {
                    affectedPatterns = new ArrayList<String> ();
                    affectedPatterns.addAll(Arrays.asList(symptomPatterns));
                }
            }
            catch (BackingStoreException e)
            {
                // Doesn't really affect us since tests for null
            }

            // Only reached when no active catalog remains, so all in-memory patterns are dropped.
            LogUtils.setPatterns(null, Locale.getDefault());
        }

        if (affectedPatterns != null)
        {
            for (int i = 0; i < affectedPatterns.size(); i++)
            {
                String patternKey = affectedPatterns.get(i);
                ConfigureMonitoringTask.notifyPatternChanged(patternKey);
            }	
        }
    }
    
    
    /**
     * This installs a downloaded catalog to pick up the 
     * latest log patterns.  It saves information about the 
     * catalog in the prefs tree and updates the 
     * LogUtils-maintained array of patterns.
     * 
     * @param filename name of the catalog's symptom file
     * @param location the URL the catalog was downloaded from
     * @param consoleRoot the console root directory, ending with a separator.
     * @param symptomSubDirName the subdirectory under the 
     * saf_symptoms directory in which the symptom database(s) 
     * were downloaded.
     * @param uid the uid used as the prefs node name to store
     * information about the catalog.
     * @param updateUrl the URL we should use if we're periodically 
     * checking for updates to a catalog.  If null, the location
     * will be used.
     * @param patternKeys an array to be filled with the keys of
     * the patterns added for the imported catalog.
     * @param locale the locale to use for messages returned from this method.
     * @return null; failures are thrown as exceptions.
     */
    private static ArrayList <String> parseCatalogs(String filename, String location, 
                                                    String consoleRoot, String symptomSubDirName, 
                                                    String uid, String updateUrl, 
                                                    ArrayList<String> patternKeys, 
                                                    Locale locale) 
        throws Exception
    {
        String symptomDbDirectory = consoleRoot + "saf_symptoms" + File.separatorChar + symptomSubDirName;
        File defaultSymptom = new File(symptomDbDirectory + File.separatorChar + filename);
        Preferences node = Preferences.systemRoot().node("/com/ibm/saf/server/symptomCatalog");

        // The installed catalog is looked up by the update URL when one is given. A catalog
        // imported from a local file but registered under its update URL therefore still matches
        // on a later import.
        String userFacingLocation = (updateUrl != null) ? updateUrl : location;
        Preferences existingNode = SymptomDownloadUtils.doesSymptomExist(filename, userFacingLocation, node);
        
        String importVersion = SymptomParser.getVersion(defaultSymptom);        
        
        // A new catalog node is written only when no catalog with this file name and location is
        // installed, or when compareVersion of the installed and downloaded versions returns a
        // positive value. Otherwise the downloaded copy is dropped and the installed catalog
        // stays.
        if (existingNode == null || SharedUtils.compareVersion(existingNode.get("version", ""), importVersion) > 0)
        {
        	Preferences symptomNode = node.node(uid); 
            
            // consoleRoot already ends with a separator. java.io.File collapses the doubled
            // separator, so this names the same directory as symptomDbDirectory.
            File bmpTxtHtmDatDir = new File(consoleRoot + File.separatorChar + "saf_symptoms" +  File.separatorChar + symptomSubDirName);
            File xsdDtdDestDir = new File(consoleRoot + File.separatorChar + "scripts" +  File.separatorChar + symptomSubDirName);
            ScriptExtractor ext = new ScriptExtractor(defaultSymptom, bmpTxtHtmDatDir, xsdDtdDestDir, bmpTxtHtmDatDir);
            ArrayList scriptMetaData = ext.extract();
            // The node name is the uid, so script metadata is keyed the same way as the catalog
            // node.
            IPDStore.updateAutoVerifiable(symptomNode.name(), scriptMetaData);
            copyBaseScripts(xsdDtdDestDir, locale);

            // the replaced version no longer brings its keys
            if (existingNode != null) LogUtils.removeCatalogFromKeys(existingNode.name());
            HashMap patterns = LogUtils.getPatterns();
            
            if (patternKeys == null)
            {
                patternKeys = new ArrayList <String> ();
            }
            
            // Merges this catalog's patterns into the current map and fills patternKeys with the
            // keys added or changed.
            patterns = SymptomParser.extractPatterns(defaultSymptom, patterns, patternKeys, symptomNode, existingNode, filename, location);
            
            // An empty update URL is not stored, leaving whatever URL extractPatterns recorded.
            if (updateUrl != null && updateUrl.length() > 0)
            {
                symptomNode.put("url", updateUrl);
            }
            
            // Patterns are installed and mapped to this catalog's uid before listeners are told.
            // Each notified key then already resolves to its new pattern.
            LogUtils.setPatterns(patterns, locale);
            LogUtils.addCatalogForKeys(uid, patternKeys); 
            
            if (patternKeys != null) // Notify each time a pattern was added or changed
            {
                for (int i = 0; i < patternKeys.size(); i++)
                {                        
                    String patternKey = patternKeys.get(i);
                    ConfigureMonitoringTask.notifyPatternChanged(patternKey);
                }                    
            }
            
            Hashtable localeFiles = SymptomDownloadUtils.getLocaleFiles(filename, symptomDbDirectory);
            if (localeFiles != null)
            {
                Enumeration enumLocales = localeFiles.keys();
                while (enumLocales.hasMoreElements())
                {
                    Locale loc = (Locale) enumLocales.nextElement();
                    File localestn = (File) localeFiles.get(loc);
                    SymptomParser.extractDescriptions(localestn, symptomNode, loc, filename, location);	        	
                }
            }

            // Flush data to prefs
            symptomNode.flush();
        }
        else
        {			
            // Keep the installed catalog and discard the downloaded copy
            File dir = new File(symptomDbDirectory);
            SymptomParser.deleteDirectory(dir);					
            // The caller's key list receives the installed catalog's keys.
            // ensureLatestLocalCatalogs then sees the same keys as before and sends no update
            // notification.
            ArrayList <String> oldPatternKeys = IPDStore.getPatternKeysFor(existingNode.name());
            if (patternKeys != null)
            {
                patternKeys.addAll(oldPatternKeys);
            }
        }
        return(null);
    }

    
    /**
     * This verifies that each catalog in the prefs tree is currently 
     * well-formed, by verifying that its symptom directory exists.  If 
     * it doesn't, it removes the catalog from prefs.  If no catalogs
     * remain, the log patterns node is removed.<br><br>
     * 
     * @param consoleRuntime the top level console runtime directory
     * @param errorMessages the array to add any error messages to
     * @param locale the locale to use for messages returned from this method.
     * @return the <code>Preferences</code> nodes of the active, valid 
     *     symptom catalogs, or null if there are none or the argument is invalid
     */
    private static ArrayList<Preferences> verifySymptomCatalogsInPrefs(String consoleRuntime, ArrayList<String> errorMessages, Locale locale)
    {
    	ArrayList<Preferences> foundCatalogNodes = null;
    	
    	// Returns null for a null or nonexistent root. Returns an empty list when catalogs exist
    	// but none is active.
    	if (consoleRuntime == null) 
    	{
    		errorMessages.add(IpdResources.get().getString("commonNullValue", new String [] { "consoleRuntime" }, locale));
    		return (foundCatalogNodes);
    	}
    	else
    	{
    		File crDir = new File(consoleRuntime);
    		if (!crDir.exists())
    		{
    			errorMessages.add(IpdResources.get().getString("commonInvalidArgument", new String [] { "consoleRuntime: " + consoleRuntime }, locale));
    			return (foundCatalogNodes);
    		}
    	}
    	
    	if (!consoleRuntime.endsWith(File.separator))
    	{
    		consoleRuntime += File.separatorChar;
    	}

    	Preferences catalogNode = Preferences.systemRoot().node("/com/ibm/saf/server/symptomCatalog");                    
        try 
        {
            String [] catalogUuids = catalogNode.childrenNames();
            if (catalogUuids != null && catalogUuids.length > 0)
            {	
            	foundCatalogNodes = new ArrayList<Preferences>(catalogUuids.length);
                
                for (int i = 0; i < catalogUuids.length; i++)
                {
                	Preferences node = catalogNode.node(catalogUuids[i]);
                    String catalogName = node.get("filename", null);
                    
                    if (catalogName == null)
                    {
                        // We'll never find the catalog in this case, so we might as 
                        // well clean it out
                        LogFactory.getLogger().log(900, 100, CLASS_NAME, "verifySymptomCatalogsInPrefs", IpdResources.get().getString("catalogRemovedNullFilename", new String [] { node.name() }));            
                        // A node without a filename cannot be mapped to a directory. It is removed
                        // outright and not returned.
                        node.removeNode();
                        continue;
                    }
                    
                    // Symptom subdirectory for the catalog
                    int extLoc = catalogName.lastIndexOf(".");
                    String symptomSubDirName = catalogName;                    
                    if (extLoc > -1)
                    {
                        symptomSubDirName = catalogName.substring(0, extLoc);
                    }                    
                    symptomSubDirName += "_" + node.name();
                    
                    String symptomDbDirName = consoleRuntime + "saf_symptoms" + File.separatorChar + symptomSubDirName;
                    
                    File file = new File(symptomDbDirName);
                    if (!file.exists())
                    {
                    	// We'll never find the catalog in this case, so we might as 
                    	// well clean it out
                    	LogFactory.getLogger().log(900, 100, CLASS_NAME, "verifySymptomCatalogsInPrefs", IpdResources.get().getString("catalogRemovedDirectoryDoesntExist", new String [] { node.name(), symptomDbDirName }));            
                        SymptomParser.removeCatalog(node);
                    }
                    else if (node.getBoolean("active", false))
                    {
                    	foundCatalogNodes.add(node);
                    }
                }
                // Removals are flushed before the children are listed again, so the recount below
                // sees them.
                catalogNode.flush();
                
                // Refresh the list of catalogs so we can see if there are any left to check
                catalogUuids = catalogNode.childrenNames();
            }
            
            // No catalogs left, so remove the log patterns node
            if (catalogUuids == null || catalogUuids.length == 0)
            {
                Preferences rootNode = Preferences.systemRoot().node("/com/ibm/saf/server");
                // Checked first because node() would create the node just to remove it.
                if (rootNode.nodeExists("logPatterns"))
                {
                    Preferences patternsNode = rootNode.node("logPatterns");
                    patternsNode.removeNode();
                    rootNode.flush();
                }
            }
        } 
        catch (BackingStoreException e) 
        {
            errorMessages.add(IpdResources.get().getString("exceptionThrown", new String [] { e.getMessage() }, locale));
        }
        
        return(foundCatalogNodes);
    }
   
    
    /**
     * This method copies the files in the document root's scripts 
     * directory into the catalog's script directory, if that directory 
     * is a subdirectory of the document root's scripts directory.
     * 
     * @param catalogScriptsDir the base CT script directory for the catalog.
     * @param locale the locale to use for errors returned by this method.
     */
    private static void copyBaseScripts(File catalogScriptsDir, Locale locale)
    {
        ArrayList <File> allTargetsToUpdate = new ArrayList <File>();
        ArrayList <File> fileArray = new ArrayList <File> ();
        
        File docRootScriptDir = new File(ServerUtils.getDocRoot() + File.separator + "scripts");
        if (!docRootScriptDir.exists())
        {
            docRootScriptDir.mkdir();
        }
        
        File docRootScriptDirFiles[] = docRootScriptDir.listFiles();
        for (int i = 0; i < docRootScriptDirFiles.length; i++)
        {
            File scriptPath = docRootScriptDirFiles[i];
            if (scriptPath.isDirectory())
            {
                // Only the script directory of this catalog is updated
                if (scriptPath.getAbsolutePath().equals(catalogScriptsDir.getAbsolutePath()))
                {
                    allTargetsToUpdate.add(scriptPath);
                }
            }
            else
            {
            	// Only plain files at the top of the scripts directory are copied. Subdirectories
            	// belonging to other catalogs are left alone.
            	fileArray.add(scriptPath);
            }
        }
                                
        for (int i = 0; i < allTargetsToUpdate.size(); i++)
        {
            File destinationScriptSubdirs = allTargetsToUpdate.get(i);
            
            for (int j = 0; j < fileArray.size(); j++)
            {
                File baseScriptPath = fileArray.get(j);
                
                // A failed copy is logged and the remaining files are still copied.
                String nlsFailureMsg = copyFile(baseScriptPath, destinationScriptSubdirs, locale);
                if (nlsFailureMsg != null)
                {
                    LogFactory.getLogger().log(900, 300, CLASS_NAME, "copyBaseScripts",
                        nlsFailureMsg);
                }
            }
        }
    }
    

    /**
     * copyFile
     * 
     * Helper method used to copy files from one location to another.  
     * Reads the file specified by fSrc byte by byte and writes it to 
     * a file of the same name in fDest.
     * 
     * @param fSrc file to copy
     * @param fDest destination directory
     * @param locale requestor's locale
     * @return the NLSed message for any error encountered or null if the copy succeeded
     */
    protected static String copyFile(File fSrc, File fDest,
            Locale locale)
    {
        String errorMessage = null;
        FileOutputStream myOutput = null;
        FileInputStream myInput = null;
        try
        {
            // Create Destination File. Note that we create destination file name
            // the same as source file name,
            // so nothing is lost.
            File fCopy = new File(fDest, fSrc.getName());
            // Yes, new file even if it overwrites an old file.
            myOutput = new FileOutputStream(fCopy);
            myInput = new FileInputStream(fSrc);

            int aByte;
            // read() returns -1 at end of file. Every value from 0 to 255 is a data byte.
            while ((aByte = myInput.read()) >= 0)
            {
                myOutput.write(aByte);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Throwable t)
        {
            LogFactory.getLogger().exception(CLASS_NAME, "copyFile", t);
            
            // Errors come back as a localized message rather than an exception, so callers decide
            // whether to stop.
            errorMessage = IpdResources.get().getString("commonCouldNotCopyFile",
                    new String[] { fSrc.getAbsolutePath(), fDest.getAbsolutePath(), t.getMessage() }, locale);
        }
        finally
        {
            SharedUtils.closeQuietly(myOutput);
            SharedUtils.closeQuietly(myInput);
        }
        
        return(errorMessage);
    }
    
    
    /*
     * Imports a sample catalog and prints any errors
     */
    public static void main(String [] parms)
    {    	
        // Sample values for a manual run. Verification is on, so a missing console root is
        // reported as an error.
        String consoleRoot = "C:\\agent";
        
        String catalogUrl = "file:///C:/Program%20Files/Example/Console/2.2/runtime/base/symptom/express_runtime_console_2_2_0.symptom";
        String updateUrl = "http://updates.example/drivers/express_runtime_console_2_2_0.symptom";
        
        ArrayList<String> keys = new ArrayList<String> ();
        
        ArrayList<String> errors = importCatalog(consoleRoot,catalogUrl, updateUrl, keys, true, Locale.getDefault());
        
        if (errors != null)
        {
            for (int i = 0; i < errors.size(); i++)
            {
                System.err.println("Error " + i + ": " + errors.get(i));
            }
        }
        else
        {
            System.err.println("No errors");
        }
    }
    
    
    /**
     * recoverSymptoms
     * 
     * To be called during recovery after services start.  
     * Re-parse some of the files to put patterns and symptoms
     * back into the cache.
     */
    public static void recoverSymptoms()
    {
        /*
         * Process catalogs in prefs
         */
        Preferences node = Preferences.systemRoot().node("/com/ibm/saf/server/symptomCatalog");                    
        try 
        {
            String [] catalogUuids = node.childrenNames();
            if (catalogUuids != null)
            {        
                for (int i = 0; i < catalogUuids.length; i++)
                {
                    try
                    {
                        Preferences symptomNode = node.node(catalogUuids[i]);
                        // Inactive catalogs are skipped, leaving their patterns out of the cache.
                        if (!symptomNode.getBoolean("active", false))
                        {
                            continue;
                        }
                     
                        String filename = symptomNode.get("filename", null);                        
                        // A node without a filename is skipped here; only verification removes it.
                        if (filename == null)
                        {
                            continue;
                        }
                        
                        String location = symptomNode.get("url", null);
                        
                        int index = filename.lastIndexOf(".");
                        String symptomSubDirName = null;
                        if (index < 0)
                        {
                            symptomSubDirName = filename;
                        }
                        else
                        {
                            symptomSubDirName = filename.substring(0,index);
                        }
                        
                        symptomSubDirName += "_" + symptomNode.name();
                        
                        String symptomDbDirectory = ServerUtils.getDocRoot() + "saf_symptoms" + File.separatorChar + symptomSubDirName;
                        File symptomDbFile = new File(symptomDbDirectory);
                        
                        // A catalog whose directory is gone is skipped without touching its prefs.
                        if (!symptomDbFile.exists())
                        {
                            continue;
                        }
                        
                        HashMap patterns = LogUtils.getPatterns();
                        
                        ArrayList <String> patternKeys = new ArrayList <String> ();
                        
                        File defaultSymptom = new File(symptomDbFile, filename);
                        // No existing node is passed, so the catalog's patterns are loaded as if
                        // newly installed.
                        SymptomParser.extractPatterns(defaultSymptom, patterns, patternKeys, symptomNode, null, filename, location);
                        
                        Hashtable localeFiles = SymptomDownloadUtils.getLocaleFiles(filename, symptomDbDirectory);
                        // Missing locale files skip only the descriptions; patterns are already
                        // loaded.
                        if (localeFiles == null)
                        {
                            continue;
                        }
                        
                        Enumeration enumLocales = localeFiles.keys();
                        while (enumLocales.hasMoreElements())
                        {
                            Locale loc = (Locale) enumLocales.nextElement();
                            File localestn = (File) localeFiles.get(loc);
                            SymptomParser.extractDescriptions(localestn, symptomNode, loc, filename, location);	        	
                        }
                    }
                    catch (Exception e)
                    {
                        LogFactory.getLogger().exception(CLASS_NAME, "recoverSymptoms", e); 
                    }
                }
            }
        }
        catch (BackingStoreException e)
        {
            LogFactory.getLogger().exception(CLASS_NAME, "recoverSymptoms", e); 
        }        
    }
        
}
