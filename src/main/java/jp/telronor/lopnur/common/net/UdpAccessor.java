package jp.telronor.lopnur.common.net;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * One remote endpoint on a UdpAdapter; sends go out through the adapter's shared channel.
 */
public interface UdpAccessor {

	/**
	 * <p>UDPデータを送信します。
	 * @param b 送信データのByteBuffer
	 * @throws IOException 送信エラー
	 */
	void send(ByteBuffer b) throws IOException;
	
	/**
	 * <p>UDPのリモート アドレスです。
	 * @return
	 */
	InetAddress getRemoteAddress();
	
	/**
	 * <p>UDPのポート番号です。
	 * @return
	 */
	int getPort();
	
	/**
	 * <p>データ受信のリスナを設定します。
	 * @param l リスナ
	 */
	void setListener(SocketEventListener l);
	
}
