/*
 * Computes a file's MD5 digest by feeding it to MessageDigest in 8192-byte reads, then returns it
 * as lower-case hex through SimpleCrypto.toHex.
 */
package hr.draralia.skytrack.java.maintenance;

import hr.draralia.skytrack.java.SimpleCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Checksum {

	/**
	 * The file's MD5 digest in lower-case hexadecimal digits.
	 */
	public static String getMD5Checksum(File file) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				md5.update(buffer, 0, n);
			}
		} finally {
			// Closed in finally, so a read that throws still releases the file.
			in.close();
		}
		return SimpleCrypto.toHex(md5.digest());
	}
}
