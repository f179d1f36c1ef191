/*
 * Ignores both arguments, so the activity's cutout mode is never changed.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.app.Activity;

public class StubApi28Earlier implements StubApi28
{
    @Override
    public void setCutoutModeShortEdge(Activity activity, boolean enabled) {}
}
