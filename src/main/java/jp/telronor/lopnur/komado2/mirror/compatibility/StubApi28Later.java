/*
 * Switches an activity's window between laying content into the display cutout on the short edges
 * and the default cutout behavior.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.WindowManager;

/**
 * Sets the window's display cutout mode, available from API 28.
 */
public final class StubApi28Later implements StubApi28
{
    @TargetApi(28)
    @Override
    public void setCutoutModeShortEdge(Activity activity, boolean enabled) {
        // The window's own attribute object is changed and then set back, because the window
        // applies the mode only through setAttributes.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = enabled ?
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES :
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        activity.getWindow().setAttributes(params);
    }
}
