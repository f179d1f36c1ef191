/*
 * Static helpers for OpenGL ES 1.x textures: make an empty or bitmap-filled 2D texture, patch part
 * of one from a bitmap, and draw a cropped region straight to window coordinates through the OES
 * draw-texture extension. Both makers apply the same nearest-minify, linear-magnify, clamp-to-edge
 * and replace settings, so drawn pixels come from the texture alone. getMaxTextureWidth caps the
 * device limit, which ScreenRenderer and GLRenderer use to size their texture and capacity.
 */
package jp.telronor.lopnur.komado2.mirror.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class Texture
{
    private Texture() {
    }

    /**
     * Upper bound that getMaxTextureWidth applies to every texture side, whatever the device
     * allows.
     */
    public static final int LIMIT_TEXTURE_SIZE = 4096;

    /**
     * Returns a one-element array holding the new texture name, which is left bound to
     * GL_TEXTURE_2D.
     */
    public static int[] makeTexture(GL10 gl, int setWidth, int setHeight) {
        int[] textureID = new int[1];

        // Create Texture Name
        gl.glGenTextures(1, textureID, 0);

        // Create Nearest Filtered Texture
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // Texture Wrapping Setting
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // Texture PixelS Control
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

        try {
            // Allocates storage with null data, so pixels stay undefined until updateTexture fills
            // them; RGB 565 has no alpha channel. Any exception is logged and then rethrown to the
            // caller.
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, setWidth, setHeight,
                    0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        return textureID;
    }

    /**
     * Size and format come from the bitmap itself through GLUtils; the texture stays bound
     * afterwards.
     */
    public static int[] makeTexture(GL10 gl, Bitmap bitmap) {
        int[] textureID = new int[1];

        // Create Texture Name
        gl.glGenTextures(1, textureID, 0);

        // Create Nearest Filtered Texture
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // Texture Wrapping Setting
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // Texture PixelS Control
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

        // Texture Load
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        return textureID;
    }

    public static void updateTexture(GL10 gl, int textureID, int updateImageX, int updateImageY, Bitmap bitmap) {
        // A null or recycled bitmap leaves the texture unchanged.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

        // Writes the bitmap with its top-left corner at the given offset; the area must fit inside
        // the texture.
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, updateImageX, updateImageY, bitmap);
    }

    /**
     * Draws the whole image at its own size: crop origin 0,0, with the crop size equal to the draw
     * size.
     */
    public static void drawTextureExt(GL10 gl, int textureID, int viewWidth, int viewHeight, int viewX, int viewY, int drawImageWidth, int drawImageHeight, boolean isOverlap) {
        drawTextureExt(gl, textureID, viewWidth, viewHeight, 0, 0, viewX, viewY, drawImageWidth, drawImageHeight, drawImageWidth, drawImageHeight, isOverlap);
    }

    public static void drawTextureExt(GL10 gl, int textureID, int viewWidth, int viewHeight, int textureX, int textureY, int viewX, int viewY, int cropImageWidth, int cropImageHeight, int drawImageWidth, int drawImageHeight, boolean isOverlap) {
        // Blending is only switched on, never off, so it stays enabled for later draws once an
        // overlap draw has run.
        if (isOverlap) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        // The crop rect set below starts at row textureY + cropImageHeight with a negative height,
        // flipping the region vertically; textureY 50 and height 100 give {x, 150, w, -100}.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

        // crop
        int cropBuffer[] = {textureX, textureY + cropImageHeight, cropImageWidth, -cropImageHeight};
        ((GL11) gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropBuffer, 0);

        // glDrawTexiOES takes window coordinates with y measured from the bottom, so the top-based
        // viewY is converted: height 1920, viewY 100 and draw height 200 give y 1620. Failures are
        // logged with the arguments and swallowed.
        try {
            ((GL11Ext) gl).glDrawTexiOES(viewX, viewHeight - viewY - drawImageHeight, 0, drawImageWidth, drawImageHeight);
        } catch (Exception ex) {
            Log.e("renderer", String.format("%d,　%d, %d, %d, %d, %d", viewX, viewHeight, viewY, drawImageHeight, drawImageWidth, drawImageHeight));
            ex.printStackTrace();
        }
    }

    /**
     * Example: a reported limit of 8192 returns 4096, while 2048 returns 2048.
     */
    public static int getMaxTextureWidth(GL10 gl) {
        // 端末の最大テクスチャサイズを LIMIT_TEXTURE_SIZE までに制限
        int params[] = new int[1];

        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, params, 0);

        return Math.min(params[0], LIMIT_TEXTURE_SIZE);
    }
}
