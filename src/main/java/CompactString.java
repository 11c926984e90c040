/**
 * Text stored as raw bytes. The low seven bits of {@link #flags} give the
 * mode: 0 stores two bytes per character, any other value one byte per
 * character. The high bit marks a buffer that may be appended to.
 */
public final class CompactString {
	/**
	 * Backing bytes, which may be shared with substrings that point into the same array at their
	 * own offset.
	 */
	byte[] data;
	int offset;
	short length;
	byte flags;

	private static String defaultText = null;

	public CompactString() {
	}

	public CompactString(String s) {
		// Mode 1 without the high bit gives one byte per character, keeping only the low eight
		// bits of each char, and the result cannot be appended to.
		flags = 1;
		offset = 0;
		length = (short) s.length();
		data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) s.charAt(i);
			s.charAt(i);
		}

	}

	public CompactString(char chars[], int start, int count) {
		flags = 0;
		offset = 0;
		length = (short) count;
		data = new byte[count << 1];
		for (int k = 0; k < count; k++) {
			int l = k << 1;
			data[l] = (byte) (chars[start + k] >> 8);
			data[l + 1] = (byte) chars[start + k];
		}
	}

	public CompactString(int capacity, int mode) {
		// OR with 0xffffff80 sets the high bit that isAppendable checks; for example, capacity 10
		// in mode 0 allocates 20 bytes.
		flags = (byte) ( mode | 0xffffff80);
		data = new byte[mode == 0 ? capacity << 1 : capacity];
		offset = 0;
		length = 0;
	}

	private boolean isAppendable() {
		if ((flags & 0xffffff80) != 0)
			return true;
		return false;
	}

	public final CompactString append(CompactString ostring) {
		if (!isAppendable())
			return this;
		byte myMode = (byte) (this.flags & 127);
		byte oMode = (byte) (ostring.flags & 127);

		// Nothing is appended when both modes are one-byte but differ and the source mode is not
		// 1.
		if ((oMode == myMode || oMode == 1 || myMode == 0)) {
			int dstOffset = this.offset
					+ (myMode == 0 ? this.length << 1 : this.length);

			byte[] srcData = ostring.data;
			int srcPos = ostring.offset;
			byte[] destData = this.data;

			int srcLength = ostring.length;
			int byteCount = myMode == 0 ? srcLength << 1 : srcLength;

			// Raw copy when the layouts match; widening happens only when this buffer is two-byte
			// and the source is one-byte.
			if (!(oMode != myMode && (oMode != 1 || myMode == 0))) {
				System.arraycopy(srcData, srcPos, destData, dstOffset, byteCount);
			} else {
				// widen one-byte characters into the two-byte buffer
				for (int k = srcPos; k < srcPos + srcLength; k++) {
					short decoded;
					// Bytes above 127 go through CharUtil.decodeChar; for example, byte 0x41 is
					// written as 0x00 then 0x41.
					if ((decoded = (short) (srcData[k] & 0xff)) > 127) {
						decoded = CharUtil.decodeChar(decoded);
					}
					destData[dstOffset++] = (byte) (decoded >> 8);
					destData[dstOffset++] = (byte) decoded;
				}

			}
			this.length += ostring.length;
		}
		return this;

	}

	public final CompactString appendText(String s) {
		if (!isAppendable())
			return this;
		int len = s.length();
		int start = this.length;
		this.length += len;

		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			int p = i + start;

			if (this.isAppendable()) {
				byte myMode = (byte) (this.flags & 127);
				short encoded = (short) c;
				// Only one-byte buffers map codes above 127 through CharUtil.encodeChar; two-byte
				// buffers store the char as is, high byte first.
				if (encoded > 127 && myMode != 0) {
					encoded = CharUtil.encodeChar(encoded);
				}
				int p2 = this.offset + (myMode == 0 ? p << 1 : p);
				if (myMode == 0) {
					this.data[p2++] = (byte) (encoded >> 8);
				}
				this.data[p2] = (byte) encoded;
			}
		}

		return this;
	}

	public final char charAt(int i) {
		short c;
		if ((c = rawCharAt(i)) > 127) {
			if ((flags & 127) != 0) {
				c = CharUtil.decodeChar(c);
			}
		}
		return (char) c;
	}

	final short rawCharAt(int i) {
		// Two-byte mode reads high byte first, so bytes 0x01 and 0x23 give 0x0123.
		if ((flags & 127) == 0)
			return (short) ((data[offset + (i << 1)] & 0xff) << 8 | data[1 + offset
					+ (i << 1)] & 0xff);
		return (short) (data[i + offset] & 0xff);
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; ++i)
			sb.append(charAt(i));
		return sb.toString();
	}

	public final int getLength() {
		return length;
	}

	public final int getMode() {
		return flags & 127;
	}

	public final CompactString substring(int start, int end) {
		CompactString s = new CompactString();
		// The result drops the appendable bit and shares data, so later writes to the parent's
		// bytes show through.
		s.flags = (byte) (flags & 0x7f);
		int byteSpacing = s.flags == 0 ? 2 : 1;
		s.length = (short) (end - start);
		s.offset = offset + (start * byteSpacing);
		s.data = data;
		return s;
	}

	public final int indexOf(CompactString other, int from) {
		// Compares raw codes, not decoded chars; an empty other never matches and gives -1.
		for (int start = from; start <= length - other.length; start++) {
			for (int k = 0; k < other.length; k++) {
				if (rawCharAt(start + k) != other.rawCharAt(k)) {
					break;
				}
				if (k == other.length - 1) {
					return start;
				}
			}

		}
		return -1;
	}

}
