/*
 * Keeps up to limit returned bitmaps for reuse as BitmapFactory inBitmap targets, newest first,
 * and hands every evicted or cleared bitmap to the sweeper. setupRecycleOptions takes out the
 * first pooled bitmap whose size equals the request so decoding can write into it; while disabled
 * the pool is emptied and options ask for no reuse.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class BitmapRecyclerImpl implements BitmapRecycler {

	private final LinkedList<Bitmap> list;
	private final BitmapSweeper bitmapSweeper;
	/**
	 * Must be at least one: with zero, recycle calls removeLast on an empty list, which throws.
	 */
	private final int limit;
	private boolean isEnabled;

	public BitmapRecyclerImpl(BitmapSweeper bitmapSweeper, int limit, boolean isEnabled) {
		this.list = new LinkedList<Bitmap>();
		this.bitmapSweeper = bitmapSweeper;
		this.limit = limit;
		this.isEnabled = isEnabled;
	}

	@Override
	public void throwAway(Bitmap bmp) {
		bitmapSweeper.throwAway(bmp);
	}

	@Override
	public synchronized void recycle(Bitmap bmp) {
		if (!isEnabled) {
			throwAway(bmp);
			return;
		}
		// At the limit the oldest entry is evicted; push adds at the head, so removeLast drops
		// the oldest one.
		if (list.size() >= limit) {
			// For example, with limit 3 and pool C, B, A, recycling D evicts A and leaves D, C, B.
			throwAway(list.removeLast());
		}
		list.push(bmp);
	}

	@Override
	public synchronized BitmapFactory.Options setupRecycleOptions(BitmapFactory.Options options, int width,
			int height) {
		if (!isEnabled) {
			options.inBitmap = null;
			options.inMutable = false;
			return options;
		}
		options.inMutable = true;

		// Recycled bitmaps are dropped as the scan passes them; only an exact width and height
		// match is taken.
		Iterator<Bitmap> i = list.iterator();
		Bitmap target = null;
		while (i.hasNext()) {
			Bitmap b = i.next();
			if (b.isRecycled()) {
				i.remove();
			} else {
				if ((b.getWidth() == width) && (b.getHeight() == height)) {
					target = b;
					i.remove();
					break;
				}
			}
		}
		if (target != null) {
			options.inBitmap = target;
			// reused bitmap already has the requested size
			options.inSampleSize = 1;
			list.remove(target);
		} else {
			options.inBitmap = null;
		}
		return options;
	}

	@Override
	public synchronized void clear() {
		for (Bitmap b : list) {
			throwAway(b);
		}
		list.clear();
	}

	@Override
	public synchronized void setEnabled(boolean isRecycledEnable) {
		if (this.isEnabled != isRecycledEnable) {
			this.isEnabled = isRecycledEnable;
		}
		if (!this.isEnabled) {
			clear();
		}
		Log.i("KOMADO", "bitmap recycler enabled=" + this.isEnabled);
	}
}
