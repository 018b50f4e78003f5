/*
 * Produces and checks salted SHA-256 hash values. generateHashValue(byte[]) draws an 8-byte salt
 * and passes it to generateHashValue(byte[], byte[]), which hashes the salt followed by the data,
 * puts the salt in front of the digest and adds a version prefix through SimpleEncryptionBase.
 * compareHashValues removes that prefix, reads the first 8 bytes back as the salt, hashes the
 * candidate data again with that salt and compares the two arrays. The String overloads only
 * convert text to UTF-8 and the result to and from Base64. createDigest is also called by
 * KeyStoreHolder when it derives key aliases and the default key store password.
 */
package com.ibm.eec.pit.encryption;

import com.ibm.eec.pit.encryption.messages.ResourceManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/*************************************<auto_generate>******************************************
 * 
 * This class generates and compares hash values.
 * 
 * </auto_generate>*****************************************************************************/

public final class SimpleHash {
	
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
            + "5724-Q63 (C) Copyright Example Vendor 2006, 2007  All Rights Reserved. "
            + "US Government Users Restricted Rights - Use, duplication or disclosure "
            + "restricted by GSA ADP Schedule Contract with Example Vendor.";

    /****************************<auto_generate>*********************************
     *
     * Generates an encoded hash value of known length without an explicit salt.
     *
     * </auto_generate>*******************************************************/
    public static String generateHashValue(String data) 
        throws java.io.UnsupportedEncodingException {
        
        if (data == null) {
            String message = ResourceManager.getMessage("100", "data");
            throw new IllegalArgumentException(message);
        }
        // The bytes are encoded as UTF-8, so the same text gives the same bytes on every platform,
        // and they are cleared once the hash has been computed.
        byte[] b_data = data.getBytes("UTF8");
        byte[] b_hash = generateHashValue(b_data);
        SimpleEncryptionBase.clearBytes(b_data);
        // The Base64 text holds the version prefix, salt and digest, which is the form
        // compareHashValues(String, String) decodes again.
        return Base64Helper.convertToBase64(b_hash);
    }

    /****************************<auto_generate>*********************************
     *
     * Generates a hash value without an explicit salt.
     *
     * </auto_generate>*******************************************************/
    public static byte[] generateHashValue(byte[] data) {
        
        if (data == null) {
            String message = ResourceManager.getMessage("100", "data");
            throw new IllegalArgumentException(message);
        }
        // The provider is registered before SimpleEncryptionBase.PROVIDER is used to look up the
        // random generator.
        SimpleEncryptionBase.registerProvider();
        SecureRandom sr = null;
        try {
            sr = SecureRandom.getInstance("DEFAULT", SimpleEncryptionBase.PROVIDER);
        } catch (NoSuchAlgorithmException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.SimpleHash", "generateHashValue", e);
            }
            throw new RuntimeException(e);
        }
        // Each call draws a new salt, so hashing the same data twice gives different results.
        // Comparison still works because the salt is stored in the output. The length of 8 must
        // match the 8 bytes that compareHashValues reads back.
        byte[] salt = sr.generateSeed(8);
        byte[] b_hash = generateHashValue(salt, data);
        SimpleEncryptionBase.clearBytes(salt);
        return b_hash;
    }

    /****************************<auto_generate>*********************************
     *
     * Generates an encoded hash value of known length.
     *
     * </auto_generate>*******************************************************/
    public static byte[] generateHashValue(byte[] salt, byte[] data) {
        
        if (salt == null) {
            String message = ResourceManager.getMessage("100", "salt");
            throw new IllegalArgumentException(message);
        }
        if (data == null) {
            String message = ResourceManager.getMessage("100", "data");
            throw new IllegalArgumentException(message);
        }
        MessageDigest digest = createDigest();
        // The digest covers the salt and then the data, in that order, and compareHashValues
        // repeats the same order.
        digest.update(salt);
        digest.update(data);
        byte[] b_digest = digest.digest();
        // The output is the salt followed by the digest. For example, an 8-byte salt and a 32-byte
        // SHA-256 digest give 40 bytes before the version prefix is added.
        byte[] return_val = new byte[b_digest.length + salt.length];
        System.arraycopy(salt, 0, return_val, 0, salt.length);
        System.arraycopy(b_digest, 0, return_val, salt.length, b_digest.length);
        byte[] dataWithVersion = SimpleEncryptionBase.prependVersion(VERSION, return_val);
        SimpleEncryptionBase.clearBytes(b_digest);
        return dataWithVersion;
    }

    /****************************<auto_generate>*********************************
     *
     * Compares a string with an encoded hash value.
     *
     * </auto_generate>*******************************************************/
    public static boolean compareHashValues(String data, String hashValue) 
        throws java.io.UnsupportedEncodingException {
        
        if (data == null) {
            String message = ResourceManager.getMessage("100", "data");
            throw new IllegalArgumentException(message);
        }
        if (hashValue == null) {
            String message = ResourceManager.getMessage("100", "hashValue");
            throw new IllegalArgumentException(message);
        }
        byte[] b_data = data.getBytes("UTF8");
        byte[] b_hashValue = null;
        b_hashValue = Base64Helper.convertFromBase64(hashValue);
        boolean rc = compareHashValues(b_data, b_hashValue);
        SimpleEncryptionBase.clearBytes(b_data);
        SimpleEncryptionBase.clearBytes(b_hashValue);
        return rc;
    }

    /****************************<auto_generate>*********************************
     *
     * Compares a byte array with an encoded hash value.
     *
     * </auto_generate>*******************************************************/
    public static boolean compareHashValues(byte[] data, byte[] hashValue) {
        
        if (data == null) {
            String message = ResourceManager.getMessage("100", "data");
            throw new IllegalArgumentException(message);
        }
        if (hashValue == null) {
            String message = ResourceManager.getMessage("100", "hashValue");
            throw new IllegalArgumentException(message);
        }
        // With the version prefix removed, the array starts with the salt, so its first 8 bytes
        // are copied out as the salt.
        byte[] sub = SimpleEncryptionBase.stripVersion(hashValue);
        byte[] salt = new byte[8];
        System.arraycopy(sub, 0, salt, 0, salt.length);
        // Both arrays have their version prefix removed, so the salt and digest are compared in
        // the same layout. Arrays.equals also returns false when the lengths differ.
        byte[] b_hash = SimpleEncryptionBase.stripVersion(generateHashValue(salt, data));
        boolean val = Arrays.equals(b_hash, sub);
        SimpleEncryptionBase.clearBytes(salt);
        SimpleEncryptionBase.clearBytes(b_hash);
        return val;
    }

    /****************************<auto_generate>*********************************
     *
     * Creates a message digest and returns it.
     *
     * </auto_generate>*******************************************************/
    protected static MessageDigest createDigest() {
        
        SimpleEncryptionBase.registerProvider();
        MessageDigest digest = null;
        try {
            // SHA-256 is taken from the registered provider. If the algorithm is missing, the
            // exception is logged when a logger exists and is rethrown unchecked, so callers need
            // no checked handling.
            digest = MessageDigest.getInstance("SHA-256", SimpleEncryptionBase.PROVIDER);
        } catch (NoSuchAlgorithmException e) {
            if (SimpleEncryptionUsingKeyStore.LOGGER != null) {
                SimpleEncryptionUsingKeyStore.LOGGER.exception("com.ibm.eec.pit.encryption.SimpleHash", null, e);
            }
            throw new RuntimeException(e);
        }
        return digest;
    }
}
