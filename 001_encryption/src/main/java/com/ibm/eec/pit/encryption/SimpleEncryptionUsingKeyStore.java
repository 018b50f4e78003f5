package com.ibm.eec.pit.encryption;

import com.ibm.eec.pit.encryption.messages.ResourceManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.crypto.BadPaddingException;

/**
 * <p>An encryption implementation that keeps its encryption keys in a key
 * store file, optionally together with a password file that holds passwords
 * under aliases for the autoEncrypt and autoDecrypt methods.
 * 
 * <p>Callers begin a session using {@link #beginSession(String, char[], String)}
 * or {@link #beginSession()} and end it with {@link #endSession()}.
 * 
 * <p>The key most recently used by encrypt or decrypt is cached and used by
 * the fastEncrypt and fastDecrypt methods.
 */

@SuppressWarnings("deprecation")
public final class SimpleEncryptionUsingKeyStore extends SimpleEncryptionBase
{
  /**
   * Copyright header.
   */
  public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5724-Q63 (C) Copyright Example Vendor 2006, 2008  All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

  /**
   * The encryption key most recently used by encrypt or decrypt, used by
   * the fastEncrypt and fastDecrypt operations.
   */
  private transient Key cachedKey = null;
  
  /**
   * Holds the password file information
   */
  private transient PasswordFile passwordFileHolder = null;
  
  /**
   * Holds the key store information
   */
  private transient KeyStoreHolder keyStoreHolder = null;
  
  /**
   * The provider to use for java security methods.
   */ 
  protected static final Provider provider = Security.getProvider("SunJCE");
  
  /**
   * The version written in front of data encrypted by this class.
   */
  public static final String VERSION = "1.1.0.2";
  
  /**
   * Creates an instance of this class using the key store as provided.
   * The other parameters are specified as null.
   * 
   * @param file the fully-qualified key store file to utilize.
   */
  public SimpleEncryptionUsingKeyStore(final String file)
  {
    this(file, (char[]) null, (String) null);
  }
  
  /**
   * Creates an instance of this class using the key store as provided.
   * The other parameters are specified as null.
   * 
   * @param file the fully-qualified key store file to utilize.
   * @param cache ignored; caching is always enabled
   */
  public SimpleEncryptionUsingKeyStore(final String file, final boolean cache)
  {
    this(file, (char[]) null, (String) null);
  }
  
  /**
   * Creates an instance of this class using the key store as provided.
   * The password file is specified as null.
   * 
   * @param file the fully-qualified key store file to utilize.
   * @param password the key store password
   */
  public SimpleEncryptionUsingKeyStore(final String file,
                                       final char[] password)
  {
    this(file, password, (String) null);
  }
  
  /**
   * Creates an instance of this class using the key store as provided.
   * 
   * @param file the fully-qualified key store file to utilize.
   * @param password the key store password, which may be null.
   * @param passwordFile the path to the simple encryption password file.
   * If the value is null or empty, no password file is used.
   */
  public SimpleEncryptionUsingKeyStore(final String file,
                                       final char[] password,
                                       final String passwordFile)
  {
    this.keyStoreHolder = new KeyStoreHolder(file, password);
    setPasswordFileLocation(passwordFile);
    registerProvider();
  }
  
  
  /**
   * Creates the necessary simple encryption files using the existing configuration of this instance.
   *  
   * @param access the file access mode for the files.
   * @return the combined result of setting up the key store and the password file
   * @throws IOException if an I/O error occurs
   */
  public boolean setupSimpleEncryptionFiles(final FileAccess access) throws IOException
  {
    return setupSimpleEncryptionFiles((String) null, (char[]) null, (String) null, access, false);
  }
  
