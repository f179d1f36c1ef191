/*
 * Builds and parses the UDP packets app instances use to announce themselves and reply. A packet
 * is a 4-byte magic (REQ for Yelling, RES for Response), a 32-bit length, a 32-bit version of
 * major * 100 + minor, a 128-bit UUID, a 240-byte name field and, in a Response, a 32-bit password
 * flag. Senders use fromParams and then toBytes, which sizes a buffer from the kind and has
 * Serialize fill it. Receivers can classify raw bytes with CheckPacketType and decode them with
 * fromBytes. All fields use ByteBuffer's default big-endian order.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * このクラスはアプリ間通信でUDPによりお互いの存在や意思を伝えるパケットをわけてパースする。
 *
 */
public class CallingCardPacket implements Serializable {
	public enum Kind {
		Yelling,
		Response,
		Other,
	}

	private Kind kind;
	/**
	 * The length field as read by fromBytes, or 268 or 272 when built by fromParams; getSize
	 * returns it.
	 */
	private int dataSize;
	private int majorVersion;
	private int minorVersion;
	private UUID uuid;
	private String name;

	private boolean needsPassword;

	public static final byte[] REQ = {'K', 'M', 'D', 'a'};
	public static final byte[] RES = {'K', 'M', 'D', 'z'};

	/**
	 * Looks only at the first four bytes, so trailing data does not matter; input shorter than
	 * four bytes is Other.
	 */
	public static Kind CheckPacketType(byte[] bytes) {
		if (bytes.length < 4) {
			return Kind.Other;
		}
		byte[] kind = new byte[4];
		System.arraycopy(bytes, 0, kind, 0, 4);

		if (Arrays.equals(kind, REQ)) {
			return Kind.Yelling;
		} else if (Arrays.equals(kind, RES)) {
			return Kind.Response;
		}
		return Kind.Other;
	}

	public Kind getKind() {
		return kind;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * For example, 3 and 4 give 304; fromBytes splits it back with / 100 and the remainder.
	 */
	public int getVersion() {
		return majorVersion * 100 + minorVersion;
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public boolean isNeedsPassword() {
		return needsPassword;
	}

	/**
	 * array() returns the whole backing array, so the result is always 268 or 272 bytes, and any
	 * field Serialize skips stays zero.
	 */
	public byte[] toBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(kind == Kind.Yelling ? LENGTH_OF_REQ : LENGTH_OF_RES);
		Serialize(buffer);
		((Buffer) buffer).flip();
		return buffer.array();
	}

	public static CallingCardPacket fromBytes(byte[] value) {
		return fromBytes(ByteBuffer.wrap(value));
	}

	private CallingCardPacket() {
	}

	@Override
	public void Serialize(ByteBuffer out) {
		// Any kind other than Yelling, including Other, gets the RES magic and the 272-byte
		// length.
		int length = kind == Kind.Yelling ? LENGTH_OF_REQ : LENGTH_OF_RES;

		out.put(Kind.Yelling == kind ? REQ : RES);
		out.putInt(Communication.longToUnsignedInt(length));
		out.putInt(Communication.longToUnsignedInt(getVersion()));
		out.putLong(uuid.getMostSignificantBits());
		out.putLong(uuid.getLeastSignificantBits());
		// With a null name the 240-byte field is skipped, so a Response's flag follows the UUID
		// directly.
		if (null != name) {
			Communication.writeStringToBuffer(out, name);
		}

		if (Kind.Response == kind) {
			out.putInt(Communication.longToUnsignedInt(needsPassword ? 1 : 0));
		}
	}

	@Override
	public int getSize() {
		return dataSize;
	}

	/**
	 * 種別を示す文字列を返す
	 *
	 * @return the type as string
	 */
	@Override
	public String getTypeString() {
		try {
			return new String(Kind.Yelling == kind ? REQ : RES, "ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		return "";
	}

	public static CallingCardPacket fromBytes(ByteBuffer buffer) {
		CallingCardPacket packet = new CallingCardPacket();

		byte[] kind = new byte[4];
		buffer.get(kind);
		if (Arrays.equals(kind, REQ)) {
			packet.kind = Kind.Yelling;
		} else if (Arrays.equals(kind, RES)) {
			packet.kind = Kind.Response;
		} else {
			// Unlike CheckPacketType, an unknown magic throws here instead of giving Other.
			throw new IllegalArgumentException("unsupported udp packet kind.");
		}

		// Kept as sent and not checked against the bytes actually present.
		packet.dataSize = buffer.getInt();
		int version = buffer.getInt();
		packet.majorVersion = version / 100;
		packet.minorVersion = version - (packet.majorVersion * 100);

		long upper = buffer.getLong();
		long lower = buffer.getLong();
		packet.uuid = new UUID(upper, lower);

		// 名前を読み込む
		packet.name = Communication.stringFromBuffer(buffer);

		// 応答パケットならパスワード要否が続く
		if (buffer.remaining() >= 4) {
			// Read whenever four bytes remain, whatever the kind; only the value 1 counts as true.
			packet.needsPassword = buffer.getInt() == 1;
		}

		return packet;
	}

	/**
	 * 4 magic + 4 length + 4 version + 16 UUID + 240 name = 268; a Response adds the 4-byte flag
	 * for 272.
	 */
	public static final int LENGTH_OF_REQ = 268;
	public static final int LENGTH_OF_RES = 272;

	/**
	 * needsPassword is not a parameter, so a packet built here serializes the flag as 0.
	 */
	public static CallingCardPacket fromParams(Kind kind, int major, int minor, UUID uuid, String name) {
		CallingCardPacket packet = new CallingCardPacket();
		packet.kind = kind;
		packet.majorVersion = major;
		packet.minorVersion = minor;
		packet.uuid = uuid;
		packet.name = name;
		packet.dataSize = kind == Kind.Yelling ? LENGTH_OF_REQ : LENGTH_OF_RES;
		return packet;
	}
}
