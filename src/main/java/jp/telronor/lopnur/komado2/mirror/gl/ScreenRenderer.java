/*
 * Keeps the mirrored screen in one square texture of the largest usable size and patches it with
 * partial bitmaps. push queues a bitmap, with the position where it belongs, and arms a latch.
 * draw writes each queued bitmap into the texture, returns it to the recycler and draws the
 * visible part. In every case draw then empties the queue and opens the latch so await can return.
 * rebuildTexture only sets a flag; the texture is remade in the next preProcess.
 */
package jp.telronor.lopnur.komado2.mirror.gl;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLException;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL10;

import jp.telronor.lopnur.komado2.mirror.BitmapRecycler;

public class ScreenRenderer implements ObjectRenderer
{
    /**
     * Pending patches; each bitmap is written with its rect's left and top as the texture offset.
     */
    private final List<Pair<Bitmap, Rect>> objects = new ArrayList<Pair<Bitmap, Rect>>();
    private int[] textureIDs;
    /**
     * Starts at zero so await returns at once before any push; volatile because await reads it
     * from another thread.
     */
    private volatile CountDownLatch screenLatch = new CountDownLatch(0);
    private boolean rebuildTextureReqeust = false;
    private final BitmapRecycler bitmapRecycler;

    public ScreenRenderer(BitmapRecycler bitmapRecycler) {
        this.bitmapRecycler = bitmapRecycler;
    }

    public void push(UpdatingImage updatingImage, boolean refresh) {
        // Each push arms a fresh latch that the next draw opens.
        screenLatch = new CountDownLatch(1);
        objects.add(new Pair<Bitmap, Rect>(updatingImage.getBitmap(), updatingImage.getUpdatingRect()));
    }

    public void await() throws InterruptedException {
        screenLatch.await();
    }

    /**
     * Only sets a flag; deleting and remaking the texture happen in preProcess on the GL thread.
     */
    public void rebuildTexture() {
        this.rebuildTextureReqeust = true;
    }

    @Override
    public void onChangeSurface(GL10 gl) {
    }

    @Override
    public void onCreateSurface(GL10 gl) {
    }

    @Override
    public void preProcess(GL10 gl) {
        // The new texture starts without pixel data, so the picture comes back only as later
        // pushes patch it.
        if (rebuildTextureReqeust) {
            if (textureIDs != null) {
                try {
                    gl.glDeleteTextures(textureIDs.length, textureIDs, 0);
                } catch (GLException ex) {
                    ex.printStackTrace();
                }
                textureIDs = null;
            }

            // Example: a device reporting 8192 gets a 4096 x 4096 RGB565 texture.
            final int maxTextureSize = Texture.getMaxTextureWidth(gl);
            textureIDs = Texture.makeTexture(gl, maxTextureSize, maxTextureSize);
            rebuildTextureReqeust = false;
        }
    }

    @Override
    public void postProcess(GL10 gl) {

    }

    @Override
    public void draw(GL10 gl, Rect displaySize, Rect screenSize, Rect viewRect, Rect viewOriginalRect, Point offsetPoint, float screenZoomRate, float imageZoomRate, float viewSizeRate) {
        try {
            // Patches are applied before the empty-view check, so queued bitmaps are written and
            // recycled even when nothing is drawn.
            if (!objects.isEmpty()) {
                for(Pair<Bitmap, Rect> updatingImage : objects) {
                    Texture.updateTexture(gl, textureIDs[0], updatingImage.second.left, updatingImage.second.top, updatingImage.first);
                    bitmapRecycler.recycle(updatingImage.first);
                }
            }

            // textureIDs stays null until the first rebuild in preProcess.
            if (textureIDs == null || viewRect.isEmpty()) {
                return;
            }

            // cropRect
            int cropImageWidth = viewOriginalRect.width();
            int cropImageHeight = viewOriginalRect.height();

            // viewRect
            final float drawZoomRate = screenZoomRate / imageZoomRate;
            int viewImageWidth = (int) (viewRect.width() / drawZoomRate);
            int viewImageHeight = (int) (viewRect.height() / drawZoomRate);

            // With viewSizeRate below 1, the sampled region shrinks by one pixel in each
            // direction.
            if (viewSizeRate < 1f) {
                --viewImageWidth;
                --viewImageHeight;
            }

            // offsetPoint is scaled by imageZoomRate into texture pixels; offset x 100 at rate 0.5
            // starts the crop at x 50.
            int textureX = (int) (offsetPoint.x * imageZoomRate);
            int textureY = (int) (offsetPoint.y * imageZoomRate);

            // By parameter position, the viewImage sizes are the crop taken from the texture, and
            // viewOriginalRect's size is the drawn size, placed at its top-left without blending.
            Texture.drawTextureExt(gl, textureIDs[0], displaySize.width(), displaySize.height(),
                    textureX, textureY, viewOriginalRect.left, viewOriginalRect.top, viewImageWidth, viewImageHeight, cropImageWidth, cropImageHeight, false);
        } finally {
            // Runs even when an upload or draw throws, so patches are not replayed and the latch
            // still opens.
            objects.clear();
            screenLatch.countDown();
        }
    }
}
