package com.ibm.saf.server.external;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * This class adds support for message catalog externalization.
 * <p>
 * This class will first try to locate the message using the key passed into getString() in the bundle named by
 * getBundleName(). If the message is not found there, the common BaseStrings bundle is searched.
 * <p>
 * The constants defined in this class are the message keys shared by the server.
 * <p>
 *
 */
public class BaseResources
{
    private final static String        copyright0              = "Licensed Materials - Property of Example Corp";
    private final static String        copyright1              = "5724-S81 ";
    private final static String        copyright2              = "(C) Copyright Example Corp 2005, 2007  All Rights Reserved.";
    private final static String        copyright3              = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static final String        CLAS                    = BaseResources.class.getCanonicalName();

    public static final String         COMMON_LOAD_LIBRARY_FAIL          = "caWin32apiLoadLibraryFail";
    public static final String         COMMON_VERSION          = "commonVersion";
    public static final String         COMMON_MISSING_KEY      = "caMissingKey";
    public static final String         COMMON_COMMAND_EXEC_FAILED_UNEXP   = "db2CommandExecFailedUnexp";
    public static final String         COMMON_WARNING          = "commonWarning";
    public static final String         COMMON_NULL_VALUE        = "commonNullValue";
    public static final String         COMMON_INVALID_ARGUMENT = "commonInvalidArgument";
    public static final String         COMMON_INVALID_USERID_PASSWORD = "commonInvalidUserPassword";
    public static final String         COMMON_BACKING_STORE_EXCEPTION = "commonBackingStoreException";
    public static final String         COMMON_CMD_OUTPUT       = "caCmdOutput";
    public static final String         COMMON_ALARM          = "commonAlarm";
    public static final String         COMMON_JDBC_LOAD_FAILED = "db2JDBCLoadFailed";
    public static final String         COMMON_EXEC_CMD       = "caExecCmd";
    public static final String         COMMON_UNSUPPORTED_FUNCTION = "commonUnsupportedFunction";
    public static final String         COMMON_FIND_PID     = "caFindPid";
    public static final String         COMMON_EXCEPTION_THROWN = "exceptionThrown";
    public static final String         COMMON_BACKUP_SUCCESSFUL   = "db2s15";
    public static final String         COMMON_LOGLEVEL_DEBUG  = "commonLogDebug";
    public static final String         COMMON_LOGLEVEL_WARNING = "commonLogWarning";
    public static final String         COMMON_BACKUP_FAILED_DETAILED   = "db2DatabaseBackupFailed";
    public static final String         COMMON_READ_LINE   = "commonReadLine";
    public static final String         COMMON_INVALID_DIR = "caAgentStartFailed";
    public static final String         COMMON_ATTENTION = "commonAttention";
    public static final String         COMMON_LOGLEVEL_ERROR = "commonLogError";
    public static final String         COMMON_SUCCESSFUL = "commonSuccessful";
    public static final String         COMMON_DID_NOT_PROCESS_DOM = "didNotProcessDom";
    public static final String         COMMON_UNEXPECTED_DATA = "commonUnexpectedData";
    public static final String         COMMON_SEND_SCRIPTS_ERROR = "caSendScriptsError";
    public static final String         COMMON_FAILED = "commonFailed";
    public static final String COOMON_COULD_NOT_COPY_FILE = "commonCouldNotCopyFile";
    public static final String JSON_ADDING_PROPERTY = "jsonAddingProperty";
    public static final String CORRUPTED_ENCRYPTION = "corruptedEncryption";
    public static final String ZIPUTIL_WRONG_START_DIR = "couldNotAddFileWrongStartDir";


    /**
     * Cache of subclass bundles for this instance, keyed by Locale. It is per instance because
     * each subclass may name a different bundle.
     */
    private final   Hashtable          localizedBundles        = new Hashtable();
    /**
     * Static because the common bundle name is fixed, so every instance and subclass shares one
     * cache per Locale.
     */
    private static final   Hashtable          localizedCommonBundles = new Hashtable();
    protected static final String      sCommonBundle           = "com.ibm.saf.server.external.BaseStrings";

    private static BaseResources       singleton               = null;

    /*******************************************************************************************************************
     * This generates the error message for the error key.
     *
     * @param key -- The message catalog key.
     * @return String --The localized message.
     */
    public String getString(String key, java.util.Locale l)
    {
        return this.getString(key, null, l);
    }

    /*******************************************************************************************************************
     * This generates the error message for the error key. Does not assume any tokens.
     *
     * @param key -- The message catalog key.
     * @return String --The localized message.
     */
    public String getString(String key)
    {
        return this.getString(key, java.util.Locale.getDefault());
    }

