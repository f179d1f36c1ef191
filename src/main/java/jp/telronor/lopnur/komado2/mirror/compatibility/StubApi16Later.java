/*
 * Forwards each system-UI call straight to the View, turning the interface's listener into the
 * platform listener.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.annotation.TargetApi;
import android.view.View;

public final class StubApi16Later implements StubApi16
{
    @TargetApi(16)
    @Override
    public void setSystemUiVisibility(View view, int flag) {
        view.setSystemUiVisibility(flag);
    }

    @TargetApi(16)
    @Override
    public int getSystemUiVisibility(View view) {
        return view.getSystemUiVisibility();
    }

    @TargetApi(16)
    @Override
    public void setOnSystemUiVisibilityChangeListener(View view, final OnSystemUiVisibilityChangeListener listener) {
        // Each call installs a new anonymous adapter that passes the visibility flags through
        // unchanged; the View keeps one listener, so this replaces whatever was set before.
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                listener.onSystemUiVisibilityChange(visibility);
            }
        });
    }
}
