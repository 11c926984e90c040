import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap fonts, text drawing and the language string tables (all static).
 *
 * File formats, all plain text, one byte per character (ISO-8859-1):
 *  hdr      the resource names of the language string tables, one per line (e.g. "lang_en");
 *           the n-th name (from 0) is language n.
 *  lang_xx  (each name in hdr) one text per line in id order: the first line is id 0, the
 *           language's own name as shown in the language list, then id 1, 2, ... 180.
 *           Inside a text, \n (backslash, n) is a line break and \\ a backslash; a CR before the
 *           end of a line is ignored. Text 167 holds a '~' where the version goes.
 *  *.rff    decimal numbers separated by blanks or line breaks: the glyph height, then for each
 *           glyph "code x y width": its character code (0..255), the top-left corner of its cell
 *           in the font image and its width (= advance) in pixels. A character with no glyph
 *           (such as the line break 10) is neither drawn nor measured, so give the space a glyph.
 * One-byte texts are ISO-8859-1: decodeChar/encodeChar map the codes 128..255 to themselves.
 */
final class CharUtil {
	/** A font handle: the glyph image plus the layout read from its .rff file. */
	private static final class Glyphs {
		Image image;
		int height;
		short[] x, y, w;
	}

	private static Object owner;
	private static Graphics graphics;
	private static Glyphs font;
	private static int style;
	private static String[] names = new String[0];
	private static CompactString[][] tables = new CompactString[0][];
	private static CompactString[] strings;
	private static int current;
	/** Cache slot 2: the last layout parsed, shared by the fonts loaded from it. */
	private static byte[] cachedLayout;
	private static Glyphs cachedGlyphs;
	private static final CompactString EMPTY = new CompactString("");
	private static final CompactString MARKER = new CompactString("~");

	static void resetGraphics(Graphics g) {
		graphics = g;
	}

	static void init(CMIDlet midlet) {
		owner = midlet;
	}

	/** Reads the hdr resource (the language list) and returns the number of languages. */
	static int readCount(byte[] hdr) {
		Vector list = words(hdr);
		names = new String[list.size()];
		list.copyInto(names);
		tables = new CompactString[names.length][];
		return names.length;
	}

	static Object loadFont(Image image, byte[] layout) {
		if (layout != cachedLayout) {
			Vector v = words(layout);
			Glyphs g = new Glyphs();
			g.height = Integer.parseInt((String) v.elementAt(0));
			g.x = new short[256];
			g.y = new short[256];
			g.w = new short[256];
			for (int i = 1; i + 3 < v.size(); i += 4) {
				int c = Integer.parseInt((String) v.elementAt(i));
				g.x[c] = (short) Integer.parseInt((String) v.elementAt(i + 1));
				g.y[c] = (short) Integer.parseInt((String) v.elementAt(i + 2));
				g.w[c] = (short) Integer.parseInt((String) v.elementAt(i + 3));
			}
			cachedLayout = layout;
			cachedGlyphs = g;
		}
		Glyphs f = new Glyphs();
		f.image = image;
		f.height = cachedGlyphs.height;
		f.x = cachedGlyphs.x;
		f.y = cachedGlyphs.y;
		f.w = cachedGlyphs.w;
		return f;
	}

	static void setFont(Object f) {
		font = (Glyphs) f;
	}

	static int readFontHeight() {
		return font.height;
	}

	/**
	 * The stored language if it is valid, else -1 so that the language list is shown (also with a
	 * single language: the list belongs to the first start).
	 */
	static int readLanguage(int stored) {
		return stored >= 0 && stored < names.length ? stored : -1;
	}

	static void setLanguage(int lang) {
		strings = table(lang);
		current = lang;
	}

	static int currentLanguage() {
		return current;
	}

	/**
	 * Frees a cache: slot 1 holds the string tables of the other languages (read for the language
	 * list), slot 2 the last parsed font layout. Fonts and the current language stay valid.
	 */
	static void releaseCache(int slot) {
		if (slot == 1) {
			for (int i = 0; i < tables.length; i++)
				if (i != current)
					tables[i] = null;
		} else if (slot == 2) {
			cachedLayout = null;
			cachedGlyphs = null;
		}
	}

	/** Text id of the current language; a non-null args replaces its '~' by args.toString(). */
	static CompactString getString(int id, Object args) {
		CompactString s = id < strings.length ? strings[id] : EMPTY;
		int marker;
		if (args == null || (marker = s.indexOf(MARKER, 0)) < 0)
			return s;
		String a = args.toString();
		CompactString r = new CompactString(s.getLength() - 1 + a.length(), 0);
		r.append(s.substring(0, marker));
		r.appendText(a);
		r.append(s.substring(marker + 1, s.getLength()));
		return r;
	}

	/** Text id of language lang, without switching; filled into buf, or a new object if buf is null. */
	static CompactString getLocalized(int lang, int id, CompactString buf) {
		CompactString[] t = table(lang);
		CompactString s = id < t.length ? t[id] : EMPTY;
		if (buf == null)
			buf = new CompactString();
		buf.data = s.data;
		buf.offset = s.offset;
		buf.length = s.length;
		buf.flags = s.flags;
		return buf;
	}

