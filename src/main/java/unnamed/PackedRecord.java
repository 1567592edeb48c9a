/*
 * Holds one record of a name, six ints and a description, and packs it into a byte array for
 * saving. toBytes writes the fields through a DataOutputStream in declaration order: a
 * modified-UTF string with its two-byte length prefix, six four-byte big-endian ints, then the
 * second string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class PackedRecord {
	String name;
	int id;
	int maxValue;
	int minValue;
	int cost;
	int power;
	int range;
	String description;

	// strings empty, not null: MainCanvas.loadSettings copies them to the game state even when the read fails, and toBytes (writeUTF) later saves them
	public PackedRecord() { this.name = ""; this.description = ""; }

	public PackedRecord(final String name, final int id, final int maxValue, final int minValue, final int cost, final int power, final int range, final String description) {
		this.name = name;
		this.id = id;
		this.maxValue = maxValue;
		this.minValue = minValue;
		this.cost = cost;
		this.power = power;
		this.range = range;
		this.description = description;
	}

	/**
	 * Any exception, such as a null string or one whose encoding exceeds 65535 bytes in writeUTF,
	 * is printed and leaves the result null.
	 */
	public final byte[] toBytes() {
		byte[] result = null;	
		try {
  			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
  			final DataOutputStream dos = new DataOutputStream(baos);
  			dos.writeUTF(name);
  			dos.writeInt(id);
  			dos.writeInt(maxValue);
  			dos.writeInt(minValue);
  			dos.writeInt(cost);
  			dos.writeInt(power);
  			dos.writeInt(range);
			dos.writeUTF(description);
  			result = baos.toByteArray();
  			dos.close();
  			baos.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
