/*
 * Turns the text sources in the first directory into binary resources and files in the second.
 * main stores both paths in static fields that every step reads, then runs the steps in a fixed
 * order. lang must run before multi, because multi requires its named files to already exist in
 * the output directory. palettes must run before sprites, because sprites looks up names in the
 * shared palettes map. Shared helpers parse lines and numbers (lines, words, num, check), encode
 * tables (put, table, table2) and build indexed PNG bytes (chunk, plte, png), and writeRes
 * prepends the four-byte header.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.IntStream;
import java.util.zip.*;

/**
 * Resource build step: java src/build/Pack.java src/main/res target/classes
 *
 * Packs the readable sources of the first directory into the second: each numbered
 * resource as "<id>.res" (4 zero header bytes, then the payload) and the jar
 * files lang.dat, multi.dat, brand0.png, splash.png, demo.png. Each source file states its
 * syntax in its header. In all sources but lang.txt, '#' starts a comment, blank lines are
 * skipped and an indented line continues the previous one. Malformed input throws.
 *
 *   lang.txt -> lang.dat   multi.txt -> multi.dat    arrays.txt -> 44.res     font.txt -> 0, 1.res
 *   music.txt -> 2..5.res  palettes.txt -> 45..47.res sprites.txt -> 20..43.res level.txt -> 6..19.res
 *   images.txt -> 49..70.res, brand0.png, splash.png, demo.png
 */
