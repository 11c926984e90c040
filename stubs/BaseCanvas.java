/*
 * Stand-in for the outside "more games" cross-promotion screen that SpriteCanvas extends; it is
 * NOT the real service. It lists the titles of the optional "moregames" resource (one
 * "name|title" entry per line) on a filled panel, moves a highlight down the list once a second,
 * and closes on any press, since there is no store to open.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class BaseCanvas {
	private int width;
	private int height;
	private CompactString[] titles = new CompactString[0];
	private Object[] fonts;
	private int current;
	private int ticks;
	private boolean active = false;

	BaseCanvas(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public abstract Image loadImage(String name);

	// One entry per non-empty line; the title is the text after '|', or the whole line.
	void loadData(byte[] data) {
		Vector list = new Vector();
		String text = new String(data);
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			if (line.length() > 0)
				list.addElement(new CompactString(line.substring(line.indexOf('|') + 1)));
			start = end + 1;
		}
		titles = new CompactString[list.size()];
		list.copyInto(titles);
	}

	// Font handles by text role; the stand-in draws every title with the item font, fonts[0].
	void setItems(Object[] fonts) {
		this.fonts = fonts;
	}

	boolean hasPendingData() {
		return titles.length > 0;
	}

	void reset() {
		current = 0;
		ticks = 0;
		active = true;
	}

	boolean isActive() {
		return active;
	}

	// Called about every 20 ms: steps the highlight to the next entry once a second.
	void update() {
		if (active && ++ticks == 50) {
			ticks = 0;
			current = (current + 1) % titles.length;
		}
	}

	// Any press closes the screen.
	void pressAt(int x, int y) {
		active = false;
	}

	protected void paint(Graphics g) {
		CharUtil.setFont(fonts[0]);
		int lineHeight = CharUtil.readFontHeight() + 4;
		int top = (height - lineHeight * titles.length) >> 1;
		g.setColor(0x808080);
		g.fillRect(8, top - 8, width - 16, lineHeight * titles.length + 16);
		for (int i = 0; i < titles.length; i++) {
			int y = top + i * lineHeight;
			if (i == current) {
				g.setColor(0xffffff);
				g.drawRect(10, y, width - 21, lineHeight - 1);
			}
			CharUtil.drawString(titles[i], 16, y + 2, 20);
		}
	}
}
