/*
 * Callback that receives a parsed cursor header with its sender address and a byte buffer.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public interface CursorReceiverListener {
	void onCursor(InetAddress address, CursorHeader cursorHeader, ByteBuffer buffer);
}
