/*
 * Checks cell-set loading and drawing against a hand-built byte stream and a fixed two-frame sheet
 * in slot 0 of DataReader.spriteSheets. Each test uses load to build a stream, open DataReader,
 * run SpriteCells.load and close the reader. It then draws into a 130-pixel image whose Graphics
 * is set on DataReader. Results are read back as 2x2 pixel blocks, clip rectangles and changes in
 * SpriteFrames.createCount. The sheet is rebuilt before each test so palette and cache state do
 * not carry over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteCellsTest {
	private Image screen;

	@BeforeClass
	public static void device() {
		// Reuses the headless emulator start-up so Image and Graphics work outside a device.
		SpriteFramesTest.device();
	}

	@Before
	public void sheetAndScreen() throws Exception {
		// Cache slot 0 is static and shared with the frames tests, so it is emptied before the new
		// sheet claims it.
		SpriteFrames.clearCache(0, true);
		// frame 0 is R G / B K, frame 1 K B / G R
		DataReader.spriteSheets = new SpriteFrames[] { SpriteFramesTest.fixedSheet(2, 2, new int[] { 0, 1, 2, 3, 3, 2, 1, 0 }, 0,
				new int[][] { SpriteFramesTest.PALETTE, SpriteFramesTest.PALETTE }) };
		// wider than the square: the emulator's drawRGB throws past the image's edge
		screen = Image.createImage(130, 130);
		DataReader.graphics = screen.getGraphics();
	}

	/** Loads two 2x2 cells and the given frame lists, followed by one box, offset, group and extra. */
	private static SpriteCells load(final byte[] entries, final byte[] rowLengths) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// Sheet index 0 and a cell count of 2, followed by four bytes per cell.
		out.writeShort(0);
		out.writeShort(2);
		out.write(new byte[] { 0, 0, 2, 2, 0, 0, 2, 2 });
		// One zero short per frame list: three lists give the six-byte pixelData the first test
		// expects.
		out.writeShort(rowLengths.length);
		out.write(new byte[rowLengths.length * 2]);
		// Entry count is the byte length over four, as each entry is four bytes, so 36 bytes give
		// nine entries.
		out.writeShort(entries.length / 4);
		out.write(entries);
		// Per-list entry counts; load turns them into running starts, so 3, 2, 4 become 0, 3, 5.
		out.write(rowLengths);
		out.writeShort(1);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.writeShort(1);
		out.write(new byte[] { 5, 6, 7, 8 });
		// One group: id byte 2, the shorts 300 and -1, then count byte 9.
		out.writeShort(1);
		out.writeByte(2);
		out.writeShort(300);
		out.writeShort(-1);
		out.writeByte(9);
		// Count byte 1 ahead of the four extra shorts 1000 to 1003.
		out.writeByte(1);
		for (int i = 0; i < 4; i++) {
			out.writeShort(1000 + i);
		}
		// Sentinel after the record: reading it right after load proves load consumed exactly the
		// record, no more and no less.
		out.writeByte(0x5A);
		DataReader.open(new ByteArrayInputStream(bytes.toByteArray()));
		final SpriteCells cells = new SpriteCells();
		cells.load();
		assertEquals(0x5A, DataReader.readByte());
		DataReader.close();
		return cells;
	}

	private int[] pixels(final int x, final int y) {
		final int[] rgb = new int[4];
		// Row-major 2x2 block, so the order matches the R G / B K layout of frame 0.
		screen.getRGB(rgb, 0, 2, x, y, 2, 2);
		return rgb;
	}

	private static void assertClip(final int x, final int y, final int w, final int h) {
		final Graphics g = DataReader.graphics;
		// Compared as one array so a failure shows the whole rectangle.
		assertArrayEquals(new int[] { x, y, w, h }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}

	@Test
	public void loadReadsCellsFramesBoxesOffsetsGroupsAndExtras() throws Exception {
		final SpriteCells cells = load(new byte[36], new byte[] { 3, 2, 4 });
		assertEquals(0, cells.sheetIndex);
		assertArrayEquals(new byte[] { 0, 0, 2, 2, 0, 0, 2, 2 }, cells.cellData);
		assertEquals(6, cells.pixelData.length);
		assertEquals(36, cells.entries.length);
		assertArrayEquals(new short[] { 0, 3, 5 }, cells.rowStarts);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, cells.boxData);
		assertArrayEquals(new byte[] { 5, 6, 7, 8 }, cells.offsetData);
		assertArrayEquals(new byte[] { 2 }, cells.groupIds);
		assertArrayEquals(new short[] { 300, -1 }, cells.groupParts[0]);
		assertArrayEquals(new byte[] { 9 }, cells.groupCounts);
		assertArrayEquals(new short[] { 1000, 1001, 1002, 1003 }, cells.extraShorts);
	}

	@Test
	public void drawCellsPlacesMirrorsAndAnchorsEachCell() throws Exception {
		final int r = SpriteFramesTest.R, g = SpriteFramesTest.G, b = SpriteFramesTest.B, k = SpriteFramesTest.K;
		// cell 0 at (10, 20); cell 1 at (-4, 30), transform 3
		final SpriteCells cells = load(new byte[] { 0, 0, 10, 20, 1, 3, -4, 30 }, new byte[] { 2 });
		// Palette 0, list 0 at (50, 5): cell 0 lands at 50+10, 5+20 = (60, 25) unflipped, and cell
		// 1 at 50-4-2 = 44, 5+30-2 = 33, so transform 3 moves it up and left by its two-pixel
		// size.
		cells.drawCells(0, 0, 50, 5, false);
		assertArrayEquals(new int[] { r, g, b, k }, pixels(60, 25));
		assertArrayEquals(new int[] { r, g, b, k }, pixels(44, 33));
		// Mirrored, x offsets are negated and the frame is flipped: cell 0 starts at 50-10-2 = 38
		// and cell 1 at 50+4 = 54, both showing G R / K B.
		cells.drawCells(0, 0, 50, 5, true);
		assertArrayEquals(new int[] { g, r, k, b }, pixels(38, 25));
		assertArrayEquals(new int[] { g, r, k, b }, pixels(54, 33));
	}

	@Test
	public void drawCellsSkipsOffScreenCellsAndClipsOnce() throws Exception {
		// list 0: cell 0 at (100, 0); list 1: cell 0 at (0, 0)
		final SpriteCells cells = load(new byte[] { 0, 0, 100, 0, 0, 0, 0, 0 }, new byte[] { 1, 1 });
		final SpriteFrames sheet = DataReader.spriteSheets[0];
		final int drawn = SpriteFrames.createCount;
		// The first argument sets the sheet palette and the second picks the list: list 0 at x 28
		// puts its cell at 128, one past the right edge, so no image is made, yet paletteIndex
		// still becomes 1.
		cells.drawCells(1, 0, 28, 0, false);
		assertEquals(drawn, SpriteFrames.createCount);
		assertEquals(1, sheet.paletteIndex);
		// Without a dirty rectangle the clip spans the full 128-pixel width and 112 pixels of
		// height.
		assertClip(0, 0, 128, 112);
		// At x 27 the cell starts at 127 and overlaps the square by one column, so one image is
		// made.
		cells.drawCells(0, 0, 27, 0, false);
		assertEquals(drawn + 1, SpriteFrames.createCount);
		// A 2-pixel cell at x -2 ends just left of the edge, and one at y 128 lies below the clip,
		// so neither is drawn.
		cells.drawCells(0, 1, -2, 0, false);
		cells.drawCells(0, 1, 0, 128, false);
		assertEquals(drawn + 1, SpriteFrames.createCount);

		// A pending dirty rectangle narrows only the next clip: left -5 and right 200 are clamped
		// to 0 and 128, and top 10 to bottom 50 gives height 40.
		SpriteCells.dirtyLeft = -5;
		SpriteCells.dirtyTop = 10;
		SpriteCells.dirtyRight = 200;
		SpriteCells.dirtyBottom = 50;
		SpriteCells.dirtyPending = true;
		cells.drawCells(0, 1, 0, 0, false);
		assertClip(0, 10, 128, 40);
		assertFalse(SpriteCells.dirtyPending);
		// With the flag cleared, the following draw goes back to the full clip.
		cells.drawCells(0, 1, 0, 0, false);
		assertClip(0, 0, 128, 112);

		// A marker clip shows whether a call touches the Graphics at all.
		DataReader.graphics.setClip(1, 1, 1, 1);
		// Palette values 256 and -1 leave the marker clip in place and draw nothing, so the two
		// dirty-rectangle draws above are the only new images, giving drawn + 3.
		cells.drawCells(256, 1, 0, 0, false);
		cells.drawCells(-1, 1, 0, 0, false);
		assertClip(1, 1, 1, 1);
		assertEquals(drawn + 3, SpriteFrames.createCount);
		// With the sheet slot emptied, drawing the on-screen list creates no image.
		DataReader.spriteSheets[0] = null;
		cells.drawCells(0, 1, 0, 0, false);
		assertEquals(drawn + 3, SpriteFrames.createCount);
	}
}
