/**
 * Text stored as raw bytes. The low seven bits of {@link #flags} give the
 * mode: 0 stores two bytes per character, any other value one byte per
 * character. The high bit marks a buffer that may be appended to.
 */
public final class CompactString {
	byte[] data;
	int offset;
	short length;
	byte flags;

	private static String defaultText = null;

	public CompactString() {
	}

	public CompactString(String s) {
		flags = 1;
		offset = 0;
		length = (short) s.length();
		data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) s.charAt(i);
			s.charAt(i);
		}

	}

	public CompactString(char chars[], int i, int j) {
		flags = 0;
		offset = 0;
		length = (short) j;
		data = new byte[j << 1];
		for (int k = 0; k < j; k++) {
			int l = k << 1;
			data[l] = (byte) (chars[i + k] >> 8);
			data[l + 1] = (byte) chars[i + k];
		}
	}

	public CompactString(int i, int j) {
		flags = (byte) ( j | 0xffffff80);
		data = new byte[j == 0 ? i << 1 : i];
		offset = 0;
		length = 0;
	}

	private boolean hasSharedData() {
		if ((flags & 0xffffff80) != 0)
			return true;
		return false;
	}

	public final CompactString append(CompactString ostring) {
		if (!hasSharedData())
			return this;
		CompactString ofThis = this;

		byte myMode = (byte) (ofThis.flags & 127);
		byte oMode = (byte) (ostring.flags & 127);

		if ((oMode == myMode || oMode == 1 || myMode == 0)) {
			int dstPos = ofThis.offset
					+ (myMode == 0 ? ofThis.length << 1 : (int) ofThis.length);

			byte[] data = ostring.data;
			int srcOffset = ostring.offset;
			byte[] dstData = ofThis.data;

			int srcLength = ostring.length;
			int count = myMode == 0 ? srcLength << 1 : (int) srcLength;

			byte otherMode = oMode;
			byte thisMode = myMode;
			byte[] srcData = data;
			int dstOffset = dstPos;
			byte[] destData = dstData;
			int srcPos = srcOffset;
			int byteCount = count;
			if (!(otherMode != thisMode && (otherMode != 1 || thisMode == 0))) {
				System.arraycopy(srcData, srcPos, destData, dstOffset, byteCount);
			} else {
				// widen one-byte characters into the two-byte buffer
				for (int k = srcPos; k < srcPos + srcLength; k++) {
					short decoded;
					if ((decoded = (short) (srcData[k] & 0xff)) > 127) {
						decoded = CharUtil.decodeChar(decoded);
					}
					destData[dstOffset++] = (byte) (decoded >> 8);
					destData[dstOffset++] = (byte) decoded;
				}

			}
			ofThis.length += ostring.length;
		}
		return ofThis;

	}

	public final CompactString appendText(String s) {
		if (!hasSharedData())
			return this;
		int len = s.length();
		int offset = this.length;
		this.length += len;

		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			int p = i + offset;

			CompactString ofThis = this;
			if (ofThis.hasSharedData()) {
				byte myMode = (byte) (ofThis.flags & 127);
				short encoded = (short) c;
				if (encoded > 127 && myMode != 0) {
					encoded = CharUtil.encodeChar(encoded);
				}
				int p2 = ofThis.offset + (myMode == 0 ? p << 1 : p);
				if (myMode == 0) {
					ofThis.data[p2++] = (byte) (encoded >> 8);
				}
				ofThis.data[p2] = (byte) encoded;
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
		if ((flags & 127) == 0)
			return (short) ((data[(int) (offset) + (i << 1)] & 0xff) << 8 | data[(int) (1 + offset)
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
		s.flags = (byte) (flags & 0x7f);
		int byteSpacing = s.flags == 0 ? 2 : 1;
		s.length = (short) (end - start);
		s.offset = offset + (start * byteSpacing);
		s.data = data;
		return s;
	}

	public final int indexOf(CompactString other, int from) {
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
