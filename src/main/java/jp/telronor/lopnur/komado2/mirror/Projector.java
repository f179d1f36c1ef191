/*
 * Contract for a screen-mirroring session with a remote host. It covers setup on a GLSurfaceView,
 * start and stop, connecting by address and fingerprint or over USB, requesting screen regions,
 * and tuning cursor, updates, quality and touch mode, with events reported through a
 * ProjectorListener.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Pair;
import android.view.MotionEvent;

import java.net.InetAddress;
import java.util.UUID;

import jp.telronor.lopnur.komado2.mirror.communication.HostInformationHeader;
import jp.telronor.lopnur.komado2.mirror.communication.RequestMaker;
import jp.telronor.lopnur.komado2.mirror.communication.SenderSeeker;

public interface Projector {

	/**
	 * USB link states, read through getUsbConnection and reported by onUsbConnectionStateChange.
	 */
	public static enum UsbConnection {
		IDLE,
		PREPARED,
		ESTABLISHED,
	}

	void setup(GLSurfaceView glView);

	void start();

	void stop();

	void setDefaultViewSize(int width, int height);

	/**
	 * ProjectionViewManager passes the visible host rect and a pixel rect scaled by its zoom
	 * capped at 1.
	 */
	void requestScreenPrior(Rect srcImage, Rect dstView);

	void sendWinKey();

	boolean onTouchEvent(MotionEvent event);

	void requestScreen(boolean communication);

	void setEnalbeCursor(boolean enable);

	void setListener(ProjectorListener listener);

	UUID getHostUuid();

	boolean isConnected();

	boolean isRunning();

	void setAllowUpdate(boolean allowUpdate);

	void abort();

	float getQuality();

	void setQuality(float quality);

	int getTouchMode();

	void setTouchMode(int touchMode);

	void disconnect(RequestMaker.CauseDisconnect cause);

	Pair<Integer, Integer> getHostVersion();

	void connect(InetAddress address, byte[] fingerprint);

	InetAddress getRemoteAddress();

	HostInformationHeader.OSType getLatestHostOSType();

	SenderSeeker getSeeker();

	UsbConnection getUsbConnection();

	void setAutoConnectionFromUsb(boolean autoConnect);

	void connectViaUsb();

	void setBitmapRecyclerEnabled(boolean bitmapRecyclerEnabled);

}
