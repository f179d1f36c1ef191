package jp.telronor.lopnur.common.net;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * クライアント処理としてのAPIを信任するインタフェース
 */
public interface TcpClientAdapter {
    /**
     * サーバに対して接続を行う
     */
    void connect();

    /**
     * クライアントとして接続可能か否かを判断する
     * @return クライアントが有効な状態の場合、{@code true}を返す
     */
    boolean isConnected();

    /**
     * 接続しているサーバを切断する
     */
    void close();

    /**
     * 接続しているサーバを強制的に切断する
     */
    void shutdown();

    /**
     * クライアントからのデータ送信処理
     * @param buffer 送信データ格納バッファ
     * @throws IOException 送信に失敗した場合
     */
    void send(ByteBuffer buffer) throws IOException;

    /**
     * リモートアドレスを返却する
     *
     * @return リモートアドレス
     */
    InetAddress getRemoteAddress();

    /**
     * ポート番号を返却する
     *
     * @return ポート番号
     */
    int getPort();

    /**
     * クライアント処理として存在する各種ネットワークイベントを処理するリスナーを設定する
     * @param listener 設定するリスナー
     */
    void setListener(SocketEventListener listener);
}
