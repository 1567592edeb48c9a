/*
 * Reads strings stored as a big-endian int byte count followed by that many bytes, decoded as
 * UTF-8.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ReaderBase {
	public static boolean verbose = false;

	public static String readString(DataInputStream dis) {
		return readEncodedString(dis, "UTF-8");
	}

	private static String readEncodedString(DataInputStream dis, String charset) {
		// Any IOException returns the empty string instead.
		String s = "";
		try {
			byte[] buf = new byte[dis.readInt()];
			dis.readFully(buf);
			s = new String(buf, charset);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
}
