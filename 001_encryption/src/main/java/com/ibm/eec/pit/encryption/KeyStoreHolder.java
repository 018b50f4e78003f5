package com.ibm.eec.pit.encryption;

import com.ibm.eec.pit.encryption.messages.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*************************************<auto_generate>******************************************
 *
 * This class holds a key store file and the keys retrieved from it.
 *
 * </auto_generate>*****************************************************************************/

public final class KeyStoreHolder extends SimpleEncryptionBase {
    
    /**
     * Specifies the version of this class.
     * <p>
     * This is the same as the product version. 
     */
    public static final String VERSION = "1.1.0.0";
    
    /**
     * The copyright notice for this class.
     */
    public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor "
            + "5724-Q63 (C) Copyright Example Vendor 2007  All Rights Reserved. "
            + "US Government Users Restricted Rights - Use, duplication or disclosure "
            + "restricted by GSA ADP Schedule Contract with Example Vendor.";
    
    /**
     * Caches keys already retrieved.
     */
    private transient Map keyCache = null;
    
    /**
     * The last known key store password in a non-default situation.
     */
    private transient char[] password = null;
    
    /**
     * The constant default password, if needed.
     */
    private transient char[] defaultPassword = null;
    /**
     * The name of the key store file.
     */
    private String filePath = null;
    
    /**
     * The channel on the key store file.
     */
    private FileChannel channel = null;
    
    /**
     * The lock on the key store file.
     */
    private FileLock lock = null;
    
    /**
     * Has the key store been modified but yet not saved?
     */
    private boolean modified = false;
    
    /**
     * A key store providing access to keys.
     */
    private KeyStore keyStore = null;
    
    /**
     * The cryptographic provider.
     */
    protected static final Provider provider = Security.getProvider("SunJCE");

    
    /****************************<auto_generate>*********************************
     *
     * Creates an instance.
     *
     * </auto_generate>*******************************************************/
    protected KeyStoreHolder(String filePath, char[] password) {
        
        // These setters run before any lock exists, so their isLocked checks always pass here.
        setFilePath(filePath);
        setPassword(password);
        SimpleEncryptionBase.registerProvider();
        keyCache = new HashMap();
    }

