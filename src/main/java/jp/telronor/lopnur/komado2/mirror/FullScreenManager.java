/*
 * Controls the navigation bar, the action bar, the display-cutout mode and an action-bar padding
 * view. It decides from three preferences and from whether the device has a navigation bar.
 * popupBars shows the bars and schedules hideBars after HIT_TIMEOUT, changeFullScreen applies the
 * fullscreen setting, and changeIdleScreen forces the bars visible. All of them share the
 * delayHideBars runnable, and each removes it first, so an old pending hide cannot override a
 * newer state. Action-bar and cutout changes are posted to the handler and run after the current
 * message.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import jp.telronor.lopnur.komado2.mirror.compatibility.StubApi16;
import jp.telronor.lopnur.komado2.mirror.compatibility.StubApiFactory;

public class FullScreenManager implements StubApi16.OnSystemUiVisibilityChangeListener {

    /**
     * Delay in milliseconds before the bars hide again.
     */
    private static final int HIT_TIMEOUT = 4000;

    private final AppCompatActivity activity;
    private final View view;
    private final View rootView;
    private final Projector projector;
    private final View actionbarPadding;
    private final boolean hasNavigationBar;
    private boolean remainNavBar = true;

    /**
     * Created on the constructing thread's looper, so every posted runnable runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable delayHideBars = new Runnable() {
        @Override
        public void run() {
            hideBars();
        }
    };

    public FullScreenManager(AppCompatActivity activity, View view, Projector projector, View actionbarPadding) {
        this.activity = activity;
        this.view = view;
        this.rootView = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        this.projector = projector;
        this.actionbarPadding = actionbarPadding;
        // Read once. When it is false, isNeedsFullscreen is false whatever the preference says.
        this.hasNavigationBar = StubApiFactory.getApi14Stub().hasNavigationBar(this.activity);

        StubApiFactory.getApi16Stub().setOnSystemUiVisibilityChangeListener(this.view, this);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    public void popupBars() {
        this.remainNavBar = true;
        this.cancelHideNavBar();
        this.visibleNavBar();
        this.activity.getSupportActionBar().show();
        this.delayedHideBars();
    }

    public void changeFullScreen(boolean useFull) {
        this.remainNavBar = false;

        // The padding view goes away exactly when hideBars will hide the action bar.
        if (isNeedsFullscreen()) {
            this.actionbarPadding.setVisibility(View.GONE);
        }
        else {
            this.actionbarPadding.setVisibility(View.VISIBLE);
        }

        // With true, the bars stay for 4000 ms before hiding. With false, the bar state is applied
        // at once.
        if (useFull) {
            this.delayedHideBars();
        }
        else {
            this.hideBars();
        }
    }

    /**
     * Ignores the preferences: it cancels the pending hide, keeps the navigation bar visible,
     * turns off short-edge cutout, and shows the padding and the action bar.
     */
    public void changeIdleScreen() {
        this.cancelHideNavBar();
        this.visibleFixedNavBar();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                StubApiFactory.getApi28Stub().setCutoutModeShortEdge(
                        FullScreenManager.this.activity, false);
                FullScreenManager.this.actionbarPadding.setVisibility(View.VISIBLE);
                FullScreenManager.this.activity.getSupportActionBar().show();
            }
        });
    }

    public boolean isPrefFullscreen() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // The defaults are fullscreen on, short edges off and action bar by back button off.
        return pref.getBoolean(this.activity.getString(R.string.pref_fullscreen_mode), true);
    }

    public boolean isPrefEdgeToEdge() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
        return pref.getBoolean(this.activity.getString(R.string.pref_short_edges), false);
    }

    public boolean isPrefVisibleActionbarByBackBtn() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
        return pref.getBoolean(this.activity.getString(R.string.pref_visible_actionbar_by_back_btn), false);
    }

    public boolean isNeedsFullscreen() {
        return this.hasNavigationBar && this.isPrefFullscreen();
    }

    public boolean isNeedsActionbarByBackBtn() {
        return this.hasNavigationBar && this.isPrefVisibleActionbarByBackBtn();
    }

    public boolean isFullscreen() {
        // True when fullscreen isn't needed at all, or when the view already carries the
        // hide-navigation flag.
        return (isNeedsFullscreen() == false
                || (StubApiFactory.getApi16Stub().getSystemUiVisibility(this.view) & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    public boolean isFullscreenWithBars() {
        // Needs the hide flag cleared and every bit of VISIBLE_NAVBAR_FLAG set on the view.
        return (isNeedsFullscreen() == false
                || ((StubApiFactory.getApi16Stub().getSystemUiVisibility(this.view) & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                        && (StubApiFactory.getApi16Stub().getSystemUiVisibility(this.view) & StubApiFactory.VISIBLE_NAVBAR_FLAG) == StubApiFactory.VISIBLE_NAVBAR_FLAG));
    }

    private void hideBars() {
        this.handler.removeCallbacks(this.delayHideBars);

        // The navigation bar is hidden only when fullscreen is needed and the back-button
        // preference is off. Even with that preference on, the action bar below is still hidden
        // whenever fullscreen is needed.
        if (isNeedsFullscreen() && isNeedsActionbarByBackBtn() == false) {
            StubApiFactory.getApi16Stub().setSystemUiVisibility(this.view, StubApiFactory.HIDE_NAVBAR_FLAG);
        }
        else {
            StubApiFactory.getApi16Stub().setSystemUiVisibility(this.view, StubApiFactory.VISIBLE_NAVBAR_FLAG);
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The preferences are read again when this runs, not when it was posted.
                StubApiFactory.getApi28Stub().setCutoutModeShortEdge(
                        FullScreenManager.this.activity, isPrefEdgeToEdge());
                if (isNeedsFullscreen()) {
                    activity.getSupportActionBar().hide();
                }
                else {
                    activity.getSupportActionBar().show();
                }
            }
        });
    }

    private void visibleNavBar() {
        this.handler.removeCallbacks(this.delayHideBars);
        // Uses the overlap flag set in the same case where hideBars would hide the bar, and
        // otherwise the visible set.
        if (isNeedsFullscreen() && isNeedsActionbarByBackBtn() == false) {
            StubApiFactory.getApi16Stub().setSystemUiVisibility(this.view,
                    StubApiFactory.OVERLAP_NAVBAR_FLAG);
        }
        else {
            StubApiFactory.getApi16Stub().setSystemUiVisibility(this.view,
                    StubApiFactory.VISIBLE_NAVBAR_FLAG);
        }
    }

    private void visibleFixedNavBar() {
        this.handler.removeCallbacks(this.delayHideBars);
        StubApiFactory.getApi16Stub().setSystemUiVisibility(this.view,
                StubApiFactory.VISIBLE_NAVBAR_FLAG);
    }

    private void delayedHideBars() {
        this.handler.removeCallbacks(this.delayHideBars);
        // Restarts the timer, so each repeated popupBars call pushes the hide back by a further
        // 4000 ms.
        this.handler.postDelayed(this.delayHideBars, HIT_TIMEOUT);
    }

    private void cancelHideNavBar() {
        this.handler.removeCallbacks(this.delayHideBars);
    }

    public boolean isActionBarShowing() {
        return this.activity.getSupportActionBar().isShowing();
    }
}
