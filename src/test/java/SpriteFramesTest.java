/*
 * Checks how SpriteFrames reads sheets, expands 4-bit palettes, draws frames with mirroring and
 * cropping, and fills its image cache. Helpers write a sheet in the stream layout load expects and
 * run load through DataReader. They then select and size cache slot 0. draw renders one frame into
 * a fresh white image, and cached prints which cache indices hold an image. Cache slot 0 and
 * drawOffsetY are static, so emptySlot resets them before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class SpriteFramesTest {
	/**
	 * Expected ARGB results of drawing; W is the untouched background of a new mutable image.
	 */
	static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, K = 0xFF000000, W = 0xFFFFFFFF;
	/** R, G, B and K in 4-bit ARGB. */
	static final int[] PALETTE = { 0xFF00, 0xF0F0, 0xF00F, 0xF000 };

	@BeforeClass
	public static void device() {
		// Starts the emulator headless with an in-memory record store so MIDP Image and Graphics
		// can be used under JUnit.
		Headless.main(new String[] { "--rms", "memory" });
	}

	@Before
	public void emptySlot() {
		// A deep clear drops the slot's arrays so each test's allocateCache starts afresh.
		SpriteFrames.clearCache(0, true);
		SpriteFrames.drawOffsetY = 0;
	}

	/** Loads a sheet of w*h frames (flag 0x400) into cache slot 0 with the given capacity. */
	static SpriteFrames fixedSheet(final int w, final int h, final int[] pixels, final int capacity, final int[][] palettes) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// Flag 0x400 gives every frame the same w by h size, written once, followed by the frame
		// count: pixels over w*h, so 8 pixels of 2x2 make two frames.
		out.writeInt(0x400);
		out.writeByte(w);
		out.writeByte(h);
		out.writeShort(pixels.length / (w * h));
		writeData(out, pixels, palettes);
		return load(bytes, capacity);
	}

	private static void writeData(final DataOutputStream out, final int[] pixels, final int[][] palettes) throws IOException {
		// Pixel count, palette count and colours per palette come first, then every palette as
		// 16-bit entries and one byte per pixel; every palette is written with the length of the
		// first.
		out.writeInt(pixels.length);
		out.writeByte(palettes.length);
		out.writeByte(palettes[0].length);
		for (int i = 0; i < palettes.length; i++) {
			for (int j = 0; j < palettes[i].length; j++) {
				out.writeShort(palettes[i][j]);
			}
		}
		for (int i = 0; i < pixels.length; i++) {
			out.writeByte(pixels[i]);
		}
	}

	private static SpriteFrames load(final ByteArrayOutputStream bytes, final int capacity) throws IOException {
		DataReader.open(new ByteArrayInputStream(bytes.toByteArray()));
		final SpriteFrames sheet = new SpriteFrames();
		sheet.load();
		DataReader.close();
		// Cache selection and sizing come after load and close, the same order the MIDlet uses;
		// capacity 0 still gives one index per frame and palette, as the clear-cache test shows.
		sheet.selectCache(0);
		SpriteFrames.allocateCache(0, capacity);
		return sheet;
	}

	/** Draws a frame into a new white w*h image and returns its pixels. */
	static int[] draw(final SpriteFrames sheet, final int frame, final int x, final int y, final int flags, final int w, final int h) {
		final Image image = Image.createImage(w, h);
		// Anchor 20 is Graphics.TOP | LEFT, so x and y give the frame's top-left corner.
		sheet.drawFrame(image.getGraphics(), frame, x, y, flags, 20);
		final int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	/** Which cache indices of slot 0 hold an image, as 1 and 0. */
	private static String cached() {
		final StringBuffer s = new StringBuffer();
		// Indices run palette by palette: index = palette * frameCount + frame.
		for (int i = 0; i < SpriteFrames.imageCache[0].length; i++) {
			s.append(SpriteFrames.imageCache[0][i] == null ? '0' : '1');
		}
		return s.toString();
	}

	@Test
	public void loadReadsFixedSizeFramesAndExpandsPalettes() throws IOException {
		final SpriteFrames sheet = fixedSheet(2, 1, new int[] { 0, 1, 2, 3 }, 0, new int[][] { PALETTE, { 0xF80C, 0, 0, 0 } });
		assertEquals(2, sheet.frameCount);
		// Fixed frames start every w*h bytes, so 2x1 frames start at 0 and 2.
		assertArrayEquals(new int[] { 0, 2 }, sheet.frameOffsets);
		assertArrayEquals(new int[] { R, G, B, K }, sheet.palettes[0]);
		// Each 4-bit channel is doubled into eight bits, so 0xF80C becomes 0xFF8800CC and 0xFF00
		// becomes opaque red.
		assertEquals(0xFF8800CC, sheet.palettes[1][0]);
	}

	@Test
	public void loadReadsRunLengthFramesWithByteOrShortLengths() throws IOException {
		// One flag value stores frame data lengths as bytes, the other as shorts; both must load
		// the same sheet.
		final int[] flags = { 0x80000, 0x280000 };
		for (int f = 0; f < flags.length; f++) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(flags[f]);
			out.writeByte(2);
			// frame 0: index 1 three times; frame 1: index 0, then index 2
			writeData(out, new int[] { 2 << 2 | 1, 0, 2 }, new int[][] { PALETTE });
			// Two frames with their own sizes, 3x1 and 1x2, matching the draws below.
			out.writeShort(2);
			out.write(new byte[] { 3, 1, 1, 2 });
			// Per-frame data lengths 1 and 2; load turns them into starts 0 and 1.
			for (int i = 1; i <= 2; i++) {
				if (f == 0) {
					out.writeByte(i);
				} else {
					out.writeShort(i);
				}
			}
			final SpriteFrames sheet = load(bytes, 0);
			assertArrayEquals(new int[] { 0, 1 }, sheet.frameOffsets);
			// Frame 0 fills the top row of the 3x2 image with green; frame 1 is one column of red
			// over blue.
			assertArrayEquals(new int[] { G, G, G, W, W, W }, draw(sheet, 0, 0, 0, 0, 3, 2));
			assertArrayEquals(new int[] { R, W, W, B, W, W }, draw(sheet, 1, 0, 0, 0, 3, 2));
			// Emptied so the second flag value allocates slot 0 anew.
			SpriteFrames.clearCache(0, true);
		}
	}

	@Test
	public void drawFrameDecodesInTheSelectedPaletteAtYPlusDrawOffset() throws IOException {
		final SpriteFrames sheet = fixedSheet(2, 1, new int[] { 0, 1 }, 0, new int[][] { PALETTE, { 0xF00F, 0xF000, 0, 0 } });
		sheet.setPalette(1);
		SpriteFrames.drawOffsetY = 1;
		// With drawOffsetY 1 a draw at y 0 lands on row 1, and x 1 shifts it one column, so
		// palette 1's B K fill the last two pixels.
		assertArrayEquals(new int[] { W, W, W, W, B, K }, draw(sheet, 0, 1, 0, 0, 3, 2));
		// A plain draw leaves the cache empty.
		assertEquals("00", cached());
	}

	@Test
	public void drawFrameMirrorsAndCropsUncachedFrames() throws IOException {
		final SpriteFrames sheet = fixedSheet(2, 2, new int[] { 0, 1, 2, 3 }, 0, new int[][] { PALETTE });
		// Flag 2 mirrors left to right, flag 1 top to bottom.
		assertArrayEquals(new int[] { G, R, K, B }, draw(sheet, 0, 0, 0, 2, 2, 2));
		assertArrayEquals(new int[] { B, K, R, G }, draw(sheet, 0, 0, 0, 1, 2, 2));
		// Negative positions crop the frame at the image edge; at -2 a 2-pixel frame is wholly
		// outside and nothing changes.
		assertArrayEquals(new int[] { G, W, K, W }, draw(sheet, 0, -1, 0, 0, 2, 2));
		assertArrayEquals(new int[] { B, K, W, W }, draw(sheet, 0, 0, -1, 0, 2, 2));
		assertArrayEquals(new int[] { K, W, W, W }, draw(sheet, 0, -1, -1, 0, 2, 2));
		assertArrayEquals(new int[] { W, W, W, W }, draw(sheet, 0, -2, 0, 0, 2, 2));
		assertArrayEquals(new int[] { W, W, W, W }, draw(sheet, 0, 0, -2, 0, 2, 2));
	}

	@Test
	public void preloadedFramesAreDrawnFromTheCacheWithTheirTransform() throws IOException {
		final SpriteFrames sheet = fixedSheet(2, 2, new int[] { 0, 1, 2, 3, 3, 3, 3, 3 }, 0, new int[][] { PALETTE });
		// Preloading every palette with true caches both frames and releases the decoded pixel
		// array.
		sheet.preloadFrames(true, -1);
		assertEquals("11", cached());
		assertNull(sheet.pixels);
		// Cached images are still drawn with the requested mirroring.
		assertArrayEquals(new int[] { G, R, K, B }, draw(sheet, 0, 0, 0, 2, 2, 2));
		assertArrayEquals(new int[] { B, K, R, G }, draw(sheet, 0, 0, 0, 1, 2, 2));
		assertArrayEquals(new int[] { K, K, K, K }, draw(sheet, 1, 0, 0, 0, 2, 2));
	}

	/**
	 * The timeout fails the test if drawing an undecodable frame never returns.
	 */
	@Test(timeout = 20000)
	public void anUncachedFrameThatCannotBeDecodedIsSkipped() throws IOException {
		final SpriteFrames sheet = fixedSheet(1, 1, new int[] { 0, 1 }, 0, new int[][] { PALETTE });
		// Mask 1 caches only frame 0, and the true argument drops the pixel data that frame 1
		// would be decoded from.
		sheet.preloadMaskedFrames(true, -1, new byte[] { 1 });
		// Frame 1 is skipped: the image stays white, a null Graphics raises no error, and no cache
		// entry appears.
		assertArrayEquals(new int[] { W }, draw(sheet, 1, 0, 0, 0, 1, 1));
		sheet.drawFrame(null, 1, 0, 0, 0, 0);
		assertEquals("10", cached());
	}

	@Test
	public void preloadFollowsMaskAndPaletteAndEvictsTheOldest() throws IOException {
		final SpriteFrames sheet = fixedSheet(1, 1, new int[] { 0, 1, 2 }, 2, new int[][] { PALETTE, PALETTE });
		// Mask 5 picks frames 0 and 2 in palette 1, indices 3 and 5, and the preload also switches
		// the sheet to palette 1.
		sheet.preloadMaskedFrames(false, 1, new byte[] { 5 });
		assertEquals("000101", cached());
		assertEquals(1, sheet.paletteIndex);
		// Capacity 2 keeps the newest entries: after 3, 5, 0, 1 and 2 are stored, only 1 and 2
		// remain.
		sheet.preloadFrames(false, 0);
		assertEquals("011000", cached());
		// Palette -1 preloads all palettes, indices 0 to 5 in turn, so 4 and 5 survive.
		sheet.preloadFrames(false, -1);
		assertEquals("000011", cached());
	}

	@Test
	public void setPaletteSwitchesColoursAndCacheEntries() throws IOException {
		final SpriteFrames sheet = fixedSheet(1, 1, new int[] { 0 }, 0, new int[][] { PALETTE, { 0xF0F0, 0, 0, 0 } });
		// setPalette reports whether the palette changed.
		assertFalse(sheet.setPalette(0));
		assertTrue(sheet.setPalette(1));
		assertArrayEquals(new int[] { G }, draw(sheet, 0, 0, 0, 0, 1, 1));
		// Drawing with a null Graphics and anchor 0 stores frame 0 in palette 1 at index 1.
		sheet.drawFrame(null, 0, 0, 0, 0, 0);
		assertEquals("01", cached());
		assertTrue(sheet.setPalette(0));
		// Switching back picks up palette 0's colours again.
		assertArrayEquals(new int[] { R }, draw(sheet, 0, 0, 0, 0, 1, 1));
	}

	@Test
	public void clearCacheEmptiesTheSlotShallowOrDeep() throws IOException {
		final SpriteFrames sheet = fixedSheet(1, 1, new int[] { 0, 1 }, 0, new int[][] { PALETTE });
		sheet.preloadFrames(false, -1);
		// A shallow clear drops the images and marks every key -1 but keeps the arrays, head and
		// capacity, so the slot refills without a new allocateCache.
		SpriteFrames.clearCache(0, false);
		assertEquals("00", cached());
		assertArrayEquals(new short[] { -1, -1 }, SpriteFrames.cacheKeys[0]);
		assertEquals(1, SpriteFrames.cacheHead[0]);
		assertEquals(2, SpriteFrames.cacheCapacity[0]);
		sheet.preloadFrames(false, -1);
		assertEquals("11", cached());
		// A deep clear drops the arrays and zeroes the use count and capacity.
		SpriteFrames.clearCache(0, true);
		assertNull(SpriteFrames.imageCache[0]);
		assertNull(SpriteFrames.cacheKeys[0]);
		assertEquals(0, SpriteFrames.cacheUsed[0]);
		assertEquals(0, SpriteFrames.cacheCapacity[0]);
	}
}
