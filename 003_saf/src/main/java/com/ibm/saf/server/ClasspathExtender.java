package com.ibm.saf.server;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class ClasspathExtender {
	private static final String CLAS = ClasspathExtender.class.getCanonicalName();
    private static final String copyright0 = "Licensed Materials - Property of ExampleSoft";
    private static final String copyright1 = "5724-S81 ";
    private static final String copyright2 = "(C) Copyright ExampleSoft 2005  All Rights Reserved.";
    private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleSoft.";	


    /**
     * Holds the canonical paths of files already added, so one file reached through different path
     * spellings is added only once.
     */
    static private ArrayList<String> loadedJars = new ArrayList<String>();
         
    /**
     * Look in the given directory for Jar files to add to the classpath.<br>
     * 
     * @param libRoot full path to the directory to look for .jar and .zip files in
     * @param recursive true if should recurse in libRoot, false if not
     */
     public static void addJarsFromDir(String libRoot, boolean recursive) {
    	final boolean isRecursive = recursive;

		try {
	        File root = new File(libRoot);
	        // listFiles returns null when libRoot is not a readable directory. The loop below then
	        // throws, and the catch only prints the trace.
	        File files[] = root.listFiles(new FilenameFilter() {
				
				
	        	public boolean accept(File dir, String name) {
	    			// The extension test ignores case, so "LIB.JAR" is accepted.
	    			if (name.toLowerCase().endsWith(".jar") || name.toLowerCase().endsWith(".zip")) {
	    				return true;
	    			} else {
	    				// Subdirectories are recursed into from inside the filter and then
	    				// rejected. As a result, jars in subdirectories are added before the jars
	    				// directly in this directory.
	    				File child = new File(dir, name);
	    				if (isRecursive && child.isDirectory()) {
	    					// Recurse into this sub-directory and any sub-directory it might have
	    					try {
								addJarsFromDir(child.getCanonicalPath(), isRecursive);
	    					} catch (Throwable t) {
								t.printStackTrace();
	    					}
	    				}
	    				return false;
	    			}
				}});
	        
	        // Loop through all the calculated files from the specified directory
	        // using the returned array from the above assignment    
	        for(File jar : files) {   
	        	addFile(jar);
	        }
		} catch (Throwable t) {
			t.printStackTrace();
		}
    }

    /**
     * See "addFile"
     * 
     * @param sJar full file name including absolute file path
     */
    public static void addFile(String sJar) {
    	File file = new File(sJar);
    	addFile(file);
    }

    /**
     * Add a single file to the classpath.<br>
     * 
     * @param fJar
     */
    public static void addFile(File fJar) {
    	try {
	    	if (fJar.exists() == false) {
	    		return;
	    	}
	    	
	    	if (loadedJars.contains(fJar.getCanonicalPath())) {
	    		return;
	    	}
	    	
	        // Append the file's URL to the system class loader.
	    	URL url = fJar.toURL();
	        if (addURL(url)) {
	        	// The path is recorded only after addURL succeeds, so a file that failed is tried
	        	// again on a later call.
	        	loadedJars.add(fJar.getCanonicalPath()); // Track what file locations were loaded by this method.
	        }
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    }
    
    /**
     * Add a single URL to the system class loader.<br>
     * <br>
     * @param url the new entry to add to the system class loader (specifies the URL to append to the search path of URLs)
     */
	private static boolean addURL(URL url) {
        // Since Java 9 the system class loader is no URLClassLoader: the file then goes to the
        // loader of getClassLoader(), whose parent is the system class loader.
        if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
            extLoader.add(url);
            return true;
        }
        URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();

        Class sysclass = URLClassLoader.class;
        try {
            Method method = sysclass.getDeclaredMethod("addURL",
                    new Class[] { URL.class });
            // URLClassLoader.addURL is protected, so it is reached by reflection with access
            // checks turned off.
            method.setAccessible(true);
            method.invoke(sysLoader, new Object[] { url });
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

	/**
	 * Holds the added files where the system class loader cannot be extended (Java 9 and later).
	 */
	private static class ExtLoader extends URLClassLoader {
		ExtLoader(ClassLoader parent) {
			super(new URL[0], parent);
		}

		void add(URL url) {
			addURL(url);
		}
	}

	private static final ExtLoader extLoader = new ExtLoader(ClassLoader.getSystemClassLoader());

	/**
	 * @return the class loader that sees the class path and every file added here; plugin classes
	 * are loaded through it
	 */
	public static ClassLoader getClassLoader() {
		return extLoader;
	}

	/**
	 * @return the loadedJars global is returned as a list of files
	 */
	public static List<File> getLoadedJars() {
		// A fresh list is built on every call, so changing it does not affect the tracked set.
		List<File> theJars = new ArrayList<File>();
		for (String jar : loadedJars) {
			theJars.add(new File(jar));
		}
		return theJars;
	}
	
}
