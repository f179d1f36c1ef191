package jp.telronor.lopnur.common.net;

/**
 * UDPクライアント。
 */
public final class UdpClient {

	/**
	 * Static factory only; never instantiated.
	 */
	private UdpClient() {
	}

	/**
	 * <p>UDPクライアントインスタンスを作成します。
	 * 
	 * @param port
	 * @return
	 */
	public static UdpAdapter newClient(int port) {
		// Uses the 64 KiB receive buffer.
		return new UdpAdapterImpl(port);
	}

	/**
	 * <p>受信用バッファサイズ指定付きでUDPクライアントインスタンスを作成します。
	 * 
	 * @param port
	 * @param recvBufferSize
	 *            使用するバッファのサイズ指定
	 */
	public static UdpAdapter newClient(int port, int recvBufferSize) {
		// Datagrams larger than recvBufferSize are truncated on receive.
		return new UdpAdapterImpl(port, recvBufferSize);
	}

}
