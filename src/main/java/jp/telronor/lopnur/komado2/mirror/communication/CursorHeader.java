/*
 * Parses the fixed 48-byte cursor header: a 64-bit cursor ID, then ten unsigned 32-bit values for
 * the rectangle, state, image kind, mask width and height, and the byte sizes of the image and the
 * mask. Only parsing is provided. The class also defines mask and flag constants.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public class CursorHeader {
	static final long IN_RANGE = 1;
	static final long OUT_RANGE = 2;
	/**
	 * 0x1 << 31 is an int shift, so the constant widens to 0xFFFFFFFF80000000; ANDed with a value
	 * read as unsigned 32 bits, it still keeps only bit 31.
	 */
	public static final long SHOW_MASK = 0x1 << 31;
	public static final long VALUE_MASK = 0x7fffffff;
	public static final long PNG_ONLY = 1;
	public static final long MASK_ONLY = 2;
	/**
	 * These are bit flags: BOTH is 1 | 2 = 3, and PNG_VARIABLE is the separate bit 4.
	 */
	public static final long BOTH = PNG_ONLY | MASK_ONLY;
	public static final long PNG_VARIABLE = 4;

	private long cursorID;
	private long left;
	private long top;
	private long right;
	private long bottom;
	private long state;

	private long imageKind;

	private long maskWidth;
	private long maskHeight;

	private long imageSize;
	private long maskImageSize;

	public long getCursorID() {
		return cursorID;
	}

	public long getLeft() {
		return left;
	}

	public long getTop() {
		return top;
	}

	public long getRight() {
		return right;
	}

	public long getBottom() {
		return bottom;
	}

	public long getState() {
		return state;
	}

	public long getImageKind() {
		return imageKind;
	}

	public long getImageSize() {
		return imageSize;
	}

	public long getMaskWidth() {
		return maskWidth;
	}

	public long getMaskHeight() {
		return maskHeight;
	}

	public long getMaskImageSize() {
		return maskImageSize;
	}

	private CursorHeader() {
	}

	public static CursorHeader fromByteBuffer(ByteBuffer in) {
		CursorHeader packet = new CursorHeader();
		packet.cursorID = in.getLong();
		packet.left = Communication.unsignedIntToLong(in.getInt());
		packet.top = Communication.unsignedIntToLong(in.getInt());
		packet.right = Communication.unsignedIntToLong(in.getInt());
		packet.bottom = Communication.unsignedIntToLong(in.getInt());
		packet.state = Communication.unsignedIntToLong(in.getInt());

		packet.imageKind = Communication.unsignedIntToLong(in.getInt());

		packet.maskWidth = Communication.unsignedIntToLong(in.getInt());
		packet.maskHeight = Communication.unsignedIntToLong(in.getInt());

		packet.imageSize = Communication.unsignedIntToLong(in.getInt());
		packet.maskImageSize = Communication.unsignedIntToLong(in.getInt());

		return packet;
	}

	/**
	 * The int casts wrap values above Integer.MAX_VALUE, so a wire value of 0xFFFFFFFF gives -1.
	 */
	public Rect getRect() {
		return new Rect((int) left, (int) top, (int) right, (int) bottom);
	}

	/**
	 * 8 + 10 * 4 = 48 bytes, matching the reads in fromByteBuffer.
	 */
	public static int HEADER_SIZE = 8 + 10 * 4;
}