    /*******************************************************************************************************************
     * This generates the error message for the error key. Assumes the locale is the JVMs default locale.
     *
     * @param key -- The message catalog key.
     * @param tokens Tokens to substitute into the message runtime.
     * @return String --The localized message with tokens inserted.
     */
    public String getString(String key, String[] tokens)
    {
        return this.getString(key, tokens, java.util.Locale.getDefault());
    }

    /*******************************************************************************************************************
     * @param key -- The message catalog key.
     * @param tokens Tokens to substitute in to the message runtime.
     * @return String --The localized message with tokens inserted.
     */
    public String getString(String key, String[] tokens, java.util.Locale l)
    {
        // Lookup order is the subclass bundle, then the common bundle. Every failure returns ""
        // instead of throwing, so callers cannot tell a missing key from an empty message.
        ResourceBundle subclassBundle = null;
        ResourceBundle commonBundle = null;

        try
        {
            try
            {
                subclassBundle = this.getSubclassBundle(l);
                // If the subclass bundle could not be loaded, the common bundle is passed here
                // instead. The common bundle is also tried when the key itself is missing.
                return this.getString(key, tokens, l, subclassBundle);
            }
            catch (MissingResourceException mre)
            {
                try
                {
                    // Do not re-try for the BaseStrings bundle
                    if (sCommonBundle.equals(getBundleName()))
                    {
                        throw mre;
                    }
                    commonBundle = this.getCommonBundle(l);
                    return this.getString(key, tokens, l, commonBundle);
                }
                catch (MissingResourceException e)
                {
                    // Prints the first miss (the subclass bundle), not the common-bundle miss.
                    mre.printStackTrace();
                    return "";
                }
            }
        }
        catch (Throwable t)
        {
            // Also catches errors such as IllegalArgumentException from MessageFormat on a
            // malformed pattern, turning them into "".
            t.printStackTrace();
            return "";
        }
    }

    private String getString(String key, String[] tokens, java.util.Locale l, ResourceBundle bundle) throws Throwable
    {
        String returnString = "";
        if (bundle == null)
        {
            return "";
        }
        returnString = bundle.getString(key);

        if (tokens != null)
        {
            for (int i = 0; i < tokens.length; i++)
            {
                // The caller's array is changed in place. Null tokens become "" so they do not
                // render as "null".
                if (tokens[i] == null)
                {
                    tokens[i] = "";
                }
            }
            // Example: pattern "Copied {0} to {1}" with tokens {"a","b"} gives "Copied a to b".
            // Single quotes are escape characters here, so "can''t" prints as "can't". With null
            // tokens this step is skipped and the raw pattern, quotes included, is returned.
            returnString = MessageFormat.format(returnString, tokens);
            return returnString;
        }
        else
        {
            return returnString;
        }
    }

    private ResourceBundle getSubclassBundle(java.util.Locale l)
    {
        ResourceBundle bundle = null;
        try
        {
            // A hit is stored again by the put below. This is harmless, but a cached bundle is
            // never reloaded.
            bundle = (ResourceBundle) localizedBundles.get(l);
            if (bundle == null)
            {
                // getBundle throws MissingResourceException rather than returning null. The catch
                // below turns that into a null result.
                bundle = ResourceBundle.getBundle(getBundleName(), l);
            }
            if (bundle != null)
            {
                localizedBundles.put(l, bundle);
            }
        }
        catch (Throwable e)
        {
            // On failure the common bundle is used instead.
            bundle = getCommonBundle(l);
        }
        return bundle;
    }

    private ResourceBundle getCommonBundle(java.util.Locale l)
    {
        ResourceBundle bundle = null;
        try
        {
            bundle = (ResourceBundle) localizedCommonBundles.get(l);
            if (bundle == null)
            {
                // Same name as sCommonBundle; keep the two in step.
                bundle = ResourceBundle.getBundle("com.ibm.saf.server.external.BaseStrings", l);
            }
            if (bundle != null)
            {
                localizedCommonBundles.put(l, bundle);
            }
        }
        catch (Throwable t)
        {
            bundle = null;
            t.printStackTrace();
        }
        return bundle;
    }


    /**
     * Should be overridden by subclasses to return the name of the ResourceBundle to load.
     * Default implementation returns the name of the common BaseStrings bundle.
     *
     * @return Name of the base resource bundle to load.
     */
    public String getBundleName(){ return sCommonBundle; }

    /**
     * Returns an instance whose bundle is the common one, so lookups never fall back.
     */
    public static BaseResources get()
    {
        if (singleton == null)
        {
            singleton = new BaseResources();
        }
        return singleton;
    }

}
