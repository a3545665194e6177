/*
 * Converts a two-colour picture with PGPimage and parses the written bytes back to check the
 * database header, the resource list and the tile pixels. convert runs the conversion into memory,
 * resources splits the bytes into named resources by chaining each list entry's offset to the
 * next, and pixels expands one tile, undoing the repeat encoding when asked. Output at compression
 * 255 is one unencoded value per pixel and is compared pixel for pixel with output at compression
 * 1. Thumbnail scaling and background colour, and the big-endian byte reader, are checked
 * separately.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The conversion that OK runs: PGPimage, then PRCFile.writeData, read back from the bytes. */
public class PGPimageTest {

	/** 70 x 50: red where x < 30, blue elsewhere; two 64 x 64 tiles, both partly padding. */
	static BufferedImage picture(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.blue);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.red);
		g.fillRect(0, 0, 30, height);
		return image;
	}

	/**
	 * Makes a 44 x 44 thumbnail on white, sets format as the database version and the backup flag,
	 * lays out the resources for the given bits per pixel, compression, format and comment, and
	 * returns every byte written.
	 */
	static byte[] convert(short bpp, short comp, short format, boolean backup, String comment) throws IOException {
		PGPimage pgpi = new PGPimage("photo", picture(70, 50));
		pgpi.createThumbnailImage(0xffffff, 44, 44);
		pgpi.setDBVersion(format);
		pgpi.setBackupFlag(backup);
		pgpi.setImageToPRCfile(bpp, comp, format, 0xffffff, comment);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pgpi.writeData(new DataOutputStream(out));
		return out.toByteArray();
	}

	/** The resources by type and id ("iTIL1001"), in list order; checks that the offsets chain. */
	static Map<String, byte[]> resources(byte[] prc) {
		ByteBuffer b = ByteBuffer.wrap(prc);
		// The resource count is the short at offset 76 and 10-byte entries (type, id, offset)
		// start at 78; the first offset must point just past the list, e.g. 78 + 9 * 10 = 168 for
		// nine resources.
		int n = b.getShort(76);
		Map<String, byte[]> res = new LinkedHashMap<String, byte[]>();
		assertEquals(78 + n * 10, b.getInt(78 + 6));
		for (int i = 0; i < n; i++) {
			int entry = 78 + i * 10;
			int start = b.getInt(entry + 6);
			// A resource ends where the next entry's offset begins (6 bytes into the next entry,
			// hence entry + 16); the last one runs to the end of the file.
			int end = i + 1 < n ? b.getInt(entry + 16) : prc.length;
			byte[] data = new byte[end - start];
			System.arraycopy(prc, start, data, 0, data.length);
			// Key is the 4-byte type followed by the decimal id, e.g. iTIL and 1001 give iTIL1001.
			res.put(new String(prc, entry, 4) + b.getShort(entry + 4), data);
		}
		return res;
	}

	/** Pixels of a tile: the 2-byte length, then values; a value written twice is followed by the count of further copies. */
	static List<Integer> pixels(byte[] tile, int bytesPerPixel, boolean compressed) {
		ByteBuffer b = ByteBuffer.wrap(tile);
		// The unsigned length counts the bytes after itself, so it plus 2 must equal the whole
		// tile.
		int end = 2 + (b.getShort(0) & 0xFFFF);
		assertEquals(tile.length, end);
		List<Integer> out = new ArrayList<Integer>();
		Integer previous = null;
		for (int i = 2; i < end;) {
			int v = bytesPerPixel == 1 ? tile[i] & 0xFF : b.getShort(i) & 0xFFFF;
			i += bytesPerPixel;
			// A value equal to the one just read starts a run whose count byte adds count + 1
			// copies, so 7, 7, 3 decodes to five 7s; clearing previous stops a third equal value
			// being taken as another run.
			if (compressed && previous != null && v == previous) {
				for (int k = (tile[i++] & 0xFF) + 1; k > 0; k--) {
					out.add(v);
				}
				previous = null;
			} else {
				out.add(v);
				previous = v;
			}
		}
		// Every tile holds 64 x 64 pixels, padding included.
		assertEquals(64 * 64, out.size());
		return out;
	}

	@Test
	public void headerAndResourceListOfFormat512WithComment() throws IOException {
		byte[] prc = convert((short) 8, (short) 1, (short) 512, true, "hello");
		ByteBuffer b = ByteBuffer.wrap(prc);
		assertEquals("photo", new String(prc, 0, 5));
		assertEquals(0, prc[5]);
		// Backup was requested, so the attributes at offset 32 carry both flags; the version at 34
		// equals the format.
		assertEquals(PalmDatabaseFile.dmHdrAttrResDB | PalmDatabaseFile.dmHdrAttrBackup, b.getShort(32));
		assertEquals(512, b.getShort(34));
		assertEquals("IMVSIMVS", new String(prc, 60, 8));
		Map<String, byte[]> res = resources(prc);
		// Compared with the format 272 output without comment, tSTR1000 and iDAT1000 are the two
		// extra resources.
		assertEquals("[iINF1000, iFRI1000, iTIL1000, iINF1100, iFRI1100, iTIL1001, iTIL1002, tSTR1000, iDAT1000]",
				res.keySet().toString());
		assertEquals(18, res.get("iINF1000").length);
		assertEquals(8, res.get("iFRI1000").length);
		// The 44 x 44 thumbnail at one byte per pixel, plus the 2-byte length.
		assertEquals(2 + 44 * 44, res.get("iTIL1000").length);
		ByteBuffer iinf = ByteBuffer.wrap(res.get("iINF1100"));
		// Starts with the picture's 70 x 50 size; offset 6 follows the bits per pixel, 16 in the
		// 16-bit test.
		assertEquals(70, iinf.getShort(0));
		assertEquals(50, iinf.getShort(2));
		assertEquals(8, iinf.getShort(6));
		assertEquals(64, iinf.getShort(10));
		assertEquals(1, iinf.getShort(12));
		// Holds 1001, the id of the first tile resource.
		assertEquals(1001, ByteBuffer.wrap(res.get("iFRI1100")).getShort(6));
		assertArrayEquals("hello\0".getBytes(), res.get("tSTR1000"));
		assertEquals(20, res.get("iDAT1000").length);
		assertEquals(0, res.get("iDAT1000")[19]);
	}

	@Test
	public void format272WithoutCommentHasNoTextNoDateNoBackup() throws IOException {
		byte[] prc = convert((short) 8, (short) 255, (short) 272, false, "");
		ByteBuffer b = ByteBuffer.wrap(prc);
		assertEquals(PalmDatabaseFile.dmHdrAttrResDB, b.getShort(32));
		assertEquals(272, b.getShort(34));
		assertEquals("[iINF1000, iFRI1000, iTIL1000, iINF1100, iFRI1100, iTIL1001, iTIL1002]",
				resources(prc).keySet().toString());
	}

	@Test
	public void tilesAt8BitsGivePaletteIndexesCompressedOrNot() throws IOException {
		Map<String, byte[]> plain = resources(convert((short) 8, (short) 255, (short) 512, false, ""));
		Map<String, byte[]> packed = resources(convert((short) 8, (short) 1, (short) 512, false, ""));
		// Only two tiles: 70 columns need two 64-wide tiles across and all 50 rows fit in one.
		for (String id : new String[] { "iTIL1001", "iTIL1002" }) {
			assertEquals(2 + 64 * 64, plain.get(id).length);
			// Decoding the packed tile must give exactly the unencoded pixels.
			assertEquals(pixels(plain.get(id), 1, false), pixels(packed.get(id), 1, true));
		}
		List<Integer> first = pixels(plain.get("iTIL1001"), 1, false);
		assertEquals(125, (int) first.get(0)); // red
		// Index 40 is x = 40 on row 0, past the red band x < 30; index 50 * 64 = 3200 is the first
		// row below the 50-row picture.
		assertEquals(95, (int) first.get(40)); // blue
		assertEquals(0xD7, (int) first.get(50 * 64)); // below the picture
		// In the second tile index 6 is x = 64 + 6 = 70, just right of the picture.
		assertEquals(0xD7, (int) pixels(plain.get("iTIL1002"), 1, false).get(6));
		// The first tile is long single-colour rows, so the repeat encoding must come out shorter.
		assertFalse(packed.get("iTIL1001").length >= plain.get("iTIL1001").length);
	}

	@Test
	public void tilesAt16BitsGiveRGB565CompressedOrNot() throws IOException {
		Map<String, byte[]> plain = resources(convert((short) 16, (short) 255, (short) 512, false, ""));
		Map<String, byte[]> packed = resources(convert((short) 16, (short) 1, (short) 512, false, ""));
		for (String id : new String[] { "iTIL1001", "iTIL1002" }) {
			assertEquals(2 + 64 * 64 * 2, plain.get(id).length);
			assertEquals(pixels(plain.get(id), 2, false), pixels(packed.get(id), 2, true));
		}
		List<Integer> first = pixels(plain.get("iTIL1001"), 2, false);
		// RGB565 keeps the top 5, 6 and 5 bits: red 0xFF0000 gives 0xF800, blue gives 0x001F, and
		// padding in the white background 0xffffff gives 0xFFFF.
		assertEquals(0xF800, (int) first.get(0));
		assertEquals(0x001F, (int) first.get(40));
		assertEquals(0xFFFF, (int) first.get(50 * 64));
		assertEquals(16, ByteBuffer.wrap(plain.get("iINF1100")).getShort(6));
		assertNull(plain.get("iTIL1003"));
	}

	@Test
	public void thumbnailKeepsTheAspectOnItsBackgroundColour() {
		PGPimage pgpi = new PGPimage("photo", picture(120, 80));
		pgpi.createThumbnailImage(0x00ff00, 44, 44);
		BufferedImage thumbnail = pgpi.getThumbnailImage();
		assertEquals(44, thumbnail.getWidth());
		assertEquals(44, thumbnail.getHeight());
		// 120 x 80 fitted into 44 wide keeps about 29 rows, leaving green bands at rows 0 and 43;
		// the red band x < 30 of 120 shrinks to about 11 columns, so column 3 is red and 40 blue.
		assertEquals(0x00ff00, thumbnail.getRGB(22, 0) & 0xffffff);
		assertEquals(0x00ff00, thumbnail.getRGB(22, 43) & 0xffffff);
		assertEquals(0xff0000, thumbnail.getRGB(3, 22) & 0xffffff);
		assertEquals(0x0000ff, thumbnail.getRGB(40, 22) & 0xffffff);
		// A new background repaints the bands but keeps the picture's pixels.
		pgpi.setBGColorThumbnailImage(0xffff00);
		assertEquals(0xffff00, pgpi.getThumbnailImage().getRGB(22, 0) & 0xffffff);
		assertEquals(0xff0000, pgpi.getThumbnailImage().getRGB(3, 22) & 0xffffff);
	}

	@Test
	public void bytesToIntSignExtendsOnlyTheTopByte() {
		// Bytes are read big-endian: FF FF FF FE gives -2, the middle bytes 0x80 and 0xFF land
		// unchanged in 0x0080FF01, and only a set top bit makes the result negative, as 80 00 00
		// 00 gives Integer.MIN_VALUE.
		assertEquals(-2, PalmDatabaseFile.bytesToInt(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE }));
		assertEquals(0x0080FF01, PalmDatabaseFile.bytesToInt(new byte[] { 0, (byte) 0x80, (byte) 0xFF, 1 }));
		assertEquals(Integer.MIN_VALUE, PalmDatabaseFile.bytesToInt(new byte[] { (byte) 0x80, 0, 0, 0 }));
		assertEquals(0x494D5653, PGPmaker.DBTYPE);
	}
}
