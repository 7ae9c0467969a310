/*
 * Reads sprites.txt in two passes: the first collects every listed id and the height of each png
 * line, the second turns each line into pack entries. Because of this, sprite frames can take
 * entry numbers that no listed id claims, and map lines can look up tile heights declared anywhere
 * in the file. All entries gather in the shared files table, keyed by file number (the id's high
 * 16 bits) and entry number (its low 16 bits), and container writes each pack out at the end.
 * Input errors are raised by check as IllegalArgumentException, and main prefixes them with the
 * place held in where.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Builds the resource packs r1..r9, l0_0 and the two logos from the readable sources in
 * src/main/packs (sprites.txt, maps.txt, strings.txt). Every picture is a flat placeholder.
 * Usage: java tools/PackResources.java <srcDir> <outDir>. Exits with 1 and a message on bad input.
 */
public class PackResources {

	/**
	 * Anchor names map to a column and row of a 3x3 grid (0 left or top, 1 centre, 2 right or
	 * bottom). sprite turns them into a frame offset of minus half the size per step, so "c" on a
	 * 24x16 frame gives -12,-8.
	 */
	static final Map<String, int[]> REFS = Map.of("tl", new int[] {0, 0}, "tc", new int[] {1, 0},
			"c", new int[] {1, 1}, "bc", new int[] {1, 2}, "bl", new int[] {0, 2}, "lc", new int[] {0, 1},
			"rc", new int[] {2, 1});

	/** Entries of r1..r9 by file and entry index. */
	static final List<TreeMap<Integer, byte[]>> files = new ArrayList<>();
	/**
	 * Every id listed in sprites.txt, filled by the first pass; sprite skips these numbers when it
	 * picks entries for its frames.
	 */
	static final Set<Integer> used = new HashSet<>();
	/**
	 * Height in pixels of each png id, used by maps and sheetRows to count tile rows.
	 */
	static final Map<Integer, Integer> pngHeight = new HashMap<>();
	/**
	 * The file and line being read, shown before each error message; it is null once the packs are
	 * written.
	 */
	static String where;

	public static void main(String[] args) throws IOException {
		try {
			// NumberFormatException extends IllegalArgumentException, so a number too large for an
			// int is reported the same way as a failed check.
			build(Path.of(args[0]), Path.of(args[1]));
		} catch (IllegalArgumentException e) {
			System.err.println("PackResources: " + (where != null ? where + ": " : "") + e.getMessage());
			System.exit(1);
		}
	}

	static void build(Path src, Path out) throws IOException {
		// Ten maps so that files.get(n) is file n directly; index 0 stays unused and only r1..r9
		// are written.
		for (int f = 0; f <= 9; f++) files.add(new TreeMap<>());
		List<String[]> lines = new ArrayList<>();
		List<String> places = new ArrayList<>();
		List<String> text = read(src.resolve("sprites.txt"));
		for (int i = 0; i < text.size(); i++) {
			String[] t = tokens(text.get(i));
			where = "sprites.txt:" + (i + 1);
			if (t.length == 0) continue;
			int k = 0;
			// Leading numeric tokens are ids sharing one kind and its arguments; id 65537 is
			// 1<<16|1, entry 1 of r1.
			while (k < t.length && t[k].matches("\\d+")) {
				int id = Integer.parseInt(t[k++]);
				check(id >>> 16 >= 1 && id >>> 16 <= 9, "id " + id + " is not in r1..r9");
				check(used.add(id), "id " + id + " listed twice");
			}
			check(k > 0 && k < t.length, "expected <id>... <kind> [args]");
			lines.add(t);
			places.add(where);
			check(!t[k].equals("png") || k + 1 < t.length, "png WxH [tiles]");
			// Recorded in the first pass so that a map line may name tile images whose png lines
			// come later in the file.
			if (t[k].equals("png")) for (int j = 0; j < k; j++) pngHeight.put(Integer.parseInt(t[j]), size(t[k + 1])[1]);
		}
		boolean mapSeen = false;
		for (int i = 0; i < lines.size(); i++) {
			String[] t = lines.get(i);
			where = places.get(i);
			int k = 0;
			while (t[k].matches("\\d+")) k++;
			String[] a = Arrays.copyOfRange(t, k + 1, t.length);
			for (int j = 0; j < k; j++) {
				int id = Integer.parseInt(t[j]);
				switch (t[k]) {
					case "png": {
						int[] s = size(a[0]);
						check(a.length == 1 || a.length == 2 && a[1].equals("tiles"), "png WxH [tiles]");
						// The seed id*64 gives each picture its own colour.
						put(id, png(s[0], s[1], id * 64, a.length == 2));
						break;
					}
					case "mid": put(id, midi(a)); break;
					case "spr": put(id, sprite(id, a)); break;
					case "map":
						check(id == 65536 && !mapSeen, "the map container is r1/0 (65536), once");
						mapSeen = true;
						put(id, maps(src.resolve("maps.txt")));
						break;
					default: check(false, "unknown kind " + t[k]);
				}
			}
		}
		where = "sprites.txt";
		check(mapSeen, "no map line (65536 map)");
		Files.createDirectories(out);
		for (int f = 1; f <= 9; f++) Files.write(out.resolve("r" + f), container(files.get(f)));
		Files.write(out.resolve("l0_0"), container(strings(src.resolve("strings.txt"))));
		Files.write(out.resolve("logo_0.png"), png(200, 120, 1, false));
		Files.write(out.resolve("logo_1_cm.png"), png(200, 120, 2, false));
		where = null;
		System.out.println("PackResources: " + used.size() + " descriptors written to " + out);
	}

