/*
 * Maps a remote host screen into a GL view and handles the pan, pinch and double-tap gestures that
 * move over it. The state is guarded by this object's lock and includes: the host rect screenRect,
 * the fitted view rects, basePoint (the top-left of the visible window in host pixels) and three
 * zoom rates. Each change hands a snapshot of that state to GLRenderer.updateScreen. onConnected
 * and updateScreen reset or refresh the state as host frames arrive. The gesture handlers rebuild
 * the window and then ask the Projector for the newly visible host region, while onChangeSize
 * releases waitForInitialized once the view has a real size.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import jp.telronor.lopnur.komado2.mirror.communication.CursorHeader;
import jp.telronor.lopnur.komado2.mirror.gl.GLRenderer;
import jp.telronor.lopnur.komado2.mirror.gl.UpdatingImage;

public class ProjectionViewManager implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, GLRenderer.OnChangeSizeListener {

	/**
	 * Upper bound of screenZoomRate, in view pixels per host pixel; the lower bound is the fit
	 * ratio from getZoomOutLimit.
	 */
	public final static float ZOOMIN_LIMIT = 4.0f;

	/**
	 * Cursor images are decoded without density scaling, and the same config is reused for the
	 * power-of-two padded bitmap in buildCursorBitmap.
	 */
	private final static BitmapFactory.Options DECODE_CURSOR_OPTION = new BitmapFactory.Options();
	static {
		DECODE_CURSOR_OPTION.inScaled = false;
		DECODE_CURSOR_OPTION.inPurgeable = false;
		DECODE_CURSOR_OPTION.inPreferQualityOverSpeed = false;
		DECODE_CURSOR_OPTION.inPreferredConfig = ImageDecoder.ColorDepthWithAlpha;
	}

	private final Projector projector;
	private final GLRenderer glRenderer;

	private Point basePoint = new Point(0, 0);
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;

	/**
	 * Counted down in onChangeSize at the first positive view size; waitForInitialized blocks
	 * until then, and later countDown calls change nothing.
	 */
	private CountDownLatch waitForInitializedOpenGL = new CountDownLatch(1);
	private float screenZoomRate = 1.0f;
	private float imageZoomRate = 1.0f;
	private int defaultWidth;
	private int defualtHeight;
	/**
	 * Set by onConnected so the next updateScreen skips the host-size check and reports a refresh.
	 */
	private boolean isFirst = false;
	private float viewSizeRate = 1.0f;
	/**
	 * Together with prevBasePoint, holds what the last updateScreen saw; that method compares
	 * against them to compute its refresh result.
	 */
	private float prevZoomRate = 1.0f;
	private Point prevBasePoint = new Point(0, 0);
	private Rect screenRect = new Rect(0, 0, 0, 0);
	private Rect viewRect = new Rect(0, 0, 0, 0);
	private Rect viewOriginalRect = new Rect(0, 0, 0, 0);
	/**
	 * Set when a pinch begins and cleared only by a new single-finger ACTION_DOWN, so onScroll
	 * stays idle while fingers lift after a pinch.
	 */
	private boolean nowScalling = false;

	public ProjectionViewManager(Context context, Projector projector, GLRenderer glRenderer) {
		this.projector = projector;
		gestureDetector = new GestureDetector(context, this);
		scaleGestureDetector = new ScaleGestureDetector(context, this);
		this.glRenderer = glRenderer;
		glRenderer.setOnChangeSizeListener(this);
	}

	public void setDefualtViewSize(int width, int height) {
		this.defaultWidth = width;
		this.defualtHeight = height;
	}

	private float getScreenZoomRate() {
		return screenZoomRate;
	}

	private void setScreenZoomRate(float zoomRate) {
		this.screenZoomRate = zoomRate;
	}

	private float getImageZoomRate() {
		return imageZoomRate;
	}

	private void setImageZoomRate(float zoomRate) {
		this.imageZoomRate = zoomRate;
	}

	/**
	 * Smallest allowed screenZoomRate: the ratio at which the whole host screen fits inside
	 * viewRect.
	 */
	private float getZoomOutLimit() {
		return calcZoomRate(viewRect.width(), viewRect.height(), screenRect.width(), screenRect.height());
	}

	public void onConnected(ScreenImageProp prop) {
		onChangedHostScreen(prop.getScreenRect());
		isFirst = true;
		nowScalling = false;
	}

	private void onChangedHostScreen(Rect screenRect) {
		synchronized (this) {
			basePoint.x = 0;
			basePoint.y = 0;
			Rect viewRect = getViewSize();
			Rect viewOriginalRect = getViewRealSize();
			// Assigned before the two aspect calculations because they read the screenRect field.
			this.screenRect = screenRect;
			this.viewRect = calcKeepAspectViewRectRound(this.screenRect, viewRect);
			this.viewOriginalRect = calcKeepAspectViewRectRound(this.screenRect, viewOriginalRect);
			// Zoom restarts at the fit ratio with the window at the origin, and the prev values
			// are synced so this reset alone is not counted as a change by updateScreen.
			float scale = getZoomOutLimit();
			setScreenZoomRate(scale);
			setImageZoomRate(1.0f);
			prevBasePoint = new Point(basePoint);
			prevZoomRate = scale;
		}
		glRenderer.rebuildScreen();
		glRenderer.updateScreen(buildUpdatingImage(null, null), false);
	}

	/**
	 * Logical view size: the renderer size, or the setDefualtViewSize values while the renderer
	 * reports zero width or height, with right and bottom multiplied by viewSizeRate; e.g.
	 * 1080x1920 at rate 0.5 gives 0,0,540,960.
	 */
	private Rect getViewSize() {
		float viewSizeRate = getViewSizeRate();
		Rect viewRect = getViewRealSize();
		if (viewRect.width() == 0 || viewRect.height() == 0) {
			viewRect = new Rect(0, 0, defaultWidth, defualtHeight);
		}
		RectF rect = new RectF(viewRect.left, viewRect.top, viewRect.right * viewSizeRate, viewRect.bottom * viewSizeRate);
		Rect viewSizeRect = new Rect();
		rect.round(viewSizeRect);
		return viewSizeRect;
	}
	public synchronized Rect getViewRealSize() {
		return new Rect(glRenderer.getViewSize());
	}

	public synchronized float getViewSizeRate() {
		return viewSizeRate;
	}

	public void setViewSizeRate(float rate) {
		synchronized (this) {
			float orignalRate = viewSizeRate;
			viewSizeRate = rate;
			// Scales the zoom by new/old rate, e.g. zoom 0.5, old rate 1.0, new rate 0.5 gives 0.5
			// / (1.0 / 0.5) = 0.25.
			setScreenZoomRate(getScreenZoomRate() / (orignalRate / viewSizeRate));
			viewRect = calcKeepAspectViewRectRound(screenRect, getViewSize());
		}
		// Cursor drawing stays off until a prior frame arrives; updateScreen turns it back on when
		// prop.isPrior().
		projector.setEnalbeCursor(false);
		Rect rect = getVisibleRect();
		// The pixel rect uses the zoom capped at 1, so the requested pixel size is at most the
		// host size.
		Rect pixelRect = convertViewRect(rect, Math.min(1.0f, getScreenZoomRate()));
		projector.requestScreenPrior(rect, pixelRect);
		projector.setAllowUpdate(true);
		glRenderer.updateScreen(buildUpdatingImage(null, null), false);
	}

	public Rect getScreenCapacity() {
		return glRenderer.getScreenCapacity();
	}

	/**
	 * Largest rect with the host aspect ratio that fits in viewSize, centered; e.g. host 1920x1080
	 * in view 1000x1000 gives rate 0.5625, width 1000, height 562.5, and (0, 218.75, 1000,
	 * 781.25).
	 */
	private RectF calcKeepAspectViewRect(Rect screenSize, Rect viewSize) {
		int widthMax = viewSize.width();
		int heightMax = viewSize.height();
		float rate = (float) screenSize.height() / screenSize.width();
		float width, height;
		if (rate > (float) heightMax / widthMax) {
			height = heightMax;
			width = height / rate;
		} else {
			width = widthMax;
			height = width * rate;
		}
		float x = (widthMax - width) / 2;
		float y = (heightMax - height) / 2;
		return new RectF(x, y, x + width, y + height);
	}
	private Rect calcKeepAspectViewRectRound(Rect screenSize, Rect viewSize) {
		// The aspect ratio comes from the screenRect field; rounding turns (0, 218.75, 1000,
		// 781.25) into (0, 219, 1000, 781).
		RectF rect = calcKeepAspectViewRect(screenRect, viewSize);
		Rect visibleRect = new Rect();
		rect.round(visibleRect);
		return visibleRect;
	}

	private synchronized UpdatingImage buildUpdatingImage(Bitmap bmp, Rect rect) {
		// Snapshot taken under the lock; basePoint is copied so later pans do not change the point
		// held by the snapshot.
		return new UpdatingImage(bmp, rect, screenRect, viewRect, viewOriginalRect, new Point(basePoint), getScreenZoomRate(), getImageZoomRate(), getViewSizeRate());
	}

	public synchronized Rect getViewOriginalRect() {
		return new Rect(viewOriginalRect);
	}

	public boolean updateScreen(Bitmap bitmap, ScreenImageProp prop) {
		// A host size change is handled here only after the first frame following onConnected,
		// which has already applied the new size.
		if (!screenRect.equals(prop.getScreenRect()) && isFirst == false) {
			onChangedHostScreen(prop.getScreenRect());
		}
		boolean refresh = false;
		synchronized (this) {
			float zoom = getScreenZoomRate();
			// Refresh is true when pan or zoom moved since the last frame, or on the first frame
			// after connecting.
			refresh |= !prevBasePoint.equals(basePoint) || prevZoomRate != zoom || isFirst;
			prevBasePoint = new Point(basePoint);
			prevZoomRate = zoom;
			viewRect = calcKeepAspectViewRectRound(screenRect, getViewSize());
			viewOriginalRect = calcKeepAspectViewRectRound(screenRect, getViewRealSize());
			// Fit ratio of viewRect to the host's original image size, capped at 1; e.g. view
			// 1000x562 against 1920x1080 gives about 0.52.
			setImageZoomRate(Math.min(1.0f, calcZoomRate(viewRect.width(), viewRect.height(), prop.getOriginalRect().width(), prop.getOriginalRect().height())));
		}
		isFirst = false;

		if (null != bitmap) {
			UpdatingImage uImage = buildUpdatingImage(bitmap, prop.getRect());
			glRenderer.updateScreen(uImage, prop.isFixed());
		}

		// Pairs with the setEnalbeCursor(false) issued before each priority request.
		if (prop.isPrior()) {
			projector.setEnalbeCursor(true);
		}

		return refresh;
	}

	public void updateCursor(CursorHeader cursor, ByteBuffer buffer) {
		Rect rect = cursor.getRect();
		Rect visibleRect = getVisibleRect();
		// wait is true when the top bit of the image kind is clear; clean is true when the
		// remaining 31 bits equal 1.
		boolean wait = ((~Integer.MAX_VALUE) & cursor.getImageKind()) == 0;
		boolean clean = (1 == (Integer.MAX_VALUE & cursor.getImageKind()));
		// intersect also shrinks visibleRect in place; the cursor is drawable only when it
		// overlaps the visible window and wait holds.
		boolean drawable = visibleRect.intersect(cursor.getRect()) && wait;
		// An uncached cursor ID sends its decoded bitmap; a cached one is redrawn at the new rect
		// with no bitmap and clean forced true.
		if (!glRenderer.isCachedCursor(cursor.getCursorID())) {
			Bitmap tmpImage = buildCursorBitmap(cursor, buffer);
			UpdatingImage uImage = buildUpdatingImage(tmpImage, rect);
			glRenderer.updateCursor(uImage, clean, cursor.getCursorID(), drawable);
		} else {
			UpdatingImage uImage = buildUpdatingImage(null, rect);
			glRenderer.updateCursor(uImage, true, cursor.getCursorID(), drawable);
		}
	}

	public void clear() {
		glRenderer.clear();
	}

	private void moveView(float distanceX, float distanceY) {
		if (screenRect.isEmpty()) {
			return;
		}
		int newX;
		int newY;
		synchronized (this) {
			float screenZoom = getScreenZoomRate();
			float viewZoom = getViewSizeRate();
			// Scroll distances are view pixels; dividing by the zoom and multiplying by
			// viewSizeRate gives host pixels, e.g. 100 at zoom 0.5 and rate 1 moves basePoint by
			// 200.
			newX = basePoint.x + (int) (distanceX / screenZoom * viewZoom);
			newY = basePoint.y + (int) (distanceY / screenZoom * viewZoom);
		}
		setViewPosition(newX, newY);
	}

	private void setViewPosition(int newX, int newY) {
		int widthMax, heightMax;
		synchronized (this) {
			if (screenRect.isEmpty()) {
				return;
			}
			float screenZoom = getScreenZoomRate();
			// Both branches yield the viewRect size divided by screenZoomRate (the window size in
			// host pixels), up to float rounding.
			if (screenZoom >= 1.0f) {
				widthMax = (int) (viewRect.width() / screenZoom);
				heightMax = (int) (viewRect.height() / screenZoom);
			} else {
				float zoom = getImageZoomRate();
				float rate = zoom / screenZoom;
				widthMax = (int) (viewRect.width() / zoom * rate);
				heightMax = (int) (viewRect.height() / zoom * rate);
			}
			basePoint.x = newX;
			basePoint.y = newY;
			// Pins x to 0 when the window covers the whole host width, otherwise keeps it in [0,
			// host width - window width]; e.g. host 1920 wide and window 1000 limits x to 920.
			if (widthMax >= screenRect.width()) {
				basePoint.x = 0;
			} else if (basePoint.x > screenRect.width() - widthMax) {
				basePoint.x = (screenRect.width() - widthMax);
			} else if (basePoint.x < 0) {
				basePoint.x = 0;
			}
			if (heightMax >= screenRect.height()) {
				basePoint.y = 0;
			} else if (basePoint.y > screenRect.height() - heightMax) {
				basePoint.y = (screenRect.height() - heightMax);
			} else if (basePoint.y < 0) {
				basePoint.y = 0;
			}
		}
		glRenderer.updateScreen(buildUpdatingImage(null, null), false);
	}

	public synchronized Rect getVisibleRect() {
		float screenZoom = getScreenZoomRate();
		// Visible host window as ints, the same area as getViewWindowRect.
		return new Rect(basePoint.x, basePoint.y, basePoint.x + (int) (viewRect.width() / screenZoom), basePoint.y + (int) (viewRect.height() / screenZoom));
	}

	/**
	 * 表示範囲の矩形を参照して描画範囲を8に倍数補正します
	 *
	 * @param rect
	 */
	private Rect roundRect8by8(Rect rect) {
		// Snaps left/top down and right/bottom up to multiples of 8, widens a zero-size side to 8,
		// then trims to the host size; e.g. (13,5,30,21) becomes (8,0,32,24).
		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;

		//LARGE W 8の倍数補正
		left &= ~0x07;
		top &= ~0x07;
		right = (right + 7) & ~0x07;
		bottom = (bottom + 7) & ~0x07;

		int matchWidth = right - left;
		int matchHeight = bottom - top;
		if (right == left) {
			matchWidth += 8;
		}
		if (bottom == top) {
			matchHeight += 8;
		}

		if (left + matchWidth > screenRect.width()) {
			matchWidth = screenRect.width() - left;
		}
		if (top + matchHeight > screenRect.height()) {
			matchHeight = screenRect.height() - top;
		}

		return new Rect(left, top, left + matchWidth, top + matchHeight);
	}

	/**
	 * ホスト上のimageRect座標をアプリ上の画像座標に変換します
	 *
	 * @param rect
	 */
	public synchronized Rect convertViewRect(Rect rect) {
		// An empty rect maps to the whole logical view size; otherwise it is scaled by
		// imageZoomRate.
		if (rect.isEmpty()) {
			return new Rect(getViewSize());
		}
		return convertViewRect(rect, getImageZoomRate());
	}
	private synchronized Rect convertViewRect(Rect rect, float scale) {
		// Works on the new rect from roundRect8by8, so the caller's rect is unchanged. After
		// scaling and rounding, left goes down and right up to even values: (8,0,40,24) at 0.6
		// becomes (5,0,24,14), then (4,0,24,14).
		rect = roundRect8by8(rect);
		RectF displayViewRect = new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
		displayViewRect.round(rect);

		//X座標の整数倍補正
		rect.left = (rect.left / 2) * 2;
		rect.right = (rect.right + 1) / 2 * 2;
		return rect;
	}
	
	public boolean onTouchEvent(MotionEvent motionEvent) {
		//scroll抑止処理
		if (motionEvent.getPointerCount() == 1 && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			nowScalling = false;
		}
		// Every event goes to the scale detector; events during or ending a pinch are consumed
		// here, so the gesture detector never sees them as scrolls.
		boolean isPrevScaling = scaleGestureDetector.isInProgress();
		scaleGestureDetector.onTouchEvent(motionEvent);
		if (isPrevScaling || scaleGestureDetector.isInProgress()) {
			return true;
		}
		return gestureDetector.onTouchEvent(motionEvent);
	}

	private RectF getViewWindowRect() {
		float zoom = getScreenZoomRate();
		return new RectF(basePoint.x, basePoint.y, basePoint.x + viewRect.width() / zoom, basePoint.y + viewRect.height() / zoom);
	}

	private static float calcZoomRate(float srcWidth, float srcHeight, float dstWidth, float dstHeight) {
		// Smaller of the width and height ratios, e.g. 1000x562 over 1920x1080 gives min(0.521,
		// 0.520) = 0.520.
		float scaleWidth = srcWidth / dstWidth;
		float scaleHeight = srcHeight / dstHeight;
		return (scaleWidth > scaleHeight) ? scaleHeight : scaleWidth;
	}

	//拡大縮小
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = detector.getScaleFactor();
		zoom(detector.getFocusX(), detector.getFocusY(), scale);
		glRenderer.updateScreen(buildUpdatingImage(null, null), false);
		return true;
	}

	private void zoom(float focusX, float focusY, float scale) {
		float screenZoomRate = getScreenZoomRate();
		// Already at the zoom-in limit, so only shrinking factors pass.
		if (screenZoomRate >= ZOOMIN_LIMIT && 1.0f <= scale) {
			return;
		}
		float viewZoom = getViewSizeRate();
		// Focus becomes an offset inside viewRect in logical view pixels, then host pixels at the
		// adjusted focus below.
		focusX = (focusX - viewRect.left) * viewZoom;
		focusY = (focusY - viewRect.top) * viewZoom;

		float newScale = getScreenZoomRate() * scale;
		float lower = getZoomOutLimit();
		if (newScale < lower) {
			newScale = lower;
		} else if (newScale > ZOOMIN_LIMIT) {
			newScale = ZOOMIN_LIMIT;
		}

		float currentScale = getScreenZoomRate();
		float adjustedFocusX = basePoint.x + focusX / currentScale;
		float adjustedFocusY = basePoint.y + focusY / currentScale;

		// Scaling the current window by 1/scale about the host focus keeps the point under the
		// fingers fixed; e.g. window (0,0)-(1000,562) at zoom 1, focus (500,300), scale 2 gives
		// (250,150)-(750,431).
		Matrix m = new Matrix();
		float revScale = 1.0f / scale;
		m.postScale(revScale, revScale, adjustedFocusX, adjustedFocusY);
		RectF rectf = getViewWindowRect();
		m.mapRect(rectf);

		synchronized(this) {
			setScreenZoomRate(newScale);
		}

		// setViewPosition clamps the new origin into the host screen and redraws.
		setViewPosition((int) rectf.left, (int) rectf.top);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Projector updates pause for the whole pinch; onScaleEnd resumes them.
		projector.setAllowUpdate(false);
		nowScalling = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		float scale = detector.getScaleFactor();
		zoom(detector.getFocusX(), detector.getFocusY(), scale);
		// After the final factor, the visible host region is requested at priority, with the pixel
		// size scaled by the zoom capped at 1, before updates resume.
		projector.setEnalbeCursor(false);
		Rect rect = getVisibleRect();
		Rect pixelRect = convertViewRect(rect, Math.min(1.0f, getScreenZoomRate()));
		projector.requestScreenPrior(rect, pixelRect);
		projector.setAllowUpdate(true);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent motionEvent) {
		// Toggles: with a fit ratio below 1 it switches between 1x and fit, otherwise between 3x
		// and fit. Factors are target/current, e.g. fit 0.52 at zoom 0.52 gives 1/0.52 and a new
		// zoom of 1.0.
		float zoom = getScreenZoomRate();
		float zoomout = getZoomOutLimit();
		if (zoomout < 1.0f) {
			if (zoom < 1.0f) {
				zoom(motionEvent.getX(), motionEvent.getY(), 1.0f / zoom);
			} else {
				zoom(motionEvent.getX(), motionEvent.getY(), zoomout / zoom);
			}
		} else if (zoom < 3.0f) {
			zoom(motionEvent.getX(), motionEvent.getY(), 3.0f / zoom);
		} else {
			zoom(motionEvent.getX(), motionEvent.getY(), zoomout / zoom);
		}
		glRenderer.updateScreen(buildUpdatingImage(null, null), false);

		projector.setEnalbeCursor(false);
		Rect rect = getVisibleRect();
		Rect pixelRect = convertViewRect(rect, Math.min(1.0f, getScreenZoomRate()));
		projector.requestScreenPrior(rect, pixelRect);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Lets onTouchEvent report the down event as handled.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (nowScalling) {
			return false;
		}
		// Scrolls only while the first pointer of the down event and the current event share an
		// ID.
		if (e1.getPointerId(0) == e2.getPointerId(0)) {
			// 指が一本でスクロールさせるときだけ...
			moveView(distanceX, distanceY);
			projector.requestScreen(true);
			return true;
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	private static Bitmap buildCursorBitmap(CursorHeader cursor, ByteBuffer buffer) {
		Rect rect = cursor.getRect();
		// Rounds each side up to a power of two, e.g. 20x32 gives 32x32.
		int width = (int) Math.pow(2, Math.ceil(Math.log(rect.width()) / Math.log(2)));
		int height = (int) Math.pow(2, Math.ceil(Math.log(rect.height()) / Math.log(2)));
		Bitmap cursorImage = null;
		// A cursor ID of 0 or an empty image yields null.
		if (0 != cursor.getCursorID() && cursor.getImageSize() > 0) {
			byte[] array = buffer.array();
			// Decodes straight from the buffer's backing array at its position, leaving the
			// position unchanged; array() requires an array-backed buffer.
			int offset = buffer.arrayOffset() + buffer.position();
			cursorImage = BitmapFactory.decodeByteArray(array, offset, (int) cursor.getImageSize(), DECODE_CURSOR_OPTION);
			// Padded sizes get a new bitmap with the decoded image drawn at its top-left.
			if (width != rect.width() || height != rect.height()) {
				Bitmap tmp = Bitmap.createBitmap(width, height, DECODE_CURSOR_OPTION.inPreferredConfig);
				new Canvas(tmp).drawBitmap(cursorImage, 0, 0, new Paint());
				cursorImage = tmp;
			}
		}
		return cursorImage;
	}

	public void waitForInitialized() throws InterruptedException {
		waitForInitializedOpenGL.await();
	}

	@Override
	public void onChangeSize(Rect size, Rect lastSize) {
		if (size.width() > 0 && size.height() > 0) {
			waitForInitializedOpenGL.countDown();
		}
		// Empty sizes, and flips between portrait and landscape in either direction, return
		// without changing zoom or position.
		if (lastSize.isEmpty() || size.isEmpty()) {
			return;
		}
		if (size.width() > size.height() && lastSize.width() < lastSize.height()) {
			//縦→横
			return;
		}
		if (size.width() < size.height() && lastSize.width() > lastSize.height()) {
			//横→縦
			return;
		}
		synchronized (this) {
			float zoom = getScreenZoomRate();
			viewRect = calcKeepAspectViewRectRound(screenRect, getViewSize());
			viewOriginalRect = calcKeepAspectViewRectRound(screenRect, getViewRealSize());
			// If the fit ratio now exceeds the zoom, the view resets to fit at the origin;
			// setViewPosition then re-clamps inside the same reentrant lock.
			if (getZoomOutLimit() > zoom) {
				basePoint.x = 0;
				basePoint.y = 0;
				setScreenZoomRate(getZoomOutLimit());
			}
			setViewPosition(basePoint.x, basePoint.y);
		}

	}

}
