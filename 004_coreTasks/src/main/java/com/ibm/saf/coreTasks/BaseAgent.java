/*
 * Shared base for agents: a static initializer loads the native library and then reads the server
 * properties once for all subclasses. The class also holds a native user check, operating-system
 * tests based on os.name, a formatter that puts a stack trace on one line, and DOM helpers that
 * build empty documents and text elements.
 */
package com.ibm.saf.coreTasks;

import com.ibm.saf.server.external.ICommonValues;
import com.ibm.saf.server.util.IStatus;
import com.ibm.saf.server.util.ServerUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract public class BaseAgent implements ICommonValues 
{
  private static final String className = BaseAgent.class.getCanonicalName();
    private final static String  copyright0 = "Licensed Materials - Property of Sample Vendor";
	private final static String  copyright1 = "5724-S81 ";
	private final static String  copyright2 = "(C) Copyright Sample Vendor 2005, 2006  All Rights Reserved.";
	private final static String  copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
	protected static Properties properties = null;

    public static final int PAM_SUCCESS = 0;
 	
    /**
     * Implemented in the native library, so it resolves only after the static block's loadLibrary
     * call has run.
     */
    public native int checkUser(String user,
			                    String pwd);
    
    /**
     * The library loads first so native methods are bound before any subclass code runs;
     * properties is then shared by every agent.
     */
    static
	{
		// Load the native library, then read the server properties
		ServerUtils.loadLibrary();
		properties = ServerUtils.getProperties();
	}

    public static boolean isIseries()
    {
        // Parse os.name for IBM i
        String osName = System.getProperty("os.name").toLowerCase();
        // The name is lowercased first, so "OS/400" still matches.
        if (osName.indexOf("os/400") != -1)
        	return true;
        
        return false;
    }
    public static boolean isI5()
    {
    	return BaseAgent.isIseries();
    	
    }
    public static boolean isWindows()
    {
        // Parse os.name for Windows
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.indexOf("windows") != -1)
        	return true;
        
        return false;
    }
    
    public static boolean isLinux()
    {
        // Anything that is neither Windows nor IBM i counts as Linux
    	String osName = System.getProperty("os.name").toLowerCase();
    	// The test works by exclusion, so any other system, such as "Mac OS X", also returns true.
    	if(osName.indexOf("windows")==-1 && osName.indexOf("os/400")==-1)
    		return true;
    	
    	else 
    		return false;
    }

    

    /**
     * Stays null until a subclass assigns a status.
     */
    protected IStatus responseStatus = null;

   

    public static String getStackTrace(Throwable t)
    {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		String trace = sw.toString();
		// Newlines, carriage returns and tabs become spaces, so "a\n\tat X" turns into "a  at X"
		// on a single line.
		trace = trace.replace('\n', ' ');
		trace = trace.replace('\r', ' ');
		trace = trace.replace('\t', ' ');
		return trace;
    }

    /*
     * Creates an empty XML document
     */
    public static Document createDocument()
        throws ParserConfigurationException
    {
        DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        // These settings affect parsing only; newDocument returns an empty document they do not
        // change.
        fac.setIgnoringComments(true);
        fac.setNamespaceAware(false);
        fac.setValidating(false);
        fac.setIgnoringElementContentWhitespace(true);

        DocumentBuilder builder = fac.newDocumentBuilder();

        return builder.newDocument();
    }

    public static Element createElementTagAndText(Document doc, String tagName, String value)
    {
    	// A null value becomes an empty text node, so the element always has exactly one text
    	// child.
    	value = value != null ? value : "";
    	Element tag = doc.createElement(tagName);
        tag.appendChild(doc.createTextNode(value));
        return tag;
    }
}
