/**
 * Reads the words of a text resource (the .def, .tutorial and themes.game files). Words are
 * separated by spaces, tabs or line breaks (any byte up to ' ') and compared case-sensitively; a
 * string in double quotes may hold blanks (readString). One byte is one character. The text comes
 * from GameCanvas.readResource.
 */
final class ScriptReader {
	CompactString token;
	private CompactString text;
	private byte[] data;
	private int pos;

	void open(CompactString file) {
		data = GameCanvas.readResource(file);
		text = new CompactString();
		text.data = data;
		text.length = (short) data.length;
		text.flags = 1;
		pos = 0;
	}

	/** True when only whitespace is left in the file; consumes nothing. */
	boolean atEnd() {
		int p = pos;
		while (p < data.length && (data[p] & 0xff) <= ' ')
			p++;
		return p >= data.length;
	}

	/** Skips spaces and tabs; true at a line break or at the end of the file. */
	boolean atLineEnd() {
		while (pos < data.length && (data[pos] == ' ' || data[pos] == '\t'))
			pos++;
		return pos >= data.length || data[pos] == '\n' || data[pos] == '\r';
	}

	/** Skips spaces, tabs and line breaks up to the next word. */
	void skipSpace() {
		while (pos < data.length && (data[pos] & 0xff) <= ' ')
			pos++;
	}

	/** Reads the next word into token (empty at the end of the file). */
	void nextToken() {
		skipSpace();
		int start = pos;
		while (pos < data.length && (data[pos] & 0xff) > ' ')
			pos++;
		token = text.substring(start, pos);
	}

	/** Consumes the next word and returns true if it equals w; otherwise consumes nothing. */
	boolean accept(CompactString w) {
		int saved = pos;
		CompactString savedToken = token;
		nextToken();
		int n = token.getLength();
		boolean same = n == w.getLength();
		for (int i = 0; same && i < n; i++)
			same = token.charAt(i) == w.charAt(i);
		if (!same) {
			pos = saved;
			token = savedToken;
		}
		return same;
	}

	CompactString readWord() {
		nextToken();
		return token;
	}

	/** A "quoted string" (without its quotes) or a plain word. */
	CompactString readString() {
		skipSpace();
		if (pos < data.length && data[pos] == '"') {
			int start = ++pos;
			while (pos < data.length && data[pos] != '"')
				pos++;
			token = text.substring(start, pos);
			if (pos < data.length)
				pos++;
			return token;
		}
		return readWord();
	}

	/** A signed decimal number. */
	int readInt() {
		nextToken();
		return Integer.parseInt(token.toString());
	}

	/** TRUE or 1 give true; FALSE, 0 or anything else false. */
	boolean readBoolean() {
		nextToken();
		String s = token.toString();
		return s.equals("TRUE") || s.equals("1");
	}
}
