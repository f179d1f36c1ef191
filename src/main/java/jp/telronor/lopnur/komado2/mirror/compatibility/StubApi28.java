/*
 * Hides setting an activity's short-edge display-cutout mode behind an interface.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.app.Activity;

public interface StubApi28
{
    void setCutoutModeShortEdge(Activity activity, boolean enabled);
}
