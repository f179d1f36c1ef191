package jp.telronor.lopnur.common.net;

/**
 * TCPサーバ管理クラス
 */
public final class TcpServer {

    private TcpServer() {}

    /**
     * サーバを新規管理する
     *
     * @param port ポート番号
     * @return TCPサーバの新しいインスタンス
     */
    public static TcpServerAdapter newServer(int port) {
        // The server is created only; open() must be called before it accepts clients.
        return new TcpServerAdapterImpl(port);
    }
}
