package com.ibm.eec.pit.encryption;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.ibm.eec.logging.ExpressLogFactory;
import com.ibm.eec.logging.ExpressLogger;
import com.ibm.eec.pit.encryption.messages.ResourceManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * SimpleEncryptionBase is the base class for the SimpleEncryption classes. It
 * implements key-based AES encryption using the FIPS provider.
 * 
 * This class is not synchronized. It is up to the subclasses to handle this.
 */
public class SimpleEncryptionBase {
  /**
   * The identifier is used to hold the copyright notice
   */
  public static final String COPYRIGHT = "Licensed Materials - Property of Acme Software 5724-Q63 (C) Copyright Acme Software 2006  All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software."; //$NON-NLS-1$

  // This identifier is used to record the version of the SimpleEncryption
  // base class.
  public static final String BASE_VERSION = "1.1.0.0"; //$NON-NLS-1$

  /**
   * A system property that names the properties file of the logger.
   * 
   * This property may also be set to the string "disable" which indicates that
   * no logs should be put out.
   */
  public static final String SIMPLE_ENCRYPTION_LOG_PROPERTIES_FILE_SYS_PROPERTY = "SELogProperties"; //$NON-NLS-1$

  // length of the version prefix in bytes
  private static final int VERSION_LENGTH = 11;

  // the FIPS provider will be used for AES.
  protected static final Provider PROVIDER = new BouncyCastleProvider();

  /**
   * The one and only logger for this JVM.
   * 
   * One logger is used to isolate out this class' logging from other
   * application logging. It is initialized on the first reference to any object
   * or class that extends SimpleEncryptionBase.
   */
  protected static ExpressLogger LOGGER = null;

  static {
    registerProvider();
    initLogger();
  }

  private static void initLogger() {
    // first look for a properties file specified as the value of the property
    // SELogProperties.
    String filename = System
        .getProperty(SimpleEncryptionBase.SIMPLE_ENCRYPTION_LOG_PROPERTIES_FILE_SYS_PROPERTY);

    if (filename != null) {
      if (filename.equals("disable")) { //$NON-NLS-1$
        return;
      }
      if (new File(filename).exists()) {
        LOGGER = ExpressLogFactory.createExpressLogger(filename);
        return;
      }
      System.err.println(ResourceManager.getMessage("121", filename)); //$NON-NLS-1$
    }

    // Look for a default properties file
    if (new File("AZY_SELogger.properties").exists()) { //$NON-NLS-1$
      LOGGER = ExpressLogFactory.createExpressLogger("AZY_SELogger.properties"); //$NON-NLS-1$
      return;
    }

    // check for a default logger

    LOGGER = ExpressLogFactory.getDefaultLogger();
    if (LOGGER != null) {
      return;
    }

    LOGGER = ExpressLogFactory.createExpressLogger(null);

  }

  /**
   * SimpleEncrytion uses the FIPS provider to implement AES-ECB
   * PKCS5Padding. This provider must be registered on the JVM before any
   * SimpleEncrytion methods can be called. It is registered from the static
   * initializer of this class if it is not already registered.
   */
  protected static final void registerProvider() {
    if (Security.getProvider(PROVIDER.getName()) == null)
      Security.addProvider(PROVIDER);

    return;
  }

  /**
   * generateKey() - this method is used to create a new 128 bit AES key that
   * can be used to symmetrically encrypt the data.
   */
  protected final Key generateKey() {

    // Create a AES key.

    KeyGenerator kg = null;
    try {
      kg = KeyGenerator.getInstance("AES", PROVIDER);
    } catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException(nsae);
    }

