/*
 * Builds the settings screen from the preference XML and then adjusts it in code: it enables some
 * entries, ties two entries to the fullscreen switch so they are greyed out while it is off, drops
 * the frame rate entry, and wires three entries to open other screens. The version entry's summary
 * is filled from the package's version name plus a decoded string. Every step runs in onCreate
 * after addPreferencesFromResource, because each findPreference lookup needs the inflated
 * hierarchy.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import java.io.UnsupportedEncodingException;

import jp.telronor.lopnur.common.app.AclAboutBox;

public class KomadoPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_layout);
        addPreferencesFromResource(R.xml.preference);

        findPreference(getText(R.string.pref_fullscreen_mode)).setEnabled(true);

        findPreference(getText(R.string.pref_saves_memory)).setEnabled(true);

        Preference shortEdges = findPreference(getText(R.string.pref_short_edges));
        // The short edges entry is usable only on API 28 (Android P) and later, and then it also
        // depends on fullscreen mode; earlier versions leave it disabled with no dependency.
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            shortEdges.setEnabled(true);
            shortEdges.setDependency(getText(R.string.pref_fullscreen_mode).toString());
        }
        else {
            shortEdges.setEnabled(false);
        }

        // setDependency takes the key as a String, hence toString on the CharSequence resource.
        findPreference(getText(R.string.pref_visible_actionbar_by_back_btn)).setDependency(getText(R.string.pref_fullscreen_mode).toString());

        // hide the frame rate option.
        Preference frameRate = findPreference(getText(R.string.pref_show_frame_rate));
        PreferenceCategory system = (PreferenceCategory)findPreference(getText(R.string.pref_section_system));
        // The entry has to be removed from the category that holds it, so the system category is
        // looked up first.
        system.removePreference(frameRate);

        Preference versionInfo = findPreference(getText(R.string.pref_version_info));
        versionInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(KomadoPreferenceActivity.this, AboutActivity.class);
                AclAboutBox.setupIntent(intent,
                        getString(R.string.copyright),
                        getString(R.string.komado_web_page),
                        "file:///android_asset/about_en.html");
                startActivity(intent);
                return true;
            }
        });
        PackageManager pm = getPackageManager();
        try {
            // The summary reads as the version name followed by the decoded text in parentheses.
            // If the package lookup, the UTF-8 decoding or the decode step throws, the exception
            // is swallowed and the entry keeps whatever summary the XML gave it.
            StringBuffer summary = new StringBuffer();
            PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            summary.append(info.versionName).append(" (");
            byte[] devLev = KeyRing.decodeDevpayload("lq7c9ZRMh3KcprH9jUeAZpWi3OKARIwF\n");
            summary.append(new String(devLev, "UTF-8")).append(")");
            versionInfo.setSummary(summary.toString());
        }
        catch (PackageManager.NameNotFoundException |
               UnsupportedEncodingException | RuntimeException e) {
        }

        // setup fix connection.
        findPreference(getString(R.string.pref_fix_connection)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Delegates to KomadoActivity, passing this activity.
                KomadoActivity.openFixConnection(KomadoPreferenceActivity.this);
                return true;
            }
        });

        Preference eula = findPreference(getText(R.string.pref_eula));
        eula.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(KomadoPreferenceActivity.this, AboutActivity.class);
                AclAboutBox.setupIntent(intent,
                        getString(R.string.copyright),
                        getString(R.string.komado_web_page),
                        "file:///android_asset/eula.html");
                startActivity(intent);
                return true;
            }
        });
    }
}
