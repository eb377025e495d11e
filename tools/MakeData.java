/*
 * Writes the game's data files into src/main/resources in the formats FlightCanvas, SpriteData
 * and ImageSet read: the character table and three fonts (fn0..fn6), the sprite chunks (ld0, mg0,
 * s0, r0..r37) described in tools/sprites.txt, the language index I and one text pack PACK<n> per
 * language from tools/texts.txt, and short MIDI sounds a<id>. All art is plain placeholder: each
 * sprite image is one colour, and each glyph, like each digit of the digit sprite, is its
 * character drawn from the JDK's monospaced font. Run from the project root with
 * "java tools/MakeData.java"; an argument names another output directory.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class MakeData {
    /**
     * Number of text pages, as FlightCanvas.initPages allocates them.
     */
    static final int PAGE_COUNT = 228;
    /**
     * Chunk tables, copied from FlightCanvas: entry e of a family lies in chunk i when table[i] <=
     * e < table[i + 1], and the chunk is the file prefix + i.
     */
    static final int[] FN_CHUNKS = {0, 1, 2, 3, 4, 5, 6, 7};
    static final int[] LD_CHUNKS = {0, 2};
    static final int[] MG_CHUNKS = {0, 6};
    static final int[] S_CHUNKS = {0, 2};
    static final int[] R_CHUNKS = {0, 7, 10, 13, 16, 18, 20, 22, 24, 26, 29, 34, 37, 39, 42, 46, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 61, 64, 68, 70, 74, 75, 76, 78, 79, 80, 81, 84, 86};
    /**
     * Sound ids the game plays (low nine bits of 32768, 8193 and 8194).
     */
    static final int[] SOUNDS = {0, 1, 2};
    /**
     * Per font: height, ascent, space width, spacing, glyph cell width, cell height and baseline
     * offset (cell top = baseline - offset).
     */
    static final int[][] FONTS = {{12, 9, 4, 1, 6, 10, 8}, {10, 8, 3, 1, 5, 8, 7}, {14, 11, 5, 1, 8, 12, 10}};
    /**
     * Font image palettes: frame 0 light text, frame 1 dark text (setFont's high byte).
     */
    static final int[][] FONT_PALETTES = {{0, 0xFFFFFF}, {0, 0x101030}};
    /**
     * Largest region cut from a sprite image; bigger frames are tiled from it.
     */
    static final int TILE = 32;
    /**
     * Steps in every sprite group: aircraft play one step per direction, 16 in all.
     */
    static final int STEPS = 16;

    static char[] chars;
    static Path out;
    static Map<String, Map<Integer, byte[]>> entries = new HashMap<String, Map<Integer, byte[]>>();

    public static void main(String[] args) throws IOException {
        out = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(out);
        chars = charTable();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        be16(table, chars.length);
        for (int i = 0; i < chars.length; i++) {
            be16(table, chars[i]);
        }
        entry("fn", 0, table.toByteArray());
        for (int f = 0; f < FONTS.length; f++) {
            font(f);
        }
        for (String line : Files.readAllLines(Paths.get("tools/sprites.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                sprite(line.trim().split("\\s+"));
            }
        }
        writeChunks("fn", FN_CHUNKS);
        writeChunks("ld", LD_CHUNKS);
        writeChunks("mg", MG_CHUNKS);
        writeChunks("s", S_CHUNKS);
        writeChunks("r", R_CHUNKS);
        texts(Paths.get("tools/texts.txt"));
        for (int i = 0; i < SOUNDS.length; i++) {
            write("a" + SOUNDS[i], midi(SOUNDS[i]));
        }
    }

    /**
     * Glyph order: index 0 is the space (the soft line break), 1 a no-break space, then printable
     * ASCII and the Latin-1 letters and signs the language names need.
     */
    static char[] charTable() {
        StringBuilder sb = new StringBuilder(" \u00a0");
        for (char c = '!'; c <= '~'; c++) {
            sb.append(c);
        }
        sb.append("\u00a1\u00a9\u00ab\u00b0\u00bb\u00bf");
        for (char c = '\u00c0'; c <= '\u00ff'; c++) {
            if (c != '\u00d7' && c != '\u00f7') {
                sb.append(c);
            }
        }
        return sb.toString().toCharArray();
    }

    /**
     * Font header entry 1 + 2f (plain form: height, ascent, space width, spacing, glyph count,
     * one closing 16-bit value, then 7 bytes per glyph) and its image entry 2 + 2f, one cell per
     * glyph in rows of 32.
     */
    static void font(int f) {
        int[] m = FONTS[f];
        int cw = m[4];
        int ch = m[5];
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(m[0]);
        h.write(m[1]);
        h.write(m[2]);
        h.write(m[3]);
        be16(h, chars.length);
        be16(h, 0);
        int cols = 32;
        int rows = (chars.length + cols - 1) / cols;
        int w = cols * cw;
        int ih = rows * ch;
        byte[] pixels = glyphs(chars, cw, ch, cols, w, ih);
        for (int i = 0; i < chars.length; i++) {
            int sx = i % cols * cw;
            int sy = i / cols * ch;
            be16(h, i);
            h.write(cw);
            h.write(ch);
            h.write(sx);
            h.write(sy);
            h.write(m[6]);
        }
        entry("fn", 1 + 2 * f, h.toByteArray());
        entry("fn", 2 + 2 * f, imageSet(w, ih, pixels, FONT_PALETTES, false));
    }

    /**
     * A w by h image of palette indices, 1 where a character is drawn: character i of text in
     * cell i of rows of cols cells, from the JDK's monospaced font one pixel smaller than the
     * cell, its baseline the font's whole descent above the cell bottom so that descenders show.
     */
    static byte[] glyphs(char[] text, int cw, int ch, int cols, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, ch - 1);
        int baseline = ch - (int)font.getLineMetrics("g", g.getFontRenderContext()).getDescent();
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 0; i < text.length; i++) {
            int sx = i % cols * cw;
            int sy = i / cols * ch;
            g.setClip(sx, sy, cw, ch);
            g.drawString(String.valueOf(text[i]), sx, sy + baseline);
        }
        g.dispose();
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = (byte)((image.getRGB(x, y) & 0xFFFFFF) != 0 ? 1 : 0);
            }
        }
        return pixels;
    }

    /**
     * One line of sprites.txt: a definition entry in SpriteData.load form and a one-colour image
     * entry in ImageSet.load form. With "text=<characters>", frame i shows character i in a cell
     * of its own and every later frame one blank cell.
     */
    static void sprite(String[] t) {
        int count = Integer.parseInt(t[4]);
        int groups = Integer.parseInt(t[5]);
        int[][] frames = new int[count][];
        String text = "";
        for (int i = 0; i < count; i++) {
            frames[i] = frameSpec(t[6]);
        }
        for (int k = 7; k < t.length; k++) {
            if (t[k].startsWith("text=")) {
                text = t[k].substring(5);
                continue;
            }
            String[] p = t[k].split("=");
            String[] range = p[0].split("-");
            int to = Integer.parseInt(range[range.length - 1]);
            for (int i = Integer.parseInt(range[0]); i <= to; i++) {
                frames[i] = frameSpec(p[1]);
            }
        }
        // Every frame is tiled from regions at the image origin, one region per tile size; a text
        // frame is one region at its cell.
        List<int[]> regions = new ArrayList<int[]>();
        List<List<int[]>> parts = new ArrayList<List<int[]>>();
        int iw = 1;
        int ih = 1;
        for (int i = 0; i < count; i++) {
            List<int[]> list = new ArrayList<int[]>();
            for (int y = 0; y < frames[i][1]; y += TILE) {
                for (int x = 0; x < frames[i][0]; x += TILE) {
                    int rw = Math.min(TILE, frames[i][0] - x);
                    int rh = Math.min(TILE, frames[i][1] - y);
                    int rx = text.length() > 0 ? Math.min(i, text.length()) * rw : 0;
                    int r = 0;
                    while (r < regions.size() && (regions.get(r)[0] != rw || regions.get(r)[1] != rh || regions.get(r)[2] != rx)) {
                        r++;
                    }
                    if (r == regions.size()) {
                        regions.add(new int[]{rw, rh, rx});
                    }
                    list.add(new int[]{r, x, y});
                    iw = Math.max(iw, rx + rw);
                    ih = Math.max(ih, rh);
                }
            }
            parts.add(list);
        }
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        // 16-bit frame sizes (128 | 1024 | 2048), frame origins (4096 | 8192) and part offsets
        // (16384 | 32768); 8-bit region, frame and group counts; no flip bytes, group offsets or
        // sequences.
        le16(d, 128 | 1024 | 2048 | 4096 | 8192 | 16384 | 32768);
        d.write(regions.size());
        for (int r = 0; r < regions.size(); r++) {
            d.write(regions.get(r)[2]);
        }
        for (int r = 0; r < regions.size(); r++) {
            d.write(0);
        }
        for (int k = 0; k < 2; k++) {
            for (int r = 0; r < regions.size(); r++) {
                d.write(regions.get(r)[k]);
            }
        }
        d.write(count);
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < count; i++) {
                le16(d, frames[i][k]);
            }
        }
        for (int i = 0; i < count; i++) {
            d.write(parts.get(i).size());
        }
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < count; i++) {
                for (int[] part : parts.get(i)) {
                    le16(d, part[k]);
                }
            }
        }
        d.write(groups);
        for (int g = 0; g < groups; g++) {
            d.write(STEPS);
        }
        for (int g = 0; g < groups; g++) {
            for (int s = 0; s < STEPS; s++) {
                d.write((g + s) % count);
            }
        }
        for (int g = 0; g < groups * STEPS; g++) {
            d.write(3);
        }
        d.write(0);
        byte[] pixels = new byte[iw * ih];
        if (text.length() > 0) {
            pixels = glyphs(text.toCharArray(), frames[0][0], frames[0][1], text.length() + 1, iw, ih);
        } else {
            Arrays.fill(pixels, (byte)1);
        }
        int[][] palette = {{0, Integer.parseInt(t[3], 16)}};
        entry(t[0], Integer.parseInt(t[1]), d.toByteArray());
        entry(t[0], Integer.parseInt(t[2]), imageSet(iw, ih, pixels, palette, true));
    }

    /**
     * "WxH" or "WxH@X,Y" as {width, height, origin x, origin y}.
     */
    static int[] frameSpec(String s) {
        String[] p = s.split("@");
        String[] size = p[0].split("x");
        String[] origin = p.length > 1 ? p[1].split(",") : new String[]{"0", "0"};
        return new int[]{Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(origin[0]), Integer.parseInt(origin[1])};
    }

    /**
     * ImageSet.load record: a header byte (frame count, 0x80 for a mirrored copy), the PNG length
     * (LE32), the patch length (LE16), the PNG of frame 0, then for each further frame its PLTE
     * chunk, which load patches in at offset 33, and for mirrored sets the offset of the first
     * pixel row and the last 8 bytes of the IDAT (Adler-32 and CRC) of the row-reversed PNG.
     * Mirroring reverses stored bytes, so mirrored images use one uncompressed deflate block.
     */
    static byte[] imageSet(int w, int h, byte[] pixels, int[][] palettes, boolean mirrored) {
        byte[] png = png(w, h, pixels, palettes[0], mirrored);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(palettes.length | (mirrored ? 0x80 : 0));
        le32(o, png.length);
        le16(o, 12 + 3 * palettes[0].length);
        o.write(png, 0, png.length);
        for (int k = 1; k < palettes.length; k++) {
            byte[] plte = chunk("PLTE", rgb(palettes[k]));
            o.write(plte, 0, plte.length);
        }
        if (mirrored) {
            byte[] flipped = new byte[pixels.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    flipped[y * w + x] = pixels[y * w + w - 1 - x];
                }
            }
            byte[] fpng = png(w, h, flipped, palettes[0], true);
            // IHDR ends at 33, then PLTE, tRNS (13 bytes) and the IDAT header: 8 bytes, 2 zlib
            // bytes and the 5-byte stored block header come before row 0's filter byte.
            le16(o, 33 + 12 + 3 * palettes[0].length + 13 + 8 + 2 + 5);
            o.write(fpng, fpng.length - 20, 8);
        }
        return o.toByteArray();
    }

    /**
     * An 8-bit indexed PNG whose palette index 0 is transparent.
     */
    static byte[] png(int w, int h, byte[] pixels, int[] palette, boolean stored) {
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        if (stored) {
            if (raw.length > 65535) {
                throw new IllegalArgumentException("mirrored image too large");
            }
            z.write(0x78);
            z.write(0x01);
            z.write(1);
            le16(z, raw.length);
            le16(z, ~raw.length & 0xFFFF);
            z.write(raw, 0, raw.length);
            Adler32 adler = new Adler32();
            adler.update(raw);
            be32(z, (int)adler.getValue());
        } else {
            Deflater deflater = new Deflater(9);
            deflater.setInput(raw);
            deflater.finish();
            byte[] buf = new byte[raw.length + 64];
            z.write(buf, 0, deflater.deflate(buf));
            deflater.end();
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be32(ihdr, w);
        be32(ihdr, h);
        ihdr.write(8);
        ihdr.write(3);
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[][] parts = {{(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10}, chunk("IHDR", ihdr.toByteArray()), chunk("PLTE", rgb(palette)),
                chunk("tRNS", new byte[]{0}), chunk("IDAT", z.toByteArray()), chunk("IEND", new byte[0])};
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    static byte[] rgb(int[] palette) {
        byte[] b = new byte[3 * palette.length];
        for (int i = 0; i < palette.length; i++) {
            b[3 * i] = (byte)(palette[i] >> 16);
            b[3 * i + 1] = (byte)(palette[i] >> 8);
            b[3 * i + 2] = (byte)palette[i];
        }
        return b;
    }

    static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        be32(o, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t, 0, 4);
        o.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        be32(o, (int)crc.getValue());
        return o.toByteArray();
    }

    /**
     * Resource I and PACK0..PACKn: I holds a count, the highest id, then id byte and UTF name per
     * language; each pack holds one 16-bit pack offset (0), the first page and page count, then
     * every page as a counted array of big-endian glyph indices.
     */
    static void texts(Path file) throws IOException {
        String[] pages = new String[PAGE_COUNT];
        TreeMap<Integer, String> languages = new TreeMap<Integer, String>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] p = line.split(" ", 2);
            if (p[0].equals("lang")) {
                String[] q = p[1].split(" ", 2);
                languages.put(Integer.valueOf(q[0]), q[1]);
            } else {
                pages[Integer.parseInt(p[0])] = p.length > 1 ? p[1].replace("\\n", "\n") : "";
            }
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream di = new DataOutputStream(index);
        di.writeByte(languages.size());
        di.writeByte(languages.lastKey());
        for (Map.Entry<Integer, String> e : languages.entrySet()) {
            di.writeByte(e.getKey());
            di.writeUTF(e.getValue());
        }
        write("I", index.toByteArray());
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream dp = new DataOutputStream(pack);
        dp.writeShort(0);
        dp.writeShort(0);
        dp.writeShort(PAGE_COUNT);
        for (int i = 0; i < PAGE_COUNT; i++) {
            short[] text = encode(pages[i] != null ? pages[i] : "Page " + i);
            dp.writeShort(text.length);
            for (short s : text) {
                dp.writeShort(s);
            }
        }
        for (Integer id : languages.keySet()) {
            write("PACK" + id, pack.toByteArray());
        }
    }

    /**
     * Glyph indices as FlightCanvas.encodeText makes them, a newline as 0xFFFE, and "{n}" as the
     * insert mark 0xFFFF followed by insert id n.
     */
    static short[] encode(String s) {
        List<Short> list = new ArrayList<Short>();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int end = s.indexOf('}', i);
            if (c == '{' && end > i) {
                list.add((short)-1);
                list.add(Short.valueOf(s.substring(i + 1, end)));
                i = end;
            } else if (c == '\n') {
                list.add((short)-2);
            } else {
                int j = new String(chars).indexOf(c);
                if (j < 0) {
                    throw new IllegalArgumentException("no glyph for " + c);
                }
                list.add((short)j);
            }
        }
        short[] a = new short[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    /**
     * A format 0 MIDI file: one track with a program change, one note and the end of track.
     */
    static byte[] midi(int id) {
        int note = 60 + 4 * id;
        byte[] track = {0, (byte)0xC0, 0, 0, (byte)0x90, (byte)note, 100, 0x60, (byte)0x80, (byte)note, 64, 0, (byte)0xFF, 0x2F, 0};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'};
        o.write(head, 0, head.length);
        be32(o, track.length);
        o.write(track, 0, track.length);
        return o.toByteArray();
    }

    static void entry(String family, int index, byte[] data) {
        if (!entries.containsKey(family)) {
            entries.put(family, new TreeMap<Integer, byte[]>());
        }
        entries.get(family).put(index, data);
    }

    /**
     * Writes each chunk of a family: one little-endian size per entry, then the entries in order.
     */
    static void writeChunks(String family, int[] table) throws IOException {
        Map<Integer, byte[]> map = entries.get(family);
        for (int c = 0; c < table.length - 1; c++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int e = table[c]; e < table[c + 1]; e++) {
                if (!map.containsKey(e)) {
                    throw new IllegalStateException("missing entry " + family + " " + e);
                }
                le32(o, map.get(e).length);
            }
            for (int e = table[c]; e < table[c + 1]; e++) {
                o.write(map.get(e), 0, map.get(e).length);
            }
            write(family + c, o.toByteArray());
        }
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    static void le16(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }

    static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v);
        le16(o, v >> 16);
    }

    static void be16(ByteArrayOutputStream o, int v) {
        o.write(v >> 8);
        o.write(v);
    }

    static void be32(ByteArrayOutputStream o, int v) {
        be16(o, v >> 16);
        be16(o, v);
    }
}
