/*
 * Makes every system-UI call a no-op: setters change nothing, the listener is never stored or
 * called, and the getter always reports 0.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.view.View;

public final class StubApi16Earlier implements StubApi16
{
    @Override
    public void setSystemUiVisibility(View view, int flag) {
    }

    @Override
    public int getSystemUiVisibility(View view) {
        return 0;
    }

    @Override
    public void setOnSystemUiVisibilityChangeListener(View view, OnSystemUiVisibilityChangeListener listener) {
    }
}
