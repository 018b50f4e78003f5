package com.ibm.eec.pit.encryption;

import com.ibm.eec.pit.encryption.messages.ResourceManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * <p>A simple password-based encryption implementation.
 * 
 * <p>Each value is encrypted with a freshly generated key; that key and the
 * encrypted value are then encrypted again with the password and a random
 * salt. If caching is enabled, the most recently used password is kept so
 * that the fastEncrypt/fastDecrypt methods can be used.
 */
@SuppressWarnings("deprecation")
public final class SimpleEncryption extends SimpleEncryptionBase
{
  /**
   * Copyright header.
   */
 
  public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5724-Q63 (C) Copyright Example Vendor 2006, 2008  All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

  /**
   * Indicates if caching is enabled or not (using the fastEncrypt/fastDecrypt
   * methods). Caching is disabled by default.
   */
  private boolean cachingEnabled = false;
  
  /**
   * The cached password, if the caching mode is enabled. If no password
   * is cached, this will be null.
   */
  private transient char[] cachedPassword = null;
  
  /**
   * The version written in front of data encrypted by this class.
   */
  public static final String VERSION = "1.1.0.1";
  
  /**
   * Creates an instance of SimpleEncryption. Caching is disabled by default.
   */
  public SimpleEncryption()
  {
    this(false);
  }
  
  /**
   * Creates an instance of SimpleEncryption.
   * 
   * @param cache <code>true</code> if caching should be enabled;
   * <code>false</code> otherwise. See {@link #enableCaching(boolean)}
   */
  public SimpleEncryption(final boolean cache)
  {
    super();
    this.cachingEnabled = cache;
    registerProvider();
  }
  
  /**
   * Encrypts the data with the specified password.
   * 
   * @param password the password to use for encryption
   * @param data the data that is to be encrypted
   * @return a Base-64 String representation of the encrypted data 
   * @throws UnsupportedEncodingException if the UTF-8 charset is not supported
   */
  public String encrypt(final char[] password, final String data)
    throws UnsupportedEncodingException
  {
    if (password == null)
    {
      String msg = ResourceManager.getMessage("100", "password");
      throw new IllegalArgumentException(msg);
    }
    if (data == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    
    byte[] bytes = encrypt(password, data.getBytes("UTF8"));
    return Base64Helper.convertToBase64(bytes);
  }
  
  /**
   * Encrypts the data with the specified password.
   * 
   * @param password the password to use for encryption
   * @param data the data that is to be encrypted
   * @return an array of bytes encrypted data 
   */
  public byte[] encrypt(final char[] password, final byte[] data)
  {
    if (password == null)
    {
      String msg = ResourceManager.getMessage("100", "password");
      throw new IllegalArgumentException(msg);
    }
    if (data == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    
    if (isCachingEnabled())
    {
      this.cachedPassword = password;
    }
    
    // Generate a random key
    Key key = generateKey();
    
    // Encrypt the data with the generated key
    byte[] encryptedData = encrypt2(key, data);
    
    // Prepend the first 16 key bytes to the encrypted data
    byte[] keyBytes = key.getEncoded();
    byte[] combined = new byte[16 + encryptedData.length];
    System.arraycopy(keyBytes, 0, combined, 0, 16);
    System.arraycopy(encryptedData, 0, combined, 16, encryptedData.length);
    
    // Now salt the data and encrypt it all again
    encryptedData = saltAndEncrypt(password, combined);
    
    // Prepend the version number
    byte[] version = prependVersion(VERSION, encryptedData);
    
    // Clear sensitive data
    clearBytes(keyBytes);
    clearBytes(combined);
    clearBytes(encryptedData);
    
    return version;
  }
  
  /**
   * Decrypts the data with the specified password.
   * 
   * @param password the password to use for decryption
   * @param encryptedData the data that is to be decrypted, in a Base-64 
   * representation
   * @return the decrypted data
   * @throws UnrecoverableKeyException If the encrypted key is invalid
   * @throws UnsupportedEncodingException if the UTF-8 charset is not supported
   */
  public String decrypt(final char[] password, final String encryptedData)
    throws UnsupportedEncodingException, UnrecoverableKeyException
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
    
    byte[] data = Base64Helper.convertFromBase64(encryptedData);
    
    byte[] bytes = decrypt(password, data);
    
    String string = new String(bytes, "UTF8");
    clearBytes(bytes);
    return string;
  }
  
  /**
   * Decrypts the data with the specified password.
   * 
   * @param password the password to use for decryption
   * @param encryptedData the data that is to be decrypted
   * @return the decrypted data
   * @throws UnrecoverableKeyException If the encrypted key is invalid
   */
  public byte[] decrypt(final char[] password, byte[] encryptedData)
    throws UnrecoverableKeyException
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
    
    if (isCachingEnabled())
    {
      this.cachedPassword = password;
    }
    
    String version = extractVersionString(encryptedData);
    if (!version.equals("1.0.0.0") && !version.equals("1.0.0.1")
        && !version.equals(VERSION))
    {
      throw new InvalidParameterException(ResourceManager.getMessage("116"));
    }
    encryptedData = stripVersion(encryptedData);
    
    // Decrypt all the data
    encryptedData = unsaltAndDecrypt(password, encryptedData);
    
    // Split up the data into the key and encrypted value
    byte[] keyBytes = new byte[16] ;
    byte[] data = new byte[encryptedData.length - keyBytes.length];
    System.arraycopy(encryptedData, 0, keyBytes, 0, keyBytes.length);
    System.arraycopy(encryptedData, keyBytes.length, data, 
                     0, encryptedData.length - keyBytes.length);
    
    // Decrypt the data
    byte[] rval = null; 
    try
    {
      rval = decrypt2(keyBytes, data);
    }
    catch (BadPaddingException e)
    {
      String msg = ResourceManager.getMessage("101");
      throw new UnrecoverableKeyException(msg);
    }
    finally
    {
      clearBytes(encryptedData);
      clearBytes(keyBytes);
      clearBytes(data);
    }
  
    return rval;
  }
  
