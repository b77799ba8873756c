/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex digits. Masking with
 * 0xff and using %02x keeps leading zeros, so a byte 0x0a gives "0a" and -1 gives "ff".
 */
package com.hj.bbc.login;

import java.security.MessageDigest;

public class MD5 {

	/** 字符串(UTF-8)的 MD5, 32 位小写十六进制 */
	public static String myMd5(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
