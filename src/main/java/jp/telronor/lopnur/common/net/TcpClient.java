package jp.telronor.lopnur.common.net;

import java.net.InetSocketAddress;

/**
 * TCPクライアント管理クラス
 */
public final class TcpClient {
    private TcpClient() {}

    /**
     * クライアントを新規管理する
     *
     * @param socketAddress 接続先ソケットアドレス
     * @return TcpClientの新しいインスタンス
     */
    public static TcpClientAdapter newClient(InetSocketAddress socketAddress) {
        // The returned client is not connected; call connect() to start its worker thread.
        return new TcpClientAdapterImpl(socketAddress);
    }

    /**
     * クライアントを新規管理する
     *
     * @param socketAddress 接続先ソケットアドレス
     * @param buflen 受信バッファ長
     * @return TcpClientの新しいインスタンス
     */
    public static TcpClientAdapter newClient(InetSocketAddress socketAddress, int buflen) {
        // A buflen of zero or less falls back to the default 64 KiB.
        return new TcpClientAdapterImpl(socketAddress, buflen);
    }
}