  /**
   * Encrypts the data with the password that had already been supplied. If 
   * no password is cached, an IllegalStateException is thrown.
   * 
   * @param data the data that is to be encrypted
   * @return a Base-64 String representation of the encrypted data
   * @throws UnsupportedEncodingException if the UTF-8 charset is not supported
   */
  public String fastEncrypt(final String data) throws UnsupportedEncodingException
  {
    if (data == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    if (this.cachedPassword == null)
    {
      String msg = ResourceManager.getMessage("102");
      throw new IllegalStateException(msg);
    }
    
    return encrypt(this.cachedPassword, data);
  }
  
  /**
   * Encrypts the data with the password that had already been supplied. If 
   * no password is cached, an IllegalStateException is thrown.
   * 
   * @param data the data that is to be encrypted
   * @return an array of bytes containing the encrypted data
   */
  public byte[] fastEncrypt(final byte[] data)
  {
    if (data == null)
    {
      String msg = ResourceManager.getMessage("100", "data");
      throw new IllegalArgumentException(msg);
    }
    if (this.cachedPassword == null)
    {
      String msg = ResourceManager.getMessage("102");
      throw new IllegalStateException(msg);
    }
    
    return encrypt(this.cachedPassword, data);
  }
  
  /**
   * Decrypts the data with the password that had already been supplied. If
   * no password is cached, an IllegalStateException is thrown.
   * 
   * @param encryptedData the data that is to be decrypted, in a Base-64 
   * representation
   * @return the decrypted data
   * @throws UnsupportedEncodingException if the UTF-8 charset is not supported
   * @throws UnrecoverableKeyException if the encrypted key was modified/corrupt 
   * so it could not be recovered
   */
  public String fastDecrypt(final String encryptedData)
    throws UnsupportedEncodingException, UnrecoverableKeyException
  {
    if (encryptedData == null)
    {
      String msg = ResourceManager.getMessage("100", "encryptedData");
      throw new IllegalArgumentException(msg);
    }
    if (this.cachedPassword == null)
    {
      String msg = ResourceManager.getMessage("102");
      throw new IllegalStateException(msg);
    }
    return decrypt(this.cachedPassword, encryptedData);
  }
  
  /**
   * Decrypts the data with the password that had already been supplied. If
   * no password is cached, an IllegalStateException is thrown.
   * 
   * @param encryptedData the data that is to be decrypted
   * @return the decrypted data
   * @throws UnrecoverableKeyException If the encrypted key is invalid
   */
  public byte[] fastDecrypt(final byte[] encryptedData)
    throws UnrecoverableKeyException
  {
    if (encryptedData == null)
    {
      String msg = ResourceManager.getMessage("100", "encryptedData");
      throw new IllegalArgumentException(msg);
    }
    if (this.cachedPassword == null)
    {
      String msg = ResourceManager.getMessage("102");
      throw new IllegalStateException(msg);
    }
    
    return decrypt(this.cachedPassword, encryptedData);
  }
  
  /**
   * Indicates if the caching mode is enabled.
   * 
   * @return <code>true</code> if caching is enabled;
   * <code>false</code> otherwise
   */
  public boolean isCachingEnabled()
  {
    return this.cachingEnabled;
  }

  /**
   * Enables (or disables) caching of passwords.
   * 
   * @param enabled <code>true</code> if caching
   * is to be enabled, <code>false</code> otherwise; if specified as
   * <code>false</code>, any cached values will be zeroized
   */
  public void enableCaching(final boolean enabled)
  {
    if (!enabled)
    {
      zeroize();
    }
    this.cachingEnabled = enabled;
  }
  
  // -------------------------------------------------------------
  // Instance method
  // -------------------------------------------------------------
  
  /**
   * Clears sensitive information (cached passwords) from memory.
   */
  public void zeroize()
  {
    this.cachedPassword = null;
  }
  
  /**
   * Salts the specified data using the PBE Cipher with the given password.
   * 
   * @param password the password to encrypt the data
   * @param data the data to encrypt
   * @return the salted and encrypted data. The first 8 bytes are the salt.
   */
  private byte[] saltAndEncrypt(final char[] password, byte[] data)
  {
    // Generate a salt value
    SecureRandom random = null;
    try
    {
      random = SecureRandom.getInstance("DEFAULT", PROVIDER);
    }
    catch (NoSuchAlgorithmException nsae)
    {
      throw new RuntimeException(nsae);
    }
    
    byte[] salt = random.generateSeed(8);
    
    // Encrypt the data with the PBE Cipher
    byte[] encryptedData = pbeCipher(Cipher.ENCRYPT_MODE, salt, password, 
                                     data);
    
    // Prepend the salt to the encrypted data
    byte[] salted = new byte[salt.length + encryptedData.length];
    System.arraycopy(salt, 0, salted, 0, salt.length);
    System.arraycopy(encryptedData, 0, salted, salt.length, 
                     encryptedData.length);
    
    // Clear sensitive data
    clearBytes(salt);
    clearBytes(encryptedData);
    
    return salted;
  }
  
  /**
   * Unsalts the specified data using the PBE Cipher with the given password.
   * 
   * @param password the password to decrypt the data
   * @param data the data to decrypt
   * @return the decrypted and unsalted data
   */
  private byte[] unsaltAndDecrypt(final char[] password, byte[] data)
  {
    // Split the data into a salt value and the encrypted value
    byte[] salt = new byte[8];
    byte[] encryptedData = new byte[data.length - salt.length];
    System.arraycopy(data, 0, salt, 0, salt.length);
    System.arraycopy(data, salt.length, encryptedData, 
                     0, encryptedData.length);
    
    // Decrypt the data
    byte[] rval = pbeCipher(Cipher.DECRYPT_MODE, salt, password, encryptedData);
    
    // Clear sensitive data
    clearBytes(salt);
    clearBytes(encryptedData);
    
    return rval;
  }
  
  /**
   * Encrypts or decrypts the data with the specified password.
   * 
   * @param mode the mode of encryption (Cipher.ENCRYPT_MODE or 
   * Cipher.DECRYPT_MODE)
   * @param salt the salt value for encryption
   * @param password the password to use to encrypt the data
   * @param data the data to encrypt or decrypt
   * @return the result of the cipher operation
   */
  private byte[] pbeCipher(final int mode, byte[] salt,
                           final char[] password, byte[] data)
  {
    PBEParameterSpec P = new PBEParameterSpec(salt, 511);
    PBEKeySpec keySpec = null;
    try
    {
      keySpec = new PBEKeySpec(password);
      SecretKeyFactory key = SecretKeyFactory.getInstance("PBEWithSHAAnd128BitRC4");
      SecretKey skey = key.generateSecret(keySpec);
      Cipher pcipher = Cipher.getInstance("PBEWithSHAAnd128BitRC4");
      pcipher.init(mode, skey, P);
      return pcipher.doFinal(data);
    }
    catch (NoSuchAlgorithmException e)
    {
      if (LOGGER != null)
      {
        LOGGER.exception("com.ibm.eec.pit.encryption.SimpleEncryption", null, e);
      }
      throw new RuntimeException(e);
    }
    catch (InvalidKeyException e)
    {
      if (LOGGER != null)
      {
        LOGGER.exception("com.ibm.eec.pit.encryption.SimpleEncryption", null, e);
      }
      throw new RuntimeException(e);
    }
    catch (InvalidKeySpecException e)
    {
      if (LOGGER != null)
      {
        LOGGER.exception("com.ibm.eec.pit.encryption.SimpleEncryption", null, e);
      }
      throw new RuntimeException(e);
    }
    catch (NoSuchPaddingException e)
    {
      if (LOGGER != null)
      {
        LOGGER.exception("com.ibm.eec.pit.encryption.SimpleEncryption", null, e);
      }
      throw new RuntimeException(e);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      if (LOGGER != null)
      {
        LOGGER.exception("com.ibm.eec.pit.encryption.SimpleEncryption", null, e);
      }
      throw new RuntimeException(e);
    }
    catch (IllegalBlockSizeException e)
    {
      if (LOGGER != null)
      {
        LOGGER.exception("com.ibm.eec.pit.encryption.SimpleEncryption", null, e);
      }
      throw new RuntimeException(e);
    }
    catch (BadPaddingException e)
    {
      if (LOGGER != null)
      {
        LOGGER.exception("com.ibm.eec.pit.encryption.SimpleEncryption", null, e);
      }
      throw new RuntimeException(e);
    }
  }
}