  /**
   * Creates the necessary simple encryption files. The configuration can be either
   * provided using the provided values or from previously specified values if the
   * new values are null.
   * 
   * @param file the fully-qualified key store file name to utilize, or <code>null</code> if the
   * already provided file should be utilized.
   * @param password the key store password, or <code>null</code> if the password is not to be 
   * set.
   * @param passwordFile the path to the simple encryption password file, or <code>null</code>
   * if the file is not to be set.
   * @param access the file access mode for the files.
   * @param replace passed on to the key store and password file setup
   * @return <code>true</code> if the key store setup or the password file setup
   * reported <code>true</code>; <code>false</code> otherwise
   * @throws IOException if an I/O error occurs
   */
  public boolean setupSimpleEncryptionFiles(final String file,
                                            final char[] password,
                                            final String passwordFile,
                                            final FileAccess access,
                                            final boolean replace) throws IOException
  {
    boolean modified = false;
    if (file != null && !file.equals(""))
    {
      setKeyStoreFile(file);
    }
    
    if (password != null)
    {
      setKeyStorePassword(password);
    }
    
    if (passwordFile != null && !passwordFile.equals(""))
    {
      setPasswordFileLocation(passwordFile);
    }
    
    if (getKeyStoreFile() != null && !getKeyStoreFile().equals(""))
    {
      // Now, lets create the new files
      modified = this.keyStoreHolder.createKeyStoreFile(access, replace);
      if (this.passwordFileHolder != null 
          && this.passwordFileHolder.createPasswordFile(this.keyStoreHolder, access, replace))
      {
        modified = true;
      }
    }
    else
    {
      String msg = ResourceManager.getMessage("111");
      throw new IllegalStateException(msg);
    }
    
    return modified;
  }
  
  /**
   * Adds the specified password under the given alias to the password file.
   * A session is begun if none is open, and ended again afterwards.
   * 
   * @param alias the alias to uniquely identify the password. 
   * @param password the password.
   * @param passwordFile the path to the simple encryption password file, or <code>null</code>
   * if the file is not to be set. If the value is null, the previously specified file is
   * utilized.
   * @throws IOException an I/O error occurred
   */
  public void addPassword(final String alias,
                          final char[] password,
                          final String passwordFile) throws IOException
  {
    if (alias == null)
    {
      String msg = ResourceManager.getMessage("100", "alias");
      throw new IllegalArgumentException(msg);
    }
    
    if (password == null)
    {
      String msg = ResourceManager.getMessage("100", "password");
      throw new IllegalArgumentException(msg);
    }
    
    // Set the password file if passed
    if (passwordFile != null && !passwordFile.equals(""))
    {
      setPasswordFileLocation(passwordFile);
    }
    else if (this.passwordFileHolder == null)
    {
      String msg = ResourceManager.getMessage("100", "passwordFile");
      throw new IllegalArgumentException(msg);
    }
     
    boolean inAlready = inSession();
    beginSession();
    try
    {
      this.passwordFileHolder.storeKey(alias, password, this.keyStoreHolder);
    }
    finally
    {
      if (!inAlready)
      {
        endSession();
      }
    }
  }
  
  /**
   * Removes the password with the specified alias from the password file.
   * A session is begun if none is open, and ended again afterwards.
   * 
   * @param alias the alias that identifies the password.
   * @throws IOException an I/O error occurred
   */
  public void removePassword(final String alias) throws IOException
  {   
    boolean inAlready = inSession();
    beginSession();
    try
    {
      this.passwordFileHolder.loadKey(alias, this.keyStoreHolder);
    }
    finally
    {
      if (!inAlready)
      {
        endSession();
      }
    }
  }
  
  /**
   * Removes the key for the specified password from the key store and clears
   * the cached key.
   * A session is begun if none is open, and ended again afterwards.
   * 
   * @param password the password.
   * @throws IOException an I/O error occurred
   */
  public void removePassword(final char[] password) throws IOException
  {   
    boolean inAlready = inSession();
    beginSession();
    try
    {
      this.keyStoreHolder.deleteKey(password);
      
      // Clear the cached key
      setCachedKey((Key) null);
    }
    finally
    {
      if (!inAlready)
      {
        endSession();
      }
    }
  }
  
  /**
   * Changes the password of the key store. The password file, if any, is
   * updated as well.
   * 
   * @param newPassword the new password of the underlying key store.
   * @throws IOException if an I/O error occurs changing the password
   */
  public void changeKeyStorePassword(final char[] newPassword) throws IOException
  {
    boolean inAlready = inSession();
    beginSession();
    try
    {
      this.keyStoreHolder.resetPassword(newPassword);
      if (this.passwordFileHolder != null)
      {
        this.passwordFileHolder.setIntegrity(newPassword);
      }
    }
    finally
    {
      if (!inAlready)
      {
        endSession();
      }
    }
  }
  
