/*
 * Starts SpriteMIDlet in the headless emulator and checks that the bundled sheet loaded and that
 * its Canvas became current and painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SpriteMIDletTest {
	@Test
	public void startLoadsThePlaceholderAndPaintsItsCells() throws Exception {
		final int drawn = SpriteFrames.createCount;
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "SpriteMIDlet" });
		// Polls up to five seconds, 100 checks 50 ms apart, until paint has created an image.
		for (int i = 0; i < 100 && SpriteFrames.createCount == drawn; i++) {
			Thread.sleep(50);
		}
		final SpriteFrames sheet = DataReader.spriteSheets[0];
		assertEquals(16, sheet.frameWidth);
		assertEquals(1, sheet.frameCount);
		assertTrue(SpriteFrames.createCount > drawn);
		assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Canvas);
	}
}
