package com.ibm.eec.pit.encryption;

import java.util.Base64;

/**
 * Converts between bytes and their Base64 text (standard alphabet, padded).
 */
public final class Base64Helper {

	public static String convertToBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] convertFromBase64(String data) {
		return Base64.getDecoder().decode(data);
	}
}