	// ---- sprites: {n, n x {image, x, y, ms, file}} as big-endian shorts, see Sprite.java

	static byte[] sprite(int id, String[] a) throws IOException {
		check(a.length > 0, "spr WxH [options]");
		int[] s = size(a[0]);
		int w = s[0], h = s[1], x = 0, y = 0, n = 1;
		int[] ms = {150};
		int[][] path = null;
		boolean shrink = false;
		// Later options override earlier ones. A path= gives each frame its own offset, and the
		// anchor or x,y is then ignored.
		for (int i = 1; i < a.length; i++) {
			String o = a[i];
			if (REFS.containsKey(o)) {
				x = -w * REFS.get(o)[0] / 2;
				y = -h * REFS.get(o)[1] / 2;
			} else if (o.matches("-?\\d+,-?\\d+")) {
				x = ints(o)[0];
				y = ints(o)[1];
			} else if (o.matches("\\*\\d+")) n = Integer.parseInt(o.substring(1));
			else if (o.matches("@\\d+(,\\d+)*")) ms = ints(o.substring(1));
			else if (o.equals("shrink")) shrink = true;
			else if (o.startsWith("path=")) {
				String[] p = o.substring(5).split("/");
				path = new int[p.length][];
				for (int k = 0; k < p.length; k++) path[k] = ints(p[k]);
			} else check(false, "bad sprite option " + o);
		}
		// For example, *2 with @100,200,300 gives n=3. The check then rejects a path= whose length
		// is not n, or an @ list whose length is neither 1 nor n.
		if (path != null) n = Math.max(n, path.length);
		n = Math.max(n, ms.length);
		check(n >= 1 && (ms.length == 1 || ms.length == n) && (path == null || path.length == n),
				"frame count, @ms and path= disagree");
		int file = id >>> 16;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(n);
		for (int k = 0; k < n; k++) {
			int e = 0;
			while (used.contains(file << 16 | e) || files.get(file).containsKey(e)) e++;
			// With shrink the frames narrow evenly: 30 wide with three frames gives widths 30, 20
			// and 10, never below 1.
			files.get(file).put(e, png(shrink ? Math.max(1, w * (n - k) / n) : w, h, id * 64 + k, false));
			int fx = path != null ? path[k][0] : x, fy = path != null ? path[k][1] : y;
			// Each frame is five shorts: entry, x, y, duration in ms and file number.
			for (int v : new int[] {e, fx, fy, ms[ms.length == 1 ? 0 : k], file}) {
				check(v >= Short.MIN_VALUE && v <= Short.MAX_VALUE, "value " + v + " does not fit a short");
				d.writeShort(v);
			}
		}
		return b.toByteArray();
	}

