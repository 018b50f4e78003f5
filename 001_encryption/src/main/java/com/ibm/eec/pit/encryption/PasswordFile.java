package com.ibm.eec.pit.encryption;

import com.ibm.eec.pit.encryption.messages.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.util.Properties;

/**
 * The password file is used to store the passwords that are used to encrypt and
 * decrypt passwords. The passwords are stored in a properties file as base64
 * encoded values.
 * 
 * The password file will also contain the location of the keystore used to
 * store the encryption keys and may contain the keystore integrity password,
 * which is stored in the password file as a base64 encoded string.
 * 
 * The password file IS NOT encrypted, but access to it will be limited.
 */
public final class PasswordFile {
  /**
   * The identifier is used to hold the copyright notice
   */
  public static final String COPYRIGHT = "Licensed Materials - Property of Acme Software 5724-Q63 (C) Copyright Acme Software 2007  All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software."; //$NON-NLS-1$

  // name of file that stores the password
  private String passwordFile = null;
  // the file channel is used when locking the password file.
  private FileChannel channel = null;
  // lock assures that only one user is rewriting the password file.
  private FileLock lock = null;
  // the modified field is used to indicate if the in-memory version of the
  // properties differs from the file version
  private boolean modified = false;
  // the properties that correspond to the password file contents
  private transient Properties properties = null;

  // used to look up the name of the keystore file
  protected static final String KEY_STORE_FILE_KEY = "KeyStoreFile"; //$NON-NLS-1$
  // used to specify the keystore integrity password
  protected static final String KEY_STORE_INTEGRITY_KEY = "KeyStoreIntegrity"; //$NON-NLS-1$
  // the VERSION_KEY is used to keep track of the password file version
  protected static final String VERSION_KEY = "Version"; //$NON-NLS-1$
  // the VERSION is the version written to the password file
  public static final String VERSION = "1.1.0.0"; //$NON-NLS-1$

  /**
   * constructor.
   * 
   * @param passwordFile
   *                the name of a file to be used to store passwords.
   * 
   * @exception IllegalArgumentException
   *                if the passwordFile parameter is null or the empty string
   */
  protected PasswordFile(String passwordFile) {
    if (passwordFile == null || passwordFile.equals("")) { //$NON-NLS-1$
      String msg = ResourceManager.getMessage("100", "passwordFile"); //$NON-NLS-1$ //$NON-NLS-2$
      throw new IllegalArgumentException(msg);
    }

    setPasswordFile(passwordFile);


    return;
  }

  /**
   * createPasswordFile - if the password file does not exist, then a new one is
   * created. The file must not be locked when this method is called. The
   * password file is updated with the keystore file name of the passed in
   * KeyStoreHolder, and the holder stores its keystore integrity value.
   * 
   * This method will only create the password file if it does not already
   * exist, unless overwriteExisting is true. The file permissions are applied
   * in either case.
   * 
   * @param keyStoreHolder -
   *                the file will be updated with the passed in keyStoreHolder
   *                file name, and keystore integrity.
   * @param fileAccess -
   *                an instance of FileAccess that will control what file
   *                protection is used for this file. If null, a default
   *                FileAccess is used.
   * @param overwriteExisting -
   *                if the file exists, should it be overwritten?
   * 
   * @return boolean - true if the file was written, false otherwise.
   * 
   * @throws IOException
   * @throws IllegalStateException -
   *                 if the password file is locked.
   * @throws NullPointerException
   *                 if the passwordFile parameter is null.
   */
  protected boolean createPasswordFile(KeyStoreHolder keyStoreHolder,
      FileAccess fileAccess, boolean overwriteExisting) throws IOException {
    if (isLocked()) {
      String msg = ResourceManager.getMessage("115"); //$NON-NLS-1$
      throw new IllegalStateException(msg);
    }

    boolean createdFile = false;

    File file = new File(getPasswordFile());

    // only create the password file if it doesn't exist.
    // if it exists, then we will return a flag saying no file was written.
    if (file.exists()==false || overwriteExisting) {

      FileOutputStream fos = new FileOutputStream(file, false);
      try {

      // store the default version information
      putProperty(VERSION_KEY, VERSION);

      // put in the keyStoreFileName used by SimpleEncryptionUsingKeyStore
      putProperty(KEY_STORE_FILE_KEY, keyStoreHolder.initLogger());

      // set the keyStoreFile properties version of the keystore integrity
      keyStoreHolder.providePassword(this);

      getProperties().store(
                          fos,
                          "Password File for SimpleEncryption.  Only authorized users should be allowed to open this file."); //$NON-NLS-1$
      } finally {
        fos.close();
      }

      createdFile = true;

      // set modified to false - we have already saved the file
      setModified(false);
    }

    // apply the file permissions
    if (fileAccess == null)
      fileAccess = new FileAccess();

    fileAccess.setFilePermission(file);

    return createdFile;
  }

