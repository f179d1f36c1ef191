/*
 * Recycler that keeps no bitmaps: recycle and throwAway both go straight to the sweeper, clear has
 * nothing to drop, and decode options pass through unchanged.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class BitmapRecyclerDoNothing implements BitmapRecycler {

	private final BitmapSweeper bitmapSweeper;
	public BitmapRecyclerDoNothing(BitmapSweeper bmpie) {
		this.bitmapSweeper = bmpie;
	}

	@Override
	public void throwAway(Bitmap bmp) {
		bitmapSweeper.throwAway(bmp);
	}

	@Override
	public void recycle(Bitmap bmp) {
		throwAway(bmp);
	}

	@Override
	public void setEnabled(boolean isRecycledEnable) {
		// Logs false whatever is passed, since this recycler never reuses bitmaps.
		Log.i("KOMADO", "bitmap recycler enabled=" + false + "");
	}

	@Override
	public void clear() {
	}

	@Override
	public BitmapFactory.Options setupRecycleOptions(BitmapFactory.Options options, int width, int height) {
		return options;
	}
}
