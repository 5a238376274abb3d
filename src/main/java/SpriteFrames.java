/*
 * Decodes palette-indexed frames read through DataReader and draws them either as cached Images or
 * straight from a pixel buffer. load reads the flags, header, palettes, pixel bytes and per-frame
 * start offsets, and setPalette picks the palette that later decodes use. Cached images live in
 * four static slots: selectCache reserves index ranges, allocateCache sizes a slot, and drawFrame
 * with a null Graphics fills entries while a ring of keys evicts older ones. drawFrame with a
 * Graphics draws a cached image through drawRegion, or decodes and draws an uncached frame through
 * drawRGB without caching it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFrames {
	public static int drawOffsetY;

	/**
	 * Per slot, images are indexed by cacheBase + paletteBase + frame. cacheKeys is a ring
	 * recording which index each position holds, with -1 for empty, and cacheHead is the next
	 * position to overwrite, moving downward.
	 */
	static Image[][] imageCache;
	static short[][] cacheKeys;
	/**
	 * cacheUsed counts the indices reserved in a slot and sizes imageCache; cacheCapacity sizes
	 * the key ring and so bounds how many images a slot keeps.
	 */
	static int[] cacheUsed;
	static int[] cacheCapacity;
	static int[] cacheHead;

	/**
	 * Decode buffer reused for frames of up to 4096 pixels and overwritten by each decode.
	 */
	private static int[] scratch;

	/**
	 * Bit 0x400 means fixed-size frames stored one byte per pixel; without it frames are
	 * run-length coded with sizes in frameTable. 0x80000 means a frame table follows the header,
	 * and 0x200000 makes the per-frame lengths two bytes.
	 */
	int flags;

	int frameCount;
	int[] frameOffsets;
	byte[] frameTable;
	int frameWidth, frameHeight;

	int dataLength;
	int runShift, indexMask;
	byte[] pixels;

	int[][] palettes;
	int paletteIndex;

	/**
	 * Size of the current frame, shared by all instances; setFrameSize sets it at the start of
	 * each drawFrame and decodeFrame relies on it.
	 */
	static int imageWidth, imageHeight;

	int paletteBase, cacheBase;
	int cacheSlot;

	static int createCount;

	static {
		imageCache = new Image[4][];
		scratch = new int[128 * 32];
		cacheKeys = new short[4][];
		cacheUsed = new int[4];
		cacheCapacity = new int[4];
		cacheHead = new int[4];
	}

	public SpriteFrames() {
		paletteIndex = -1;
	}

	private void releaseData() {
		pixels = null;
		palettes = null;
		frameOffsets = null;
	}

	public final void drawFrame(final Graphics g, final int index, int x, int y, final int transform, final int anchor) {
		setFrameSize(index);
		// Zero-sized frames draw nothing.
		if (imageWidth != 0 && imageHeight != 0) {
		// TRANS_MIRROR_ROT180 is a vertical flip; the same transform serves drawRegion.
		final boolean flipX = (transform & Sprite.TRANS_MIRROR) != 0;
		final boolean flipY = (transform & Sprite.TRANS_MIRROR_ROT180) != 0;
		// Example: cacheBase 40, frameCount 10, palette 2 and frame 3 give index 63.
		final int cacheIndex = index + paletteBase + cacheBase;
		Image image = imageCache[cacheSlot][cacheIndex];
		int[] pixelBuffer = null;
		if (image == null) {
			createCount++;
			boolean done;
			// repeats only when caching ran out of memory, evicting one more image each pass
			do {
				// Only the caching path advances the ring. It drops the image held at the head
				// position, records the new index and steps the head down, wrapping to capacity-1;
				// with capacity 3 positions 2, 1, 0 fill first, then position 2 is reused.
				int writePos = cacheHead[cacheSlot];
				final short evicted = cacheKeys[cacheSlot][writePos];
				if (g == null) {
					if (evicted >= 0) {
						imageCache[cacheSlot][evicted] = null;
					}
					cacheKeys[cacheSlot][writePos] = (short) cacheIndex;
					cacheHead[cacheSlot]--;
					if (cacheHead[cacheSlot] < 0) {
						cacheHead[cacheSlot] = cacheCapacity[cacheSlot] - 1;
					}
				}
				try {
					// A buffer decoded on an earlier pass is kept, so a retry decodes again only
					// when the decode itself failed.
					if (pixelBuffer == null) {
						pixelBuffer = decodeFrame(index, imageWidth * imageHeight);
					}
					if (g == null) {
						imageCache[cacheSlot][cacheIndex] = Image.createRGBImage(pixelBuffer, imageWidth, imageHeight, true);
					} else {
						// drawRGB takes no transform, so the decoded pixels are flipped in place
						// first.
						if (flipX) {
							for (int row = 0; row < imageHeight; row++) {
								for (int col = 0; col < imageWidth / 2; col++) {
									int tmp = pixelBuffer[row * imageWidth + (imageWidth - col - 1)];
									pixelBuffer[row * imageWidth + (imageWidth - col - 1)] = pixelBuffer[row * imageWidth + col];
									pixelBuffer[row * imageWidth + col] = tmp;
								}
							}
						}
						if (flipY) {
							for (int row = 0; row < imageHeight / 2; row++) {
								for (int col = 0; col < imageWidth; col++) {
									int tmp = pixelBuffer[row * imageWidth + col];
									pixelBuffer[row * imageWidth + col] = pixelBuffer[(imageHeight - 1 - row) * imageWidth + col];
									pixelBuffer[(imageHeight - 1 - row) * imageWidth + col] = tmp;
								}
							}
						}
						int drawHeight = imageHeight;
						int[] rgbData = pixelBuffer;
						int rgbOffset = 0;
						int scanLen = imageWidth;
						// drawRGB gets no negative origin here: a negative x copies the visible
						// columns into a narrower array, and a negative y skips rows through the
						// offset. Example: width 16 at x -5 copies columns 5..15 into an 11-wide
						// array drawn at x 0. A frame wholly off the left or top returns without
						// drawing.
						if (x < 0 && y >= 0) {
							if (imageWidth + x <= 0) {
								return;
							}
							scanLen = imageWidth + x;
							rgbData = new int[scanLen * drawHeight];
							for (int row = 0; row < drawHeight; row++) {
								System.arraycopy(pixelBuffer, -x + row * imageWidth, rgbData, row * scanLen, scanLen);
							}
							x = 0;
						} else if (x >= 0 && y < 0) {
							if (imageHeight + y <= 0) {
								return;
							}
							rgbOffset = -y * imageWidth;
							drawHeight = imageHeight + y;
							y = 0;
						} else if (x < 0 && y < 0) {
							if (imageWidth + x <= 0 || imageHeight + y <= 0) {
								return;
							}
							scanLen = imageWidth + x;
							drawHeight = imageHeight + y;
							rgbData = new int[scanLen * drawHeight];
							for (int row = 0; row < drawHeight; row++) {
								System.arraycopy(pixelBuffer, -x + (row - y) * imageWidth, rgbData, row * scanLen, scanLen);
							}
							x = 0;
							y = 0;
						}
						// drawOffsetY applies only on this direct path and not to drawRegion
						// below; anchor is ignored and x, y are the top-left corner.
						g.drawRGB(rgbData, rgbOffset, scanLen, x, y + drawOffsetY, scanLen, drawHeight, true);
						// undo the flips so the shared buffer stays unmirrored
						if (flipX) {
							for (int row = 0; row < imageHeight; row++) {
								for (int col = 0; col < imageWidth / 2; col++) {
									int tmp = pixelBuffer[row * imageWidth + (imageWidth - col - 1)];
									pixelBuffer[row * imageWidth + (imageWidth - col - 1)] = pixelBuffer[row * imageWidth + col];
									pixelBuffer[row * imageWidth + col] = tmp;
								}
							}
						}
						if (flipY) {
							for (int row = 0; row < imageHeight / 2; row++) {
								for (int col = 0; col < imageWidth; col++) {
									int tmp = pixelBuffer[row * imageWidth + col];
									pixelBuffer[row * imageWidth + col] = pixelBuffer[(imageHeight - 1 - row) * imageWidth + col];
									pixelBuffer[(imageHeight - 1 - row) * imageWidth + col] = tmp;
								}
							}
						}
						// The direct path leaves the loop without storing the image.
						pixelBuffer = null;
						break;
					}
					done = true;
				} catch (final Throwable e) {
					e.printStackTrace();
					// Any other error, or any error while drawing directly, ends the loop with the
					// frame neither drawn nor cached.
					done = g != null || !(e instanceof OutOfMemoryError);
				}
			} while (!done);
		} else if (g != null) {
			// Cached images are stored unflipped, so drawRegion applies the transform and anchor.
			g.drawRegion(imageCache[cacheSlot][cacheIndex], 0, 0, imageWidth, imageHeight, transform, x, y, anchor);
		}
		}
	}

	private void setFrameSize(final int frame) {
		// Fixed-size sheets use one size for every frame; otherwise frameTable holds unsigned
		// width and height bytes per frame.
		if ((flags & 0x400) != 0) {
			imageWidth = frameWidth;
			imageHeight = frameHeight;
		} else {
			imageWidth = frameTable[frame * 2] & 0xff;
			imageHeight = frameTable[frame * 2 + 1] & 0xff;
		}
	}

	public final void load() {
		try {
			// Any read failure is swallowed, leaving the fields filled as far as reading got.
			flags = DataReader.readInt();
			readHeader();
			if ((flags & 0x80000) != 0) {
				frameCount = DataReader.readShort();
				frameTable = new byte[frameCount * 2];
				DataReader.readBytes(frameTable);
			}
			// Offsets are running sums. Run-length sheets read each frame's stored byte length, so
			// lengths 20 and 35 give offsets 0, 20, 55; fixed-size frames advance by width times
			// height.
			frameOffsets = new int[frameCount];
			int offset = 0;
			for (int i = 0; i < frameCount; i++) {
				frameOffsets[i] = offset;
				if ((flags & 0x400) != 0) {
					offset += frameWidth * frameHeight;
				} else if ((flags & 0x200000) == 0) {
					offset += DataReader.readByte() & 0xff;
				} else {
					offset += DataReader.readShort() & 0xffff;
				}
			}
			// paletteIndex starts at -1, so this always sets paletteBase before the first draw.
			setPalette(0);
		} catch (final Exception e) {
		}
		System.gc();
	}

	private int[] decodeFrame(final int frame, final int count) {
		int writePos = 0;
		// The result may be the shared scratch array, so it stays valid only until the next
		// decode.
		final int[] output = (count > scratch.length) ? new int[count] : scratch;
		final int[] palette = palettes[paletteIndex];
		int readPos = frameOffsets[frame];
		// Both positions start one before their first slot to suit the pre-increments, copying one
		// palette index byte per pixel.
		if ((flags & 0x400) != 0) {
			writePos--;
			readPos--;
			while (++writePos < count) {
				output[writePos] = palette[pixels[++readPos] & 0xff];
			}
		} else {
			// run-length data: high bits hold the repeat count, low bits the palette index
			while (writePos < count) {
				// Example: runShift 4 gives indexMask 15, so byte 0x3A paints palette entry 10
				// four times.
				int repeat = ((pixels[readPos] & 0xff) >> runShift) + 1;
				final int color = palette[pixels[readPos++] & indexMask];
				while (--repeat >= 0) {
					output[writePos++] = color;
				}
			}
		}
		return output;
	}

	private void readHeader() {
		try {
			if ((this.flags & 0x400) != 0) {
				this.frameWidth = (DataReader.readByte() & 0xff);
				this.frameHeight = (DataReader.readByte() & 0xff);
				this.frameCount = DataReader.readShort();
			} else {
				this.runShift = (DataReader.readByte() & 0xff);
				// The low runShift bits of each run byte index the palette and the high bits count
				// repeats; runShift 5 gives mask 31.
				this.indexMask = 255 >> 8 - this.runShift;
			}
			this.dataLength = DataReader.readInt();
			final byte nPal = DataReader.readByte();
			final int nCol = DataReader.readByte() & 0xff;
			this.palettes = new int[nPal][];
			for (int i = 0; i < nPal; i++) {
				this.palettes[i] = new int[nCol];
				for (int j = 0; j < nCol; j++) {
					// expand 4-bit ARGB channels to 8 bits each
					final int argb = DataReader.readShort() & 0xffff;
					// Each nibble is multiplied by 0x11, so 0xF80C becomes 0xFF8800CC.
					this.palettes[i][j] = ((argb & 0xf000) >>> 12) * 0x11000000 & 0xff000000
							| ((argb & 0xf00) >>> 8) * 0x110000 & 0xff0000
							| ((argb & 0xf0) >>> 4) * 0x1100 & 0xff00
							| (argb & 0xf) * 0x11;
				}
			}
			// pixels holds the data of all frames, addressed through frameOffsets.
			this.pixels = new byte[this.dataLength];
			DataReader.readBytes(this.pixels);
		} catch (final Exception e) {
		}
		System.gc();
	}

	public final boolean setPalette(final int newPalette) {
		// Returns whether the palette changed; paletteBase moves cache lookups to that palette's
		// block of frameCount indices.
		if (paletteIndex == newPalette) {
			return false;
		}
		paletteIndex = newPalette;
		paletteBase = frameCount * paletteIndex;
		return true;
	}

	public static void clearCache(final int slot, final boolean deep) {
		if (imageCache[slot] != null) {
			for (int i = 0; i < imageCache[slot].length; i++) {
				imageCache[slot][i] = null;
			}
		}
		if (cacheKeys[slot] != null) {
			for (int i = 0; i < cacheKeys[slot].length; i++) {
				// -1 marks an empty ring position, so drawFrame evicts nothing there.
				cacheKeys[slot][i] = -1;
			}
		}
		cacheHead[slot] = cacheCapacity[slot] - 1;
		// A deep clear also drops all reservations, so later selectCache calls reserve indices
		// from zero again.
		if (deep) {
			imageCache[slot] = null;
			cacheKeys[slot] = null;
			cacheUsed[slot] = 0;
			cacheCapacity[slot] = 0;
		}
	}

	public static void allocateCache(final int slot, final int capacity) {
		// A non-positive capacity keeps the total accumulated by selectCache. The image array
		// covers every index reserved so far, while a smaller key ring limits how many images stay
		// cached.
		if (capacity > 0) {
			cacheCapacity[slot] = capacity;
		}
		cacheKeys[slot] = new short[cacheCapacity[slot]];
		imageCache[slot] = new Image[cacheUsed[slot]];
		clearCache(slot, false);
	}

	public final void selectCache(final int slot) {
		cacheSlot = slot;
		// Reserves one index per palette-frame pair after those already reserved; selectCache has
		// to run before allocateCache so the slot's arrays cover them. A slot of -1 reserves
		// nothing.
		if (cacheSlot != -1) {
			cacheBase = cacheUsed[cacheSlot];
			cacheUsed[cacheSlot] += this.palettes.length * this.frameCount;
			cacheCapacity[cacheSlot] += this.palettes.length * this.frameCount;
		}
	}

	public final void preloadFrames(final boolean releaseAfter, final int selectedPalette) {
		preloadMaskedFrames(releaseAfter, selectedPalette, null);
	}

	public final void preloadMaskedFrames(final boolean releaseAfter, final int selectedPalette, final byte[] mask) {
		int byteIndex = 0;
		int bitIndex = 0;
		for (int paletteIndex = 0; paletteIndex < this.palettes.length; paletteIndex++) {
			if (selectedPalette < 0 || selectedPalette == paletteIndex) {
				this.setPalette(paletteIndex);
				byteIndex = 0;
				bitIndex = 0;
				for (int frame = 0; frame < this.frameCount; frame++) {
					// Mask bits are read least significant first, one per frame, so frame 9 tests
					// bit 1 of mask[1]. Drawing with a null Graphics only builds the cache entry.
					if (mask == null || (mask[byteIndex] & 1 << bitIndex) != 0) {
						this.drawFrame(null, frame, 0, 0, 0, 0);
					}
					if (++bitIndex >= 8) {
						byteIndex++;
						bitIndex = 0;
					}
				}
			}
		}
		// After release, frames that are not already cached can no longer be decoded.
		if (releaseAfter) {
			this.releaseData();
		}
	}
}
