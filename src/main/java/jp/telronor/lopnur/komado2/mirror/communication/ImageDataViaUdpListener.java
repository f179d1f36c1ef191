/*
 * Callback receiving a finished image's Image2Header and its data buffer.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;

public interface ImageDataViaUdpListener {

    void onCompleteImage(Object sender, Image2Header header, ByteBuffer imageData);
}