public class Pack {
    static Path src, out;
    /**
     * Filled by palettes() and keyed by palette name; sprites() looks up both its image palette
     * and its embedded "plte" palettes here, and a missing name fails.
     */
    static final Map<String, int[]> palettes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("usage: java src/build/Pack.java <res dir> <out dir>");
        src = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        // The order matters: multi() checks the output directory for the file written by lang(),
        // and sprites() needs the map filled by palettes().
        lang(); multi(); arrays(); font(); music(); palettes(); images(); sprites(); levels();
    }

    /** A DataOutputStream that collects its bytes. */
    static class Bytes extends DataOutputStream {
        Bytes() { super(new ByteArrayOutputStream()); }
        /**
         * Returns a copy of everything written so far, so chunk() can call it once to compute the
         * CRC and again for the finished chunk.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    static void fail(String msg) { throw new IllegalArgumentException(msg); }

    /** Lines of a source file without comments and blank lines; indented lines are joined to the previous one. */
    static List<String> lines(String file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8)) {
            // Everything from the first '#' onwards is dropped, so no value in these sources can
            // contain '#'; "a 1 # note" becomes "a 1".
            l = l.replaceAll("#.*", "").stripTrailing();
            if (l.isEmpty()) continue;
            // A line that still starts with whitespace continues the previous one and is joined
            // with a single space: "foo 1" followed by "   2" gives "foo 1 2".
            if (!Character.isWhitespace(l.charAt(0))) result.add(l);
            else if (result.isEmpty()) fail(file + ": continuation line before any other line: " + l);
            else result.set(result.size() - 1, result.get(result.size() - 1) + " " + l.trim());
        }
        return result;
    }

    /**
     * Splits on runs of blanks and commas, so "1, 2  3" gives three words; a blank string gives an
     * empty array rather than one empty word.
     */
    static String[] words(String s) { return s.isBlank() ? new String[0] : s.trim().split("[\\s,]+"); }

    /** Decimal or 0x hex integer, optionally negative. */
    static long num(String s) {
        // The sign is removed before the base is checked, so "-0x10" parses as 16 and is returned
        // as -16; only a lower-case "0x" is read as hex, and bad digits throw
        // NumberFormatException.
        String t = s.startsWith("-") ? s.substring(1) : s;
        long v = t.startsWith("0x") ? Long.parseLong(t.substring(2), 16) : Long.parseLong(t);
        return s.startsWith("-") ? -v : v;
    }

    static int num(String s, long min, long max) { return check(num(s), min, max); }

    static int check(long v, long min, long max) {
        if (v < min || v > max) fail("value " + v + " outside " + min + ".." + max);
        // The cast is lossless, because every caller passes bounds that lie inside the int range.
        return (int) v;
    }

    static void writeFile(String name, byte[] data) throws IOException { Files.write(out.resolve(name), data); }

    static void writeRes(int id, byte[] payload) throws IOException {
        // A new array is zero-filled, so the four header bytes are 0 and the payload starts at
        // offset 4; an empty payload gives a four-byte file.
        byte[] data = new byte[4 + payload.length];
        System.arraycopy(payload, 0, data, 4, payload.length);
        writeFile(id + ".res", data);
    }

    /** Colours from tokens[from..]: hex RRGGBB (opaque) or RRGGBBAA; "n*colour" repeats. Returns 0xAARRGGBB. */
    static int[] colours(String[] tokens, int from) {
        List<Integer> list = new ArrayList<>();
        for (String t : Arrays.copyOfRange(tokens, from, tokens.length)) {
            // The count before '*' must be 1..4096; without a '*', star is -1 and the substring at
            // the next line keeps the whole token.
            int star = t.indexOf('*'), n = star < 0 ? 1 : num(t.substring(0, star), 1, 4096);
            String hex = t.substring(star + 1);
            if (!hex.matches("[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) fail("bad colour " + t);
            // RRGGBBAA is rotated to AARRGGBB before parsing, so "11223380" becomes 0x80112233 and
            // a six-digit "112233" becomes 0xFF112233; the long-to-int cast keeps the low 32 bits.
            int argb = (int) Long.parseLong(hex.length() == 6 ? "FF" + hex : hex.substring(6) + hex.substring(0, 6), 16);
            for (int k = 0; k < n; k++) list.add(argb);
        }
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /** A PNG chunk: length, type, data, CRC-32 of type and data. */
    static byte[] chunk(String type, byte[] data) throws IOException {
        Bytes d = new Bytes();
        d.writeInt(data.length);
        // writeBytes keeps only the low byte of each char, so the type must be a four-letter ASCII
        // name.
        d.writeBytes(type);
        d.write(data);
        CRC32 crc = new CRC32();
        // The CRC skips the 4-byte length and covers the type plus the data, as PNG requires.
        crc.update(d.bytes(), 4, 4 + data.length);
        d.writeInt((int) crc.getValue());
        return d.bytes();
    }

    static byte[] plte(int[] pal) throws IOException {
        if (pal.length < 1 || pal.length > 256) fail("palette size " + pal.length);
        byte[] rgb = new byte[pal.length * 3];
        // Entry i/3 supplies the byte, and shifts of 16, 8 and 0 pick red, green and blue in turn;
        // 0xFF112233 gives 11 22 33, and alpha is dropped here.
        for (int i = 0; i < rgb.length; i++) rgb[i] = (byte) (pal[i / 3] >> (16 - 8 * (i % 3)));
        return chunk("PLTE", rgb);
    }

    /** 8-bit indexed PNG of palette indices: IHDR, PLTE, tRNS (only if an entry is not opaque), IDAT, IEND. */
    static byte[] png(int w, int h, int[] pal, byte[] pixels) throws IOException {
        // The bytes after width and height are bit depth 8, colour type 3 (indexed), then
        // compression, filter and interlace 0.
        byte[] ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 3, 0, 0, 0}).array(); // 8-bit indexed
        int alphas = 0;
        // alphas ends as one past the last non-opaque entry, so tRNS covers entries 0..alphas-1
        // and later entries stay opaque; for [opaque, clear, opaque] alphas is 2.
        for (int i = 0; i < pal.length; i++) if (pal[i] >>> 24 != 255) alphas = i + 1;
        byte[] trns = new byte[alphas];
        for (int i = 0; i < alphas; i++) trns[i] = (byte) (pal[i] >>> 24);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // pixels must hold w*h palette indices, one byte per pixel, row by row; the
        // try-with-resources closes the stream and finishes the deflate data before idat is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9))) {
            for (int y = 0; y < h; y++) {
                z.write(0); // filter type None
                z.write(pixels, y * w, w);
            }
        }
        Bytes d = new Bytes();
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        d.write(chunk("IHDR", ihdr));
        d.write(plte(pal));
        if (alphas > 0) d.write(chunk("tRNS", trns));
        d.write(chunk("IDAT", idat.toByteArray()));
        d.write(chunk("IEND", new byte[0]));
        return d.bytes();
    }

    /** lang.txt: UTF-8, one line "<id>: <text>" per id from 0 up ("<id>:" = empty); \n = newline, \\ = backslash. */
    static void lang() throws IOException {
        // Group 2 is absent for "3:", so that line gives an empty text; DOTALL lets the text match
        // any character.
        Pattern line = Pattern.compile("(\\d+):(?: (.*))?", Pattern.DOTALL);
        List<String> texts = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve("lang.txt"), StandardCharsets.UTF_8)) {
            // Strips a byte-order mark; since blank lines are skipped but '#' is not special here,
            // lang.txt has no comments.
            l = l.replaceFirst("^\uFEFF", "");
            if (l.isEmpty()) continue;
            Matcher m = line.matcher(l);
            // Ids must run 0, 1, 2 … without gaps or repeats, because each one is compared with
            // the number of texts read so far.
            if (!m.matches() || Integer.parseInt(m.group(1)) != texts.size())
                fail("lang.txt: expected '" + texts.size() + ": <text>', got: " + l);
            String t = m.group(2) == null ? "" : m.group(2);
            // After removing each "\\" and "\n" pair, any backslash that remains is an unknown
            // escape and fails.
            if (t.replace("\\\\", "").replace("\\n", "").contains("\\")) fail("lang.txt: a backslash must start \\n or \\\\: " + l);
            // In the replacement string "\\\\" stands for one literal backslash, so "\\" becomes a
            // backslash and "\n" becomes a newline.
            texts.add(Pattern.compile("\\\\(.)").matcher(t).replaceAll(e -> e.group(1).equals("n") ? "\n" : "\\\\"));
        }
        Bytes d = new Bytes();
        d.writeInt(texts.size());
        // writeUTF writes a two-byte length and then modified UTF-8, so an encoded text longer
        // than 65535 bytes throws UTFDataFormatException.
        for (String t : texts) d.writeUTF(t);
        writeFile("lang.dat", d.bytes());
        System.out.println("lang.dat: " + texts.size() + " texts");
    }

    /** multi.txt: one line "<display name> <file name>" per language. */
    static void multi() throws IOException {
        List<String> ls = lines("multi.txt");
        Bytes d = new Bytes();
        d.writeInt(ls.size());
        // The display name is everything before the last space, trimmed; Math.max keeps a line
        // with no space from throwing here, so the check below reports it instead.
        for (String l : ls) d.writeUTF(l.substring(0, Math.max(0, l.lastIndexOf(' '))).trim());
        for (String l : ls) {
            String file = l.substring(l.lastIndexOf(' ') + 1);
            // The file name after the last space must already exist in the output directory, as
            // lang.dat does once lang() has run.
            if (!l.contains(" ") || !Files.exists(out.resolve(file))) fail("multi.txt: need '<name> <packed language file>': " + l);
            d.writeUTF(file);
        }
        writeFile("multi.dat", d.bytes());
    }

    /** arrays.txt: tables "NAME enc: values", written in file order (the names are only for reading). */
    static void arrays() throws IOException {
        Bytes d = new Bytes();
        List<String> tables = lines("arrays.txt");
        for (String l : tables) {
            // The header before ':' must be exactly two words, a name and an encoding; a line
            // without ':' gives no words and fails.
            String[] t = words(l.contains(":") ? l.substring(0, l.indexOf(':')) : "");
            if (t.length != 2) fail("arrays.txt: expected 'NAME enc: values', got: " + l);
            String v = l.substring(l.indexOf(':') + 1);
            try {
                // Count and value sizes in bytes: b is 1/1, B is 2/1, s is 2/2 and i is 4/4; the
                // "2" forms repeat this for each '|'-separated row.
                switch (t[1]) {
                    case "b" -> table(d, v, 1, 1);
                    case "B" -> table(d, v, 2, 1);
                    case "s" -> table(d, v, 2, 2);
                    case "i" -> table(d, v, 4, 4);
                    case "b2" -> table2(d, v, 1, 1);
                    case "s2" -> table2(d, v, 2, 2);
                    case "i2" -> table2(d, v, 4, 4);
                    case "M" -> { // missions separated by ';', each an s2 of events separated by '|'
                        // The -1 limit keeps trailing empty pieces, so a trailing ';' yields a
                        // blank mission that fails rather than being dropped.
                        String[] missions = v.split(";", -1);
                        // The mission count is one signed byte, so at most 127 missions fit.
                        put(d, 1, missions.length);
                        for (String m : missions) {
                            if (m.isBlank() || Arrays.stream(m.split("\\|")).anyMatch(e -> e.trim().equals("-")))
                                fail("a mission and each of its events need at least one value");
                            table2(d, m, 2, 2);
                        }
                    }
                    default -> fail("unknown encoding " + t[1]);
                }
            } catch (RuntimeException e) {
                // Adds the table name to any parse or range error raised inside the switch.
                throw new IllegalArgumentException("arrays.txt, table " + t[0] + ": " + e.getMessage(), e);
            }
        }
        writeRes(44, d.bytes());
        System.out.println("44.res (arrays.bin): " + tables.size() + " tables, " + d.size() + " bytes");
    }

    /** Writes v as a signed integer of the given byte size; fails if it does not fit. */
    static void put(DataOutputStream d, int size, long v) throws IOException {
        // The range is signed: size 1 allows -128..127, size 2 allows -32768..32767, and size 4
        // covers the full int range; any size other than 1 or 2 is written as an int.
        long limit = 1L << (8 * size - 1);
        if (v < -limit || v >= limit) fail("value " + v + " does not fit in " + size + " byte(s)");
        if (size == 1) d.writeByte((int) v);
        else if (size == 2) d.writeShort((int) v);
        else d.writeInt((int) v);
    }

    /** Integers separated by blanks or commas; "a..b" is the inclusive range. */
    static List<Long> values(String s) {
        List<Long> list = new ArrayList<>();
        for (String w : words(s)) {
            // The search starts at index 1, so a leading "..": is not taken as a range separator;
            // "1..3, 7" gives 1 2 3 7 and "-2..0" gives -2 -1 0.
            int dots = w.indexOf("..", 1);
            long a = num(dots < 0 ? w : w.substring(0, dots)), z = dots < 0 ? a : num(w.substring(dots + 2));
            if (z < a) fail("empty range " + w);
            for (long x = a; x <= z; x++) list.add(x);
        }
        return list;
    }

    static void table(DataOutputStream d, String s, int countSize, int valueSize) throws IOException {
        // '|' and ';' are separators only in the two-dimensional and mission encodings.
        if (s.contains("|") || s.contains(";")) fail("'|' or ';' in a one-dimensional table");
        List<Long> v = values(s);
        put(d, countSize, v.size());
        for (long x : v) put(d, valueSize, x);
    }

    /** Rows separated by '|'; a row "-" is empty (length 0). */
    static void table2(DataOutputStream d, String s, int countSize, int valueSize) throws IOException {
        // A blank string gives zero rows; the -1 limit keeps a trailing empty row, so "1|" fails
        // at the blank check.
        String[] rows = s.isBlank() ? new String[0] : s.split("\\|", -1);
        put(d, countSize, rows.length);
        for (String row : rows) {
            if (row.isBlank()) fail("empty row (write '-')");
            // "1 2|-|3" is written as count 3, then [2: 1, 2], [0] and [1: 3], with every count
            // and value in the given sizes.
            table(d, row.trim().equals("-") ? "" : row, countSize, valueSize);
        }
    }

    /** font.txt -> font.png (0.res), each glyph drawn with the machine's monospaced font, and font.bft (1.res). */
    static void font() throws IOException {
        List<String> ls = lines("font.txt");
        // The "bft" line has six words (the three bytes, height, descent and a first..last range);
        // the "png" line has seven (cell width, cell height, columns, glyph width, font size and
        // colour).
        String[] b = words(ls.get(0)), p = words(ls.size() == 2 ? ls.get(1) : "");
        if (b.length != 6 || !b[0].equals("bft") || p.length != 7 || !p[0].equals("png")) fail("font.txt: expected a 'bft' and a 'png' line");
        int height = num(b[3], 1, 127), descent = num(b[4], 0, height), cellW = num(p[1], 1, 127), cellH = num(p[2], height, 127);
        int cols = num(p[3], 1, 255), glyphW = num(p[4], 1, cellW);
        String[] range = b[5].split("\\.\\.");
        // last may be at most first+254, so n is 1..255 and fits in the unsigned count byte
        // written below.
        int first = num(range[0], 0x20, 0xFFFF), n = num(range[1], first, first + 254) - first + 1;
        // Glyph i goes in column i%cols and row i/cols, and the row count rounds up: 95 glyphs in
        // 16 columns need 6 rows, so h = 6*cellH.
        int w = cols * cellW, h = (n + cols - 1) / cols * cellH;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, num(p[5], 1, 127)));
        g.setColor(Color.WHITE);
        Bytes d = new Bytes();
        // bft layout: these five bytes, a UTF string of all n characters, n width bytes (each
        // glyphW), then an (x, y) short pair per glyph.
        d.write(new byte[] {(byte) num(b[1], -128, 127), (byte) num(b[2], 1, 127), (byte) height, (byte) descent, (byte) n});
        d.writeUTF(new String(IntStream.range(first, first + n).toArray(), 0, n));
        for (int i = 0; i < n; i++) d.writeByte(glyphW);
        for (int i = 0; i < n; i++) {
            int x = i % cols * cellW, y = i / cols * cellH;
            d.writeShort(x);
            d.writeShort(y);
            // The clip keeps each glyph inside its glyphW by height box, so a wide glyph cannot
            // spill into its neighbours.
            g.setClip(x, y, glyphW, height); // the glyph's cell, baseline 'descent' above its bottom
            g.drawString(new String(Character.toChars(first + i)), x, y + height - descent);
        }
        g.dispose();
        byte[] pixels = new byte[w * h]; // 1 where the glyph is drawn, else 0 (transparent)
        // With antialiasing off, any pixel that is not fully transparent becomes index 1, the font
        // colour; untouched pixels stay index 0, which is transparent black.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (image.getRGB(i % w, i / w) >>> 24 == 0 ? 0 : 1);
        writeRes(0, png(w, h, new int[] {0, colours(p, 6)[0]}, pixels));
        writeRes(1, d.bytes());
    }

    /** music.txt: lines "<ids>: <hex bytes>", the payload of each listed resource. */
    static void music() throws IOException {
        for (String l : lines("music.txt")) {
            // Whitespace inside the hex is removed first, so bytes may be spread over continuation
            // lines; an empty or odd-length hex string fails the check.
            String hex = l.substring(l.indexOf(':') + 1).replaceAll("\\s", "");
            if (!l.contains(":") || !hex.matches("([0-9A-Fa-f]{2})+")) fail("music.txt: expected '<ids>: <hex bytes>', got: " + l);
            byte[] data = HexFormat.of().parseHex(hex);
            // The same payload is written to every listed id: "2 3: 0A0B" writes 2.res and 3.res.
            for (String id : words(l.substring(0, l.indexOf(':')))) writeRes(num(id, 0, 0xFFFF), data);
        }
    }

    /** palettes.txt: "<name> <colours>"; a numeric name is also written as <name>.res (a PLTE chunk). */
    static void palettes() throws IOException {
        for (String l : lines("palettes.txt")) {
            String[] w = words(l);
            int[] pal = colours(w, 1);
            if (palettes.put(w[0], pal) != null) fail("palettes.txt: duplicate " + w[0]);
            // Only the PLTE chunk, including its length and CRC, is written; alpha is not included
            // there but stays in the map for the tRNS chunk of later PNGs.
            if (w[0].matches("\\d+")) writeRes(Integer.parseInt(w[0]), plte(pal));
        }
    }

    /** images.txt: "<output> <width> <height> <colours>"; n colours fill n equal vertical strips (frames). */
    static void images() throws IOException {
        for (String l : lines("images.txt")) {
            String[] w = words(l);
            int width = num(w[1], 1, 0x7FFF), height = num(w[2], 1, 0x7FFF);
            int[] strips = colours(w, 3);
            // The empty check comes before the modulo, so a line with no colours fails instead of
            // dividing by zero.
            if (strips.length == 0 || width % strips.length != 0) fail("images.txt: width not a multiple of the colour count: " + l);
            byte[] pixels = new byte[width * height]; // strip k uses palette entry k
            // The strip index is column / (width / count): width 8 with two colours maps columns
            // 0-3 to entry 0 and columns 4-7 to entry 1.
            for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i % width / (width / strips.length));
            byte[] data = png(width, height, strips, pixels);
            // A numeric output name becomes a resource with a header; any other name, such as
            // splash.png, is written as a plain file.
            if (w[0].matches("\\d+")) writeRes(Integer.parseInt(w[0]), data); else writeFile(w[0], data);
        }
    }

    /** sprites.txt: a "sprite" line, then its "anim" and "plte" lines (syntax in sprites.txt). */
    static void sprites() throws IOException {
        List<String> ls = lines("sprites.txt");
        for (int i = 0; i < ls.size(); i++) {
            String[] w = words(ls.get(i));
            // The words between "sprite" and "frames" are the ids, so f >= 2 requires at least one
            // id, and exactly ten words must follow.
            int f = Arrays.asList(w).indexOf("frames");
            if (!w[0].equals("sprite") || f < 2 || w.length != f + 10 || !w[f + 2].equals("offset") || !w[f + 5].equals("png"))
                fail("sprites.txt: expected 'sprite <ids> frames <n> offset <x> <y> png <w> <h> <palette> <fill>', got: " + ls.get(i));
            int frames = num(w[f + 1], 1, 127), width = num(w[f + 6], frames, 0x7FFF), height = num(w[f + 7], 1, 0x7FFF);
            int[] pal = palettes.get(w[f + 8]);
            if (pal == null || width % frames != 0) fail("sprites.txt: unknown palette or width not a multiple of frames: " + ls.get(i));
            byte[] pixels = new byte[width * height];
            // The image is a solid fill of one palette index, which must be a valid entry of the
            // named palette.
            Arrays.fill(pixels, (byte) num(w[f + 9], 0, pal.length - 1));
            byte[] image = png(width, height, pal, pixels);
            Bytes d = new Bytes();
            // The fourth byte is a placeholder for the animation count, which is known only after
            // the following lines are read.
            d.write(new byte[] {(byte) frames, (byte) num(w[f + 3], -128, 127), (byte) num(w[f + 4], -128, 127), 0});
            int anims = 0;
            List<int[]> embedded = new ArrayList<>();
            // This loop consumes the lines after the sprite line up to the next "sprite" and
            // advances i, so the outer loop resumes at that sprite.
            for (; i + 1 < ls.size() && !words(ls.get(i + 1))[0].equals("sprite"); i++) {
                String[] a = words(ls.get(i + 1));
                if (a[0].equals("anim") && a.length >= 3) {
                    anims++;
                    d.writeByte(num(a[1], -128, 127));
                    // The frame count is the number of frame/code/duration words, 1..127; a.length
                    // >= 3 guarantees at least one.
                    d.writeByte(check(a.length - 2, 1, 127));
                    for (int k = 2; k < a.length; k++) {
                        String[] fcd = a[k].split("/");
                        if (fcd.length != 3) fail("sprites.txt: expected <frame>/<code>/<duration>, got: " + a[k]);
                        d.write(new byte[] {(byte) num(fcd[0], 0, frames - 1), (byte) num(fcd[1], -128, 127), (byte) num(fcd[2], -128, 127)});
                    }
                } else if (a[0].equals("plte") && a.length == 2 && palettes.containsKey(a[1])) embedded.add(palettes.get(a[1]));
                else fail("sprites.txt: expected 'anim <type> <frame>/<code>/<duration> ...' or 'plte <palette>', got: " + ls.get(i + 1));
            }
            d.writeByte(1); // one PNG, cut into frames
            d.writeInt(image.length);
            d.write(image);
            d.writeByte(embedded.size());
            for (int[] p : embedded) {
                // Each embedded palette is written as a short length followed by the PLTE chunk
                // bytes.
                d.writeShort(plte(p).length);
                d.write(plte(p));
            }
            byte[] data = d.bytes();
            // Patches the placeholder byte at offset 3; a sprite without any "anim" line fails
            // here.
            data[3] = (byte) check(anims, 1, 127); // animation count
            // Every id listed on the sprite line gets identical bytes.
            for (int k = 1; k < f; k++) writeRes(num(w[k], 0, 0xFFFF), data);
        }
    }

    /**
     * The list index is the object type: 0-7 are buildings and 8-15 are units, so position*16 +
     * type stays within 0..127, one signed byte.
     */
    static final List<String> OBJECTS = List.of("town_centre", "house", "outpost", "barracks", "foundry", "stables", "market", "fort",
            "settler", "pikeman", "musketeer", "grenadier", "hussar", "dragoon", "falconet", "heavy_cannon");
    /**
     * Only tiles with these legend values count as ground when placing objects.
     */
    static final Set<Integer> GROUND = Set.of(2, 3, 4); // grass, grass/sand, sand
    /**
     * Set by levels() and read by ground(), which has no parameters for the map.
     */
    static byte[] tiles;
    static int rows, cols;

    /** level.txt: legend, map rows, then layers of objects; the same map for levels 0..13 (syntax in level.txt). */
    static void levels() throws IOException {
        Map<Character, Integer> legend = new HashMap<>();
        List<String> grid = new ArrayList<>();
        List<List<String[]>> layers = new ArrayList<>();
        for (String l : lines("level.txt")) {
            String[] w = words(l);
            if (w[0].equals("legend")) {
                // Only the first character of each key is used; pairs are read left to right, and
                // a trailing unpaired word is ignored.
                for (int k = 1; k + 1 < w.length; k += 2) legend.put(w[k].charAt(0), num(w[k + 1], -1, 127));
            } else if (w[0].equals("layer")) {
                // Layers must be numbered 0, 1, 2 … in order.
                if (w.length != 2 || num(w[1]) != layers.size()) fail("level.txt: expected 'layer " + layers.size() + "'");
                layers.add(new ArrayList<>());
            } else if (layers.isEmpty()) grid.add(l);
            else layers.get(layers.size() - 1).add(w);
        }
        rows = grid.size();
        // The first row fixes the width, and every other row must match it, as checked below.
        cols = rows > 0 ? grid.get(0).length() : 0;
        if (rows < 1 || rows > 127 || cols < 1 || cols > 127 || layers.size() > 127) fail("level.txt: bad map size or layer count");
        tiles = new byte[rows * cols];
        for (int i = 0; i < tiles.length; i++) {
            String row = grid.get(i / cols);
            Integer t = row.length() == cols ? legend.get(row.charAt(i % cols)) : null;
            if (t == null) fail("level.txt: map row " + i / cols + " is not " + cols + " legend characters");
            tiles[i] = (byte) (int) t;
        }
        List<String> names = IntStream.range(0, 14).mapToObj(n -> "level_level_" + n + ".dat").toList();
        // Sorting the names puts "level_level_10.dat" before "level_level_2.dat", so levels 0, 1,
        // 10-13 and 2-9 get ids 6, 7, 8-11 and 12-19; level 2, for example, becomes 12.res.
        List<String> sorted = names.stream().sorted().toList(); // resource ids follow the file names' order
        for (int level = 0; level < 14; level++) {
            Bytes d = new Bytes();
            d.write(new byte[] {(byte) rows, (byte) cols});
            d.write(tiles);
            d.writeByte(layers.size());
            // used is reset for each level but shared across its layers, so buildings in different
            // layers may not overlap.
            boolean[] used = new boolean[tiles.length]; // building footprints so far
            for (List<String[]> layer : layers) {
                Bytes records = new Bytes();
                boolean unitSeen = false;
                for (String[] w : layer) {
                    String line = String.join(" ", w);
                    int type = OBJECTS.indexOf(w[0]);
                    if (type < 0 || w.length < 4 || w.length > 4 && !w[4].equals("only"))
                        fail("level.txt: expected '<object> <position> <row> <col> [only <levels>]', got: " + line);
                    // An object with "only" is kept just for the listed levels: "house 0 3 4 only
                    // 2 5" appears in levels 2 and 5 alone.
                    if (w.length > 4 && Arrays.stream(w, 5, w.length).noneMatch(String.valueOf(level)::equals)) continue;
                    int position = num(w[1], 0, 7), r = num(w[2], 0, rows - 1), c = num(w[3], 0, cols - 1);
                    // a unit's tile, or a building's footprint (house, outpost 1x1, others 2x2) and its ring: free ground
                    int size = type == 1 || type == 2 || type >= 8 ? 1 : 2, ring = type >= 8 ? 0 : 1;
                    // Within a layer, all buildings must come before any unit.
                    if (type < 8 && unitSeen) fail("level.txt: building after a unit in a layer: " + line);
                    unitSeen |= type >= 8;
                    for (int rr = r - ring; rr < r + size + ring; rr++)
                        for (int cc = c - ring; cc < c + size + ring; cc++)
                            if (!ground(rr, cc) || used[rr * cols + cc]) fail("level.txt: not on free ground: " + line);
                    // Only buildings mark their footprint as used; units mark nothing.
                    for (int rr = r; rr < r + size && type < 8; rr++) Arrays.fill(used, rr * cols + c, rr * cols + c + size, true);
                    // Each record is three bytes: position*16 + type, row and column.
                    records.write(new byte[] {(byte) (position * 16 + type), (byte) r, (byte) c});
                }
                // Three bytes per record, so dividing the size by 3 gives the record count,
                // limited to 127.
                d.writeByte(check(records.size() / 3, 0, 127));
                d.write(records.bytes());
            }
            writeRes(6 + sorted.indexOf(names.get(level)), d.bytes());
        }
    }

    static boolean ground(int r, int c) {
        // Tiles off the map count as not ground, so a building whose ring crosses the map border
        // fails.
        return r >= 0 && r < rows && c >= 0 && c < cols && GROUND.contains((int) tiles[r * cols + c]);
    }
}
