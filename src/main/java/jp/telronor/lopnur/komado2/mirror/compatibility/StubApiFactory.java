/*
 * Hands out shared compatibility objects, each created on its first request, and holds the
 * system-UI flag sets for layouts that hide, overlap or keep the navigation bar. Each getter keeps
 * its object in a static field and returns that same object on later calls.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.os.Build;
import android.view.View;

public final class StubApiFactory
{
    /**
     * Hides both the navigation bar and the status bar and lays content out beneath them.
     */
    public static final int HIDE_NAVBAR_FLAG = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
    /**
     * Lays content out behind the navigation bar and the status bar without hiding either one.
     */
    public static final int OVERLAP_NAVBAR_FLAG = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
    /**
     * Same as OVERLAP_NAVBAR_FLAG minus LAYOUT_HIDE_NAVIGATION, so content extends behind the
     * status bar only.
     */
    public static final int VISIBLE_NAVBAR_FLAG = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;

    private static StubApi14 stubApi14 = null;
    private static StubApi16 stubApi16 = null;
    private static StubApi28 stubApi28 = null;

    private StubApiFactory() {

    }

    /**
     * Returns StubApi14Later on every device; no version check is made here.
     */
    public static StubApi14 getApi14Stub() {
        if (stubApi14 == null) {
            stubApi14 = new StubApi14Later();
        }
        return stubApi14;
    }

    public static StubApi16 getApi16Stub() {
        if (stubApi16 == null) {
            stubApi16 = new StubApi16Later();
        }
        return stubApi16;
    }

    public static StubApi28 getApi28Stub() {
        if (stubApi28 == null) {
            // P is API level 28; older devices get the implementation whose call does nothing.
            if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
                stubApi28 = new StubApi28Later();
            } else {
                stubApi28 = new StubApi28Earlier();
            }
        }
        return stubApi28;
    }
}
