/*
 * Parses an 8-byte header of two unsigned 32-bit error codes and lists the known code values. The
 * values fall in ranges: single digits for command errors, 101 for the password, 201 for
 * disconnect, 1001 and 2001 for images, and 10001 for anything else.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;

public class ErrorHeader {
	public static long NOT_ERROR = 0;

	public static long COMMAND_PARSE_ERROR = 1;
	public static long UNDEFINED_COMMAND_ERROR = 2;
	public static long UNSUPPORTED_VERSION_ERROR = 3;
	public static long UNSUPPORTED_CODEC_ERROR = 4;
	public static long WRONG_RECTANGLE_ERROR = 5;

	public static long INCORRECT_PASSWORD_ERROR = 101;

	public static long IMAGE_ERROR = 1001;

	public static long DISCONNECT_REQUEST = 201;

	public static long IMAGE_VIA_UDP = 2001;

	public static long OTHER_ERROR = 10001;

	private long errorCode1;
	private long errorCode2;

	public long getErrorCode1() {
		return errorCode1;
	}

	public long getErrorCode2() {
		return errorCode2;
	}

	private ErrorHeader() {
	}

	public static ErrorHeader fromByteBuffer(ByteBuffer in) {
		ErrorHeader packet = new ErrorHeader();
		// By read order, errorCode1 is the first four bytes and errorCode2 the next four.
		packet.errorCode1 = Communication.unsignedIntToLong(in.getInt());
		packet.errorCode2 = Communication.unsignedIntToLong(in.getInt());
		return packet;
	}

	public static int HEADER_SIZE = 2 * 4;
}
