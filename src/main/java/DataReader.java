import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The data stream that sprite sheets and cell lists load from, big-endian, plus the sheet table
 * and the Graphics that cells are drawn into.
 */
public final class DataReader {
	static SpriteFrames[] spriteSheets;
	static Graphics graphics;

	private static DataInputStream input;

	public static void open(final InputStream stream) {
		input = new DataInputStream(stream);
	}

	public static void close() throws IOException {
		input.close();
		input = null;
	}

	static byte readByte() throws IOException {
		return input.readByte();
	}

	static short readShort() throws IOException {
		return input.readShort();
	}

	static int readInt() throws IOException {
		return input.readInt();
	}

	static void readBytes(final byte[] data) throws IOException {
		input.readFully(data);
	}
}
