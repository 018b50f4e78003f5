package com.ibm.saf.ipd.symptom;

import com.ibm.saf.server.external.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Messages come from property files named filename, filename_lang or filename_lang_COUNTRY in
 * root.
 */
public class ScriptResources {

    /** Class name used in log messages. */
    private static final String CLAS = ScriptResources.class.getCanonicalName();

    /**
     * Holds one cached bundle per Locale, plus the base file under the String key "default".
     */
    protected Hashtable<Object, ResourceBundle> localizedBundles = new Hashtable <Object, ResourceBundle>();
    protected String filename       = null;
    protected String root           = null;      

    /**
     * Resources read from property files named after filename in the directory sRoot.
     */
    public ScriptResources( String sRoot, String filename ) {
        this.filename = filename;
        this.root = sRoot;
    }

    /**
     * Get a message from the given locale.
     * 
     * @param key    Property key
     * @param l      Localization
     */
    public String getString(String key, Locale l) { 
        return getString( key, null, l );
    }
    
    /**
     * Get a message from the default locale.
     * 
     * @param key    Property key
     */
    public String getString( String key ){ 
        return getString( key, Locale.getDefault() );
    }

    /**
     * Get and format a message from the default locale.
     * 
     * @param key    Property key
     * @param tokens Array of the tokens to be replaced
     */
    public String getString( String key, String[] tokens) {
        return getString( key, tokens, Locale.getDefault() );
    }
    
    /**
     * Get and format a message from the input locale.
     * 
     * @param key    Property key
     * @param tokens Array of the tokens to be replaced
     * @param l      Localization
     * @return a localized message, or null on error
     */
    public String getString( String key, String[] tokens, Locale l ){
        ResourceBundle bundle = getBundle( l );
        return getString( key, tokens, l, bundle );
    }
    
    public String getString( String key, String[] tokens, ResourceBundle bundle ) {
        return getString( key, tokens, Locale.getDefault(), bundle );    
    }
    
    /**
     * Get and format a message from the given bundle.
     * 
     * @param key    Property key
     * @param tokens Array of the tokens to be replaced
     * @param bundle Bundle to use
     */
    public String getString( String key, String[] tokens, Locale l, ResourceBundle bundle ) {
        // A missing bundle returns "". Any other failure returns null.
        String returnString = "";
    
        try {
            if( bundle == null ) {    
                System.err.println( CLAS + ".getString() Cannot find bundle " + filename );
                return "";
            }
            try {
                // A locale bundle is one file with no parent chain. A key missing from a fr_FR
                // file is looked up in the base file, not in the fr file.
                returnString = bundle.getString( key );
            } catch( MissingResourceException e ) {
                // if main locale doesn't contain the key, read default prop file
                returnString = getDefaultString( key );
            }
    
            if( tokens != null ) {
                for( int i = 0; i< tokens.length; i++ ) {
                    // Null tokens are replaced in the caller's array. Without this, MessageFormat
                    // would print "null".
                    if( tokens[i] == null ) {
                       tokens[i]  = ""; 
                    }
                }
                // MessageFormat treats single quotes as quoting, so a literal apostrophe in a
                // message needs to be written as two.
                returnString = MessageFormat.format( returnString, (Object[]) tokens );
            }
        } catch( Throwable e ) {
            // A key that is in neither file also ends here, because MessageFormat.format throws on
            // a null pattern.
            returnString = null;
        }        
        return returnString;
    }

    /**
     * return base line resource(or default one) by key
     * 
     * @param key
     * @return the resource, or null on error
     */
    private String getDefaultString( String key ) {
        ResourceBundle bundle = null;
        try {
            bundle = localizedBundles.get( "default" );
            // If the base file is absent, bundle stays null. The lookup then throws, which is
            // logged, and null is returned.
            if( bundle == null ) {
                File f = new File( root, filename + ".properties" ); //$NON-NLS-1$
                if( f.exists() ) {
                    InputStream in = new FileInputStream( f );
                    try {
                        bundle = new PropertyResourceBundle( in );
                    } finally {
                        in.close();
                    }
                    localizedBundles.put( "default", bundle );
                }
            }
                        
            return bundle.getString( key );            
        } catch (Throwable t) {
            LogFactory.getLogger().exception(CLAS, "getDefaultString", t);
            return null;
        }
    }
  
    /**
     * Get bundle for indicated language; fall back on default.
     * @param l      Target locale
     * @return Bundle for target language or default bundle if 
     *         none for target, or null on error.
     */
    protected ResourceBundle getBundle( Locale l )     { 
        
        ResourceBundle bundle = null;
         
        try {

            // Failures are not cached, so a missing file is looked up again on every call.
            bundle = localizedBundles.get( l );
            if( bundle == null ) {
                InputStream in = getInputStreamByLocale( l );
                try {
                    bundle = new PropertyResourceBundle( in );
                } finally {
                    in.close();
                }
            }  

            if( bundle != null ) {         
                localizedBundles.put( l, bundle );
            }           
        } catch( Throwable t ) {
            bundle = null;
            LogFactory.getLogger().exception( CLAS, "getBundle", t);
        }
        return bundle;
    }

    /**
     * get input stream according to locale.
     * 
     * It find filename_xx_XX.properties at first; if fail, find filename_xx.properties. if still fail, find filename.properties.
     * 
     * 
     * @param l
     * @return stream of the property file found
     * @throws Exception
     */
    protected InputStream getInputStreamByLocale( Locale l ) throws Exception {
        // For Locale fr_FR and filename "msgs", tries msgs_fr_FR.properties, then
        // msgs_fr.properties, then msgs.properties. An empty country gives "msgs_fr_.properties"
        // as the first name.
        File f = new File(root, filename + "_" + l.getLanguage() + "_" + l.getCountry() + ".properties");
        if( !f.exists() ) {
            f = new File(root, filename + "_" + l.getLanguage() + ".properties");
            if( !f.exists() ) {
                f = new File(root, filename + ".properties");
                if( !f.exists() ) {
                    throw new FileNotFoundException( filename );
                }
            }
        }

        return new FileInputStream(f);
    } 
}
