/*
 * Hides the navigation-bar check behind an interface so implementations can be swapped.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.content.Context;

public interface StubApi14
{
    boolean hasNavigationBar(Context context);
}
