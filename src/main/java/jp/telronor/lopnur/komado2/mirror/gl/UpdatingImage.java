/*
 * Bundles one bitmap with the rectangles, offset point and three scale factors that go with it,
 * all fixed at construction and read back through getters. The constructor stores each reference
 * as given, and the getters return those same objects, so a Rect, Point or Bitmap changed by any
 * holder changes what every other reader sees.
 */
package jp.telronor.lopnur.komado2.mirror.gl;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class UpdatingImage {

	private final Bitmap bitmap;
	private final Rect updatingRect;
	private final Rect screenSize;
	private final Rect viewRect;
	private final Rect viewOriginalRect;
	private final Point offsetPoint;
	private final float screenZoomRate;
	private final float imageZoomRate;
	private final float viewSizeRate;

	/**
	 * No argument is checked, so null references and zero or negative rates are stored unchanged.
	 */
	public UpdatingImage(Bitmap bitmap, Rect updatingRect, Rect screenSize, Rect viewRect, Rect viewOriginalRect, Point offsetPoint,
			float screenZoomRate, float imageZoomRate, float viewSizeRate) {
		this.bitmap = bitmap;
		this.updatingRect = updatingRect;
		this.screenSize = screenSize;
		this.viewRect = viewRect;
		this.viewOriginalRect = viewOriginalRect;
		this.offsetPoint = offsetPoint;
		this.screenZoomRate = screenZoomRate;
		this.imageZoomRate = imageZoomRate;
		this.viewSizeRate = viewSizeRate;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Rect getUpdatingRect() {
		return updatingRect;
	}

	public Rect getScreenSize() {
		return screenSize;
	}

	public Rect getViewRect() {
		return viewRect;
	}

	public Rect getViewOriginalRect() {
		return viewOriginalRect;
	}

	public Point getOffsetPoint() {
		return offsetPoint;
	}

	public float getScreenZoomRate() {
		return screenZoomRate;
	}

	public float getImageZoomRate() {
		return imageZoomRate;
	}

	public float getViewSizeRate() {
		return viewSizeRate;
	}

}
