package jp.telronor.lopnur.common.net;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * ソケット処理に関する操作を捕捉する場合に使用する。
 */
public interface SocketEventListener {

    /**
     * ソケットを開いた際の通知処理
     * @param source イベント処理元
     */
    void onOpened(Object source);

    /**
     * ソケットがサーバに接続した際の通知処理
     * @param source イベント処理元
     * @param remoteAddress 接続先アドレス
     */
    void onConnected(Object source, InetAddress remoteAddress);

    /**
     * ソケットを閉じた際の通知処理
     * @param source イベント処理元
     * @param remoteAddress 接続先アドレス
     * @param cause クローズ要因
     * @param e 未処理例外
     */
    void onClosed(Object source, InetAddress remoteAddress, CloseCause cause, Throwable e);

    /**
     * ソケットからデータ受信時の処理
     * @param source  イベント処理元
     * @param remoteAddress  接続先アドレス
     * @param buffer 受信バッファ
     */
    void onReceived(Object source, InetAddress remoteAddress, ByteBuffer buffer);
}
