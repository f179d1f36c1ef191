package jp.telronor.lopnur.common.net;

import java.net.InetAddress;

/**
 * UDP endpoint bound to one local port that hands incoming datagrams out to registered accessors
 * by sender address.
 */
public interface UdpAdapter {
	
	/**
	 * <p>受付をスタートします。
	 */
	void start();
	
	/**
	 * <p>受付をストップします。
	 */
	void stop();
	
	/**
	 * <p>アクセサを登録します。ポートはinit時の値が使えます。
	 * @param ip remote address
	 * @param isBroadcast 送信先通信先ともブロードキャストだった場合にtrue
	 */
	UdpAccessor register(InetAddress ip, boolean isBroadcast);
	
	/**
	 * <p>登録したエンドポイントをはずします。
	 * @param accessor
	 */
	void unregister(UdpAccessor accessor);
	
	/**
	 * <p>Defalt port
	 */
	int getPort();
	
	/**
	 * <p>リスナを設定します。
	 * @param l リスナ
	 */
	void setListener(UdpAdapterListener l);
}
