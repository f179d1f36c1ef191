/*
 * Callbacks a Receiver reports to its listener: connection, each refresh with a HostHeader, and
 * close with a CloseCause.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

public interface ReceiverAdapter
{
	public enum CloseCause
	{
		Far, Near, ConnectionFailed, Other
	};

	public abstract void onReceiverConnected(Receiver receiver);

	public abstract void onRefresh(Receiver receiver, HostHeader header);

	public abstract void onReceiverClose(Receiver receiver, CloseCause cause);
}
