import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteCanvas extends BaseCanvas {

	SpriteCanvas(int width, int height) {
		super(width, height);
	}

	@Override
	public final Image loadImage(String name) {
		Image myImage = null;
		try {
			System.out.println("getImage:" + name);
			return Image.createImage(getClass().getResourceAsStream(
					"/mgi" + name.toLowerCase() + ".png"));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return myImage;
	}

	@Override
	protected final void paint(Graphics g) {
		GameEngine.graphics = g;
		GameEngine.sprites[5].draw();
		super.paint(g);
	}

}
