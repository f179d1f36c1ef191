/*
 * Draws a cursor image over the mirrored screen as an alpha-blended texture, and caches the
 * textures of cursors marked fixed under their id so a later push without a bitmap can reuse them.
 * push records the next bitmap and placement. draw uploads a waiting bitmap and places it using
 * the same zoom values as the screen. At the start of the next frame, preProcess deletes the
 * textures that draw or clear left behind. The cache is guarded by the object's lock because
 * GLRenderer calls isCached directly rather than through the GL thread's queue.
 */
package jp.telronor.lopnur.komado2.mirror.gl;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.telronor.lopnur.komado2.mirror.BitmapRecycler;

public class CursorRenderer implements ObjectRenderer
{
    /**
     * Bitmap pushed but not yet uploaded; draw consumes it and hands it to the recycler.
     */
    private Bitmap waitingBitmap;
    private Rect rect;
    private boolean fixed;
    private boolean visible;
    private long id;
    /**
     * Texture used for drawing; only element 0 is read.
     */
    private int[] textureIDs;
    /**
     * Texture replaced by the latest upload; the next preProcess deletes it unless the cache still
     * maps it.
     */
    private int[] trashTextures;
    private final BitmapRecycler bitmapRecycler;
    /**
     * Maps a fixed cursor id to its texture name; read by draw and isCached, emptied by clear.
     */
    private Map<Long, Integer> textureCache = new HashMap<Long, Integer>();
    /**
     * Texture names queued by clear for deletion on the GL thread; null when nothing is queued.
     */
    private int[] removeTextures = null;

    public CursorRenderer(BitmapRecycler bitmapRecycler) {
        this.bitmapRecycler = bitmapRecycler;
    }

    /**
     * Stores the values for the next draw; when updatingImage carries no bitmap, draw looks up the
     * cached texture for id instead of uploading.
     */
    public void push(UpdatingImage updatingImage, boolean fixed, long id, boolean visible) {
        waitingBitmap = updatingImage.getBitmap();
        rect = updatingImage.getUpdatingRect();
        this.fixed = fixed;
        this.id = id;
        this.visible = visible;
    }

    // Rendering Threadとは同期で実行される
    public synchronized void clear() {
        // Copies every cached texture into the delete queue, after those an earlier clear queued,
        // before the cache is emptied.
        int i = (removeTextures == null) ? 0 : removeTextures.length;
        // Example: with two names already queued and three cached, the array grows to five and the
        // new names fill indexes 2 to 4.
        removeTextures = (removeTextures == null) ? new int[textureCache.size()] : Arrays.copyOf(removeTextures, i + textureCache.size());
        for (Integer texture: textureCache.values()) {
            removeTextures[i] = texture;
            ++i;
        }
        textureCache.clear();

        // With no waiting bitmap and a null rect, the next draw uploads nothing and draws nothing
        // until push runs again.
        waitingBitmap = null;
        rect = null;
    }

    /**
     * Reads the cache under the lock, so it can run on a thread other than the GL thread.
     */
    public synchronized boolean isCached(long cursorId) {
        return textureCache.containsKey(cursorId);
    }

    @Override
    public void onChangeSurface(GL10 gl) {
    }

    @Override
    public void onCreateSurface(GL10 gl) {

    }

    @Override
    public void preProcess(GL10 gl) {
        synchronized (this) {
            // Runs at the start of each frame before draw, so the names queued by clear are
            // released on the GL thread; a GL error is logged and the queue is dropped either way.
            if (removeTextures != null) {
                try {
                    gl.glDeleteTextures(removeTextures.length, removeTextures, 0);
                } catch (GLException ex) {
                    ex.printStackTrace();
                }
                removeTextures = null;
            }

            // Textures still mapped in the cache are kept for later reuse by a fixed cursor; only
            // element 0 is checked because makeTexture returns one name.
            if (trashTextures != null && !textureCache.containsValue(trashTextures[0])) {
                try {
                    gl.glDeleteTextures(trashTextures.length, trashTextures, 0);
                } catch (GLException ex) {
                    ex.printStackTrace();
                }
                trashTextures = null;
            }
        }
    }

    @Override
    public void postProcess(GL10 gl) {

    }

    @Override
    public void draw(GL10 gl, Rect displaySize, Rect screenSize, Rect viewRect, Rect viewOriginalRect, Point offsetPoint, float screenZoomRate, float imageZoomRate, float viewSizeRate) {
        if (waitingBitmap != null) {
            // The old texture moves to trashTextures rather than being deleted here; the next
            // frame's preProcess deletes it.
            trashTextures = textureIDs;
            textureIDs = Texture.makeTexture(gl, waitingBitmap);

            synchronized(this) {
                if (fixed) {
                    // Only fixed cursors are cached, keyed by id; a non-fixed cursor's texture
                    // becomes trash after the next upload.
                    textureCache.put(id, textureIDs[0]);
                }
            }
            // Once uploaded, the bitmap goes back to the recycler and is not uploaded again.
            bitmapRecycler.throwAway(waitingBitmap);
            waitingBitmap = null;
        } else {
            synchronized (this) {
                // Without a new bitmap, a fixed cursor whose id is cached switches to that
                // texture; otherwise the last uploaded texture stays in use.
                if (fixed && textureCache.containsKey(id)) {
                    textureIDs = new int[]{textureCache.get(id)};
                }
            }
        }

        // Uploads and cache updates above still happen when nothing is drawn.
        if (rect == null || viewRect.isEmpty() || !visible) {
            return;
        }

        // drawZoomRate is the inverse of ScreenRenderer's, so the size works out to the rect size
        // times screenZoomRate divided by viewSizeRate. Example: width 32, screenZoomRate 2,
        // imageZoomRate 0.5 and viewSizeRate 1 give drawZoomRate 0.25, and 32 * 0.5 / 0.25 = 64.
        final float drawZoomRate = imageZoomRate / screenZoomRate;
        final int viewCursorWidth = (int) (rect.width() * imageZoomRate / drawZoomRate / viewSizeRate);
        final int viewCursorHeight = (int) (rect.height() * imageZoomRate / drawZoomRate / viewSizeRate);
        final int cropCursorWidth = rect.width();
        final int cropCursorHeight = rect.height();

        // The cursor's offset from offsetPoint is scaled the same way and measured from the view's
        // original top-left. Example: rect.left 100, offset x 40, screenZoomRate 2 and
        // viewSizeRate 1 give left + 120.
        int viewZeroX = viewOriginalRect.left + (int) ((rect.left - offsetPoint.x) * imageZoomRate / drawZoomRate / viewSizeRate);
        int viewZeroY = viewOriginalRect.top + (int) ((rect.top - offsetPoint.y) * imageZoomRate / drawZoomRate / viewSizeRate);
        // The whole bitmap (crop at 0,0, rect-sized) is stretched to the scaled size with blending
        // on, so transparent cursor pixels let the screen show through.
        Texture.drawTextureExt(gl, textureIDs[0], displaySize.width(), displaySize.height(), 0, 0, viewZeroX, viewZeroY, cropCursorWidth, cropCursorHeight, viewCursorWidth, viewCursorHeight, true);
    }
}