	/**
	 * Splits text into lines at breakChar and, before maxWidth pixels, after the last space.
	 * Result: [0] = line count n, [i + 1] = start offset of line i, [n + 1] = end of the text.
	 */
	static short[] wrapText(CompactString text, Object f, int maxWidth, short breakChar) {
		Glyphs g = f == null ? font : (Glyphs) f;
		int len = text.getLength();
		short[] r = new short[len + 3];
		int n = 0, start = 0, space = -1, width = 0;
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (c == breakChar) {
				start = i + 1;
				r[++n + 1] = (short) start;
				space = -1;
				width = 0;
				continue;
			}
			width += advance(g, c);
			if (c == ' ') {
				space = i;
			} else if (width > maxWidth && i > start) {
				start = space >= 0 ? space + 1 : i;
				r[++n + 1] = (short) start;
				space = -1;
				width = width(g, text, start, i + 1 - start);
			}
		}
		r[0] = (short) (n + 1);
		r[n + 2] = (short) len;
		return r;
	}

	static int measureText(CompactString text) {
		return width(font, text, 0, text.getLength());
	}

	/** Width of a range; a trailing space or line break (the end of a wrapped line) is not counted. */
	static int measureSpan(CompactString text, int offset, int length) {
		while (length > 0 && text.charAt(offset + length - 1) <= ' ')
			length--;
		return width(font, text, offset, length);
	}

	static void drawString(CompactString text, int x, int y, int anchor) {
		drawSpan(text, 0, text.getLength(), x, y, anchor);
	}

	/**
	 * Draws a range with the current font on the Graphics given to resetGraphics. With style 3 the
	 * text is turned 180 degrees about the anchor point, so it runs left and up from it.
	 */
	static void drawSpan(CompactString text, int offset, int length, int x, int y, int anchor) {
		Glyphs f = font;
		int h = f.height;
		int left = x, top = y;
		if ((anchor & Graphics.HCENTER) != 0)
			left -= width(f, text, offset, length) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			left -= width(f, text, offset, length);
		if ((anchor & Graphics.VCENTER) != 0)
			top -= h >> 1;
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			top -= h;
		for (int i = offset; i < offset + length; i++) {
			char c = text.charAt(i);
			int w = advance(f, c);
			if (w > 0) {
				if (style == 3) // TRANS_ROT180
					graphics.drawRegion(f.image, f.x[c], f.y[c], w, h, 3, 2 * x - left - w, 2 * y - top - h, 20);
				else
					graphics.drawRegion(f.image, f.x[c], f.y[c], w, h, 0, left, top, 20);
			}
			left += w;
		}
	}

	/** 0 = normal, 3 = turned 180 degrees (see drawSpan). */
	static void setFontStyle(int s) {
		style = s;
	}

	static short decodeChar(short code) {
		return code;
	}

	static short encodeChar(short ch) {
		return ch > 255 ? (short) '?' : ch;
	}

	private static int advance(Glyphs f, char c) {
		return c < 256 ? f.w[c] : 0;
	}

	private static int width(Glyphs f, CompactString text, int offset, int length) {
		int w = 0;
		for (int i = offset; i < offset + length; i++)
			w += advance(f, text.charAt(i));
		return w;
	}

	/** The words of a text separated by bytes up to ' '. */
	private static Vector words(byte[] b) {
		Vector v = new Vector();
		int start = -1;
		for (int i = 0; i <= b.length; i++) {
			if (i < b.length && (b[i] & 0xff) > ' ') {
				if (start < 0)
					start = i;
			} else if (start >= 0) {
				v.addElement(new String(b, start, i - start));
				start = -1;
			}
		}
		return v;
	}

	/** The string table of a language, read from its resource on first use. */
	private static CompactString[] table(int lang) {
		if (tables[lang] != null)
			return tables[lang];
		byte[] b = new byte[4096];
		int n = 0;
		try {
			InputStream in = owner.getClass().getResourceAsStream("/" + names[lang]);
			if (in != null) {
				for (int r; (r = in.read(b, n, b.length - n)) > 0;) {
					n += r;
					if (n == b.length) {
						byte[] t = new byte[n << 1];
						System.arraycopy(b, 0, t, 0, n);
						b = t;
					}
				}
				in.close();
			}
		} catch (java.io.IOException e) {
		}
		int count = 1;
		for (int i = 0; i < n; i++)
			if (b[i] == '\n')
				count++;
		CompactString[] t = new CompactString[count];
		// unescape in place; out never passes i
		int out = 0, start = 0, k = 0;
		for (int i = 0; i <= n; i++) {
			int c = i < n ? b[i] & 0xff : '\n';
			if (c == '\n') {
				CompactString s = t[k++] = new CompactString();
				s.data = b;
				s.offset = start;
				s.length = (short) (out - start);
				s.flags = 1;
				start = out;
			} else if (c != '\r') {
				if (c == '\\' && i + 1 < n && (c = b[++i] & 0xff) == 'n')
					c = 10;
				b[out++] = (byte) c;
			}
		}
		return tables[lang] = t;
	}
}