	// ---- flat placeholder PNGs: a colour per seed, 1-px darker border; tiles: a colour per 24x24 cell

	static byte[] png(int w, int h, int seed, boolean tiles) throws IOException {
		check(w > 0 && h > 0 && (!tiles || h % 24 == 0 && w % 24 == 0), "bad picture size " + w + "x" + h);
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		// Without tiles, one cell covers the whole picture.
		int cell = tiles ? 24 : Math.max(w, h);
		for (int cy = 0; cy < h; cy += cell) {
			for (int cx = 0; cx < w; cx += cell) {
				// Stepping the hue by the golden-ratio fraction per seed keeps neighbouring cells
				// and successive seeds apart in colour.
				Color c = Color.getHSBColor((float) ((seed++ * 0.618034) % 1), 0.5f, 0.85f);
				g.setColor(c.darker());
				g.fillRect(cx, cy, cell, cell);
				g.setColor(c);
				// The lighter fill leaves a 1-pixel darker border; the min keeps it inside the
				// picture.
				g.fillRect(cx + 1, cy + 1, Math.min(cell, w - cx) - 2, Math.min(cell, h - cy) - 2);
			}
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	// ---- a Standard MIDI file (format 0, 96 ticks per quarter) playing each note for a quarter

	static byte[] midi(String[] notes) {
		check(notes.length > 0, "mid needs notes");
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Delta 0, then a program change to program 0 on the first channel.
		t.writeBytes(new byte[] {0, (byte) 0xC0, 0});
		for (String s : notes) {
			int n = Integer.parseInt(s);
			check(n >= 0 && n < 128, "note " + s);
			// Each note is a note-on at velocity 100 after no delay, then a note-off 96 ticks (one
			// quarter) later.
			t.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, 96, (byte) 0x80, (byte) n, 64});
		}
		t.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.writeBytes("MThd".getBytes());
		// Header chunk of length 6: format 0, one track, 96 ticks per quarter.
		m.writeBytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
		m.writeBytes("MTrk".getBytes());
		m.writeBytes(new byte[] {0, 0, (byte) (t.size() >> 8), (byte) t.size()});
		m.writeBytes(t.toByteArray());
		return m.toByteArray();
	}

	// ---- the map container r1/0: 1 byte, 33 slot skips N_k = start_k - 5 - 4k, then the bodies

