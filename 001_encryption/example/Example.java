// Example of the encryption library. From the repository root, after `mvn -B install`:
// java -cp 001_encryption/target/encryption-1.0.jar:$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.78.1/bcprov-jdk18on-1.78.1.jar 001_encryption/example/Example.java
import com.ibm.eec.pit.encryption.SimpleEncryption;
import com.ibm.eec.pit.encryption.SimpleEncryptionBase;
import com.ibm.eec.pit.encryption.SimpleHash;

public class Example {
	public static void main(String[] args) throws Exception {
		char[] password = "example password".toCharArray();
		SimpleEncryption se = new SimpleEncryption();
		// encrypt returns text that decrypt turns back into the plain value, but only when given
		// the same password.
		String encrypted = se.encrypt(password, "Hello, SAF");
		System.out.println("encrypted \"Hello, SAF\": " + encrypted);
		System.out.println("format version: " + SimpleEncryptionBase.extractVersionString(encrypted));
		System.out.println("decrypted: " + se.decrypt(password, encrypted));
		try {
			// A wrong password usually makes decrypt throw UnrecoverableKeyException (AZY101), but
			// it can instead return unreadable text, which this line would then print.
			System.out.println("decrypted with a wrong password: " + se.decrypt("wrong".toCharArray(), encrypted));
		} catch (java.security.UnrecoverableKeyException e) {
			System.out.println("decrypt with a wrong password: " + e.getMessage());
		}
		// The hash carries a random salt, so each run prints a different value.
		String hash = SimpleHash.generateHashValue("Hello, SAF");
		System.out.println("hash of \"Hello, SAF\": " + hash);
		// compareHashValues accepts any hash that was generated from the same value.
		System.out.println("hash matches \"Hello, SAF\": " + SimpleHash.compareHashValues("Hello, SAF", hash));
		// The comparison is case-sensitive, so this different value should print false.
		System.out.println("hash matches \"hello, saf\": " + SimpleHash.compareHashValues("hello, saf", hash));
	}
}
