/*
 * Supplies the default message texts for the encryption code as a java.util.ListResourceBundle:
 * looking up a numeric string key such as "103" returns a java.text.MessageFormat pattern, and the
 * caller fills in its {0} and {1} placeholders. ResourceBundle.getBundle picks a suffixed subclass
 * such as MessagesNLS_de for a matching locale. It falls back to this class for locales with no
 * subclass, and for any key the subclass lacks, so every key used elsewhere has to exist here.
 */
package com.ibm.eec.pit.encryption.messages;

import java.util.ListResourceBundle;

/**
 * A ListResourceBundle subclass only has to supply getContents. The JDK builds its key map from
 * that array the first time the bundle is queried, so lookups after that do not scan the array.
 */
public class MessagesNLS extends ListResourceBundle
{
  /**
   * Each row is a pair: the key, then its pattern. The keys run from "100" to "121", and each
   * pattern starts with the AZY prefix plus that same number, so a message can be matched to its
   * key in any language. For example, key "107" with arguments ("pw.properties", "alias") formats
   * as "AZY107: The password file pw.properties is missing the key alias." None of these patterns
   * contains a single quote, which MessageFormat would treat as an escape character.
   */
  static final Object[][] messageTable = new Object[][]
                                                     {
                                                       {"100", "AZY100: Null was passed as for the required parameter {0}."},
                                                       {"101", "AZY101: Unable to decrypt the data because either the wrong password was provided or the data is corrupt."},
                                                       {"102", "AZY102: The encryption data is not cached.  Call one of the encryption or decryption functions that require a password before you call this function."},
                                                       {"103", "AZY103: Keystore {0} does not exist."},
                                                       {"104", "AZY104: This function is no longer supported. Please refer to the documentation on the proper function to use."},
                                                       {"105", "AZY105: Either the keystore file location or the password file location must be specified."},
                                                       {"106", "AZY106: A password file cannot be found at {0}."},
                                                       {"107", "AZY107: The password file {0} is missing the key {1}."},
                                                       {"108", "AZY108: The password file location was not specified."},
                                                       {"109", "AZY109: The Simple Encryption object is not in a session."},
                                                       {"110", "AZY110: The password file {0} is missing the alias {1}.  Use the addPassword function to add the alias to the password file."},
                                                       {"111", "AZY111: The keystore file location has not been set.  Either pass or set the keystore file location when calling this function."},
                                                       {"112", "AZY112: The keystore file location cannot be changed during a session."},
                                                       {"113", "AZY113: The password file location cannot be changed during a session."},
                                                       {"114", "AZY114: The keystore password cannot be changed during a session.  Use changeKeyStorePassword to change the password of the keystore."},
                                                       {"115", "AZY115: The password file is locked.  Unlock the password file before calling this function."},
                                                       {"116", "AZY116: The data cannot be decrypted because it was encrypted by a newer version of Simple Encryption."},
                                                       {"117", "AZY117: The file {0} does not exist.  No permission changes were made on the file."},
                                                       {"118", "AZY118: Unknown or unsupported operating system.  No permission changes were made on the file {0}."},
                                                       {"119", "AZY119: Internal error on setting file permissions.  Unknown permission level indicator: {0}."},
                                                       {"120", "AZY120: Command failed with error code {0} running command \"{1}\"."},
                                                       {"121", "AZY121: Log properties flie {0} does not exist.  Will use log properties file at default location if it exists."}
 	};
 	
 	//END OF MATERIAL TO BE NLSETIZED
	
    public Object[][] getContents() { return messageTable; }
    /**
     * This constant sits outside the message table, so getContents does not return it and no
     * bundle lookup can produce it.
     */
    public static final String COPYRIGHT = 
    	"Licensed Materials - Property of Example Vendor 5724-Q63 " +
    	"(C) Copyright Example Vendor 2006, 2007  All Rights Reserved. " +
    	"US Government Users Restricted Rights - Use, duplication or disclosure " +
    	"restricted by GSA ADP Schedule Contract with Example Vendor.";
}
