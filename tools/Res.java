/*
 * Writes generated game resources beneath a root directory: ARGB images of flat-colour frames with
 * optional centred labels, saved as PNG; short single-track MIDI tunes; and a compact image format
 * made by re-encoding an image as an indexed PNG and keeping only selected chunks. Data and Table
 * build big-endian binary records in memory; Table prefixes each body with its id and byte length,
 * and the whole file with a record count. Every output path goes through file, which resolves it
 * against root and creates parent directories, so root has to be set before anything is written.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** Helpers that write the game's resources: plain PNGs, compact indexed images and big-endian data files. */
class Res {
    /**
     * Base directory that every output path is resolved against.
     */
    static File root;

    /** An image of frames laid out in a grid, each frame a flat colour (0 = transparent). */
    static BufferedImage frames(int frameWidth, int frameHeight, int cols, int[] colors) {
        // Ceiling division: 5 colours in 2 columns gives (5 + 1) / 2 = 3 rows, with the last row
        // holding one frame and a transparent gap.
        int rows = (colors.length + cols - 1) / cols;
        BufferedImage image = new BufferedImage(frameWidth * cols, frameHeight * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colors.length; i++) {
            // A zero colour is skipped, so that frame keeps the new ARGB image's all-zero, fully
            // transparent pixels.
            if (colors[i] != 0) {
                g.setColor(new Color(colors[i], true));
                // Frame i lands in column i % cols and row i / cols; for example, i = 3 with cols
                // = 2 starts at (frameWidth, frameHeight).
                g.fillRect(i % cols * frameWidth, i / cols * frameHeight, frameWidth, frameHeight);
            }
        }
        g.dispose();
        return image;
    }

    static BufferedImage flat(int width, int height, int argb) {
        return frames(width, height, 1, new int[] { argb });
    }

    /** Writes a line of text centred in a box of the image, so that a placeholder can be read. */
    static void label(BufferedImage image, String text, int x, int y, int width, int height, int argb) {
        Graphics2D g = image.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        g.setColor(new Color(argb, true));
        FontMetrics m = g.getFontMetrics();
        // The text is centred horizontally by its measured width, and the baseline sits at y +
        // (height + ascent - descent) / 2; with height 12, ascent 12 and descent 3 that is y + 10,
        // which centres the glyphs vertically.
        g.drawString(text, x + (width - m.stringWidth(text)) / 2, y + (height + m.getAscent() - m.getDescent()) / 2);
        g.dispose();
    }

    static File file(String path) {
        File f = new File(root, path);
        // Creates any missing parent directories before the caller opens the file.
        f.getParentFile().mkdirs();
        return f;
    }

    static void png(String path, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", file(path));
    }