  /**
   * putProperty - used to add an entry to the password file. If the entry
   * exists, it is replaced.
   * 
   * @param key -
   *                the password key name that will be used to retrieve the
   *                password value
   * @param value -
   *                the password value
   * 
   * @throws IllegalArgumentException
   *                 if either parameter is null
   * @throws IllegalStateException
   *                 if the instance of PasswordFile has not been initialized to
   *                 set a password file name
   */
  protected void putProperty(String key, String value) {
    if (key == null) {
      String msg = ResourceManager.getMessage("100", "key"); //$NON-NLS-1$ //$NON-NLS-2$
      throw new IllegalArgumentException(msg);
    }
    if (value == null) {
      String msg = ResourceManager.getMessage("100", "value"); //$NON-NLS-1$ //$NON-NLS-2$
      throw new IllegalArgumentException(msg);
    }
    if (getPasswordFile() == null || getPasswordFile().equals("")) { //$NON-NLS-1$
      String msg = ResourceManager.getMessage("100", "passwordFile"); //$NON-NLS-1$ //$NON-NLS-2$
      throw new IllegalStateException(msg);
    }

    if (getProperties() == null) {
      properties = new Properties();
    }

    getProperties().put(key, value);

    // set modified to true - we have changed the in-memory image of the file
    setModified(true);

    return;
  }

  /**
   * removeProperty - used to remove an entry from the password file. If the
   * entry exists, then it will be removed and returned. If it does not exist,
   * then null is returned.
   * 
   * @param key -
   *                the password key name that will be used to retrieve the
   *                password value
   * 
   * @return String - the password value, or null if it does not exist.
   */
  protected String removeProperty(String key) {

    String value = (String) (getProperties().remove(key));

    // if the value was not removed, then modified does not change.
    if (value != null && !value.equals(""))//$NON-NLS-1$
      setModified(true);

    return value;
  }

  /**
   * getPasswordFile - return the value of the passwordFile instance field
   * 
   * @return String - the passwordFile value, or null, if it has not been set.
   */
  protected String getPasswordFile() {
    return passwordFile;
  }

  /**
   * Sets the name of the password file that can be found on this instance of
   * PasswordFile. If there is an existing password file that is defined for
   * this instance, then the file must not be locked.
   * 
   * @param passwordFile -
   *                the name of the password file
   * @throws IllegalStateException -
   *                 if the password file is locked.
   */
  protected void setPasswordFile(String passwordFile) {
    if (isLocked()) {
      String msg = ResourceManager.getMessage("115"); //$NON-NLS-1$
      throw new IllegalStateException(msg);
    }

    this.passwordFile = passwordFile;

    return;
  }

  /**
   * save - used to update the passwordFile if it has been modified. When
   * complete, we will close the stream and unlock the file so that other
   * applications can get and set passwords.
   * 
   * @throws IOException
   * @throws NullPointerException
   *                 if the password file is modified but has not been loaded.
   */
  protected void save() throws IOException {
    if (isModified()) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      getProperties()
          .store(
              baos,
              "Password File for SimpleEncryption.  Only authorized users should be allowed to open this file."); //$NON-NLS-1$

      ByteBuffer bb = ByteBuffer.wrap(baos.toByteArray());

      channel.position(0);
      channel.write(bb);
      channel.truncate(channel.position());

      setModified(false);

      baos.close();
    }

