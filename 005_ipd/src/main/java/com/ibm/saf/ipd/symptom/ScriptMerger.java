/*
 * Checks that a symptom database, a schema file and the script, Ant and property directories
 * exist, then validates every script the database references and gathers the message bundles and
 * Ant files those scripts use. merge then rebuilds each script's XML and writes it, with the
 * database, to a new destination. validate must run before merge, because merge reads
 * alScriptRefs, alPropRefs, alAntRefs and additionalScriptFiles, which only validate fills.
 * Optional extra scripts, given as comma-separated paths or directory/wildcard patterns, are
 * expanded into individual files.
 */
package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.server.external.LogFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptMerger {

    /** Class name used in log messages. */
    private static final String CLAS = ScriptMerger.class.getCanonicalName();
    private File fSymptomdb;
    private File fScriptDir;
    private File fAntDir;
    private File fPropDir;
    private File fScheme;
    private File fISCHelpMapper;
    /**
     * Script file names relative to fScriptDir, as returned by SymptomUtils.getAllScriptRefs; each
     * element is cast to String when read.
     */
    private ArrayList alScriptRefs;
    /**
     * Distinct message bundle base names, used by merge to pick matching property files.
     */
    private ArrayList<String> alPropRefs;
    /**
     * Distinct Ant files across all scripts, deduplicated with File.equals.
     */
    private ArrayList<File> alAntRefs;
    private String additionalFiles;
    /**
     * Stays null unless additionalFiles is non-blank, so merge then passes null to toXML.
     */
    private ArrayList<File> additionalScriptFiles;
    
    public ScriptMerger( File fSymptomdb, File fScripts, File fAntFiles, 
    		            File fPropFiles, File fScheme, File fISCHelpMapper, String additionalFiles ) {
        // No argument is checked here; a null file or directory fails with a NullPointerException
        // once validate calls exists on it.
        this.fSymptomdb = null;
        this.fScriptDir = null;
        this.fAntDir = null;
        this.fPropDir = null;
        this.fScheme = null;
        this.fISCHelpMapper = null;
        this.alScriptRefs = new ArrayList();
        this.alPropRefs = new ArrayList();
        this.alAntRefs = new ArrayList<File>();
        this.additionalFiles = null;  
        this.additionalScriptFiles = null;  
        this.fSymptomdb = fSymptomdb;
        this.fScriptDir = fScripts;
        this.fAntDir = fAntFiles;
        this.fPropDir = fPropFiles;
        this.fScheme = fScheme;
        this.fISCHelpMapper = fISCHelpMapper;
        this.additionalFiles = additionalFiles;
    }
	
    
    public void validate() throws Exception {
        LogFactory.getLogger().message(CLAS, "validate",
                IpdResources.get().getString( "symBeginVal" ));
        LogFactory.getLogger().message(CLAS, "validate",
                IpdResources.get().getString( "symVerifyDirs" ));
        // The paths are checked in a fixed order and the first missing one throws with its
        // canonical path; fISCHelpMapper is not checked.
        if( ! this.fSymptomdb.exists() ) {
            throw new FileNotFoundException(fSymptomdb.getCanonicalPath());
        }
        if( ! this.fScheme.exists() ) {
            throw new FileNotFoundException(fScheme.getCanonicalPath());
        }        
        if( ! this.fScriptDir.exists() ) {
            throw new FileNotFoundException( fScriptDir.getCanonicalPath() );
        }
        if( ! this.fAntDir.exists() ) {
            throw new FileNotFoundException( fAntDir.getCanonicalPath() );
        }
        if( ! this.fPropDir.exists() ) {
            throw new FileNotFoundException( fPropDir.getCanonicalPath() );
        }
        if ( additionalFiles != null && additionalFiles.trim().length() > 0 ) {
        	additionalScriptFiles = new ArrayList<File>();
        	// Entries are split on commas but not trimmed, so " b.xml" keeps its leading space and
        	// is looked up as given.
        	String otherScripts[] = additionalFiles.split(",");
        	for (String script : otherScripts ) {
        		File fScript = new File( script );
        		// An entry that is not an existing path is read as directory plus name pattern,
        		// for example "/data/scripts/sym*.xml".
        		if ( fScript.exists() ) {  // is the full path to an existing file or directory
        			handleFileReference(fScript, additionalScriptFiles );
        		} else {
        			handleRegularExpressionFile( script, additionalScriptFiles );
        		}
        	}
        }

        LogFactory.getLogger().message(CLAS, "validate",
            IpdResources.get().getString( "symExtractScripts", new String[]{fSymptomdb.toString()} ));
        alScriptRefs = SymptomUtils.getAllScriptRefs( fSymptomdb );
        LogFactory.getLogger().message(CLAS, "validate",
            IpdResources.get().getString( "symScriptsFound",  new String[]{Integer.toString( alScriptRefs.size())}));
        // Every referenced script is checked for existence before any is parsed, so a missing file
        // fails fast without partial validation work.
        for( Object scriptRef : alScriptRefs ) {
            String sFile = (String) scriptRef;
            LogFactory.getLogger().message(CLAS, "validate",
                IpdResources.get().getString( "symScriptExists", new String[]{sFile} ));
            File scriptFile = new File( fScriptDir, sFile );
            if( ! scriptFile.exists() ) {
                throw new FileNotFoundException( sFile );
            }
        }

        for( Object scriptRef : alScriptRefs ) {
            String scriptName = (String) scriptRef;
            LogFactory.getLogger().message(CLAS, "validate",
                IpdResources.get().getString( "symValidateXML", new String[]{scriptName} ));
            // Each script gets a fresh ScriptMetaData; the first one that fails validate aborts
            // the whole run with an exception naming it.
            ScriptMetaData meta = new ScriptMetaData(fScheme, fISCHelpMapper);
            meta.loadFromFile(new File(fScriptDir, scriptName), fAntDir, fPropDir  );
            if( meta.validate() == false ) {
                throw new Exception(IpdResources.get().getString( "symValidateFailed", new String[]{meta.getName()} ));
            }
            String sBundle = meta.getMsgBundleName();
            // Scripts with no bundle are skipped, and a bundle shared by several scripts is
            // recorded once.
            if( ( sBundle != null ) && ( alPropRefs.contains( sBundle ) == false) ) {
                alPropRefs.add( sBundle );
            }
            ArrayList antFiles = meta.findAllAntFileRefs();
            for( Iterator antFileIt = antFiles.iterator(); antFileIt.hasNext(); ) {
                File antFile = (File) antFileIt.next();
                if( alAntRefs.contains( antFile ) == false ) {
                    LogFactory.getLogger().message(CLAS, "validate",
                        IpdResources.get().getString( "symDiscFile", new String[]{antFile.getName()}));
                    alAntRefs.add( antFile );
                }
            }
            LogFactory.getLogger().message(CLAS, "validate",
                IpdResources.get().getString( "symScriptValid" ));
        }
        LogFactory.getLogger().message(CLAS, "validate",
            IpdResources.get().getString( "symEndValidation" ));
    }

    public void merge( File fDest ) throws Exception {
        LogFactory.getLogger().message(CLAS, "validate",
                IpdResources.get().getString( "symBeginMerg" ));

        ArrayList alPropFiles = new ArrayList();
        for( Iterator it = alPropRefs.iterator(); it.hasNext(); ) {
            final String sBaseName   = (String) it.next();
            // For a base name "msgs", this accepts msgs.properties and msgs_de.properties but
            // rejects msgs2.properties, covering the base bundle and its locale variants.
            File[] kids = fPropDir.listFiles(new FilenameFilter() {
                    public boolean accept( File dir, String name ) {
                        boolean bAccept = name.equals( sBaseName + ".properties" ) || 
                                         (name.startsWith( sBaseName + "_") && name.endsWith( ".properties" ));
                        if( bAccept == true ) {
                            LogFactory.getLogger().message(CLAS, "merge",
                                IpdResources.get().getString( "symProcFile", new String[]{name} ));
                        }
                        return bAccept;
                    }
                });
            for (int i = 0; i < kids.length; i++)
        	{
            	alPropFiles.add( kids[i] );
            }
        } 


        // Only the first script's XML carries the collected Ant files, extra scripts and property
        // files; later scripts pass null, so each shared file is listed once in the output.
        boolean bFirstMeta = true;
        ArrayList metaData = new ArrayList();
        for( Iterator it = alScriptRefs.iterator(); it.hasNext(); ) {
            String sFile = (String) it.next();
            LogFactory.getLogger().message(CLAS, "merge",
                IpdResources.get().getString( "symProcFile", new String[]{sFile} ));
            ScriptMetaData meta = new ScriptMetaData(fScheme, fISCHelpMapper);
            meta.loadFromFile(new File(fScriptDir, sFile), fAntDir, fPropDir );
            if( bFirstMeta == true ) {
                bFirstMeta = false;
                metaData.add( meta.toXML( alAntRefs, additionalScriptFiles,
                		alPropFiles, null, false, null, ScriptMetaData.PrologLocation.afterScriptTag ) );
            } else {
                metaData.add( meta.toXML( null, null, null, 
                		null, false, null, ScriptMetaData.PrologLocation.afterScriptTag  ) );
            }

            LogFactory.getLogger().message(CLAS, "merge",
                IpdResources.get().getString( "symProcFileComp", new String[]{sFile} ));
        }
        LogFactory.getLogger().message(CLAS, "merge",
            IpdResources.get().getString( "symNewDB", new String[]{fSymptomdb.getName()} ));
        // The XML fragments are handed over in the same order as alScriptRefs.
        SymptomUtils.updateSymptomDB( fSymptomdb, fDest, metaData );
        LogFactory.getLogger().message(CLAS, "merge",
            IpdResources.get().getString( "symNewDBCreated" ));
    }
 
    /**
     * Walks directories recursively and adds only non-directory entries; an empty directory adds
     * nothing, and a directory whose listing returns null is skipped.
     */
    private void handleFileReference( File otherScriptFile, ArrayList<File> listOfFiles) {
    	
	    if ( otherScriptFile.isDirectory()) {
			File[] files = otherScriptFile.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i] != null) {
						handleFileReference(files[i], listOfFiles);
					}
				}
			}
		} else {
			listOfFiles.add(otherScriptFile);
		}
    }
    
    /**
     * Splits the entry at its last '/', or at its last '\' if there is no '/', into a directory
     * and a wildcard name pattern.
     */
    private void handleRegularExpressionFile(String otherScriptFileName,
			ArrayList<File> listOfFiles) throws FileNotFoundException {

    	int slashIndex = otherScriptFileName.lastIndexOf("/");
    	
    	if ( slashIndex == -1 ) {
    		slashIndex = otherScriptFileName.lastIndexOf("\\");
    	}
    	
    	// The entry is accepted only if it contains a separator and the directory part exists;
    	// otherwise it throws FileNotFoundException with the entry text.
    	if ( slashIndex != -1 ) {
    		String dirName = otherScriptFileName.substring(0,slashIndex);
    		File directory = new File(dirName); 
    		if ( directory.exists()) {
    			String regEx = otherScriptFileName.substring(slashIndex+1);
    			ERegExFilter filter = new ERegExFilter(regEx);
    			// Matching subdirectories are expanded through handleFileReference, so their files
    			// are added too.
    			File[] dirFiles = directory.listFiles(filter);
    			if ( dirFiles != null) {
    				for (int i = 0; i < dirFiles.length; i++) {
    					if (dirFiles[i] != null) {
    						handleFileReference(dirFiles[i], listOfFiles);
    					}
    				}
    			}
    			return;
    		}
    		
    	}
     	throw new FileNotFoundException(otherScriptFileName);
 	}
    
	/**
	 * Matches file names against a simple wildcard pattern in which '*' stands for any run of
	 * characters.
	 */
	public class ERegExFilter implements FileFilter {
 		 
		private Pattern pattern;
 	 
		public ERegExFilter(String patternString) {
 
		 	 pattern = null;
		 	 
			// escape regex metacharacters, then turn '*' into a wildcard
			patternString = patternString.replaceAll("\\.", "\\\\.") ;
			patternString = patternString.replaceAll("\\+", "\\\\+") ;
			patternString = patternString.replaceAll("\\[", "\\\\[") ;
			patternString = patternString.replaceAll("\\^", "\\\\^") ;
			patternString = patternString.replaceAll("\\$", "\\\\\\$") ;
			patternString = patternString.replaceAll("\\|", "\\\\|") ;
			patternString = patternString.replaceAll("\\?", "\\\\?") ;
			patternString = patternString.replaceAll("\\(", "\\\\(") ;
			patternString = patternString.replaceAll("\\)", "\\\\)") ;
			patternString = patternString.replaceAll("\\*", ".*") ;
			
			pattern = Pattern.compile(patternString);
		}
 
		public boolean accept(File file) {
 
			String sFile = file.getName();		 
			Matcher m = pattern.matcher(sFile);
			// matches needs the whole name to fit, so "sym*.xml" accepts sym1.xml but not
			// old_sym1.xml.
			return m.matches();
		}
 	 
	}

 }