    /** A short MIDI file: the notes in turn on one instrument, each lasting the given ticks (24 a beat). */
    static void midi(String path, int program, int ticks, int... notes) throws IOException {
        try {
            // At 24 ticks per beat, ticks = 12 makes each note half a beat long.
            Sequence sequence = new Sequence(Sequence.PPQ, 24);
            Track track = sequence.createTrack();
            // The program change at tick 0 on channel 0 selects the instrument before the first
            // note sounds.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
            long tick = 0;
            for (int note : notes) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), tick));
                tick += ticks;
                // Each note ends on the tick where the next one starts, so the notes play back to
                // back without overlapping.
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick));
            }
            // Type 0 is the single-track MIDI file format, which matches the one track built
            // above.
            MidiSystem.write(sequence, 0, file(path));
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
    }

    /** The compact image ImageLoader.readImage reads: an indexed PNG's IHDR, PLTE, tRNS and IDAT chunks. */
    static void compact(String path, BufferedImage image) throws IOException {
        List<Integer> palette = new ArrayList<Integer>();
        int w = image.getWidth();
        int h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                // Every fully transparent pixel collapses to 0, so all of them share one palette
                // entry whatever their colour bits.
                if (argb >>> 24 == 0) {
                    argb = 0;
                }
                // Palette indices follow first-seen order in a row-by-row scan.
                if (!palette.contains(argb)) {
                    palette.add(argb);
                }
            }
        }
        if (palette.size() < 2) {
            // An image with a single colour gets a second entry that differs only in its lowest
            // bit, so the palette always has at least two entries.
            palette.add(palette.get(0) ^ 1);
        }
        int n = palette.size();
        byte[] r = new byte[n], gr = new byte[n], b = new byte[n], a = new byte[n];
        for (int i = 0; i < n; i++) {
            int c = palette.get(i);
            // Each ARGB value is split into the four component arrays that IndexColorModel takes;
            // the byte casts keep only the low 8 bits.
            a[i] = (byte) (c >>> 24);
            r[i] = (byte) (c >> 16);
            gr[i] = (byte) (c >> 8);
            b[i] = (byte) c;
        }
        BufferedImage indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, n, r, gr, b, a));
        WritableRaster raster = indexed.getRaster();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                // Applies the same transparent-to-0 rule as the scan, so indexOf always finds an
                // entry.
                raster.setSample(x, y, 0, palette.indexOf(argb >>> 24 == 0 ? 0 : argb));
            }
        }
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        ImageIO.write(indexed, "png", pngBytes);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(pngBytes.toByteArray()));
        // Skips the 8-byte PNG signature so that reading starts at the first chunk.
        in.skipBytes(8);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DataOutputStream idatOut = new DataOutputStream(idat);
        int idatCount = 0;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file(path)));
        byte[] plte = null, trns = null;
        int plteCrc = 0, trnsCrc = 0;
        // A chunk is its length, a 4-byte type, its data and a CRC; the loop stops at IEND, and
        // chunk types not named here are read and dropped.
        while (true) {
            int length = in.readInt();
            byte[] type = new byte[4];
            in.readFully(type);
            byte[] data = new byte[length];
            in.readFully(data);
            int crc = in.readInt();
            String t = new String(type, "ISO-8859-1");
            if (t.equals("IHDR")) {
                // Byte 9 of the IHDR data is the colour type, and 3 means palette-indexed.
                if (data[9] != 3) {
                    throw new IOException(path + ": not an indexed PNG");
                }
                // Only width, height and bit depth (4 + 4 + 1 bytes) are kept; the CRC that
                // follows is the one read for the full header.
                out.write(data, 0, 9);
                out.writeInt(crc);
            } else if (t.equals("PLTE")) {
                plte = data;
                plteCrc = crc;
            } else if (t.equals("tRNS")) {
                trns = data;
                trnsCrc = crc;
            } else if (t.equals("IDAT")) {
                // IDAT chunks are buffered whole, so their count can be written ahead of them.
                idatOut.writeInt(length);
                idatOut.write(data);
                idatOut.writeInt(crc);
                idatCount++;
            } else if (t.equals("IEND")) {
                break;
            }
        }
        // The output order is fixed whatever order the PNG had: the IHDR part, PLTE, tRNS, the
        // IDAT count, then the IDAT chunks.
        writeChunk(out, plte, plteCrc);
        writeChunk(out, trns, trnsCrc);
        out.writeInt(idatCount);
        out.write(idat.toByteArray());
        out.close();
    }

    private static void writeChunk(DataOutputStream out, byte[] data, int crc) throws IOException {
        // A boolean presence flag comes first, so a chunk that never appeared is written as a
        // single false.
        out.writeBoolean(data != null);
        if (data != null) {
            out.writeInt(data.length);
            out.write(data);
            out.writeInt(crc);
        }
    }

    /** A record body or a whole data file, written the way the loaders read it. */
    static class Data extends DataOutputStream {
        Data() {
            // bytes() depends on this in-memory buffer being the stream underneath.
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) this.out).toByteArray();
        }

        /** ReaderBase.readString: an int length, then UTF-8 bytes. */
        Data str(String s) throws IOException {
            // The length counts UTF-8 bytes, not characters, so "é" is written as length 2
            // followed by two bytes.
            byte[] b = s.getBytes("UTF-8");
            writeInt(b.length);
            write(b);
            return this;
        }

        Data ints(int... values) throws IOException {
            for (int v : values) {
                writeInt(v);
            }
            return this;
        }

        /** An int count, then the values. */
        Data array(int... values) throws IOException {
            // For example, array(7, 9) writes 2, 7 and 9 as three big-endian ints.
            writeInt(values.length);
            return ints(values);
        }

        Data bools(boolean... values) throws IOException {
            for (boolean v : values) {
                writeBoolean(v);
            }
            return this;
        }

        void save(String path) throws IOException {
            FileOutputStream f = new FileOutputStream(file(path));
            f.write(bytes());
            f.close();
        }
    }

    /** A table: an int count, then per record an int id, an int size and the body. */
    static class Table {
        private final Data data = new Data();
        private int count;

        Table add(int id, Data body) throws IOException {
            // The body's bytes are taken now, so anything written to it after add is not included;
            // the stored size lets a reader step over a record.
            byte[] b = body.bytes();
            data.writeInt(id);
            data.writeInt(b.length);
            data.write(b);
            count++;
            return this;
        }

        void save(String path) throws IOException {
            Data file = new Data();
            // The count is known only once every record has been added, so the file is assembled
            // here into a fresh buffer with the count first.
            file.writeInt(count);
            file.write(data.bytes());
            file.save(path);
        }
    }
}
