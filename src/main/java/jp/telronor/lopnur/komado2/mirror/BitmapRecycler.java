package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Pool of Bitmaps that BitmapFactory can decode into again through inBitmap.
 */
public interface BitmapRecycler {
	/**
	 * <p>Bitmapを破棄します。
	 * @param bmp
	 */
	void throwAway(Bitmap bmp);
	/**
	 * <p>再利用のためBitmapをリサイクラに返却します。
	 * @param bmp
	 */
	void recycle(Bitmap bmp);
	/**
	 * <p>再利用の有効/無効を設定します。
	 * @param isRecycledEnable
	 */
	void setEnabled(boolean isRecycledEnable);
	/**
	 * <p>保持しているBitmapを破棄します。
	 */
	void clear();
	/**
	 * <p>BitmapFactory.OptionsにinBitmapを設定します。
	 * @param options
	 * @param width
	 * @param height
	 */
	BitmapFactory.Options setupRecycleOptions(BitmapFactory.Options options, int width, int height);
}
