/*
 * Keeps one password per device UUID in the app's default shared preferences, under the key
 * RememberPassword followed by the UUID string, with the bytes stored as Base64 text. store
 * overwrites any earlier value for the same device, and remove deletes it.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.UUID;

/**
 * Storing and reading the remembered password per device
 */
public class PasswordManager {

    public PasswordManager(final Context context) {
        this.context = context;
    }

    /**
     * Returns null when nothing is stored for the device; a stored value is decoded back to the
     * original bytes.
     */
    byte[] find(final UUID device) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String str = pref.getString(PREFIX+device.toString(), null);
        if (null == str) {
            return null;
        }
        return Base64.decode(str, Base64.DEFAULT);
    }

    void store(final UUID device, final byte[] password) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFIX+device.toString(), Base64.encodeToString(password, Base64.DEFAULT));
        // commit blocks until the write to storage finishes.
        editor.commit();
    }

    void remove(final UUID device) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFIX+device.toString());
        editor.commit();
    }

    private final static String PREFIX = "RememberPassword";

    private final Context context;
}
