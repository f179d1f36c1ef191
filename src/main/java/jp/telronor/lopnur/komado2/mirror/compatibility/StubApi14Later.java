/*
 * Treats the device as having a navigation bar whenever its view configuration reports no
 * permanent hardware menu key.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.ViewConfiguration;

public class StubApi14Later implements StubApi14
{
    @TargetApi(14)
    @Override
    public boolean hasNavigationBar(Context context) {
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }
}
