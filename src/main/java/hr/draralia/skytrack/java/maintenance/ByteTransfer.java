package hr.draralia.skytrack.java.maintenance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One block on a socket: its length as a big-endian long, then its bytes. Exactly that many
 * bytes are read, so the lines that follow the block stay in the stream.
 */
public class ByteTransfer {
	private static final int CHUNK = 8192;

	public static void toStream(byte[] data, OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeLong(data.length);
		dos.write(data);
		dos.flush();
	}

	public static ByteBuffer toByteBuffer(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		byte[] data = new byte[(int) dis.readLong()];
		dis.readFully(data);
		return ByteBuffer.wrap(data);
	}

	/**
	 * Writes the block to the file, replacing it when overwrite is set and appending otherwise,
	 * and reports the share received so far, in percent, to the PercentObject's listeners.
	 */
	public static void toFile(InputStream in, File file, boolean overwrite, PercentObject po) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		long size = dis.readLong();
		OutputStream out = new FileOutputStream(file, !overwrite);
		try {
			byte[] buffer = new byte[CHUNK];
			long done = 0;
			while (done < size) {
				int n = dis.read(buffer, 0, (int) Math.min(CHUNK, size - done));
				if (n < 0) {
					throw new IOException("block ended after " + done + " of " + size + " bytes");
				}
				out.write(buffer, 0, n);
				done += n;
				po.notifyPercentChanged((int) (100 * done / size));
			}
		} finally {
			out.close();
		}
	}
}
