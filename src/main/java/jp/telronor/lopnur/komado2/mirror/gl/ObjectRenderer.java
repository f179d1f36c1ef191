/*
 * Per-frame callbacks that GLRenderer runs for each layer: surface events, then preProcess, draw
 * with the shared view geometry, and postProcess, in that order.
 */
package jp.telronor.lopnur.komado2.mirror.gl;

import android.graphics.Point;
import android.graphics.Rect;

import javax.microedition.khronos.opengles.GL10;

public interface ObjectRenderer {

    void onChangeSurface(GL10 gl);

    void onCreateSurface(GL10 gl);

    void preProcess(GL10 gl);

    void postProcess(GL10 gl);

    void draw(GL10 gl, Rect displaySize, Rect screenSize, Rect viewRect, Rect viewOriginalRect, Point offsetPoint, float screenZoomRate, float imageZoomRate, float viewSizeRate);

}