  /**
   * Begins a simple encryption session using the simple encryption files already set up.
   * 
   * @param file the fully-qualified key store file to utilize, or <code>null</code>;
   * if null, the existing configuration will be used.
   * @param password the key store password, which may be null.
   * @param passwordFile the path to the simple encryption password file. If the value
   * is null, then the previously specified file is utilized.
   * @throws IOException if an I/O error occurs accessing the simple encryption files
   * @throws FileNotFoundException if the key store could not be opened
   */
  public void beginSession(final String file,
                           final char[] password,
                           final String passwordFile) throws IOException
  {
    
    // Set the file values if passed
    if (file != null && !file.equals(""))
    {
      setKeyStoreFile(file);
    }
    if (password != null)
    {
      setKeyStorePassword(password);
    }
    if (passwordFile != null && !passwordFile.equals(""))
    {
      setPasswordFileLocation(passwordFile);
    }
    
    beginSession();
    
  }
  
  /**
   * Begins a simple encryption session using the simple encryption files already set up.
   * 
   * @throws IOException if an I/O error occurs accessing the simple encryption files
   * @throws FileNotFoundException if the key store could not be opened
   */
  public void beginSession() throws IOException
  {
    if (inSession())
    {
      // Already in session
      return;
    }
    
    // Ensure we have a file to open...
    if ((getKeyStoreFile() == null || getKeyStoreFile().equals(""))
         && this.passwordFileHolder == null)
    {
      // Have no source!
      String msg = ResourceManager.getMessage("105");
      throw new IllegalStateException(msg);
    }
    else
    {
      if (this.passwordFileHolder != null)
      {
        try
        {
          // Open the password file and let it load the key store
          this.passwordFileHolder.load();
          this.keyStoreHolder = this.passwordFileHolder.loadKeyStore(this.keyStoreHolder);
        }
        catch (IOException ioe)
        {
          endSession();
          throw ioe;
        }
      }
      
      if (this.keyStoreHolder.loadKeyStore() == null)
      {
        // Bail on no key store file
        String msg = ResourceManager.getMessage("103", 
                                                getKeyStoreFile());
        throw new FileNotFoundException(msg);
      }
    }
  }
  
  /**
   * Ends the current simple encryption session, closing the key store and
   * saving the password file, and clears the cached key.
   * 
   * @throws IOException if an I/O error occured while ending the session.
   */
  public void endSession() throws IOException
  {
    // Close the key store first
    this.keyStoreHolder.save();
    
    // Now the password file
    if (this.passwordFileHolder != null)
    {
      this.passwordFileHolder.save();
    }
    
    zeroize();
  }
  
  /**
   * Returns a boolean indicating if a simple encryption session is open.
   * 
   * @return <code>true</code> if a session is open;
   * <code>false</code> otherwise.
   * @see #beginSession()
   * @see #beginSession(String, char[], String)
   * @see #endSession()
   */
  public boolean inSession()
  {
    return this.keyStoreHolder.isLocked();
  }
  
