/*
 * Lazily loads Skill records from the classpath resource /d_sk.dat into a static Hashtable and
 * serves lookups by id. The first getById or getByKey call runs load, which reads a count and then
 * that many records, each decoded by readRecord and stored under its id's decimal string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class SkillTable extends ReaderBase {

	private static Hashtable entries;
	private static boolean loaded;
	private static long loadTime;
	private static Class loaderClass;

	static {
  entries = new Hashtable();
  loaded = false;
  loadTime = 0L;
	}

	private static Skill readRecord(DataInputStream d, int id) {
		Skill record = null;
		try {
			// Each int array is prefixed by its length: a length of 2 followed by 5 and 9 yields
			// {5, 9}.
			int[] a1 = new int[d.readInt()];
			for(int i = 0; i < a1.length; i++)
				a1[i] = d.readInt();
			int[] a2 = new int[d.readInt()];
			for(int i = 0; i < a2.length; i++)
				a2[i] = d.readInt();
			String s1 = readString(d);
			String s2 = readString(d);
			// Java evaluates arguments left to right, so the ints are read in the order of the
			// constructor's parameters.
			record = new Skill(id, s1, s2, d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), a1, a2);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return record;
	}
	
	public static void load() {
  if(loaded)
   return;
  // The flag is set before reading, so a failed or partial load is never retried.
  loaded = true;
  entries = new Hashtable();
  loadTime = System.currentTimeMillis();
  Class anchorClass;
  if((anchorClass = loaderClass) == null) {
   try {
    anchorClass = Class.forName("unnamed.SkillTable");
   } catch(ClassNotFoundException ex) {
    throw new NoClassDefFoundError(ex.getMessage());
   }
   loaderClass = anchorClass;
  }
   DataInputStream dis = new DataInputStream(anchorClass.getResourceAsStream("/d_sk.dat"));
  try {
  	if(dis.available()>0){
  		// record count, then per record: id, an ignored int, and the record body
  		for(int c=dis.readInt();c>0;c--){
  			int id = dis.readInt();
  			dis.readInt();
  			Skill info = readRecord(dis, id);
  			// Id 12 is stored under "12", the same key getById builds; a repeated id replaces the
  			// earlier record.
  			entries.put(id+"", info);
  		}
  	}	
  } catch(IOException e) {
    e.printStackTrace();
  } finally {
    try {
     dis.close();
    } catch(IOException e) {
     e.printStackTrace();
    }
  }
  // loadTime now holds the elapsed milliseconds of the load.
  loadTime = System.currentTimeMillis() - loadTime;
	}

	public static Skill getById(int id) {
		return getByKey(id+"");
	}

	public static Skill getByKey(String index) {
		if(!loaded){
			load();
		}
		return (Skill)entries.get(index);
	}
}
