package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 受信クラス共通定義
 */
public interface Receiver extends ImageDataViaUdpListener
{

	/**
	 * 受信クラス停止
	 * 
	 * @param isManual
	 *            手動/自動
	 */
	public abstract void stop(boolean isManual);

	/**
	 * Receives the connect, refresh and close notifications listed in ReceiverAdapter.
	 */
	public abstract void setReceiverAdapter(ReceiverAdapter listener);

	/**
	 * Callers holding this object keep the framebuffer stable while they read or draw it.
	 */
	public abstract Object getFramebufferLock();

	/**
	 * 描画する
	 * 
	 * @param canvas
	 * @param paint
	 * @param destRect
	 * @param srcRect
	 * @return
	 */
	public abstract Bitmap draw(Canvas canvas, Paint paint, Rect destRect, Rect srcRect);

	public abstract boolean isConnected();

	public abstract void connect(String url);

	/**
	 * リクエスト
	 * 
	 * @param retRect
	 */
	public abstract void requestScreen(Rect retRect);
	
	/**
	 * Returns the screen bounds of the connected host.
	 */
	public Rect getScreenRect();

}
