/*
 * Loads PNG images from resources named by a prefix and the lowercased name, returning null when
 * reading fails, and paints sprite layer 5 through GameEngine before the base canvas paints.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteCanvas extends BaseCanvas {

	SpriteCanvas(int width, int height) {
		super(width, height);
	}

	@Override
	public final Image loadImage(String name) {
		InputStream in = null;
		try {
			System.out.println("getImage:" + name);
			in = getClass().getResourceAsStream("/mgi" + name.toLowerCase() + ".png");
			return Image.createImage(in);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ioe) {
				}
		}
		return null;
	}

	@Override
	protected final void paint(Graphics g) {
		// Set first so that the layer draw uses this paint call's Graphics.
		GameEngine.graphics = g;
		GameEngine.sprites[5].draw();
		super.paint(g);
	}

}
