/*
 * Maps the wire integers 0 to 4 to touch states, where only 4 means touch is usable. The
 * valueOf(int) overload scans the constants and throws IllegalArgumentException for any other
 * value, such as 5.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

/**
 * @brief タッチの状態を表す
 * 
 */
public enum TouchStatus {
	/**
	 * タッチ利用不能(その他)
	 */
	TouchUnavailableCauseOther(0),
	/**
	 * タッチ利用不能(機能対応していない)
	 */
	TouchUnavailableCauseNotSupport(1),
	/**
	 * タッチ利用不能(ミラーモードのため)
	 */
	TouchUnavailableCauseMirrorMode(2),
	/**
	 * タッチ利用不能(拡張モードのプライマリ以外のモニタ)
	 */
	TouchUnavailableCauseExpandMode(3),
	/**
	 * タッチ利用可能
	 */
	TouchAvailable(4);

	private final int value;

	private TouchStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static TouchStatus valueOf(int value) {
		for (TouchStatus status : TouchStatus.values()) {
			if (status.getValue() == value) {
				return status;
			}
		}
		throw new IllegalArgumentException();
	}
}
