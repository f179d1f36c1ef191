/*
 * Renders the mirrored screen, with a cursor over it, using OpenGL ES 1.x on a GLSurfaceView.
 * ScreenRenderer comes before CursorRenderer in the list, so the cursor is drawn last and lies on
 * top. The public update methods queue work onto the GL thread with queueEvent, copy view geometry
 * from an UpdatingImage into fields that onDrawFrame reads, and request a render. Each frame runs
 * preProcess, clear, draw and postProcess across the renderers in list order. onSurfaceChanged
 * sets a pixel projection, records the display size and notifies the size listener.
 */
package jp.telronor.lopnur.komado2.mirror.gl;

import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.telronor.lopnur.komado2.mirror.BitmapRecycler;

public class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Unit quad running right and down from the origin, with its four corners ordered as a
     * triangle strip; onSurfaceChanged enables it as the vertex array.
     */
    private static final float[] panelVertices =
            {
                    0.0f, 0.0f, // 1
                    0.0f, -1.0f, // 2
                    1.0f, 0.0f, // 3
                    1.0f, -1.0f, // 4
            };
    /**
     * Texture coordinates for each corner above, with v growing as y goes down.
     */
    private static final float[] panelUVs =
            {
                    0.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    1.0f, 1.0f,
            };

    private OnChangeSizeListener listener;

    /**
     * Geometry fields are written only by Runnables queued on the GL thread and read in
     * onDrawFrame on that same thread.
     */
    private Rect screenSize = new Rect(0, 0, 0, 0);
    private Rect viewRect = new Rect(0, 0, 0, 0);
    private Rect viewOriginalRect = new Rect(0, 0, 0, 0);

    private float screenZoomRate = 1.0f;
    private float imageZoomRate = 1.0f;
    private float viewSizeRate = 1.0f;

    private Point offsetPoint = new Point(0, 0);

    /**
     * Order matters: the screen comes first and the cursor second in every pass.
     */
    private List<ObjectRenderer> renderes = new ArrayList<ObjectRenderer>();
    private final ScreenRenderer screenRenderer;
    private final CursorRenderer textureCursor;
    private final GLSurfaceView glKomadoView;

    /**
     * Square of the usable texture size, set in onSurfaceChanged.
     */
    private Rect screenCapacity = new Rect(0, 0, 0, 0);
    /**
     * Current surface size; onSurfaceChanged replaces it under the object's lock, and getViewSize
     * reads it under the same lock.
     */
    private Rect displaySize = new Rect(0, 0, 0, 0);

    public interface OnChangeSizeListener {
        void onChangeSize(Rect newViewRect, Rect oldViewRect);
    }

    public GLRenderer(GLSurfaceView glKomadoView, BitmapRecycler bitmapRecycler) {
        this.glKomadoView = glKomadoView;

        screenRenderer = new ScreenRenderer(bitmapRecycler);
        textureCursor = new CursorRenderer(bitmapRecycler);

        renderes.add(screenRenderer);
        renderes.add(textureCursor);
    }

    public void setOnChangeSizeListener(OnChangeSizeListener listener) {
        this.listener = listener;
    }

    /**
     * Queues the request onto the GL thread; the new texture is made in the next frame's
     * preProcess.
     */
    public void rebuildScreen() {
        glKomadoView.queueEvent(new Runnable() {
            @Override
            public void run() {
                screenRenderer.rebuildTexture();
            }
        });
    }

    /**
     * Sets the rebuild flag directly, without queueing; onSurfaceCreated calls it while already on
     * the GL thread.
     */
    public void reset() {
        screenRenderer.rebuildTexture();
    }

    /**
     * Blocks until the screen renderer's latch opens: at once if nothing was ever pushed,
     * otherwise after the draw that follows the latest push.
     */
    public void awaitScreen() throws InterruptedException {
        screenRenderer.await();
    }

    @SuppressWarnings("ConstantConditions")
    private void updateImage(UpdatingImage ui) {
        screenSize = ui.getScreenSize();
        viewRect = ui.getViewRect();
        viewOriginalRect = ui.getViewOriginalRect();
        screenZoomRate = ui.getScreenZoomRate();
        imageZoomRate = ui.getImageZoomRate();
        viewSizeRate = ui.getViewSizeRate();
        offsetPoint = ui.getOffsetPoint();
    }

    public void updateScreen(final UpdatingImage updatingImage, final boolean refresh) {
        glKomadoView.queueEvent(new Runnable() {
            @Override
            public void run() {
                updateImage(updatingImage);
                // Geometry is applied even when no bitmap arrives, so the frame can be redrawn at
                // a new zoom or offset.
                if (updatingImage.getBitmap() != null) {
                    screenRenderer.push(updatingImage, refresh);
                }
                glKomadoView.requestRender();
            }
        });
    }

    public void updateCursor(final UpdatingImage updatingImage, final boolean fixed, final long id, final boolean visible) {
        glKomadoView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Unlike updateScreen, the cursor is pushed even with a null bitmap, which makes
                // CursorRenderer fall back to its cache.
                textureCursor.push(updatingImage, fixed, id, visible);
                updateImage(updatingImage);
                glKomadoView.requestRender();
            }
        });
    }

    /**
     * Reads the cursor cache directly on the calling thread; a clear that is queued but has not
     * yet run still reports cached ids.
     */
    public boolean isCachedCursor(long cursorId) {
        return textureCursor.isCached(cursorId);
    }

    /**
     * Runs CursorRenderer.clear on the GL thread; the textures it drops are deleted in the
     * following frame's preProcess.
     */
    public void clear() {
        glKomadoView.queueEvent(new Runnable() {
            @Override
            public void run() {
                textureCursor.clear();
            }
        });
    }

    public Rect getScreenCapacity() {
        return screenCapacity;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // An empty view skips the whole frame, preProcess included, so queued deletions and
        // texture rebuilds also wait.
        if (viewRect.width() == 0 || viewRect.height() == 0) {
            return;
        }

        for (ObjectRenderer renderer : renderes) {
            renderer.preProcess(gl);
        }

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Drawing needs a screen size and nonzero zoom rates because both renderers divide by a
        // ratio of the two zoom rates; for example, screenZoomRate 0 would make ScreenRenderer's
        // drawZoomRate 0.
        if (!screenSize.isEmpty() && screenZoomRate != 0.0f && imageZoomRate != 0.0f) {
            for (ObjectRenderer renderer : renderes) {
                // A GL error in one renderer is logged, and the next renderer still draws.
                try {
                    renderer.draw(gl, displaySize, screenSize, viewRect, viewOriginalRect, offsetPoint, screenZoomRate, imageZoomRate, viewSizeRate);
                } catch (GLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        for (ObjectRenderer renderer : renderes) {
            renderer.postProcess(gl);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("KOMADO", "onSurfaceChanged");

        // アスペクト比を設定
        gl.glViewport(0, 0, width, height);
        // 射影変換行列 指定
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // 単位行列 読み込み
        gl.glLoadIdentity();    // 単位行列をロードする
        // Integer halves give an ortho box in pixel units; 1080x1920 spans x from -540 to 540 and
        // y from -960 to 960. The translate then moves model point (0,0) to the top-left corner,
        // with y growing upward.
        gl.glOrthof(-width / 2, width / 2, -height / 2, height / 2, -100, 100);
        gl.glTranslatef(-width / 2, height / 2, 0);

        // モデルビュー変換行列 指定
        gl.glMatrixMode(GL10.GL_MODELVIEW);

        // create and set panel vertex buffer
        FloatBuffer panelVerticesBuffer = convertDirectBuffer(panelVertices);

        // The client arrays stay bound in GL state after this method returns.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, panelVerticesBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // create and set panel UV buffer
        FloatBuffer panelUVBuffer = convertDirectBuffer(panelUVs);

        // texture配置
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, panelUVBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Blending set here stays on, because Texture.drawTextureExt only ever turns it on, never
        // off.
        gl.glEnable(GL10.GL_TEXTURE_2D);

        // 透過設定
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_POINT_SMOOTH);

        for (ObjectRenderer renderer : renderes) {
            renderer.onChangeSurface(gl);
        }

        // Capped at Texture.LIMIT_TEXTURE_SIZE, so the capacity is at most 4096 square;
        // ScreenRenderer sizes its texture from the same query.
        int maxTextureSize = Texture.getMaxTextureWidth(gl);
        screenCapacity = new Rect(0, 0, maxTextureSize, maxTextureSize);

        // The old size is kept so the listener receives both; the first change reports an empty
        // 0x0 old rect.
        Rect old = displaySize;

        synchronized(this) {
            displaySize = new Rect(0, 0, width, height);
        }

        // The listener runs on the GL thread, after displaySize has been updated.
        if (listener != null) {
            listener.onChangeSize(displaySize, old);
        }
    }

    private FloatBuffer convertDirectBuffer(float[] array)
    {
        FloatBuffer verticesBuffer;
        // Allocates 4 bytes per float in native byte order, and the position is reset to 0 so GL
        // reads from the first value; the 8-value arrays here take 32 bytes.
        ByteBuffer vbb = ByteBuffer.allocateDirect(array.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        verticesBuffer = vbb.asFloatBuffer();
        verticesBuffer.put(array);
        verticesBuffer.position(0);

        return verticesBuffer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        Log.d("KOMADO", "onSurfaceCreated");

        // A created surface can come with a new GL context, so the screen texture is flagged to be
        // remade in the next preProcess.
        reset();

        gl.glDisable(GL10.GL_DITHER);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glClearColor(0, 0, 0, 1);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glFrontFace(GL10.GL_CCW);  // CCWが表
        // With depth testing off, layering follows draw order alone.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glShadeModel(GL10.GL_FLAT);

        //　バッファ・フラッシュ
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        for (ObjectRenderer renderer : renderes) {
            renderer.onCreateSurface(gl);
        }
    }

    /**
     * Locked to pair with the locked write in onSurfaceChanged, so callers on other threads see
     * the latest Rect.
     */
    public synchronized Rect getViewSize() {
        return displaySize;
    }
}
