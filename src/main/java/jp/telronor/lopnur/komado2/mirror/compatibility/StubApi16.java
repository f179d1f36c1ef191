/*
 * Wraps reading and setting a View's system-UI visibility and its change listener behind an
 * interface, with its own listener type so callers need no platform listener.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.view.View;

public interface StubApi16
{
    void setSystemUiVisibility(View view, int flag);

    int getSystemUiVisibility(View view);

    void setOnSystemUiVisibilityChangeListener(View view, OnSystemUiVisibilityChangeListener listener);

    interface OnSystemUiVisibilityChangeListener
    {
        void onSystemUiVisibilityChange(int visibility);
    }
}