	static byte[] maps(Path file) throws IOException {
		List<String> text = read(file);
		// Maps each of the 33 slots to a body index, -1 while no block has claimed it.
		int[] slotBody = new int[33];
		Arrays.fill(slotBody, -1);
		List<byte[]> bodies = new ArrayList<>();
		List<Integer> slots = null;
		int w = 0, h = 0, heroC = -1, heroR = 0, spawns = 0, units = 0, rows = 0;
		int[] images = null;
		ByteArrayOutputStream cells = null, recs = null;
		int nrec = 0;
		for (int i = 0; i < text.size(); i++) {
			String[] t = tokens(text.get(i));
			where = "maps.txt:" + (i + 1);
			if (t.length == 0) continue;
			int[] v = new int[t.length - 1];
			for (int k = 1; k < t.length; k++) {
				check(t[k].matches("\\d+"), "not a number: " + t[k]);
				v[k - 1] = Integer.parseInt(t[k]);
			}
			// A map line is valid only outside a block; every other line is valid only inside one.
			check(t[0].equals("map") == (slots == null), slots == null ? "expected 'map <slots>'" : "missing 'end'");
			switch (t[0]) {
				case "map":
					check(v.length > 0, "map needs slot numbers");
					slots = new ArrayList<>();
					for (int s : v) {
						// s <= 32 is tested first, so slotBody is never indexed past its end.
						check(s <= 32 && slotBody[s] < 0 && !slots.contains(s), "slot " + s + " is out of 0..32 or taken");
						slots.add(s);
					}
					w = h = rows = nrec = spawns = units = 0;
					heroC = -1;
					images = null;
					cells = new ByteArrayOutputStream();
					recs = new ByteArrayOutputStream();
					break;
				case "size":
					check(v.length == 2 && v[0] > 0 && v[1] > 0 && v[0] < 256 && v[1] < 256 && w == 0, "size <w> <h> (1..255), once");
					w = v[0];
					h = v[1];
					break;
				case "images":
					check(v.length >= 1 && v.length <= 16 && images == null, "images: 1..16 ids, once");
					// Tile image n is the png with id 65540+n, which is entry 4+n of r1.
					for (int id : v) check(id <= 15 && pngHeight.containsKey(65540 + id), "tile image " + id + " has no png line " + (65540 + id));
					check(sheetRows(v) <= 33, "the listed tile images have " + sheetRows(v) + " rows, at most 33 fit");
					images = v;
					break;
				case "hero":
					check(v.length == 2, "hero <col> <row>");
					heroC = v[0];
					heroR = v[1];
					break;
				case "row":
					check(w > 0 && v.length == w && rows < h, "row needs 'size' first and exactly width values, height rows");
					for (int c : v) {
						check(c < 200, "cell value " + c + " is not below 200");
						cells.write(c);
					}
					rows++;
					break;
				case "unit":
					check(v.length == 3 && v[0] >= 1 && v[0] <= 33 && v[1] < w && v[2] < h, "unit <type 1..33> <col> <row> inside the map");
					units++;
					rec(recs, v[0], v[1], v[2]);
					nrec++;
					break;
				case "spawn":
					check(v.length == 3 && v[0] < w && v[1] < h && v[2] <= 100 && ++spawns <= 10, "spawn <col> <row> <chance%> inside the map, at most 10");
					rec(recs, 34, v[0], v[1], v[2]);
					nrec++;
					break;
				case "area":
					check(v.length == 5 && v[2] >= 1 && v[3] >= 1 && v[0] + v[2] <= w && v[1] + v[3] <= h && v[4] < 256,
							"area <x> <y> <w>=1..> <h>=1..> <count> inside the map");
					units += v[4];
					rec(recs, 35, v[0], v[1], v[2], v[3], v[4]);
					nrec++;
					break;
				case "end": {
					check(rows == h && h > 0 && images != null, "a map needs size, images and all its rows");
					check(heroC >= 0 && heroC < w && heroR < h, "hero start missing or outside the map");
					check(units <= 100, units + " buildings and area units, at most 100");
					int sheet = sheetRows(images);
					// Each 24-pixel row of the listed sheets counts as six cells, so images 48 and
					// 24 high allow cell values 0..17.
					for (byte c : cells.toByteArray()) check((c & 255) < sheet * 6, "cell value " + (c & 255) + " is past the " + sheet * 6 + " tile cells");
					// Slots 19 to 24 are held to at most 1156 cells.
					for (int s : slots) check(s < 19 || s > 24 || w * h <= 1156, "village map (slot " + s + ") larger than 1156 cells");
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					// Body layout: width, height, the w*h cell bytes row by row, record count plus
					// one as a big-endian short, a zero byte, image count and ids, hero column and
					// row, then the records.
					b.write(w);
					b.write(h);
					b.writeBytes(cells.toByteArray());
					b.write(nrec + 1 >> 8);
					b.write(nrec + 1);
					b.write(0);
					b.write(images.length);
					for (int id : images) b.write(id);
					b.write(heroC);
					b.write(heroR);
					b.writeBytes(recs.toByteArray());
					// Every slot named on the block's map line shares its single body.
					for (int s : slots) slotBody[s] = bodies.size();
					bodies.add(b.toByteArray());
					slots = null;
					break;
				}
				default: check(false, "unknown line " + t[0]);
			}
		}
		check(slots == null, "missing 'end'");
		check(!bodies.isEmpty(), "no map");
		where = "maps.txt";
		int[] start = new int[bodies.size()];
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(33);
		// Bodies start after the count byte and the 33 ints, so the first one starts at 133.
		for (int k = 0, pos = 1 + 33 * 4; k < bodies.size(); pos += bodies.get(k++).length) start[k] = pos;
		DataOutputStream d = new DataOutputStream(all);
		// Each offset is relative to the byte after slot k's own int (position 5+4k). Slot 0
		// pointing at the first body stores 128, and slot 1 stores 124; slots that no block claims
		// point at the first body.
		for (int k = 0; k < 33; k++) d.writeInt(start[Math.max(0, slotBody[k])] - 5 - 4 * k);
		for (byte[] b : bodies) all.writeBytes(b);
		return all.toByteArray();
	}