    // if the in-memory image has not been modified, then nothing is written.

    // always call release to close the channel, release the lock, and release
    // the in memory properties - if any.
    release();


    return;
  }

  /**
   * isLocked() is used the check to see if the password file has been locked.
   * A password file is locked if it has been loaded and a save does not occur.
   * 
   * note: isLocked does not access the file system. It only checks to see if
   * the lock field is null or not.
   * 
   * @return boolean - value of true indicates the file has been locked and not
   *         unlocked.
   */
  private boolean isLocked() {
    if (lock != null)
      return true;
    else
      return false;
  }

  /**
   * lockFile - locks the password file.
   * 
   * If it is already locked, then return.
   * 
   * @param file -
   *                the file to be locked
   * 
   * @throws IOException -
   *                 file i/o error or FileLockInterruptedException
   */
  private void lockFile(File file) throws IOException {
    if (lock != null)
      return;

    channel = (new RandomAccessFile(file, "rw")).getChannel();//$NON-NLS-1$

    lock = channel.lock();

    return;
  }

  /**
   * release - resets the in memory version of the password file to null and
   * unlocks the underlying file.
   */
  private void release() {
    // if were are not locked then we don't need to do anything
    if (isLocked() == false)
      return;

    try {
      lock.release();
    } catch (IOException e) {
      // do nothing - but log it
      if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.PasswordFile", //$NON-NLS-1$
                              null, e);
      }
    }

    try {
      channel.close();
    } catch (IOException e) {
      // do nothing - but log it
      if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.PasswordFile", //$NON-NLS-1$
                              null, e);
      }
    }

    lock = null;
    channel = null;
    properties = null;

    return;
  }

  /**
   * load - loads the in-memory buffer with the contents of the password file.
   * 
   * If the password file is already locked, then return - doing nothing.
   * 
   * @throws IOException -
   *                 the file does not exist. Or, there was a read error.
   * 
   */
  protected void load() throws IOException {
    // if it is already locked, we don't do anything. 
    if(isLocked())
      return;
    
    //Verify we have a password file name
    if(getPasswordFile() == null || getPasswordFile().equals("")) { //$NON-NLS-1$
      throw new IllegalStateException(ResourceManager.getMessage("105")); //$NON-NLS-1$
    }
    
    File file = new File(getPasswordFile());

    // if the file does not exist, then we can't do anything
    if (file.exists() == false) {
      throw new FileNotFoundException(ResourceManager.getMessage(
                            "106", getPasswordFile())); //$NON-NLS-1$
    }

    lockFile(file);

    boolean loaded = false;
    try {
    ByteBuffer bb = ByteBuffer.allocate((int) file.length());

    channel.position(0);
    channel.read(bb);

    byte[] data = bb.array();

    ByteArrayInputStream baos = new ByteArrayInputStream(data);

    Properties prop = new Properties();
    try {
      prop.load(baos);
    } catch (IOException e1) {
      // close the stream before rethrowing
      baos.close();
      throw e1;
    }

    // this has to come last incase an exception is thrown
    properties = prop;
    loaded = true;
    } finally {
      // unlock the file if it could not be read
      if (!loaded)
        release();
    }

    return;
  }

  /**
   * getProperties - returns an instance of Properties that has been
   * initialized to contain the data in the password file.
   * 
   * If the file was not successfully loaded by load, then this returns null.
   * 
   * @return Properties - the loaded properties, or null.
   */
  protected Properties getProperties() {
    return properties;
  }

  /**
   * loadKeyStore - initializes a KeyStoreHolder with the KeyStoreFile value and
   * the KeyStoreIntegrity values.
   * 
   * If the existingKeyStoreHolder is not null and can be reconfigured, then it
   * will be used. Otherwise a new one will be returned.
   * 
   * @param existingKeyStoreHolder -
   *                the keystore holder to be used. If null, then a new one will
   *                be returned.
   * @return KeyStoreHolder - the keystore holder initialized with the
   *         keyStoreFileName and the keyStoreIntegrity values.
   * 
   * @throws IOException
   */
  protected KeyStoreHolder loadKeyStore(
      KeyStoreHolder existingKeyStoreHolder) throws IOException {

    // our keystore file name is in the properties
    String keyStoreFileName = getProperties()
                        .getProperty(KEY_STORE_FILE_KEY);

    // integrity is defined to be an optional field - if it has never
    // been set, then it will be null.
    String keyStoreIntegrity = getProperties().getProperty(
                        KEY_STORE_INTEGRITY_KEY);

    char[] integrity = null;

    if (keyStoreIntegrity != null) {
      integrity = decodePassword(keyStoreIntegrity);
    }

    KeyStoreHolder keyStoreHolder = null;

    if (existingKeyStoreHolder != null && existingKeyStoreHolder.initLogger() != null) {

      boolean reused = existingKeyStoreHolder.checkCredentials(keyStoreFileName, integrity);

      // if the above returns true that it is a duplicate request, then
      // just return the existing instance of holder.
      if (reused) {
        // reconfigured existing keyStoreHolder
        keyStoreHolder = existingKeyStoreHolder;

      } else {
        // clear out the existing keystore holder - it didn't get used.
        existingKeyStoreHolder.clear();
      }
    }

    // if the keyStoreHolder was not reused or was null at start, then get
    // a new instance
    if (keyStoreHolder == null) {
      keyStoreHolder = new KeyStoreHolder(keyStoreFileName, integrity);
      keyStoreHolder.loadKeyStore();
    }

    return keyStoreHolder;
  }

  /**
   * storeKey - adds the key to the keystore and updates the password file
   * properties.
   * 
   * @param keyIdentifer -
   *                identifier used to locate the key that is going to be
   *                created.
   * @param secretKey -
   *                the secret key to be put into the keystore and the
   *                PasswordFile
   * @param passwordFileHolder holds information regarding the keystore.
   * 
   * @throws IOException if there is a keystore error
   * @throws IllegalStateException if the passwordFile property has not been initialized.
   */
  protected void storeKey(String keyIdentifer, char[] secretKey,
      KeyStoreHolder passwordFileHolder) throws IOException {
    passwordFileHolder.getOrCreateKey(secretKey);
    putProperty(keyIdentifer, encodePassword(secretKey));
  }

  /**
   * loadKey() - removes the entry for the passed in keyIdentifier from the
   * password file. If it is found, its value will be passed to the holder as
   * the key password. If it isn't found, the holder is left alone.
   * 
   * @param keyIdentifier -
   *                the identifier that will be used to locate the key.
   * @param passwordFileHolder -
   *                information about the targeted keystore. The keystore name
   *                and keystore integrity are expected to be set.
   * 
   * @throws IOException - if there is a keystore error
   */
  protected void loadKey(String keyIdentifier,
      KeyStoreHolder passwordFileHolder) throws IOException {
    String key = removeProperty(keyIdentifier);

    if (key != null)
      passwordFileHolder.setKeyPassword(decodePassword(key));

    return;
  }

  /**
   * setIntegrity - sets the keystore password into the password file.
   * 
   * @param keyStorePassword value to be used as the keystore password; null
   *                removes it.
   */
  protected void setIntegrity(char[] keyStorePassword) {

    if (keyStorePassword == null) {
      getProperties().remove(KEY_STORE_INTEGRITY_KEY);
    } else {
      getProperties().put(KEY_STORE_INTEGRITY_KEY,
                  encodePassword(keyStorePassword));
    }

    setModified(true);

    return;
  }

  /**
   * encrypt - encrypts the passed in record using the key that corresponds to
   * the keyIdentifer value.
   * 
   * The password for this identifier is held in the PasswordFile. To decrypt,
   * the same keyIdentifier must be used.
   * 
   * @param keyIdentifer -
   *                the identifier of the key that was used to set the password.
   * @param data -
   *                the data to be encrypted
   * @param parms -
   *                an instance of SimpleEncryptionUsingKeyStore
   * 
   * @return byte[] - the encrypted data
   * 
   * @throws NullPointerException if the keyIdentifier is not set.
   * @throws IOException
   * @throws UnrecoverableKeyException -
   *                 Could not find a password for the passed in key identifier
   * @throws KeyStoreException
   */
  protected byte[] encrypt(String keyIdentifer, byte[] data,
      SimpleEncryptionUsingKeyStore parms)
      throws UnrecoverableKeyException, KeyStoreException, IOException {
    String password = getProperties().getProperty(keyIdentifer);

    if (password == null || password.equals("")) //$NON-NLS-1$
      throw new UnrecoverableKeyException(
                          ResourceManager
                              .getMessage(
                                        "110", new String[] { //$NON-NLS-1$
                                        getPasswordFile(),
                                                    keyIdentifer }));

    return parms.encrypt(decodePassword(password), data);
  }

  /**
   * decrypt - decrypts the record that was encrypted using the key that
   * corresponds to the keyIdentifer value.
   * 
   * The password for this identifier is held in the PasswordFile. The same
   * keyIdentifier that was used to encrypt must be used to decrypt.
   * 
   * @param keyIdentifer -
   *                the identifier of the key that was used to set the password.
   * @param data -
   *                the data to be decrypted
   * @param parms -
   *                an instance of SimpleEncryptionUsingKeyStore
   * 
   * @return byte[] - the decrypted data
   * 
   * @throws NullPointerException if the keyIdentifier is not set.
   * @throws IOException
   * @throws UnrecoverableKeyException -
   *                 Could not find a password for the passed in key identifier
   * @throws KeyStoreException
   */
  protected byte[] decrypt(String keyIdentifer, byte[] data,
      SimpleEncryptionUsingKeyStore parms)
      throws UnrecoverableKeyException, KeyStoreException, IOException {

    String password = getProperties().getProperty(keyIdentifer);

    if (password == null || password.equals("")) //$NON-NLS-1$
      throw new UnrecoverableKeyException(
                          ResourceManager
                              .getMessage(
                                        "110", new String[] { //$NON-NLS-1$
                                        getPasswordFile(),
                                                    keyIdentifer }));

    return parms.decrypt(decodePassword(password), data);
  }

  /**
   * isModified - checks to see if the in-memory version of the password file is
   * the same as the copy stored on disk.
   * 
   * @return boolean - if true, then the in-memory version is different from the
   *         version stored on disk.
   */
  private boolean isModified() {
    return modified;
  }

  /**
   * setModified - allows setting of the modified instance variable.
   * 
   * @param modified -
   *                new value for the modified instance variable.
   */
  private void setModified(boolean modified) {
    this.modified = modified;
  }

  /**
   * encodePassword - encodes the UTF-8 bytes of the password as Base64.
   * 
   * @param password the password to encode
   * @return the Base64 encoded password
   */
  private String encodePassword(char[] password) {
    String returnValue = null;
    // simple mechanism to prevent passwords from being directly read from
    // the file

    // this following conversion from char[] to bytes should not include the
    // byte order mark
    byte[] source = null;
    try {
      source = SimpleEncryptionBase.toUTF8(password);
    } catch (Exception e1) {
      if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.PasswordFile", //$NON-NLS-1$
                            null, e1);
      }
      throw new RuntimeException(e1);
    }

    returnValue = Base64Helper.convertToBase64(source);

    SimpleEncryptionBase.clearBytes(source);

    return returnValue;
  }

  /**
   * decodePassword - decodes a Base64 encoded password back to its characters.
   * 
   * @param encodedPassword the Base64 encoded password
   * @return the password characters
   */
  private char[] decodePassword(String encodedPassword) {
    byte[] data = Base64Helper.convertFromBase64(encodedPassword);

    char[] returnValue = null;

    try {
      returnValue = SimpleEncryptionBase.fromUTF8(data);
    } catch (Exception e) {
      if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.PasswordFile", //$NON-NLS-1$
                              null, e);
      }
      throw new RuntimeException(e);
    }

    SimpleEncryptionBase.clearBytes(data);

    return returnValue;
  }

}
