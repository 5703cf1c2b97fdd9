/*
 * Provides static string helpers with no state: checks for empty strings and email syntax, and hex
 * formatting of an MD5 digest, an IPv4 address and an int.
 */
package com.ixvaren.android;

import android.util.Patterns;

import java.security.MessageDigest;

/**
 * String helpers: emptiness and e-mail checks, and the hex forms used by the TV login.
 */
public class Utils {

	/**
	 * @return true when the string is null or has no characters.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isValidEmail(String email) {
		// Pattern.matcher throws NullPointerException for null, and matches() requires the whole
		// string to fit, so callers pass a trimmed, non-null string.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * @return the MD5 of the string's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String stringToMD5Hex(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Encoding as UTF-8 makes the digest independent of the platform's default charset.
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask makes the byte unsigned and %02x pads it to two digits; for example, -1
				// gives "ff" and 5 gives "05".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			TLog.e("MD5 failed", e);
			// Returns null on any failure, so callers get null rather than an exception.
			return null;
		}
	}

	/**
	 * @return a dotted IPv4 address as 8 hex digits, two per octet in order, e.g. 192.168.1.5 gives
	 * "c0a80105".
	 */
	public static String ipToHex(String ip) {
		StringBuilder hex = new StringBuilder();
		for (String octet : ip.split("\\.")) {
			// A non-numeric octet throws NumberFormatException. An octet above 255 is not
			// rejected, so 256 adds the three digits "100".
			hex.append(intToHex(Integer.parseInt(octet), 2));
		}
		return hex.toString();
	}

	/**
	 * @return the value in lower-case hex, padded with zeros to the given number of digits.
	 */
	public static String intToHex(int value, int digits) {
		// The width is a minimum and never truncates. %x prints a negative int as its 32-bit two's
		// complement, so -1 gives "ffffffff".
		return String.format("%0" + digits + "x", value);
	}
}
