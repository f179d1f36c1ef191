/*
 * Holds the header in front of each fragment of a container transfer and converts it to and from
 * its packed wire form. That form is a 4-byte type tag, six 64-bit fields, then the request ID as
 * an unsigned 32-bit value. toByteBuffer and fromByteBuffer must keep the same field order.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;

/**
 *  containerPacket のヘッダーを扱うクラス
 *  packed で前提
 */
public class ContainerHeader {
	private byte[] containerDataType;
	private long sequenceIndex;
	private long sequenceCount;
	private long size;
	private long totalSize;
	private long offset;
	private long serialNumber;
	private long requestID;

	public byte[] getContainerDataType() {
		return containerDataType;
	}

	public long getSequenceIndex() {
		return sequenceIndex;
	}

	public long getSequenceCount() {
		return sequenceCount;
	}

	public long getSize() {
		return size;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getOffset() {
		return offset;
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public long getRequestID() {
		return requestID;
	}

	private ContainerHeader() {
		containerDataType = new byte[4];
	}

	public ContainerHeader(
			byte[] containerDataType,
			long sequenceIndex,
			long sequenceCount,
			long size,
			long totalSize,
			long offset,
			long serialNumber,
			long requestID
	) {
		// Stores the array as given; toByteBuffer writes all of it, so only a 4-byte tag keeps the
		// header at HEADER_SIZE.
		this.containerDataType = containerDataType;
		this.sequenceIndex = sequenceIndex;
		this.sequenceCount = sequenceCount;
		this.size = size;
		this.totalSize = totalSize;
		this.offset = offset;
		this.serialNumber = serialNumber;
		this.requestID = requestID;
	}

	/**
	 * バイト配列にシリアライズする
	 */
	public void toByteBuffer(ByteBuffer out) {
		out.put(containerDataType);
		out.putLong(sequenceIndex);
		out.putLong(sequenceCount);
		out.putLong(size);
		out.putLong(totalSize);
		out.putLong(offset);
		out.putLong(serialNumber);
		// The request ID is narrowed to its low 32 bits on the wire and widened back as unsigned
		// by fromByteBuffer.
		out.putInt(Communication.longToUnsignedInt(requestID));
	}

	/**
	 * バイト配列からデシリアライズする
	 */
	public static ContainerHeader fromByteBuffer(ByteBuffer in) {
		ContainerHeader packet = new ContainerHeader();
		in.get(packet.containerDataType);
		packet.sequenceIndex = in.getLong();
		packet.sequenceCount = in.getLong();
		packet.size = in.getLong();
		packet.totalSize = in.getLong();
		packet.offset = in.getLong();
		packet.serialNumber = in.getLong();
		packet.requestID = Communication.unsignedIntToLong(in.getInt());
		return packet;
	}

	/**
	 * 4 + 6 * 8 + 4 = 56 bytes.
	 */
	public static int HEADER_SIZE = 4 + 6 * 8 + 4;

}
