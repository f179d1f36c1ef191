/*
 * Reports no navigation bar for every context, without querying the device.
 */
package jp.telronor.lopnur.komado2.mirror.compatibility;

import android.content.Context;

public class StubApi14Earlier implements StubApi14
{
    @Override
    public boolean hasNavigationBar(Context context) {
        return false;
    }
}
