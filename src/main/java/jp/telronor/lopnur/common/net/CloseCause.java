package jp.telronor.lopnur.common.net;

/**
 * エラー要因を表す。
 */
public enum CloseCause {
    /** 未接続状態で接続時にエラー */
    FailedToConnect,

    /** 接続可能状態を閉じた */
    Disconnect,

    /** 未処理例外 */
    UncaughtException;
}
