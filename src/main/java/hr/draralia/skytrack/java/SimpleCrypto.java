package hr.draralia.skytrack.java;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) under a key made from a text by SHA-256. The random IV goes before the
 * cipher text, and both are written as hexadecimal digits, so one value fits on one protocol line.
 * The calls without a key use the key that the client and the tracking server share.
 */
public class SimpleCrypto {
	private static final String PROTOCOL_KEY = "SkyTrack protocol";

	public static String encrypt(String cleartext) throws Exception {
		return encrypt(PROTOCOL_KEY, cleartext);
	}

	public static String encrypt(String key, String cleartext) throws Exception {
		return encrypt(key, cleartext.getBytes("UTF-8"));
	}

	public static String encrypt(byte[] clear) throws Exception {
		return encrypt(PROTOCOL_KEY, clear);
	}

	private static String encrypt(String key, byte[] clear) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(clear);
		return toHex(iv) + toHex(encrypted);
	}

	public static String decrypt(String encrypted) throws Exception {
		return decrypt(PROTOCOL_KEY, encrypted);
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		return new String(decryptToByte(key, encrypted), "UTF-8");
	}

	public static byte[] decryptToByte(String encrypted) throws Exception {
		return decryptToByte(PROTOCOL_KEY, encrypted);
	}

	private static byte[] decryptToByte(String key, String encrypted) throws Exception {
		byte[] all = fromHex(encrypted);
		byte[] iv = new byte[16];
		System.arraycopy(all, 0, iv, 0, 16);
		return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(all, 16, all.length - 16);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			result.append(String.format("%02x", buf[i] & 0xff));
		}
		return result.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
