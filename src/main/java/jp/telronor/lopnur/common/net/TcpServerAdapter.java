package jp.telronor.lopnur.common.net;

/**
 * サーバ処理をAPIに実装することを任意するインタフェース
 */
public interface TcpServerAdapter {

    /**
     * サーバを開く
     */
    void open();

    /**
     * サーバを閉じる
     */
    void close();

    /**
     * 接続しているクライアントの一覧を取得する
     *
     * @return クライアントの配列を返す
     */
    TcpClientAdapter[] getClients();

    /**
     * サーバのポート番号を取得する
     *
     * @return 設定されたポート番号
     */
    int getPort();

    /**
     * サーバとして有効な状態か否かを判断する
     *
     * @return サーバが有効な状態の場合、{@code true}を返す
     */
    boolean isRunning();

    /**
     * クライアントから設定されるリスナーを設定する
     *
     * @param listener 設定するリスナー
     */
    void setListener(ServerSocketEventListener listener);
}
