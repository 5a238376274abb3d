/*
 * Reads a sprite description through DataReader and draws its cells through the SpriteFrames sheet
 * found at sheetIndex. load must run first: it fills the byte tables and derives rowStarts so that
 * drawCells can find each row of 4-byte entries. drawCells sets the clip from a static dirty
 * rectangle shared by all instances and picks the sheet palette from typeIndex. It then offsets,
 * mirrors and culls each entry before passing it to SpriteFrames.drawFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteCells {
	public byte[] cellData;
	public byte[] pixelData;

	/**
	 * Four bytes per entry: low 8 bits of the cell id, then the top 2 id bits with a 6-bit Sprite
	 * transform, then signed x and y offsets.
	 */
	public byte[] entries;
	public short[] rowStarts;
	public byte[] rowLengths;

	public byte[] boxData;
	public byte[] offsetData;

	public byte[] groupIds;
	public short[][] groupParts;
	public byte[] groupCounts;
	public short[] extraShorts;

	public int sheetIndex;

	/**
	 * The extreme defaults clamp to 0..128 on both axes, so an unnarrowed pending rectangle clips
	 * to the full 128x128 area.
	 */
	static int dirtyLeft = Integer.MIN_VALUE;
	static int dirtyTop = Integer.MIN_VALUE;
	static int dirtyRight = Integer.MAX_VALUE;
	static int dirtyBottom = Integer.MAX_VALUE;
	static boolean dirtyPending;

	public SpriteCells() {
		this.sheetIndex = -1;
	}

	public final void load() throws Exception {
		this.sheetIndex = DataReader.readShort();
		// Records are 4 bytes each; drawCells reads the width at +2 and the height at +3 of each
		// cellData record.
		this.cellData = new byte[DataReader.readShort() * 4];
		DataReader.readBytes(this.cellData);
		final short numFrames = DataReader.readShort();
		this.pixelData = new byte[numFrames * 2];
		DataReader.readBytes(this.pixelData);
		// The count is masked to unsigned so that values above 32767 still give a positive size.
		this.entries = new byte[(DataReader.readShort() & 0xFFFF) << 2];
		this.rowLengths = new byte[numFrames];
		this.rowStarts = new short[numFrames];
		DataReader.readBytes(this.entries);
		DataReader.readBytes(this.rowLengths);
		if (numFrames > 0) {
			this.rowStarts[0] = 0;
		}
		// Prefix sum over unsigned lengths, for example rowLengths 3, 2, 4 give rowStarts 0, 3, 5.
		for (int i = 0; i < numFrames - 1; ++i) {
			this.rowStarts[i + 1] = this.rowStarts[i];
			this.rowStarts[i + 1] += this.rowLengths[i] & 0xFF;
		}
		this.boxData = new byte[DataReader.readShort() * 4];
		DataReader.readBytes(this.boxData);
		this.offsetData = new byte[DataReader.readShort() * 4];
		DataReader.readBytes(this.offsetData);
		final short numGroups = DataReader.readShort();
		this.groupIds = new byte[numGroups];
		this.groupParts = new short[numGroups][];
		this.groupCounts = new byte[numGroups];
		for (int j = 0; j < numGroups; ++j) {
			final int numParts = DataReader.readByte() & 0xFF;
			this.groupIds[j] = (byte) numParts;
			this.groupParts[j] = new short[numParts];
			for (int k = 0; k < numParts; ++k) {
				this.groupParts[j][k] = DataReader.readShort();
			}
			this.groupCounts[j] = DataReader.readByte();
		}
		final byte numExtra = DataReader.readByte();
		this.extraShorts = new short[numExtra * 4];
		for (int j = 0; j < numExtra * 4; ++j) {
			this.extraShorts[j] = DataReader.readShort();
		}
		// A fresh load discards any pending dirty rectangle, so the next drawCells uses the
		// default clip.
		SpriteCells.dirtyPending = false;
	}

	public final void drawCells(final int typeIndex, final int cellIndex, final int x, final int y, final boolean flip) {
		// Out-of-range values draw nothing and leave the clip untouched.
		if (typeIndex < 0 || typeIndex > 255) {
			return;
		}
		final SpriteFrames spriteSheet = DataReader.spriteSheets[this.sheetIndex];
		int clipX0;
		int clipY0;
		int clipW;
		int clipH;
		// The rectangle is clamped, used once, then reset; with none pending the clip is the top
		// 128x112 area. Example: left -10 and right 50 give a clip from x 0 that is 50 wide.
		if (SpriteCells.dirtyPending) {
			clipX0 = ((0 > SpriteCells.dirtyLeft) ? 0 : SpriteCells.dirtyLeft);
			clipY0 = ((0 > SpriteCells.dirtyTop) ? 0 : SpriteCells.dirtyTop);
			final int clipX2 = (128 < SpriteCells.dirtyRight) ? 128 : SpriteCells.dirtyRight;
			final int clipY2 = (128 < SpriteCells.dirtyBottom) ? 128 : SpriteCells.dirtyBottom;
			clipW = clipX2 - clipX0;
			clipH = clipY2 - clipY0;
			SpriteCells.dirtyBottom = Integer.MAX_VALUE;
			SpriteCells.dirtyRight = Integer.MAX_VALUE;
			SpriteCells.dirtyTop = Integer.MIN_VALUE;
			SpriteCells.dirtyLeft = Integer.MIN_VALUE;
			SpriteCells.dirtyPending = false;
		} else {
			clipX0 = 0;
			clipY0 = 0;
			clipW = 128;
			clipH = 112;
		}
		DataReader.graphics.setClip(clipX0, clipY0, clipW, clipH);
		if (spriteSheet == null) {
			return;
		}
		spriteSheet.setPalette(typeIndex);
		final byte[] entries = this.entries;
		for (int ix = this.rowStarts[cellIndex] << 2, entriesEnd = ix + ((this.rowLengths[cellIndex] & 0xFF) << 2); ix < entriesEnd; ix += 4) {
			// 10-bit cell id: low byte plus the top two bits of the next byte
			final int id = (entries[ix] & 0xFF | (entries[ix + 1] & 0xC0) << 2) << 2;
			// Example: bytes 0x05, 0x42 give id 261, read from cellData at 1044, and transform
			// 0x02, TRANS_MIRROR.
			int transform = entries[ix + 1] & 0x3F;
			final int drawW = this.cellData[id + 2] & 0xFF;
			final int drawH = this.cellData[id + 3] & 0xFF;
			int anchorX;
			int anchorY;
			// Flipping mirrors the x offset around x and toggles the mirror bit, so an entry that
			// was already mirrored is drawn unmirrored.
			if (flip) {
				anchorX = x - entries[ix + 2];
				transform ^= Sprite.TRANS_MIRROR;
			} else {
				anchorX = x + entries[ix + 2];
			}
			anchorY = y + entries[ix + 3];
			// A mirror bit moves anchorX left by the cell width, and the TRANS_MIRROR_ROT180 bit
			// moves anchorY up by its height, giving the top-left corner for TOP|LEFT drawing.
			if ((transform & Sprite.TRANS_MIRROR) != 0) {
				anchorX -= drawW;
			}
			if ((transform & Sprite.TRANS_MIRROR_ROT180) != 0) {
				anchorY -= drawH;
			}
			// Only cells lying wholly outside the 128x128 area are skipped; partly visible ones
			// are drawn and clipped.
			if (anchorX + drawW <= 0 || anchorX >= 128 || anchorY + drawH <= 0 || anchorY >= 128) {
				continue;
			}
			// id was scaled by 4 for cellData, so id>>2 is the frame number.
			spriteSheet.drawFrame(DataReader.graphics, id >> 2, anchorX, anchorY, transform, Graphics.TOP | Graphics.LEFT);
		}
	}
}
