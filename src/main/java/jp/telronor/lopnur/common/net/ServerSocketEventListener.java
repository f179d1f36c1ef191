package jp.telronor.lopnur.common.net;

/**
 * ソケット処理に関する操作を捕捉する場合に使用する。
 */
public interface ServerSocketEventListener {
    /**
     * ソケットを開いた際の通知処理
     * @param source イベント処理元
     */
    void onOpened(Object source);

    /**
     * クライアントから接続通知を受けた際の処理
     * @param source イベント処理元
     * @param client クライアントとの接続先を保持する{@link TcpClientAdapter}
     */
    void onAccepted(Object source, TcpClientAdapter client);

    /**
     * ソケットを閉じた際の通知処理
     * @param source イベント処理元
     * @param cause クローズ要因
     */
    void onClosed(Object source, Throwable cause);
}
