/*
 * Callbacks a Projector raises for connection, authentication, host information, touch, timeout
 * and frame events. Each receives the sender, and most also receive the host address.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.net.InetAddress;

import jp.telronor.lopnur.common.net.CloseCause;
import jp.telronor.lopnur.komado2.mirror.communication.HostInformationHeader;
import jp.telronor.lopnur.komado2.mirror.communication.TouchInformation;
import jp.telronor.lopnur.komado2.mirror.communication.TouchStatus;

public interface ProjectorListener {
	void onConnected(Object sender, InetAddress hostInfo, boolean usbConnection);

	/**
	 * The only callback returning a value; what the Projector does with it is up to the
	 * implementation.
	 */
	boolean onConnecting(Object sender, InetAddress hostInfo, boolean usbConnection);

	void onClosed(Object sender, InetAddress hostInfo, CloseCause cause, boolean exsitOtherLink);

	void onTouchInformation(Object sender, InetAddress hostInfo, TouchInformation touch);

	/**
	 * Delivers a frame bitmap with its ScreenImageProp, the same pair
	 * ProjectionViewManager.updateScreen takes.
	 */
	void onRefresh(Object sender, ScreenImageProp imageProp, Bitmap src);

	void onHostInformation(Object sender, InetAddress hostInfo, HostInformationHeader hostHeader);

	void onObsolete(Object sender, InetAddress hostInfo);

	void onOverflowingScreenSize(Object sender, InetAddress hostInfo, Rect screenRect);

	void onAuthError(Object sender, InetAddress hostInfo, boolean pairing);

	void onResumeReceive(Object sender, InetAddress hostInfo);

	void onUnavailableTouchStatus(Object sender, InetAddress hostInfo, TouchStatus status);

	void onReciverTimeout(Object sender, InetAddress hostInfo);

	/**
	 * Reports the same states that Projector.getUsbConnection returns.
	 */
	void onUsbConnectionStateChange(Object sender, Projector.UsbConnection usbConnection);
}
