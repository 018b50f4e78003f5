package com.ibm.eec.pit.encryption.messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Returns the messages of the MessagesNLS bundle family for the JVM's default locale. The texts
 * use MessageFormat syntax ({n} placeholders, doubled apostrophes).
 */
public class ResourceManager {

	private static final String BUNDLE = "com.ibm.eec.pit.encryption.messages.MessagesNLS";

	public static String getMessage(String key) {
		return getMessage(key, new String[0]);
	}

	public static String getMessage(String key, String arg) {
		return getMessage(key, new String[] { arg });
	}

	public static String getMessage(String key, String[] args) {
		return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), (Object[]) args);
	}
}
