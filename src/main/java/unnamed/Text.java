/*
 * Reads the resource word.txt once into the static texts array, splitting it on CRLF line breaks.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class Text {
	public static String[] texts;
	private static boolean loaded = false;
	private static long startTime = 0;
	
	public static void load(){
		if(loaded) return ;
		loaded = true;		
		startTime = System.currentTimeMillis();
		
		String filename = "word.txt";

		DataInputStream dis = ImageLoader.openResourceStream(filename);
		Vector v = new Vector();
		try {
			StringBuffer sb = new StringBuffer();
			byte[] buf = new byte[1024];
			int offset, len, kept = 0;
			while(dis.available() > 0){
				len = kept + dis.read(buf, kept, buf.length - kept);
				// hold back the bytes of a UTF-8 character cut at the chunk's end; they lead the next chunk
				for(kept = 0; kept < 3 && kept < len - 1 && (buf[len - 1 - kept] & 0xC0) == 0x80; kept++);
				// Example: a chunk ending E4 B8 counts one continuation byte and finds lead E4,
				// which needs two, so kept becomes 2. Those bytes move to the front, and the next
				// read starts after them. A complete E4 B8 AD or a plain ASCII ending gives kept
				// 0.
				int lead = buf[len - 1 - kept] & 0xFF;
				kept = (lead >= 0xC0 && kept < (lead >= 0xF0 ? 3 : lead >= 0xE0 ? 2 : 1)) ? kept + 1 : 0;
				len -= kept;
				if(len < buf.length) {
					offset = 0;
					byte[] tmp = new byte[len];
					System.arraycopy(buf, offset, tmp, 0, len);
					sb.append(new String(tmp, "UTF-8"));
				} else {
					sb.append(new String(buf, "UTF-8"));
				}
				System.arraycopy(buf, len, buf, 0, kept);
				// Each complete CRLF-terminated line leaves the buffer; text after the last CRLF
				// waits for the next chunk or becomes the final line.
				offset = sb.toString().indexOf("\r\n");
				for(; offset >= 0;){
					v.addElement(sb.toString().substring(0, offset));
					sb = new StringBuffer(sb.toString().substring(offset+2));
					offset = sb.toString().indexOf("\r\n");				
				}
			}
			if(sb.length() > 0) v.addElement(sb.toString());
			dis.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer("initText(").append(filename).append(") :: ").append(e).toString());
			e.printStackTrace();
		}

		// Lines go in from index 1, so texts[0] stays null and line n of the file is texts[n].
		texts = new String[v.size() + 1];
		
		for(int j=0; j<v.size(); j++){
			texts[j+1] = (String)v.elementAt(j);
			texts[j+1] = ImageLoader.replaceDelimiter(texts[j+1], "\\n", '\n');
		}
		startTime = System.currentTimeMillis() - startTime;
		System.out.println(new StringBuffer("Text.load() :: nano time = ").append(startTime).toString());
	}
}