    /****************************<auto_generate>*********************************
     *
     * Creates a key store.
     * 
     * @param overwrite True when an existing file can be overwritten, false otherwise.
     * 
     * @return True when a key store was created, false when the file already existed
     *         and could not be overwritten.
     *
     * </auto_generate>*******************************************************/
    protected boolean createKeyStoreFile(FileAccess fileAccess, boolean overwrite) 
        throws java.io.IOException {
        
        // A file path is required. Null and empty are both rejected.
        if (initLogger() == null || initLogger().equals("")) {
            throw new IllegalStateException(ResourceManager.getMessage("111"));
        }
        else {
            boolean keyStoreCreated = false;
            File keyStoreFile = new File(initLogger());
            if (!keyStoreFile.exists() || overwrite) {
                // Opening with append false truncates the file at once, before the new key store
                // is built.
                FileOutputStream fileOutputStream = new FileOutputStream(keyStoreFile, false);
                KeyStore keyStore = null;
                try {
                    keyStore = KeyStore.getInstance("jceks", provider);
                } catch (KeyStoreException e) {
                    if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
                    }
                    throw new RuntimeException(e);
                }
                char[] password = getPassword();
                // A store created without a password uses the default one. getActivePassword makes
                // the same choice when loading, so the file can be reopened.
                if (password == null) {
                    password = computeDefaultPassword();
                }
                try {
                    // load(null, null) initializes an empty key store. Without it, store throws
                    // KeyStoreException.
                    keyStore.load(null, null);
                    keyStore.store(fileOutputStream, password);
                } catch (KeyStoreException e) {
                    if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
                    }
                    throw new RuntimeException(e);
                } catch (CertificateException e) {
                    if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
                    }
                    throw new RuntimeException(e);
                } catch (NoSuchAlgorithmException e) {
                    if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
                    }
                    throw new RuntimeException(e);
                } finally {
                    // The stream is closed on every path, including the rethrown failures above.
                    fileOutputStream.close();
                }
                keyStoreCreated = true;
            }
            if (fileAccess == null) {
                fileAccess = new FileAccess();
            }
            // Permissions are applied even when an existing file was kept and nothing was created.
            fileAccess.setFilePermission(keyStoreFile);
            return keyStoreCreated;
        }
    } // createKeyStoreFile
    
    /****************************<auto_generate>*********************************
     *
     * Replaces the existing password with a new one.
     *
     * </auto_generate>*******************************************************/
    protected void resetPassword(char[] password) {
        
        // A reset skips the check that the new password matches the active one. Marking the store
        // modified makes the next save rewrite it under the new password.
        storePassword(password, true);
        setModified(true);
    } // resetPassword

    /****************************<auto_generate>*********************************
     *
     * Returns the name of the key store file.
     *
     * </auto_generate>*******************************************************/
    protected String initLogger() {
        
        return filePath;
    }

    /****************************<auto_generate>*********************************
     *
     * Specifies the name of the key store file.
     * <p>
     * This call can only be made when not locked.
     *
     * </auto_generate>*******************************************************/
    protected void setFilePath(String filePath) {
        if (isLocked()) {
            String message = ResourceManager.getMessage("112");
            throw new IllegalStateException(message);
        }
        this.filePath = filePath;
    }

    /****************************<auto_generate>*********************************
     *
     * Clears all caches and removes known passwords.
     *
     * </auto_generate>*******************************************************/
    protected void clear() {
        
        setDefaultPassword(null);
        setPassword((char[])null);
        keyCache.clear();
    } // clear

    /****************************<auto_generate>*********************************
     *
     * Returns the password currently being active for this key store.
     *
     * </auto_generate>*******************************************************/
    private char[] getActivePassword() {
        
        if (getPassword() != null) {
            return getPassword();
        }
        else {
            return computeDefaultPassword();
        }
    }

    /****************************<auto_generate>*********************************
     *
     * Specifies the password required for retrieving keys from this key store.
     *
     * </auto_generate>*******************************************************/
    protected void setPassword(char[] password) {
        
        storePassword(password, false);
    }

    /****************************<auto_generate>*********************************
     *
     * Saves the key store to file and closes it.
     * 
     * @throws IOException Something went wrong saving the key store to file.
     *
     * </auto_generate>*******************************************************/
    protected void save()
        throws java.io.IOException {
        
        // With nothing to save, this only releases the lock and clears caches and passwords.
        if (!isModified()) {
            close();
            return;
        }
        // The store must already be locked, or its file must exist. Otherwise loadKeyStore returns
        // null and the store call fails.
        KeyStore keyStore = loadKeyStore();
        
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // The store is serialized to memory first, so a failure here leaves the file
            // untouched.
            keyStore.store(byteArrayOutputStream, getActivePassword());
        } catch (KeyStoreException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        } catch (CertificateException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        }
        byte[] b_keyStore = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        ByteBuffer byteBuffer = ByteBuffer.wrap(b_keyStore);
        // The new content overwrites from the start of the file. Truncating at the end position
        // removes leftover bytes when the store shrank. For example, 2000 old bytes and 1500 new
        // bytes leave a 1500-byte file.
        channel = channel.position(0);
        channel.write(byteBuffer);
        channel.truncate(channel.position());
        setModified(false);
        // close clears both passwords, so a password must be set again before the next use.
        close();
    }

    /****************************<auto_generate>*********************************
     *
     * Returns the key store contained in this file.
     * <p>
     * When already retrieved before, return this instance.
     * When this key store is locked, it already exists in memory. 
     * If it is not locked, try to load it from the file system.
     * This method only loads the key store, also when it is modified.
     * 
     * @return The loaded key store, null when it does not exist in the file system.
     * 
     * @throws IOException An I/O error occurred reading the key store.
     *
     * </auto_generate>*******************************************************/
    protected KeyStore loadKeyStore() 
        throws java.io.IOException {
    
        // While locked, the in-memory instance is returned, including unsaved changes, and the
        // file is not reread.
        if (isLocked()) {
            return keyStore;
        }
        String path = initLogger();
        File keyStoreFile = new File(path);
        // A missing file yields null and takes no lock.
        if (!keyStoreFile.exists()) {
            return null;
        }
        // From here on the lock is held until close. Every failure path below calls close to
        // release it.
        openAndLock(keyStoreFile);
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("jceks", provider);
        } catch (KeyStoreException e) {
            close();
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        }
        // The buffer is sized to the file length, cast to int, so files of 2 GiB or more do not
        // fit.
        ByteBuffer byteBuffer = ByteBuffer.allocate((int) keyStoreFile.length());
        channel.read(byteBuffer);
        byte[] b_keyStore = byteBuffer.array();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b_keyStore);
        char[] password = getActivePassword();
        try {
            keyStore.load(byteArrayInputStream, password);
        } catch (CertificateException e) {
            close();
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            close();
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        } catch (IOException e) {
            close();
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw e;
        } finally {
            byteArrayInputStream.close();
        }
        // Kept in the field so later calls while locked reuse this instance.
        this.keyStore = keyStore;
        return keyStore;
    }

    /****************************<auto_generate>*********************************
     *
     * Returns whether this key store is locked or not.
     * 
     * @return True for locked, false otherwise.
     *
     * </auto_generate>*******************************************************/
    protected boolean isLocked() {
        
        if (lock != null) {
            return true;
        }
        return false;
    }

    /****************************<auto_generate>*********************************
     *
     * Checks whether the specified user credentials are valid for the current credentials.
     * 
     * @param filePath The name of the file containing the key store. null when not locked
     *                 by a specific file.
     * @param password The password protecting this key store. null when default.
     * 
     * @return True for valid credentials, false when the credentials differ.
     * 
     * </auto_generate>******************************************************/
    protected boolean checkCredentials(String filePath, char[] password) {
    
        // A null path is treated as empty on both sides, so null and "" match each other.
        if (filePath == null) {
            filePath = "";
        }
        String myFile = initLogger();
        if (myFile == null) {
            myFile = "";
        }
        if (!filePath.equals(myFile)) {
            return false;
        }
        // Arrays.equals is true for two nulls. A null password therefore matches only when no
        // explicit password is stored.
        if (Arrays.equals(password, getPassword())) {
            return true;
        }
        return false;
    }

    /****************************<auto_generate>*********************************
     *
     * Opens the key store file and locks it.
     *
     * </auto_generate>*******************************************************/
    private void openAndLock(File keyStoreFile) 
        throws java.io.IOException {
        
        if (isLocked()) {
            return;
        }
        // FileChannel.lock waits until an exclusive lock on the whole file is granted. Other
        // holders of the file wait here until close.
        channel = new RandomAccessFile(keyStoreFile, "rw").getChannel();
        lock = channel.lock();
    }
    
    /****************************<auto_generate>*********************************
     *
     * Closes the key store file and removes the lock.
     *
     * </auto_generate>*******************************************************/
    private void close()
    {
        if (!isLocked()) {
            return;
        }
        try {
            // Release and close failures are logged, not thrown, so the fields below are always
            // reset.
            lock.release();
        } catch (IOException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
        }
        try {
            channel.close();
        } catch (IOException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
        }
        // lock must be null before clear runs. Otherwise setPassword(null) inside clear would see
        // a locked store with a different password and throw.
        lock = null;
        channel = null;
        keyStore = null;
        clear();
    }

    /****************************<auto_generate>*********************************
     *
     * Returns the key with the specified password from the key store.
     * <p>
     * Caches retrieved keys.
     * 
     * @param password The password defining the key.
     * 
     * @return The retrieved key.
     * 
     * @throws UnrecoverableKeyException The password must be incorrect.
     * @throws IOException An I/O error occurred reading the key store.
     * @throws KeyStoreException A key store error occurred.
     *
     * </auto_generate>*******************************************************/
    protected Key getKey(char[] password) 
        throws UnrecoverableKeyException, java.io.IOException, KeyStoreException {
        // Keys are cached by the alias derived from their password. A cache hit never touches the
        // key store.
        String alias = deriveAlias(password);
        Key key = (Key) keyCache.get(alias);
        if (key != null) {
            return key;
        }
        KeyStore keyStore = loadKeyStore();
        if (keyStore == null) {
            String message = ResourceManager.getMessage("103", initLogger());
            // getKey reports a missing file as FileNotFoundException, while getOrCreateKey expects
            // the file to exist.
            throw new FileNotFoundException(message);
        }
        try {
            key = keyStore.getKey(alias, password);
        } catch (NoSuchAlgorithmException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        }
        // A null key means the alias is absent. It is not cached, so a later call checks the store
        // again.
        if (key != null) {
            keyCache.put(alias, key);
        }
        return key;
    } // getKey

    /****************************<auto_generate>*********************************
     *
     * Returns the key with the specified password from the key store.
     * <p>
     * Creates a key when it does not already exist.
     * Caches retrieved or created keys.
     * This method updates the key store when it modifies it. However, it does not save
     * the key store, so a subsequent call to save the key store must be made. 
     * 
     * @param password The password defining the key.
     * 
     * @return The retrieved key.
     * 
     * @throws IOException An I/O error occurred reading the key store.
     *
     * </auto_generate>*******************************************************/
    protected Key getOrCreateKey(char[] password) 
        throws java.io.IOException {
        
        String alias = deriveAlias(password);
        Key key = (Key) keyCache.get(alias);
        if (key != null) {
            return key;
        }
        KeyStore keyStore = loadKeyStore();
        try {
            if (keyStore.containsAlias(alias)) {
                try {
                    // A wrong password for an existing alias surfaces as a RuntimeException
                    // wrapping UnrecoverableKeyException.
                    key = keyStore.getKey(alias, password);
                    keyCache.put(alias, key);
                    return key;
                } catch (NoSuchAlgorithmException e) {
                    if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
                    }
                    throw new RuntimeException(e);
                } catch (UnrecoverableKeyException e) {
                    if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                        SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
                    }
                    throw new RuntimeException(e);
                }
            }
        } catch (KeyStoreException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        }
        key = generateKey();
        try {
            // A null certificate chain is passed because this is a secret key entry. The change
            // exists only in memory until save.
            keyStore.setKeyEntry(alias, key, password, null);
        } catch (KeyStoreException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        }
        setModified(true);
        keyCache.put(alias, key);
        return key;
    } // getOrCreateKey

    /****************************<auto_generate>*********************************
     *
     * Deletes a key from the key store.
     * <p>
     * This method updates the key store when it modifies it. However, it does not save
     * the key store, so a subsequent call to save the key store must be made. 
     * 
     * @param password The password defining the key.
     * 
     * @throws IOException An I/O error occurred reading the key store.
     *
     * </auto_generate>******************************************************/
    protected void deleteKey(char[] password) 
        throws java.io.IOException {
        
        String alias = deriveAlias(password);
        // The cache entry is dropped first, so the key is never served from the cache again, even
        // if deletion fails.
        keyCache.remove(alias);
        KeyStore keyStore = loadKeyStore();
        try {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                setModified(true);
            }
        } catch (KeyStoreException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.KeyStoreFile", null, e);
            }
            throw new RuntimeException(e);
        }
    } // deleteKey

    /****************************<auto_generate>*********************************
     *
     * Receives the password of a key whose alias was removed from a password file.
     * <p>
     * The key itself stays in the key store; removePassword(char[]) deletes keys.
     *
     * </auto_generate>*******************************************************/
    protected void setKeyPassword(char[] password) {
    }

    /****************************<auto_generate>*********************************
     *
     * Provides the integrity process of the specified container with the password
     * required for accessing all the keys in a key store.
     *
     * </auto_generate>*******************************************************/
    protected void providePassword(PasswordFile container) {
        
        // This passes the explicitly set password, which is null when only the default applies.
        container.setIntegrity(getPassword());
    }

    /****************************<auto_generate>*********************************
     *
     * Derives and returns an alias according to the specified password.
     *
     * </auto_generate>*******************************************************/
    private String deriveAlias(char[] password) 
        throws java.io.UnsupportedEncodingException {
        
        // The alias depends only on the password. The first 8 bytes of the plain digest become a
        // salt, then the alias is the digest of salt plus password. The same password always gives
        // the same alias, and nothing random is stored.
        byte[] b_password = toUTF8(password);
        MessageDigest digest = SimpleHash.createDigest();
        byte[] b_digest = digest.digest(b_password);
        byte[] salt = new byte[8];
        System.arraycopy(b_digest, 0, salt, 0, 8);
        digest.reset();
        digest.update(salt);
        byte[] b_alias = digest.digest(b_password);
        clearBytes(b_password);
        clearBytes(b_digest);
        clearBytes(salt);
        return Base64Helper.convertToBase64(b_alias);
    }

    /****************************<auto_generate>*********************************
     *
     * Saves the password for later reuse.
     * <p>
     * Throws an exception when this is not a reset call, the key store is locked
     * and the new password differs from the password currently being active.
     *
     * </auto_generate>*******************************************************/
    private void storePassword(char[] password, boolean reset) {
        
        if (!reset) {
            if (isLocked() && !Arrays.equals(getActivePassword(), password)) {
                String message = ResourceManager.getMessage("114");
                throw new IllegalStateException(message);
            }
        }
        // The caller's array is kept by reference, not copied.
        this.password = password;
    }

    /****************************<auto_generate>*********************************
     *
     * Returns the password needed for accessing all keys in this key store.
     *
     * </auto_generate>*******************************************************/
    private char[] getPassword() {
        
        return password;
    }
    
    /****************************<auto_generate>*********************************
     *
     * Computes and returns the default password.
     * <p>
     * Results of this method calls are deterministic for ensuring the recoverability of
     * key stores owning no password.
     *
     * </auto_generate>*******************************************************/
    private char[] computeDefaultPassword() {
        
        // The default password is computed once and kept until clear or setDefaultPassword
        // replaces it.
        if (getDefaultPassword() != null) {
            return getDefaultPassword();
        }
        String text = "jc3ks4s3ks";
        byte[] b_text = null;
        try {
            b_text = text.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            // It is not possible to come here
            throw new RuntimeException(e);
        }
        // This is the same two-step digest as deriveAlias, applied to a fixed text. The result
        // must stay deterministic, or stores created without a password could never be reopened.
        MessageDigest digest = SimpleHash.createDigest();
        byte[] b_digest = digest.digest(b_text);
        byte[] salt = new byte[8];
        System.arraycopy(b_digest, 0, salt, 0, 8);
        digest.reset();
        digest.update(salt);
        byte[] b_hash = digest.digest(b_text);
        // The Base64 text of the digest becomes the password characters.
        byte[] b_password = Base64Helper.convertToBase64(b_hash).getBytes();
        clearBytes(b_text);
        clearBytes(b_digest);
        clearBytes(salt);
        clearBytes(b_hash);
        char[] password = null;
        try {
            password = fromUTF8(b_password);
        } finally {
            clearBytes(b_password);
        }
        setDefaultPassword(password);
        return password;
    }
    
    /****************************<auto_generate>*********************************
     *
     * Returns the constant default password.
     *
     * </auto_generate>*******************************************************/
    private char[] getDefaultPassword() {
        
        return defaultPassword;
    }
    
    /****************************<auto_generate>*********************************
     *
     * Specifies the constant default password.
     *
     * </auto_generate>*******************************************************/
    private void setDefaultPassword(char[] defaultPassword) {
        
        // The old array is passed to clearChars before being replaced. getActivePassword may have
        // handed that same array out earlier.
        if (this.defaultPassword != null) {
            clearChars(this.defaultPassword);
        }
        this.defaultPassword = defaultPassword;
    }
    
    /****************************<auto_generate>*********************************
     *
     * Returns whether the key store has been changed since the last save.
     * 
     * @return True when changed, false otherwise.
     *
     * </auto_generate>*******************************************************/
    private boolean isModified() {
        
        return modified;
    }
    
    /****************************<auto_generate>*********************************
     *
     * Specifies whether the key store is modified or not.
     * 
     * @param modified True when modified, false otherwise.
     *
     * </auto_generate>*******************************************************/
    private void setModified(boolean modified) {
        
        this.modified = modified;
    }
}
