import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the sprite module: loads one sprite sheet and one cell set from /sprites.bin, then draws
 * cell list 0 in the middle of the 128-pixel square on a Canvas.
 */
public final class SpriteMIDlet extends MIDlet {
	private Canvas canvas;

	protected void startApp() throws MIDletStateChangeException {
		// startApp runs again on resume; the sheet must reserve its cache indices only once.
		if (canvas == null) {
			final SpriteCells cells = new SpriteCells();
			try {
				DataReader.open(getClass().getResourceAsStream("/sprites.bin"));
				final SpriteFrames sheet = new SpriteFrames();
				DataReader.spriteSheets = new SpriteFrames[] { sheet };
				sheet.load();
				sheet.selectCache(0);
				SpriteFrames.allocateCache(0, 0);
				cells.load();
				DataReader.close();
			} catch (final Exception e) {
				throw new MIDletStateChangeException(e.getMessage());
			}
			canvas = new Canvas() {
				protected void paint(final Graphics g) {
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
					DataReader.graphics = g;
					cells.drawCells(0, 0, 64, 64, false);
				}
			};
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}
}