	static int sheetRows(int[] images) {
		int rows = 0;
		// Each image adds its png height divided by 24, rounded down.
		for (int id : images) rows += pngHeight.get(65540 + id) / 24;
		return rows;
	}

	static void rec(ByteArrayOutputStream b, int... v) {
		for (int x : v) b.write(x);
	}

	// ---- strings: "<id><TAB><text>" lines, ids 0..272, one writeUTF record per entry

	static TreeMap<Integer, byte[]> strings(Path file) throws IOException {
		TreeMap<Integer, byte[]> e = new TreeMap<>();
		// Pre-filled with empty entries, so the container always has 273 offsets and unlisted ids
		// read as empty.
		for (int i = 0; i <= 272; i++) e.put(i, new byte[0]);
		Set<Integer> seen = new HashSet<>();
		List<String> text = read(file);
		for (int i = 0; i < text.size(); i++) {
			String s = text.get(i);
			where = "strings.txt:" + (i + 1);
			// Only lines starting with '#' are comments here; a '#' inside the text is kept.
			if (s.startsWith("#") || s.isBlank()) continue;
			int tab = s.indexOf('\t');
			check(tab > 0 && s.substring(0, tab).matches("\\d+"), "expected <id><TAB><text>");
			int id = Integer.parseInt(s.substring(0, tab));
			check(id <= 272 && seen.add(id), "id " + id + " is out of 0..272 or listed twice");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// writeUTF gives a 2-byte length followed by modified UTF-8.
			new DataOutputStream(b).writeUTF(s.substring(tab + 1));
			e.put(id, b.toByteArray());
		}
		return e;
	}

	// ---- container: total size, count, absolute offsets, then the entries; gaps are empty

	static byte[] container(TreeMap<Integer, byte[]> e) throws IOException {
		check(!e.isEmpty(), "empty pack");
		// The header holds the total size, the count, then one absolute offset per entry number
		// from 0 to the last key; a missing number gets the next entry's offset and length zero.
		// Entries 0 of 3 bytes and 2 of 5 bytes give count 3, offsets 20, 23, 23 and total 28.
		int count = e.lastKey() + 1, pos = 8 + 4 * count, total = pos;
		for (byte[] b : e.values()) total += b.length;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(total);
		d.writeInt(count);
		for (int i = 0; i < count; i++) {
			d.writeInt(pos);
			pos += e.getOrDefault(i, new byte[0]).length;
		}
		// TreeMap values come in key order, matching the offsets written above.
		for (byte[] x : e.values()) d.write(x);
		return b.toByteArray();
	}

	// ---- helpers

	static void put(int id, byte[] data) {
		// The high 16 bits choose the file and the low 16 bits the entry.
		files.get(id >>> 16).put(id & 0xFFFF, data);
	}

	static List<String> read(Path p) throws IOException {
		where = p.getFileName().toString();
		check(Files.isRegularFile(p), "missing file " + p);
		List<String> l = new ArrayList<>(Files.readAllLines(p, StandardCharsets.UTF_8));
		// A leading byte order mark would otherwise become part of the first token.
		if (!l.isEmpty() && l.get(0).startsWith("\uFEFF")) l.set(0, l.get(0).substring(1));
		l.replaceAll(s -> s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
		return l;
	}

	/** The tokens of a line without its '#' comment. */
	static String[] tokens(String s) {
		int c = s.indexOf('#');
		// Everything from the first '#' on is dropped before splitting on whitespace.
		s = (c >= 0 ? s.substring(0, c) : s).trim();
		return s.isEmpty() ? new String[0] : s.split("\\s+");
	}

	static int[] size(String s) {
		check(s.matches("\\d+x\\d+"), "expected WxH, got " + s);
		// "24x16" becomes [24, 16].
		return ints(s.replace('x', ','));
	}

	static int[] ints(String s) {
		return Arrays.stream(s.split(",")).mapToInt(Integer::parseInt).toArray();
	}

	static void check(boolean ok, String msg) {
		// main catches this and prints the message after where.
		if (!ok) throw new IllegalArgumentException(msg);
	}
}
