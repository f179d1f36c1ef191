/*
 * Reads a 12-byte touch block from a ByteBuffer as three consecutive ints, in the buffer's own
 * byte order: availability, capability, then touch status. Each int is mapped to an enum constant
 * by scanning that enum's values. A value with no matching constant throws
 * IllegalArgumentException. By then, fromByteBuffer has already consumed the ints read so far.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;

/**
 * タッチ情報表す
 * 
 *
 */
public class TouchInformation {
	/**
	 * ヘッダサイズ
	 */
	public static int HEADER_SIZE = 4 +	// Availability 
		4 +	// Capability 
		4;	// TouchStatus

	/**
	 * 使用状態
	 */
	protected Availability availability;
	/**
	 * 対応タッチ状態
	 */
	protected Capability capability;
	/**
	 * タッチ状態
	 */
	protected TouchStatus touchStatus;

	/**
	 * @return availability
	 */
	
	public Availability getAvailability() {
		
		return availability;
	}

	/**
	 * @return capability
	 */
	public Capability getCapability() {
		return capability;
	}

	/**
	 * @return touchStatus
	 */
	public TouchStatus getTouchStatus() {
		return touchStatus;
	}

	/**
	 * ByteBufferからTouchInformationを生成する 
	 * 
	 * @param buffer 読み込み元バッファ
	 * @return 生成されたインスタンス
	 */
	public static TouchInformation fromByteBuffer(ByteBuffer buffer) {
		// The reads advance the buffer position by HEADER_SIZE (12 bytes) in field order. For
		// example, the ints 1, 2, 4 give Mirror, MultiTouch and TouchAvailable.
		TouchInformation info = new TouchInformation();
		info.availability = Availability.valueOf(buffer.getInt());
		info.capability= Capability.valueOf(buffer.getInt());	
		info.touchStatus = TouchStatus.valueOf(buffer.getInt());
		
		return info;
	}

	/**
	 * 使用状態
	 * 拡張表示
	 * ミラーリング
	 * 非使用
	 * 
	 */
	public enum Availability {
		/**
		 * 非使用
		 */
		Unavailable(0),
		/**
		 * ミラーリング
		 */
		Mirror(1),
		/**
		 * 拡張表示
		 */
		Expand(2);

		private final int value;

		Availability(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Overloads the implicit valueOf(String) with a linear scan over the wire values. For
		 * example, 2 gives Expand, while 3 or -1 throws IllegalArgumentException.
		 */
		static public Availability valueOf(int value) {
			for (Availability kind : Availability.values()) {
				if (kind.getValue() == value) {
					return kind;
				}
			}
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 
	 * 非対応　シングルタッチ マルチタッチ
	 * 
	 */
	public enum Capability {
		/**
		 * 未対応
		 */
		Unavailable(0),
		/**
		 * シングルタッチ
		 */
		SingleTouch(1),
		/**
		 * マルチタッチ
		 */
		MultiTouch(2);

		private final int value;

		Capability(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Works the same way for capability values: 1 gives SingleTouch, and any value outside 0
		 * to 2 throws.
		 */
		static public Capability valueOf(int value) {

			for (Capability kind : Capability.values()) {
				if (kind.getValue() == value) {
					return kind;
				}
			}
			throw new IllegalArgumentException();
		}
	}
}
