package jp.telronor.lopnur.komado2.mirror;

import java.nio.ByteBuffer;

import jp.telronor.lopnur.komado2.mirror.communication.CursorHeader;
import jp.telronor.lopnur.komado2.mirror.communication.ErrorHeader;
import jp.telronor.lopnur.komado2.mirror.communication.HostInformationHeader;
import jp.telronor.lopnur.komado2.mirror.communication.TouchInformation;

/**
 * Messages that StateGraphForReceived has parsed from the host's TCP stream.
 */
public interface StateGraphForReceivedListener {
	/**
	 * data is null when the image holds no pixels.
	 */
	void onReceivedImage(ScreenImageProp prop, ByteBuffer data);

	/**
	 * Takes no arguments; unlike onReceivedImage, nothing of the image itself arrives with this
	 * call.
	 */
	void onImageViaUdp();

	/**
	 * Called with the error the host sent in its stream; setup and image callbacks are not
	 * involved.
	 */
	void onReceivedError(ErrorHeader errorHeader);

	void onReceivedHostInformation(HostInformationHeader hostHeader);

	void onReceivedTouchInformation(TouchInformation touchInfo);

	/**
	 * data is null when the cursor has no image.
	 */
	void onReceivedCursor(CursorHeader cursorHeader, ByteBuffer data);
}
