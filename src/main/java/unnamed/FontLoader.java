/*
 * Reads a glyph table from the /font.dat resource once into a char-keyed Hashtable so getGlyph can
 * look up each character's short array. Until load has run, and for any character absent from the
 * file, getGlyph returns null.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class FontLoader {
   private static short[][] glyphs;
   private static Hashtable glyphMap = new Hashtable();
   private static boolean loaded = false;
   private static Class resourceClass;
   static int fontSize = 12;
   private static long loadTimeNs = 0L;

   public static void load() {
      // The flag is set before reading, so a failed or partial read is never retried by a later
      // call.
      if (!loaded) {
         loaded = true;
         // Holds the start time here, and is overwritten at the end with the elapsed milliseconds.
         loadTimeNs = System.currentTimeMillis();
         Class cls;
         if ((cls = resourceClass) == null) {
            try {
               cls = Class.forName("unnamed.FontLoader");
            } catch (ClassNotFoundException e) {
               throw new NoClassDefFoundError(e.getMessage());
            }

            resourceClass = cls;
         }

         DataInputStream in = new DataInputStream(cls.getResourceAsStream("/font.dat"));
         System.out.println("FontSource.load() :: ");

         try {
            // Layout: glyph count, glyph length, then for each glyph an int character code
            // followed by that many shorts. An empty resource leaves the table empty.
            if (in.available() > 0) {
               int glyphCount = in.readInt();
               int glyphSize = in.readInt();
               glyphs = new short[glyphCount][];

               for (int i = 0; i < glyphCount; ++i) {
                  int code = in.readInt();

                  glyphs[i] = new short[glyphSize];
                  for (int j = 0; j < glyphSize; ++j) {
                     glyphs[i][j] = in.readShort();
                  }

                  // The code is cast to char, so only its low 16 bits form the key. A repeated
                  // code replaces the earlier entry.
                  glyphMap.put(new Character((char)code), glyphs[i]);
               }
            }

            in.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         loadTimeNs = System.currentTimeMillis() - loadTimeNs;
         System.out.println(new StringBuffer().append("FontSource.load() :: nano time(").append(loadTimeNs).append(")").toString());
      }

   }

   public static short[] getGlyph(char ch) {
      return (short[])glyphMap.get(new Character(ch));
   }
}
