/*
 * Reassembles one container that arrives as numbered fragments, each with a ContainerHeader. The
 * first collect call with no data in progress sets up the state from that header. Later calls must
 * carry the same serial number, copy their bytes to the given offset in a shared array, and mark
 * their index in a bit set so repeats are ignored. The container is complete when the count of
 * distinct indexes equals the sequence count, and getRetransmissionIDs lists the missing indexes.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class FragmentCollector {
	private static final int LIMIT_RETRANS_COUNT = 20;

	private long serialNumber;
	private long requestID;
	private long containerSize;
	private long containerCount;
	private long totalSize;
	private byte[] containerDataType;
	private BitSet receivedFragmentFlags;
	/**
	 * Starts at 512 KiB and only grows, so it can be longer than the current container;
	 * getByteBuffer limits its view to totalSize.
	 */
	private byte[] bytes;

	/**
	 * Clearing containerSize makes the next collect rebuild from its header; bytes, requestID and
	 * totalSize are left unchanged.
	 */
	public void reset() {
		containerDataType = null;
		serialNumber = 0;
		containerSize = 0;
		containerCount = 0;
	}

	/**
	 * コンテナーヘッダーを取得してあるかどうかを返す
	 *
	 * @return true コンテナーヘッダーを受け取ってある
	 */
	public boolean isAvailable() {
		return containerDataType != null;
	}

	public boolean hasData() {
		return 0 < containerSize;
	}

	public boolean isComplete() {
		if (!hasData()) {
			return false;
		}

		return containerCount == containerSize;
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public long getRequestID() {
		return requestID;
	}

	public byte[] getContainerDataType() {
		return containerDataType;
	}

	public ByteBuffer getByteBuffer() {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		((Buffer) buffer).limit((int) totalSize);
		return buffer;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public FragmentCollector() {
		bytes = new byte[512 * 1024];
		containerDataType = null;
		requestID = 0;
		serialNumber = 0;
		containerSize = 0;
		containerCount = 0;
		totalSize = 0;
	}

	public boolean collect(ContainerHeader header, ByteBuffer packet) throws IllegalArgumentException {
		if (!hasData()) {
			build(header);
		} else {
			if (serialNumber != header.getSerialNumber()) {
				throw new IllegalArgumentException();
			}
		}

		long sequenceIndex = header.getSequenceIndex();
		long offset = header.getOffset();
		long size = header.getSize();
		// The checks are written so nothing overflows: with totalSize 1000 and size 200, offset
		// 800 passes and 801 fails. A rejected first fragment still leaves the state that build
		// set.
		if (sequenceIndex < 0 || sequenceIndex >= containerSize
				|| offset < 0 || size < 0
				|| offset > totalSize - size
				|| size > packet.remaining()) {
			throw new IllegalArgumentException();
		}

		// A repeated index skips both the copy and the count, and leaves the packet's position
		// where it was.
		if (!receivedFragmentFlags.get((int) header.getSequenceIndex())) {
			containerCount++;

			// ここでデータをコレクターに送り、グローバルコレクター内に作った必要サイズの領域の指定されたオフセットから指定されたサイズを入れる
			packet.get(bytes, (int) header.getOffset(), (int) header.getSize());

			receivedFragmentFlags.set((int) header.getSequenceIndex());
		}

		return isComplete();
	}

	private void build(ContainerHeader header) {
		long sequenceCount = header.getSequenceCount();
		long total = header.getTotalSize();
		if (sequenceCount < 0 || sequenceCount > Integer.MAX_VALUE
				|| total < 0 || total > Integer.MAX_VALUE) {
			throw new IllegalArgumentException();
		}

		// 中身にバイトでも入れてればこんなことしなくて良いのに
		receivedFragmentFlags = new BitSet((int) header.getSequenceCount());

		serialNumber = header.getSerialNumber();
		containerSize = header.getSequenceCount();
		totalSize = header.getTotalSize();
		containerCount = 0;
		containerDataType = header.getContainerDataType();
		requestID = header.getRequestID();

		if (bytes.length < (int) header.getTotalSize()) {
			bytes = new byte[(int) header.getTotalSize()];
		}
	}

	/**
	 * Returns an empty list when nothing is in progress or everything has arrived; otherwise it
	 * returns the lowest missing indexes, at most 20.
	 */
	public List<Integer> getRetransmissionIDs() {
		List<Integer> notReceivedIDs = new ArrayList<Integer>();
		if (isComplete() || !hasData() || receivedFragmentFlags == null) {
			return notReceivedIDs;
		}

		for (int i = 0; i < containerSize; i++) {
			if (!receivedFragmentFlags.get(i)) {
				notReceivedIDs.add(i);
				if (notReceivedIDs.size() >= LIMIT_RETRANS_COUNT) {
					// 一度に要求する上限
					break;
				}
			}
		}

		return notReceivedIDs;
	}
}
