/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key and IV read from CryptoLib. The
 * plaintext is padded with zero bytes to a multiple of 16, and decryption strips them again.
 * Ciphertext travels as lowercase hex through toHex and fromHex. Each instance owns one Cipher
 * that encrypt and decrypt re-initialise before every use, so calls on one instance must not
 * overlap across threads.
 */
package com.lorrania.util;

import com.lorrania.CryptoLib;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	private Cipher cipher;
	private IvParameterSpec ivSpec;
	private SecretKeySpec keySpec;
	private String ivParam;
	private String secretKey;
	
	static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a','b', 'c', 'd', 'e', 'f' };
	private static AesCipher INSTANCE = new AesCipher();
	
	public AesCipher(){
		ivParam = CryptoLib.getIVParam();
		secretKey = CryptoLib.getSKey();
		// The key and IV become bytes in the platform charset; the key's byte length must suit
		// AES, or cipher.init fails and the failure reaches the caller as an Exception.
		ivSpec = new IvParameterSpec(ivParam.getBytes());
		keySpec = new SecretKeySpec(secretKey.getBytes(), "AES");

		try {
			// If getInstance fails, cipher stays null and the later init throws, and encrypt or
			// decrypt wraps that in its own Exception.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			Logger.log(e.getMessage() + "");
		} catch (NoSuchPaddingException e) {
			Logger.log(e.getMessage() + "");
		}
	}
	
	/**
	 * Encrypt string
	 */
	public byte[] encrypt(String str) throws Exception {
		if (str == null || str.length() == 0) {
			throw new Exception("Empty string");
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			// NoPadding accepts only whole 16-byte blocks, which padToBlock supplies.
			return cipher.doFinal(padToBlock(str).getBytes());
		} catch (Exception e) {
			throw new Exception("[encrypt] " + e.getMessage());
		}
	}
	
	/**
	 * Decrypt string
	 */
	public byte[] decrypt(String code) throws Exception {
		if (code == null || code.length() == 0) {
			throw new Exception("Empty string");
		}
		try {
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			// A hex string shorter than 2 chars gives null, which makes doFinal throw; an odd
			// length drops its last char.
			byte[] decoded =  cipher.doFinal(fromHex(code));
			int length = decoded.length;
			if(length > 0){
				// strip the trailing zero bytes used as padding
				int p = 0;
				// Any zero bytes that truly end the text are removed along with the padding.
				for (int i = length - 1; i >= 0; i--) {
					if (decoded[i] == 0) {
						p++;
					} else {
						break;
					}
				}
				// For example, 32 decrypted bytes with 11 trailing zeros return the first 21.
				if(p > 0){
					byte[] trimmed = new byte[decoded.length - p];
					System.arraycopy(decoded, 0, trimmed, 0, decoded.length - p);
					return trimmed;
					
				}
			}
			return decoded;
		} catch (Exception e) {
			throw new Exception("[decrypt] " + e.getMessage());
		}
	}
	
	public static String toHex(byte[] buf) {
		char[] chars = new char[2 * buf.length];
		for (int i = 0; i < buf.length; ++i) {
			// Masking with 0xF0 before shifting avoids sign extension, so byte -1 gives "ff" and
			// 0x3C gives "3c".
			chars[2 * i] = HEX_DIGITS[(buf[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_DIGITS[buf[i] & 0x0F];
		}
		return new String(chars);
	}

	public static byte[] fromHex(String hexString) {

		if(hexString == null){
			return null;
		}else if(hexString.length() < 2){
			return null;
		}

		// Each pair is parsed as base-16 and narrowed, e.g. "ff" gives 255 and then byte -1; a
		// non-hex pair throws NumberFormatException.
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
					16).byteValue();
		return result;
	}

	private static String padToBlock(String s) {

		int blockSize = 16;
		String str = s;

		// the cipher gets the text's bytes, so the padding counts bytes, not characters
		int remainder = str.getBytes().length % blockSize;
		// For example, 5 bytes leave remainder 5, so 11 zeros are added; text already 16 bytes
		// long gets a whole extra block of 16.
		int letToAdd = blockSize - remainder;

		for (int i = 0; i < letToAdd; i++) {
			// Each char 0 encodes as one zero byte in a charset such as UTF-8, so the byte count
			// reaches the block multiple.
			str += (char) 0;
		}

		return str;
	}
}
