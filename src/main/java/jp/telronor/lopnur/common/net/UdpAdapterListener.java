/*
 * Callbacks an adapter makes when its UDP socket opens and when it closes.
 */
package jp.telronor.lopnur.common.net;

public interface UdpAdapterListener {

	void onClosed(Object sourceAdapter, Throwable ex);
	void onOpened(Object sourceAdapter);

}
