package com.ibm.saf.server.external;

import com.ibm.eec.pit.encryption.SimpleEncryption;
import com.ibm.eec.pit.encryption.SimpleEncryptionBase;
import com.ibm.saf.server.util.ServerUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Static helpers shared by the server and its plugins.
 */
public class SharedUtils
{
	private static final String CLAS = SharedUtils.class.getCanonicalName();

	/** Password of the SimpleEncryption that guards the stored passwords (keystorepass, bindPass, encryptedPass). */
	private static final char[] PASS_KEY = "com.ibm.saf.server.external.SharedUtils".toCharArray();

	/**
	 * Trims leading and trailing (Unicode) whitespace. The logger calls this on every message, so
	 * it must not call woven code (the logging advice would log again).
	 */
	public static String trimUtil(String untrimmedString)
	{
		return untrimmedString == null ? null : untrimmedString.strip();
	}

	/**
	 * Encrypts a password into the Base64 text of the encryption library (version prefixed).
	 * @return the encrypted text, or null for null input or on failure
	 */
	public static String encryptPassBase64(String pass)
	{
		if (pass == null) return null;
		try
		{
			return new SimpleEncryption().encrypt(PASS_KEY, pass);
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "encryptPassBase64", e);
		}
		return null;
	}

	/**
	 * Decrypts text made by encryptPassBase64. Text that is not in that format (for example a
	 * plain default password such as "changeit") comes back unchanged.
	 */
	public static String decryptPassBase64(String pass)
	{
		if (pass == null) return null;
		try
		{
			if (!SimpleEncryption.VERSION.equals(SimpleEncryptionBase.extractVersionString(pass)))
				return pass;
		}
		catch (Throwable notEncrypted)
		{
			return pass;
		}
		try
		{
			return new SimpleEncryption().decrypt(PASS_KEY, pass);
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "decryptPassBase64", e);
		}
		return pass;
	}

	/**
	 * Points the java.util.prefs system root at the writable folder "prefs" of the doc root, so
	 * Preferences.systemRoot() works without write access to the JDK's default location.
	 */
	public static void setPreferencesSystemRoot()
	{
		try
		{
			File root = new File(ServerUtils.getDocRoot(), "prefs");
			// the JDK falls back to its own folder when <root>/.systemPrefs does not exist
			new File(root, ".systemPrefs").mkdirs();
			System.setProperty("java.util.prefs.systemRoot", root.getCanonicalPath());
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "setPreferencesSystemRoot", e);
		}
	}

	/**
	 * Compares two dotted version strings part by part (numbers numerically, other parts as text;
	 * a missing part counts as 0).
	 * @return a positive value when newVersion is newer than oldVersion, 0 when equal, else negative
	 */
	public static int compareVersion(String oldVersion, String newVersion)
	{
		StringTokenizer stOld = new StringTokenizer(oldVersion == null ? "" : oldVersion, ".");
		StringTokenizer stNew = new StringTokenizer(newVersion == null ? "" : newVersion, ".");
		while (stOld.hasMoreTokens() || stNew.hasMoreTokens())
		{
			String sOld = stOld.hasMoreTokens() ? trimUtil(stOld.nextToken()) : "0";
			String sNew = stNew.hasMoreTokens() ? trimUtil(stNew.nextToken()) : "0";
			int iRet;
			try
			{
				iRet = Long.compare(Long.parseLong(sNew), Long.parseLong(sOld));
			}
			catch (NumberFormatException nfe)
			{
				iRet = sNew.compareTo(sOld);
			}
			if (iRet != 0) return iRet;
		}
		return 0;
	}

	/**
	 * Escapes the characters HTML gives a meaning to (&amp; &lt; &gt; &quot; ').
	 */
	public static String createHTMLSafeString(String s)
	{
		return substituteXmlChars(s);
	}

	/**
	 * Replaces &amp; &lt; &gt; &quot; and ' by their XML entities.
	 */
	public static String substituteXmlChars(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Closes c, if any, ignoring a failure to close.
	 */
	public static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				// nothing more can be done here
			}
		}
	}
}
