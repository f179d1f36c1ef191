/*
 * Static helpers for the packet classes: converting between Java ints and unsigned 32-bit wire
 * values held in longs, and reading or writing the fixed 240-byte, zero-padded UTF-8 string field.
 * Protocol constants live here as well.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 通信関連でよく使う汎用的な関数をまとめたクラス
 */
final public class Communication {
	private Communication() {
	}

	public static final int KOMADO_COMMUNICATIONS_VERSION_MAJOR = 3;
	public static final int KOMADO_COMMUNICATIONS_VERSION_MINOR = 4;
	public static final int KOMADO_TCP_HEADER_BUFFER_SIZE = 4096;
	public static final int KOMADO_UDP_BUFFER_SIZE = 65536;

	public static final int FIXED_STRING_LENGTH = 40;
	public static final int FIXED_STRING_SIZE = 240;

	/**
	 * Only the low 32 bits survive the cast, so 0xFFFFFFFFL gives -1 and 304 stays 304.
	 */
	public static int longToUnsignedInt(long data) {
		if ((data & 0x80000000L) != 0) {
			data |= 0xFFFFFFFF00000000L;
		}
		return (int) data;
	}

	public static long unsignedIntToLong(int data) {
		return (data & 0x00000000FFFFFFFFL);
	}

	/**
	 * Consumes exactly 240 bytes, and trim drops the zero padding; with fewer left it returns null
	 * and leaves the position unchanged.
	 */
	public static String stringFromBuffer(ByteBuffer buffer) {
		if (buffer.remaining() >= FIXED_STRING_SIZE) {
			byte[] name = new byte[FIXED_STRING_SIZE];
			buffer.get(name);
			try {
				return new String(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * At most 40 UTF-16 units are kept, which encode to at most 120 bytes, so the padding always
	 * makes the field exactly 240 bytes; "abc" is 3 bytes plus 237 zeros.
	 */
	public static void writeStringToBuffer(ByteBuffer out, String str) {
		try {
			byte[] name = str.substring(0, Math.min(str.length(), FIXED_STRING_LENGTH)).getBytes("UTF-8");
			out.put(name);
			if (name.length < FIXED_STRING_SIZE) {
				byte[] padding = new byte[FIXED_STRING_SIZE - name.length];
				Arrays.fill(padding, (byte) 0);
				out.put(padding);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static final int VERSION_VALUE = KOMADO_COMMUNICATIONS_VERSION_MAJOR * 100 + KOMADO_COMMUNICATIONS_VERSION_MINOR;
}
