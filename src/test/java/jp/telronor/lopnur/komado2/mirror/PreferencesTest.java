/*
 * Checks KomadoPreferenceActivity as opened from the KomadoActivity menu, and the once-only change
 * log. The first test expects each listed preference to exist and no frame-rate entry under the
 * system section. The three information entries must open AboutActivity on their own asset pages,
 * and a changed orientation must be applied when the preferences result comes back. The second
 * test seeds an older saved version code and expects the change log after the first start but not
 * the second.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.PassedExpiry.class, AppHarness.PassedKey.class},
		instrumentedPackages = "jp.telronor.lopnur.komado2.mirror")
public class PreferencesTest {
	private ActivityController<KomadoActivity> controller;

	@Before
	public void setUp() {
		// The activity is built inside each test, so setUp only prepares the network.
		AppHarness.useLoopbackWifi();
	}

	@After
	public void tearDown() {
		// Each test assigns controller, the second one twice, so this destroys the last activity
		// built.
		controller.pause().stop().destroy();
	}

	private String pageOpenedBy(KomadoPreferenceActivity preferences, int key) {
		// The preference is found by its key string from resources, and its click listener is
		// called directly instead of through a view.
		Preference preference = preferences.findPreference(preferences.getString(key));
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		Intent page = shadowOf(preferences).getNextStartedActivity();
		Activity about = Robolectric.buildActivity(AboutActivity.class, page).setup().get();
		assertEquals(about.getString(R.string.copyright),
				((TextView) about.findViewById(R.id.acl__textViewCopyright)).getText().toString());
		return shadowOf((WebView) about.findViewById(R.id.acl__webViewAbout)).getLastLoadedUrl();
	}

	@Test
	public void preferencesOpenTheirPagesAndApplyOnReturn() {
		controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		KomadoActivity activity = controller.get();
		AppHarness.chooseMenuItem(activity, R.id.item_pref);
		// The screen is started for a result. receiveResult later returns that result to the
		// activity, which must then apply the new settings.
		Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
		KomadoPreferenceActivity preferences = Robolectric.buildActivity(KomadoPreferenceActivity.class, opened).setup().get();
		int[] keys = {R.string.pref_orientation_mode, R.string.pref_fullscreen_mode, R.string.pref_short_edges,
				R.string.pref_saves_memory, R.string.pref_visible_actionbar_by_back_btn, R.string.pref_back_btn,
				R.string.pref_disable_version_up_notification, R.string.pref_version_info,
				R.string.pref_fix_connection, R.string.pref_eula};
		for (int key : keys) {
			// The key string is also the failure message, naming the preference that is missing.
			assertNotNull(preferences.getString(key), preferences.findPreference(preferences.getString(key)));
		}
		PreferenceCategory system = (PreferenceCategory) preferences.findPreference(preferences.getString(R.string.pref_section_system));
		// The frame-rate preference must not be under the system category.
		assertNull(system.findPreference(preferences.getString(R.string.pref_show_frame_rate)));
		assertEquals(preferences.getString(R.string.app_name),
				preferences.findPreference(preferences.getString(R.string.pref_version_info)).getSummary().toString());

		assertEquals("file:///android_asset/about_en.html", pageOpenedBy(preferences, R.string.pref_version_info));
		assertEquals("file:///android_asset/fixit_connection_en.html", pageOpenedBy(preferences, R.string.pref_fix_connection));
		assertEquals("file:///android_asset/eula.html", pageOpenedBy(preferences, R.string.pref_eula));

		// Written straight to shared preferences, as if chosen on the screen. commit writes it
		// synchronously, before the result is delivered.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString(activity.getString(R.string.pref_orientation_mode), "Landscape").commit();
		// Even a cancelled result makes the activity apply the stored orientation: "Landscape"
		// becomes SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
		shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void changeLogShowsOnceAfterAnUpgrade() {
		// An older version code is stored before the first start, so that start counts as an
		// upgrade.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(KomadoActivity.SETTINGS_VERSION_CODE, 35).commit();
		controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		KomadoActivity activity = controller.get();
		DialogFragment changeLog = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(ChangeLogDialogFragment.class.getName());
		Dialog dialog = changeLog.getDialog();
		LinearLayout items = dialog.findViewById(R.id.acl__items_content);
		String[] expected = activity.getResources().getStringArray(R.array.change_log);
		// There is one row per change_log entry, and each row's text is in its second child.
		assertEquals(expected.length, items.getChildCount());
		assertEquals(expected[0], ((TextView) ((LinearLayout) items.getChildAt(0)).getChildAt(1)).getText().toString());

		// The second start must not show the change log again, so the first start has to record
		// the current version.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(ChangeLogDialogFragment.class.getName()));
	}
}