  /**
   * Encrypts the specified value into an output string, using the key that
   * the key store holds for the given password.
   * 
   * @param password the password that selects the encryption key
   * @param valueToEncrypt the value to encrypt
   * @return the encryption output string (as a Base-64 encoded version of the underlying 
   * byte array)
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   * @see #encrypt(char[], byte[])
   */
  public String encrypt(final char[] password,
                        final String valueToEncrypt) throws UnrecoverableKeyException,
                                                            KeyStoreException,
                                                            IOException
  {
    if (password == null)
    {
      String msg = ResourceManager.getMessage("100", "password");
      throw new IllegalArgumentException(msg);
    }
    if (valueToEncrypt == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    
    if (!inSession())
    {
      String msg = ResourceManager.getMessage("109");
      throw new IllegalStateException(msg);
    }
    
    byte[] bytes = encrypt(password, valueToEncrypt.getBytes("UTF8"));
    return Base64Helper.convertToBase64(bytes);
  }
  
  /**
   * Encrypts the specified value, using the key that the key store holds
   * for the given password. That key becomes the cached key.
   * 
   * @param password the password that selects the encryption key
   * @param valueToEncrypt the value to encrypt
   * @return the encryption output byte array
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   */
  public byte[] encrypt(final char[] password,
                        final byte[] valueToEncrypt) throws UnrecoverableKeyException,
                                                            KeyStoreException,
                                                            IOException
  {
    if (password == null)
    {
      String msg = ResourceManager.getMessage("100", "password");
      throw new IllegalArgumentException(msg);
    }
    if (valueToEncrypt == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    
    if (!inSession())
    {
      String msg = ResourceManager.getMessage("109");
      throw new IllegalStateException(msg);
    }
    
    Key encryptKey = this.keyStoreHolder.getOrCreateKey(password);
    byte[] encryptedData = prependVersion(VERSION, encrypt2(encryptKey, valueToEncrypt));
    setCachedKey(encryptKey);
    return encryptedData;
  }
  
  /**
   * Encrypts the specified value into an output string, using the password
   * stored in the password file under the given alias.
   * 
   * @param alias the alias of the password that was previously added
   * @param valueToEncrypt the value to encrypt
   * @return the encryption output string (as a Base-64 encoded version of the underlying 
   * byte array)
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   * @see #autoEncrypt(String, byte[])
   */
  public String autoEncrypt(final String alias,
                            final String valueToEncrypt) throws UnrecoverableKeyException,
                                                                KeyStoreException,
                                                                IOException
  {
    if (alias == null)
    {
      String msg = ResourceManager.getMessage("100", "alias");
      throw new IllegalArgumentException(msg);
    }
    if (valueToEncrypt == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    
    if (!inSession())
    {
      String msg = ResourceManager.getMessage("109");
      throw new IllegalStateException(msg);
    }
    
    byte[] bytes = autoEncrypt(alias, valueToEncrypt.getBytes("UTF8"));
    return Base64Helper.convertToBase64(bytes);
  }
  
  /**
   * Encrypts the specified value, using the password stored in the password
   * file under the given alias.
   * 
   * @param alias the alias of the password that was previously added
   * @param valueToEncrypt the value to encrypt
   * @return the encryption output byte array
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   */
  public byte[] autoEncrypt(final String alias,
                            final byte[] valueToEncrypt) throws UnrecoverableKeyException,
                                                                KeyStoreException,
                                                                IOException
  {
    if (alias == null)
    {
      String msg = ResourceManager.getMessage("100", "alias");
      throw new IllegalArgumentException(msg);
    }
    if (valueToEncrypt == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    
    if (!inSession())
    {
      String msg = ResourceManager.getMessage("109");
      throw new IllegalStateException(msg);
    }
    
    if (this.passwordFileHolder == null)
    {
      String msg = ResourceManager.getMessage("108");
      throw new IllegalStateException(msg);
    }
    
    return this.passwordFileHolder.encrypt(alias, valueToEncrypt, this);
  }
  
  /**
   * Decrypts the specified data using the key that the key store holds for
   * the given password.
   * 
   * @param password the password that selects the decryption key
   * @param encryptedData the encrypted data, Base-64 encoded.
   * @return the decrypted output
   * @throws UnrecoverableKeyException if the key could not be recovered or
   * the data could not be decrypted with it
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   * @see #decrypt(char[], byte[])
   */
  public String decrypt(final char[] password,
                        final String encryptedData) throws IOException,
                                                           UnrecoverableKeyException,
                                                           KeyStoreException
  {
    if (password == null)
    {
      String msg = ResourceManager.getMessage("100", "password");
      throw new IllegalArgumentException(msg);
    }
    if (encryptedData == null)
    {
      String msg = ResourceManager.getMessage("100", "encryptedData");
      throw new IllegalArgumentException(msg);
    }
    
    if (!inSession())
    {
      String msg = ResourceManager.getMessage("109");
      throw new IllegalStateException(msg);
    }
    
    byte[] bytes = Base64Helper.convertFromBase64(encryptedData);
    bytes = decrypt(password, bytes);
    String string = new String(bytes, "UTF8");
    clearBytes(bytes);
    return string;
  }
  
  /**
   * Decrypts the specified data using the key that the key store holds for
   * the given password. That key becomes the cached key.
   * 
   * @param password the password that selects the decryption key
   * @param encryptedData the encrypted data.
   * @return the decrypted output
   * @throws UnrecoverableKeyException if the key could not be recovered or
   * the data could not be decrypted with it
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   * @see #decrypt(char[], String)
   */
  public byte[] decrypt(final char[] password,
                        byte[] encryptedData) throws IOException,
                                                     UnrecoverableKeyException,
                                                     KeyStoreException
  {
    
    if (password == null)
    {
      String msg = ResourceManager.getMessage("100", "password");
      throw new IllegalArgumentException(msg);
    }
    if (encryptedData == null)
    {
      String msg = ResourceManager.getMessage("100", "encryptedData");
      throw new IllegalArgumentException(msg);
    }
    
    if (!inSession())
    {
      String msg = ResourceManager.getMessage("109");
      throw new IllegalStateException(msg);
    }
    
    // Data in the SimpleEncryption format cannot be decrypted here
    String version = extractVersionString(encryptedData);
    if (version.equals("1.1.0.1"))
    {
      throw new InvalidParameterException(ResourceManager.getMessage("116"));
    }
    encryptedData = stripVersion(encryptedData);
  
    // Define the key
    Key decryptKey = this.keyStoreHolder.getKey(password);
    if (decryptKey == null)
    {
      String msg = ResourceManager.getMessage("101");
      throw new UnrecoverableKeyException(msg);
    }
      
    // Do the decryption
    byte[] decryptKeyBytes = decryptKey.getEncoded();
    byte[] rval = null;
    try
    {
      rval = decrypt2(decryptKeyBytes, encryptedData);
    }
    catch (BadPaddingException e)
    {
      String msg = ResourceManager.getMessage("101");
      throw new UnrecoverableKeyException(msg);
    }
    
    // Cache the key for later use
    setCachedKey(decryptKey);
    clearBytes(decryptKeyBytes);
    return rval;
  }
  
  /**
   * Decrypts the specified value, using the password stored in the password
   * file under the given alias.
   * 
   * @param alias the alias of the password that was previously added
   * @param valueToDecrypt the Base-64 encoded value to decrypt
   * @return the decryption output string
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   * @see #autoDecrypt(String, byte[])
   */
  public String autoDecrypt(final String alias,
                            final String valueToDecrypt) throws IOException,
                                                                UnrecoverableKeyException,
                                                                KeyStoreException
  {
    if (alias == null)
    {
      String msg = ResourceManager.getMessage("100", "alias");
      throw new IllegalArgumentException(msg);
    }
    if (valueToDecrypt == null)
    {
      String msg = ResourceManager.getMessage("100", "encryptedData");
      throw new IllegalArgumentException(msg);
    }
    
    if (!inSession())
    {
      String msg = ResourceManager.getMessage("109");
      throw new IllegalStateException(msg);
    }
    
    byte[] bytes = autoDecrypt(alias, Base64Helper.convertFromBase64(valueToDecrypt));
    String string = new String(bytes, "UTF8");
    clearBytes(bytes);
    return string;
  }
  
  /**
   * Decrypts the specified value, using the password stored in the password
   * file under the given alias.
   * 
   * @param alias the alias of the password that was previously added
   * @param valueToDecrypt the byte array value to decrypt
   * @return the decryption output byte array
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   */
  public byte[] autoDecrypt(final String alias,
                            final byte[] valueToDecrypt) throws IOException,
                                                                UnrecoverableKeyException,
                                                                KeyStoreException
  {
    if (alias == null)
    {
      String msg = ResourceManager.getMessage("100", "alias");
      throw new IllegalArgumentException(msg);
    }
    if (valueToDecrypt == null)
    {
      String msg = ResourceManager.getMessage("100", "encryptedData");
      throw new IllegalArgumentException(msg);
    }
    
    if (!inSession())
    {
      String msg = ResourceManager.getMessage("109");
      throw new IllegalStateException(msg);
    }
    
    if (this.passwordFileHolder == null)
    {
      String msg = ResourceManager.getMessage("108");
      throw new IllegalStateException(msg);
    }
    
    return this.passwordFileHolder.decrypt(alias, valueToDecrypt, this);
  }
  
  
  /**
   * Encrypts the specified value into an output string. The store password
   * is ignored; see {@link #encrypt(char[], String)}.
   * 
   * @param storePassword ignored
   * @param accessOrPassword the password that selects the encryption key
   * @param valueToEncrypt the value to encrypt
   * @return the encryption output string (as a Base-64 encoded version of the underlying 
   * byte array)
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   */
  public String encrypt(final char[] storePassword,
                        final char[] accessOrPassword,
                        final String valueToEncrypt) throws UnrecoverableKeyException,
                                                            KeyStoreException,
                                                            IOException
  {
    return encrypt(accessOrPassword, valueToEncrypt);
  }
  
  /**
   * Encrypts the specified value. The store password is ignored; see
   * {@link #encrypt(char[], byte[])}.
   * 
   * @param storePassword ignored
   * @param accessOrPassword the password that selects the encryption key
   * @param valueToEncrypt the value to encrypt
   * @return the encryption output byte array
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   */
  public byte[] encrypt(final char[] storePassword,
                        final char[] accessOrPassword,
                        final byte[] valueToEncrypt) throws UnrecoverableKeyException,
                                                            KeyStoreException,
                                                            IOException
    
  {
    return encrypt(accessOrPassword, valueToEncrypt);
  }
  
  /**
   * Decrypts the specified data. The store password is ignored; see
   * {@link #decrypt(char[], String)}.
   * 
   * @param storePassword ignored
   * @param accessOrPassword the password that selects the decryption key
   * @param encryptedData the encrypted data.
   * @return the decrypted output
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   */
  public String decrypt(final char[] storePassword,
                        final char[] accessOrPassword,
                        final String encryptedData) throws IOException,
                                                           UnrecoverableKeyException,
                                                           KeyStoreException
  {
    return decrypt(accessOrPassword, encryptedData);
  }
  
  
  
  /**
   * Decrypts the specified data. The store password is ignored; see
   * {@link #decrypt(char[], byte[])}.
   * 
   * @param storePassword ignored
   * @param accessOrPassword the password that selects the decryption key
   * @param encryptedData the encrypted data.
   * @return the decrypted output
   * @throws UnrecoverableKeyException if a key is requested and could not be recovered
   * from the key store using the given password
   * @throws KeyStoreException if a key is requested and could not be recovered
   * from the key store
   * @throws IOException if an I/O error occurs
   */
  public byte[] decrypt(final char[] storePassword,
                        final char[] accessOrPassword,
                        byte[] encryptedData) throws IOException,
                                                     UnrecoverableKeyException,
                                                     KeyStoreException
  {
    return decrypt(accessOrPassword, encryptedData);
  }
  
  /**
   * Encrypts the specified data using the cached encryption key.
   * 
   * @param data the data that is to be encrypted
   * @return a Base-64 string representation of the encrypted data;
   * it not the actual encrypted data in byte form
   * @throws UnsupportedEncodingException if the UTF-8 charset is not supported
   * @see #fastEncrypt(byte[])
   */
  public String fastEncrypt(final String data) throws UnsupportedEncodingException
  {
    if (data == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    
    if (initLogger() == null)
    {
      String msg = ResourceManager.getMessage("102");
      throw new IllegalStateException(msg);
    }
    
    byte[] bytes = fastEncrypt(data.getBytes("UTF8"));
    return Base64Helper.convertToBase64(bytes);
  }
  
  /**
   * Encrypts the specified data using the cached encryption key.
   * 
   * @param data the data that is to be encrypted
   * @return the value of the encrypted data in byte form
   */
  public byte[] fastEncrypt(final byte[] data)
  {
    if (data == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    
    if (initLogger() == null)
    {
      String msg = ResourceManager.getMessage("102");
      throw new IllegalStateException(msg);
    }
    
    byte[] encryptedData = encrypt2(initLogger(), data);
    
    return prependVersion(VERSION, encryptedData);
  }
  
  /**
   * Decrypts the specified data, using the cached encryption key.
   * 
   * @param encryptedData the encrypted data in a Base-64 string representation;
   * this is not the actual byte value of the encrypted data
   * @return the clear, decoded text
   * @throws UnsupportedEncodingException if the UTF-8 charset is not supported
   * @see #fastDecrypt(byte[])
   */
  public String fastDecrypt(final String encryptedData) throws UnsupportedEncodingException
  {
    if (encryptedData == null)
    {
      String msg = ResourceManager.getMessage("100", "encryptedData");
      throw new IllegalArgumentException(msg);
    }
    
    if (initLogger() == null)
    {
      String msg = ResourceManager.getMessage("102");
      throw new IllegalStateException(msg);
    }
    
    byte[] valueToDecrypt = Base64Helper.convertFromBase64(encryptedData);
    byte[] bytes = fastDecrypt(valueToDecrypt);
    String string = new String(bytes, "UTF8");
    clearBytes(bytes);
    return string;
  }
  
  /**
   * Decrypts the specified data, using the cached encryption key.
   * 
   * @param encryptedData the encrypted data
   * @return the decoded data
   */
  public byte[] fastDecrypt(byte[] encryptedData)
  {
    
    if (encryptedData == null)
    {
      String msg = ResourceManager.getMessage("100", "encryptedData");
      throw new IllegalArgumentException(msg);
    }
    
    if (initLogger() == null)
    {
      String msg = ResourceManager.getMessage("102");
      throw new IllegalStateException(msg);
    }
    
    // Data in the SimpleEncryption format cannot be decrypted here
    String version = extractVersionString(encryptedData);
    if (version.equals("1.1.0.1"))
    {
      throw new InvalidParameterException(ResourceManager.getMessage("116"));
    }
    encryptedData = stripVersion(encryptedData);
  
    // Do the decryption
    byte[] decryptKey = initLogger().getEncoded();
    byte[] rval = null;
    try
    {
      rval = decrypt2(decryptKey, encryptedData);
    }
    catch (BadPaddingException e)
    {
      if (LOGGER != null)
      {
        LOGGER.exception("com.ibm.eec.pit.encryption.SimpleEncryptionUsingKeyStore", "fastDecrypt", e);
      }
      throw new RuntimeException(e);
    }
    
    clearBytes(decryptKey);
    return rval;
  }
  
  /**
   * Returns the fully-qualified path to the active key store file.
   * 
   * @return the file as set either through the constructor or
   * using the {@link #setKeyStoreFile(String)} method; may return <code>null</code>
   * if no key store holder exists
   */
  public String getKeyStoreFile()
  {
    if (this.keyStoreHolder == null)
    {
      return null;
    }
    return this.keyStoreHolder.initLogger();
  }
  
  /**
   * Sets the key store file to utilize.
   * 
   * @param file the file to open
   * @see #getKeyStoreFile()
   * @throws IllegalStateException if a session is open
   */
  public void setKeyStoreFile(final String file)
  {
    if (inSession())
    {
      String msg = ResourceManager.getMessage("112");
      throw new IllegalStateException(msg);
    }
    
    if (this.keyStoreHolder == null)
    {
      this.keyStoreHolder = new KeyStoreHolder(file, (char[]) null);
    }
    else
    {
      this.keyStoreHolder.setFilePath(file);
    }
  }
  
  // -------------------------------------------------------------
  // Instance method
  // -------------------------------------------------------------
  
  /**
   * Cached keys are always in place, so this method needs no logic
   * @return <code>true</code>
   */
  public boolean isCachingEnabled()
  {
    return true;
  }
  
  /**
   * Cached keys are always in place, so this method needs no logic
   * @param enabled ignored
   */
  public void enableCaching(final boolean enabled)
  {
    // No-op
  }
  
  /**
   * Clears sensitive information (cached keys) from memory.
   */
  public void zeroize()
  {
    setCachedKey((Key) null);
    
    // Clear the key store holder
    if (this.keyStoreHolder != null)
    {
      this.keyStoreHolder.clear();
    }
  }
  
  /**
   * Sets the key store password to use.
   * 
   * @param password the new password to use
   * @throws IllegalStateException if a session is open
   */
  public void setKeyStorePassword(final char[] password)
  {
    if (inSession())
    {
      String msg = ResourceManager.getMessage("114");
      throw new IllegalStateException(msg);
    }
    this.keyStoreHolder.setPassword(password);
  }
  
  /**
   * Obtains the underlying password file location, if any.
   * @return the password file location for passwords; may be <code>null</code>
   */
  public String getPasswordFileLocation()
  {
    String location = null;
    if (this.passwordFileHolder != null)
    {
      location = this.passwordFileHolder.getPasswordFile();
    }
    return location;
  }
  
  /**
   * Sets the password file location for passwords; may be <code>null</code>.
   * @param passwordFile the password file location for passwords; may be <code>null</code>
   */
  public void setPasswordFileLocation(final String passwordFile)
  {
    if (inSession())
    {
      String msg = ResourceManager.getMessage("113");
      throw new IllegalStateException(msg);
    }
    
    if (this.passwordFileHolder != null && passwordFile != null && !passwordFile.equals(""))
    {
      this.passwordFileHolder.setPasswordFile(passwordFile);
    }
    else if (passwordFile != null && !passwordFile.equals(""))
    {
      this.passwordFileHolder = new PasswordFile(passwordFile);
    }
    else
    {
      this.passwordFileHolder = null;
    }
  }
  
  /**
   * Retrieves the key used in fastEncrypt/fastDecrypt.
   * @return the key used in fastEncrypt
   */
  private Key initLogger()
  {
    return this.cachedKey;
  }
  
  /**
   * Sets the key used in fastEncrypt/fastDecrypt
   * @param key The key used in fastEncrypt/fastDecrypt
   */
  private void setCachedKey(final Key key)
  {
    this.cachedKey = key;
  }
  
}
