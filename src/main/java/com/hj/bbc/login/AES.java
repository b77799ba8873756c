/*
 * Encrypts text with AES in ECB mode with PKCS5 padding and renders the ciphertext as lowercase
 * hex, and reverses that. Both directions build a Cipher through getCipher, using the UTF-8 bytes
 * of the key as the raw AES key.
 */
package com.hj.bbc.login;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES(ECB, PKCS5Padding)加解密, 密文以十六进制字符串表示; key 为 16 个字符
 */
public class AES {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encryptHexStr(String text, String key) throws Exception {
		// Padding rounds the length up to the next full 16-byte block, so 16 bytes of text become
		// 32 bytes of ciphertext, or 64 hex characters.
		byte[] data = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String decryptHexStr(String hex, String key) throws Exception {
		// Each pair of hex digits makes one byte. With an odd length, the last character is
		// dropped.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(data), "UTF-8");
	}

	private static Cipher getCipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The key's UTF-8 byte length has to be a valid AES key size (16, 24 or 32), or init
		// throws.
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher;
	}
}
