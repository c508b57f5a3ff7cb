/*
 * Uses AesCipher and Gson to turn a string map or a plain string into hex AES ciphertext, and hex
 * ciphertext back into a string. Each method returns null instead of throwing when a step fails,
 * and builds its own AesCipher for each call.
 */
package com.lorrania.util;

import com.google.gson.Gson;

import java.util.Map;

public class RequestEncoder {
	public static String encryptMap(Map<String, String> information) {
		Gson gson = new Gson();
		AesCipher aesCipher = new AesCipher();
		try {
			// The map is serialised to JSON first, so an empty map still encrypts as "{}".
			return AesCipher.toHex(aesCipher.encrypt(gson.toJson(information)));
		} catch (Exception e) {
		}

		return null;
	}
	
	public static String encryptString(String str) {
		AesCipher aesCipher = new AesCipher();
		try {
			return AesCipher.toHex(aesCipher.encrypt(str));
		} catch (Exception e) {
		}

		return null;
	}
	
	
	public static String toJson(Map<String, String> information) {
		Gson gson = new Gson();
		try {
			return gson.toJson(information);
		} catch (Exception e) {
		}

		return null;
	}


	public static String decryptString(String encString){
		AesCipher aesCipher = new AesCipher();
		try {
			// The decrypted bytes, already stripped of zero padding, decode in the platform
			// charset.
			return new String(aesCipher.decrypt(encString));
		} catch (Exception e) {
		}

		return null;
	}
	
}