    kg.init(128);
    return kg.generateKey();
  }

  /**
   * encrypt2 - This function uses the key-based encryption method to protect
   * the data.
   * 
   * It is implemented as ECB with padding - It always takes exactly the same
   * input and generates exactly the same output.
   * 
   * @param key -
   *                the key to be used to encrypt.
   * @param data -
   *                the data to be encrypted.
   * 
   * @return byte[] - the encrypted data.
   * 
   * @protected - since this takes a key as an argument, keys are only created
   *            by the generateKey method in this class. Since generateKey would
   *            always generate a new key, the returned byte array could not be
   *            decrypted later. Decrypting requires the same key that was used
   *            to encrypt.
   */
  protected final byte[] encrypt2(Key key, byte[] data) {
    // get the bytes of the key.
    byte[] value = key.getEncoded();

    // encrypt using AES ECB PKCS5Padding
    try {
      return cipher(Cipher.ENCRYPT_MODE, value, data);
    } catch (BadPaddingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * decrypt2 - This function uses the key-based encryption method to protect
   * the data.
   * 
   * It is implemented as ECB with padding - It always takes exactly the same
   * input and generates exactly the same output.
   * 
   * @param keyBytes -
   *                the bytes that correspond to the bytes that were used to
   *                encrypt the data.
   * @param data -
   *                the data to be decrypted.
   * 
   * @return byte[] - the decrypted data.
   * 
   * @protected - since this takes a key as an argument, keys are only created
   *            by the generateKey method in this class. Since generateKey would
   *            always generate a new key, the returned byte array could not be
   *            decrypted later. Decrypting requires the same key that was used
   *            to encrypt.
   */
  protected final byte[] decrypt2(byte[] keyBytes, byte[] data)
      throws BadPaddingException {

    // decrypt using AES ECB PKCS5Padding
    return cipher(Cipher.DECRYPT_MODE, keyBytes, data);
  }

  /**
   * clearChars - over writes the passed in buffer with spaces (value 32)
   * 
   * @param buffer -
   *                array of chars to clear
   */
  protected static final void clearChars(char[] buffer) {
    Arrays.fill(buffer,' ');
  }

  /**
   * clearBytes - over writes the passed in buffer with zeroes.
   * 
   * @param buffer -
   *                array of bytes to clear
   */
  protected static final void clearBytes(byte[] buffer) {
    Arrays.fill(buffer,(byte)0);
  }

  /**
   * toUTF8 - returns the UTF-8 bytes of the characters (no byte order mark).
   */
  protected static final byte[] toUTF8(char[] chars) {
    ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
    byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
    clearBytes(buffer.array());
    return bytes;
  }

  /**
   * fromUTF8 - returns the characters of the UTF-8 bytes.
   */
  protected static final char[] fromUTF8(byte[] bytes) {
    CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
    char[] chars = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
    clearChars(buffer.array());
    return chars;
  }

  /**
   * prependVersion - prepends a prefix, string version, to the specified array
   * data
   * 
   * @param version -
   *                the version to be prepended
   * @param data -
   *                the input bytes
   * @return - the input bytes with the prefix prepended
   */
  protected static final byte[] prependVersion(String version, byte[] data) {
    // the version is padded on the left with spaces to VERSION_LENGTH characters.
    int fill = VERSION_LENGTH - version.length();

    StringBuffer fillinBuffer = new StringBuffer(VERSION_LENGTH);
    for (int i = 0; i < fill; i++)
      fillinBuffer.append(' ');

    fillinBuffer.append(version);

    // convert the characters to bytes
    // version string is forced to UTF8
    byte[] prefix = null;

    try {
      prefix = fillinBuffer.toString().getBytes("UTF8"); //$NON-NLS-1$
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    // the new data will be the concatenation of the two arrays.
    byte[] newData = new byte[VERSION_LENGTH + data.length];
    System.arraycopy(prefix, 0, newData, 0, VERSION_LENGTH);
    System.arraycopy(data, 0, newData, VERSION_LENGTH, data.length);

    return newData;
  }

  /**
   * extractVersionString - returns the version string from Base64
   * encoded data.
   * 
   * @param encodedData -
   *                the Base64 encoded data to be parsed
   * @return String - the version string.
   */
  public final static String extractVersionString(String encodedData) {
    return extractVersionString(Base64Helper
        .convertFromBase64(encodedData));
  }

  /**
   * extractVersionString - returns the version string that occurs at the
   * beginning of the byte array.
   * 
   * If the array is too short to contain the string, or if the string cannot be
   * converted from UTF8, then an exception is thrown.
   * 
   * @param data -
   *                the data to be parsed
   * @return String - the version string. Prior to returning the value, this
   *         string will be trimmed.
   */
  public final static String extractVersionString(byte[] data) {
    // the passed in data must must have 11 characters in the extracted data.

    // get the version
    byte[] extractedValue = new byte[VERSION_LENGTH];
    System.arraycopy(data, 0, extractedValue, 0, VERSION_LENGTH);

    String versionString = null;
    try {
      versionString = new String(extractedValue, "UTF8").trim(); //$NON-NLS-1$
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    return versionString;
  }

  /**
   * stripVersion() - strips the 11 characters from the beginning of the byte
   * array.
   * 
   * If the input array is shorter than 11 bytes, then an exception is thrown.
   * 
   * @param data -
   *                the input data with the version string prefix
   * @return byte[] - the input data without the version string prefix.
   */
  protected static final byte[] stripVersion(byte[] data) {
    // remove the first VERSION_LENGTH characters from the data
    byte[] returnData = new byte[data.length - VERSION_LENGTH];
    System.arraycopy(data, VERSION_LENGTH, returnData, 0, returnData.length);

    return returnData;
  }

  /**
   * cipher - private method used to bring all of the AES encryption in one
   * place.
   * 
   * @param encryption -
   *                Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param key -
   *                the AES key
   * @param data -
   *                the data to encrypt
   * 
   * @throws BadPaddingException
   * @return the data encrypted or decrypted.
   */
  private final byte[] cipher(int encryption, byte[] key, byte[] data)
      throws BadPaddingException // $codepro.audit.disable
  {
    SecretKeySpec cSpec = new SecretKeySpec(key, "AES");//$NON-NLS-1$

    Cipher cipher = null;

    try {
      cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", PROVIDER); //$NON-NLS-1$
    } catch (NoSuchAlgorithmException nae) {
      throw new RuntimeException(nae);
    } catch (NoSuchPaddingException e1) {
      throw new RuntimeException(e1);
    }

    try {
      cipher.init(encryption, cSpec);
    } catch (InvalidKeyException e) {
      throw new RuntimeException(e);
    }

    try {
      return cipher.doFinal(data);
    } catch (IllegalBlockSizeException e) {
      throw new RuntimeException(e);
    }
  }
}
