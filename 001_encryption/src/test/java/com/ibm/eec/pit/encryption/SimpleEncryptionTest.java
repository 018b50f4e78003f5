/*
 * Tests SimpleEncryption and SimpleHash, which need no files. It covers round trips of strings and
 * bytes, wrong passwords, and the cached-password fast methods. It also covers salted hashes and
 * the format version stamped into each output.
 */
package com.ibm.eec.pit.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.UnrecoverableKeyException;

import org.junit.Test;

/** Jobs 1, 2, 3 and 7: password-based encryption, cached-password encryption, hashes, versions. */
public class SimpleEncryptionTest {

	/**
	 * Only IllegalStateException is caught; the AssertionError from fail() and any other exception
	 * pass through and fail the test.
	 */
	private static void assertFailsWith(String code, Runnable call) {
		try {
			call.run();
			fail("expected " + code);
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(code));
		}
	}

	@Test
	public void encryptDecryptWithPasswordAndWrongPasswordFails() throws Exception {
		SimpleEncryption se = new SimpleEncryption();
		char[] password = "pässwörd€".toCharArray(); // non-ASCII: the PBE step must take it
		String encrypted = se.encrypt(password, "geheime Daten");
		assertNotEquals("geheime Daten", encrypted);
		assertEquals("geheime Daten", se.decrypt(password, encrypted));
		// The values 0 and 255 check that the byte round trip keeps the full byte range.
		byte[] data = { 0, 1, 2, (byte) 255 };
		assertArrayEquals(data, se.decrypt(password, se.encrypt(password, data)));

		// A wrong password yields a random inner key; its padding check fails (AZY101) for nearly all.
		int rejected = 0;
		// Every wrong password must either be rejected or yield different text; at least one of
		// the five must be rejected.
		for (int i = 0; i < 5; i++) {
			try {
				assertNotEquals("geheime Daten", se.decrypt(("wrong" + i).toCharArray(), encrypted));
			} catch (UnrecoverableKeyException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("AZY101"));
				rejected++;
			}
		}
		assertTrue(rejected > 0);
	}

	@Test
	public void fastEncryptUsesCachedPasswordUntilZeroized() throws Exception {
		// With true, encrypt caches its password for fastEncrypt and fastDecrypt until zeroize
		// clears it; after that they throw AZY102.
		SimpleEncryption se = new SimpleEncryption(true);
		char[] password = "cached".toCharArray();
		se.encrypt(password, "first");
		String fast = se.fastEncrypt("second");
		assertEquals("second", se.decrypt(password, fast));
		assertEquals("second", se.fastDecrypt(fast));
		se.zeroize();
		assertFailsWith("AZY102", () -> se.fastEncrypt(new byte[1]));

		// Without caching, fastEncrypt fails even after an encrypt.
		SimpleEncryption notCaching = new SimpleEncryption();
		notCaching.encrypt(password, "x");
		assertFailsWith("AZY102", () -> notCaching.fastEncrypt(new byte[1]));
	}

	@Test
	public void hashesAreSaltedAndCompare() throws Exception {
		String hash1 = SimpleHash.generateHashValue("value");
		String hash2 = SimpleHash.generateHashValue("value");
		assertNotEquals(hash1, hash2); // random salt
		assertTrue(SimpleHash.compareHashValues("value", hash1));
		assertTrue(SimpleHash.compareHashValues("value", hash2));
		assertFalse(SimpleHash.compareHashValues("value2", hash1));
		// That is 11 + 8 + 32 = 51 bytes once decoded, or 68 Base64 characters with no padding.
		assertEquals(11 + 8 + 32, Base64Helper.convertFromBase64(hash1).length); // version, salt, SHA-256
	}

	@Test
	public void formatVersionIsReadFromEncryptedValues() throws Exception {
		String encrypted = new SimpleEncryption().encrypt("pw".toCharArray(), "x");
		assertEquals("1.1.0.1", SimpleEncryptionBase.extractVersionString(encrypted));
		assertEquals("1.1.0.0", SimpleEncryptionBase.extractVersionString(SimpleHash.generateHashValue("x")));
	}
}
