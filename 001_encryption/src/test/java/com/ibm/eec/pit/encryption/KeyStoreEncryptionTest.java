/*
 * Exercises SimpleEncryptionUsingKeyStore against a key store and a password file in a fresh
 * temporary folder for each test. setUp creates both files, and reopen later opens them again
 * through the password file. Work happens between beginSession and endSession; any encrypt or
 * decrypt outside a session fails. The tests check owner-only file permissions, values that
 * survive sessions and store-password changes, aliases that work until removed, and messages that
 * carry AZY codes in the default locale's language.
 */
package com.ibm.eec.pit.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.InvalidParameterException;
import java.security.UnrecoverableKeyException;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 4, 5, 6 and 8: key store and password file, sessions, aliases, store password, messages. */
public class KeyStoreEncryptionTest {

	/**
	 * TemporaryFolder gives each test a new directory and deletes it afterwards, so files from one
	 * test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String keyStore;
	private String passwordFile;

	@Before
	public void paths() {
		keyStore = new File(tmp.getRoot(), "keys.jceks").getPath();
		passwordFile = new File(tmp.getRoot(), "passwords.properties").getPath();
	}

	/**
	 * The test fails unless setupSimpleEncryptionFiles(null) reports success.
	 */
	private SimpleEncryptionUsingKeyStore setUp(String storePassword) throws IOException {
		SimpleEncryptionUsingKeyStore se = new SimpleEncryptionUsingKeyStore(keyStore, storePassword.toCharArray(), passwordFile);
		assertTrue(se.setupSimpleEncryptionFiles(null));
		return se;
	}

	/** Opens the files through the password file alone, as a later run would. */
	private SimpleEncryptionUsingKeyStore reopen() throws IOException {
		// reopen returns with a session already begun, so each caller must call endSession.
		SimpleEncryptionUsingKeyStore se = new SimpleEncryptionUsingKeyStore(null, null, passwordFile);
		se.beginSession();
		return se;
	}

	/**
	 * Every message starts with its code, such as "AZY110: ...", so checking the prefix works in
	 * any locale.
	 */
	private static void assertMessage(String code, Exception e) {
		assertTrue(e.getMessage(), e.getMessage().startsWith(code));
	}

	@Test
	public void keysMadeInOneSessionDecryptInTheNext() throws Exception {
		SimpleEncryptionUsingKeyStore se = setUp("store");
		// Files.getPosixFilePermissions throws UnsupportedOperationException where the file system
		// has no POSIX view, so this test needs such a file system.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(keyStore).toPath())));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(passwordFile).toPath())));
		se.beginSession();
		String encrypted = se.encrypt("pw".toCharArray(), "secret");
		assertEquals("1.1.0.2", SimpleEncryptionBase.extractVersionString(encrypted));
		assertEquals("secret", se.fastDecrypt(se.fastEncrypt("secret")));
		se.endSession();
		// After endSession, encrypting throws IllegalStateException with AZY109.
		try {
			se.encrypt("pw".toCharArray(), "x");
			fail();
		} catch (IllegalStateException e) {
			assertMessage("AZY109", e);
		}

		SimpleEncryptionUsingKeyStore next = reopen();
		assertEquals("secret", next.decrypt("pw".toCharArray(), encrypted));
		try {
			next.decrypt("other".toCharArray(), encrypted);
			fail();
		} catch (UnrecoverableKeyException e) {
			assertMessage("AZY101", e);
		}
		try {
			next.decrypt("pw".toCharArray(), new SimpleEncryption().encrypt("pw".toCharArray(), "x"));
			fail();
		} catch (InvalidParameterException e) {
			assertMessage("AZY116", e);
		}
		next.endSession();
	}

	@Test
	public void aliasesEncryptUntilRemoved() throws Exception {
		SimpleEncryptionUsingKeyStore se = setUp("store");
		// The alias only names the password: the same value also decrypts with "dbPassword" given
		// directly.
		se.addPassword("db", "dbPassword".toCharArray(), null);
		se.beginSession();
		String encrypted = se.autoEncrypt("db", "value");
		assertEquals("value", se.autoDecrypt("db", encrypted));
		assertEquals("value", se.decrypt("dbPassword".toCharArray(), encrypted));
		se.endSession();

		// Removing the alias changes the password file, so a freshly reopened instance reports it
		// missing (AZY110).
		se.removePassword("db");
		SimpleEncryptionUsingKeyStore next = reopen();
		try {
			next.autoDecrypt("db", encrypted);
			fail();
		} catch (UnrecoverableKeyException e) {
			assertMessage("AZY110", e);
		}
		next.endSession();

		se.removePassword("dbPassword".toCharArray()); // deletes the key itself
		next = reopen();
		try {
			next.decrypt("dbPassword".toCharArray(), encrypted);
			fail();
		} catch (UnrecoverableKeyException e) {
			// Once the key is deleted, even the right password fails with AZY101.
			assertMessage("AZY101", e);
		}
		next.endSession();
	}

	@Test
	public void changedStorePasswordStillDecrypts() throws Exception {
		SimpleEncryptionUsingKeyStore se = setUp("old");
		se.beginSession();
		String encrypted = se.encrypt("pw".toCharArray(), "secret");
		// The store password is changed inside the session, and the password file follows it, so
		// reopen still opens the store.
		se.changeKeyStorePassword("new".toCharArray());
		se.endSession();

		SimpleEncryptionUsingKeyStore next = reopen();
		assertEquals("secret", next.decrypt("pw".toCharArray(), encrypted));
		next.endSession();

		// Without the password file the store opens only with the new password; a failed open leaves it unlocked.
		SimpleEncryptionUsingKeyStore direct = new SimpleEncryptionUsingKeyStore(keyStore, "old".toCharArray());
		try {
			direct.beginSession();
			fail();
		} catch (IOException expected) {
		}
		// A failed beginSession leaves the object usable; the store password goes in the second
		// argument here.
		direct.beginSession(null, "new".toCharArray(), null);
		assertEquals("secret", direct.decrypt("pw".toCharArray(), encrypted));
		direct.endSession();
	}

	@Test
	public void messagesFollowTheLocaleWithEnglishFallback() throws Exception {
		SimpleEncryptionUsingKeyStore se = setUp("store");
		se.beginSession();
		// Locale.setDefault is JVM-wide, so the old locale is restored in finally to keep other
		// tests unaffected.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMAN);
			// This is an exact text, including its trailing space, so any edit to the German
			// bundle breaks this assertion.
			assertEquals("AZY110: Der Kennwortdatei " + passwordFile + " fehlt der Aliasname nope. Verwenden Sie die Funktion "
					+ "'addPassword', um den Aliasnamen zur Kennwortdatei hinzuzufügen. ", missingAliasMessage(se));
			// Dutch gets the English text, with its double space, as the fallback.
			Locale.setDefault(new Locale("nl"));
			assertEquals("AZY110: The password file " + passwordFile + " is missing the alias nope.  Use the addPassword "
					+ "function to add the alias to the password file.", missingAliasMessage(se));
		} finally {
			Locale.setDefault(saved);
			se.endSession();
		}
	}

	private static String missingAliasMessage(SimpleEncryptionUsingKeyStore se) throws Exception {
		try {
			se.autoEncrypt("nope", "x");
			fail();
			// fail() always throws, so this return only satisfies the compiler.
			return null;
		} catch (UnrecoverableKeyException e) {
			return e.getMessage();
		}
	}
}
