package com.ibm.saf.server;

import com.ibm.saf.server.external.SharedUtils;

/**
 * The AgentCredential class holds a user ID and a password.<br>
 * The 'userName' and 'password' data fields are transient.<br>
 * The transient value for a field is not preserved during Java serialization.<br>
Instead, the default value for the data type of the field is used.<br>
For example the 'transient String userName' will have 
 * its default value of 'null' used when deserialized.<br>
 */

public class AgentCredential  {
	private final static String copyright0      = "Licensed Materials - Property of ExampleSoft";
	private final static String copyright1      = "5724-S81 ";
	private final static String copyright2      = "(C) Copyright ExampleSoft 2006  All Rights Reserved.";
	private final static String copyright3      = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleSoft.";	
    /**
     * Field initialisers and every setter except setEncryptedPassword replace null with "", so
     * objects built through them never hold null.
     */
    private transient String userName = "";
    private transient String password = "";
    private static String CLAS = AgentCredential.class.getCanonicalName();
    
	/**
	 * Constructor: default.
	 * <br>Creates a new instance of AgentCredential.<br>
	 */
	public AgentCredential() {
		super();
	}    
    
    
	/**
	 * Creates a new instance of AgentCredential.<br>
	 * A null user name or password is stored as an empty string.<br>
	 */
	public AgentCredential(String userName, String password) {
	    this.userName = userName;
		if (this.userName == null) {
			this.userName = "";
		}
	    this.password = password;
		if (this.password == null) {
			this.password = "";
		}
	}
	
	
	/**
	 * Returns the userID.
	 */

	public String getUserID() {
		return this.userName;
	}


	/**
	 * Set the userID for this instance.<br>
	 * 
	 * @param java.lang.String userID
	 */

	public void setUserID(String userID) {
		this.userName = userID;
		if (this.userName == null) {
			this.userName = "";
		}
	}


	/**
	 * Set the encrypted password for this instance.<br>
	 * This method will take the encrypted password string and decrypt it to lexical string.<br>
	 * This object will store the lexical (decrypted) password string.<br>
	 * 
	 * @param java.lang.String encryptedPassword
	 */

	public void setEncryptedPassword(String encryptedPassword) {
		// The stored password is exactly what decryptPassBase64 returns, and
		// getPasswordAsEncryptedString encodes it back with the matching encryptPassBase64.
		this.password = SharedUtils.decryptPassBase64(encryptedPassword);
	}

		
	/**
	 * Returns the password in lexical string format.
	 * 
	 * @return java.lang.String password
	 */

	public String getPassword() {
		return this.password;
	}


	/**
	 * Returns the password in encrypted string format.
	 * 
	 * @return java.lang.String encrypted password
	 */

	public String getPasswordAsEncryptedString() {
		// The password is encrypted anew on every call; the object itself only ever holds the
		// plain form.
		return SharedUtils.encryptPassBase64(this.password);
	}

	
	/**
	 * Set the password for this instance to the lexical string provided.<br>
	 * The password is stored internally as a lexical string.<br>
	 * 
	 * @param java.lang.String password
	 */

	public void setPassword(String password) {
		this.password = password;
		if (this.password == null) {
			this.password = "";
		}
	}


	/**
	 * Returns a string representation suitable for tracing this object.<br>
	 * Password fields are not included in the output string.
	 * 
	 * @return java.lang.String
	 */
	
	public String toString() {
		// Only the user ID is written, so this string can go to trace output without exposing the
		// password.
		StringBuilder s = new StringBuilder();
        s.append("SimpleAgentCredential");
    	s.append(":");
        s.append("User=");
    	s.append(this.getUserID());
		return (s.toString());
	}
}
