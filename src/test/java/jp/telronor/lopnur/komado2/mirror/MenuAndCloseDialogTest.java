/*
 * Drives the close dialog and options menu of KomadoActivity. Holding Back opens
 * AppCloseSelectionDialogFragment, whose controls open preferences, save touch mode and quality,
 * disconnect or finish the activity. Its automatic-connection box enables only after a purchase,
 * and once set, the next activity start connects to the saved host on its own. The options menu
 * must show the change log, device properties and preferences. The host, its request log and the
 * purchase reset come from HostTestBase and AppHarness.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuAndCloseDialogTest extends HostTestBase {
	/** Holds Back down past INFO_EXIT_MENU_EXPIRE_TIME, then releases it. */
	private Dialog holdBack() {
		// Event times run 1000, 2000 and 4000 ms from a down time of 1000, with repeat counts 0, 1
		// and 2. The dialog must still be absent after a one-second hold and appear only once the
		// three-second press is released.
		activity.dispatchKeyEvent(new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		activity.dispatchKeyEvent(new KeyEvent(1000, 2000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		assertFalse(closeDialogShown());
		activity.dispatchKeyEvent(new KeyEvent(1000, 4000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 2));
		activity.dispatchKeyEvent(new KeyEvent(1000, 4100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		AppHarness.waitFor("close dialog", () -> AppCloseSelectionDialogFragment.isShow(activity));
		// The dialog is found through its fragment tag, the class name, which is the same tag
		// closeDialogShown checks.
		return ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(AppCloseSelectionDialogFragment.class.getName())).getDialog();
	}

	private boolean closeDialogShown() {
		return activity.getSupportFragmentManager().findFragmentByTag(AppCloseSelectionDialogFragment.class.getName()) != null;
	}

	@Test
	public void backHeldDownOpensTheCloseDialogWhoseChoicesReachTheActivity() {
		Dialog dialog = holdBack();
		// Opening the dialog must not finish the activity; only buttonExitApp at the end does
		// that.
		assertFalse(activity.isFinishing());
		dialog.findViewById(R.id.buttonPref).performClick();
		assertEquals(KomadoPreferenceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The dialog is opened again once connected, and there the automatic-connection box is
		// present but disabled without a purchase.
		AppHarness.connect(activity, "127.0.0.2");
		dialog = holdBack();
		((Spinner) dialog.findViewById(R.id.spinnerMode)).setSelection(0);
		((Spinner) dialog.findViewById(R.id.spinnerQuality)).setSelection(2);
		// Without a purchase the automatic-connection choice cannot be turned on here.
		assertFalse(dialog.findViewById(R.id.checkBoxAutomaticConnection).isEnabled());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The saved quality is polled because the choices are applied after the positive button.
		// Quality spinner position 2 is saved as QUALITY_SPEEDY, and mode position 0 as TOUCH_PC.
		AppHarness.waitFor("speedy", () -> PreferenceManager.getDefaultSharedPreferences(activity).getInt(KomadoActivity.SETTINGS_QUALITY_LEVEL, 0) == KomadoActivity.QUALITY_SPEEDY);
		assertEquals(KomadoActivity.TOUCH_PC, PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt(KomadoActivity.SETTINGS_TOUCH_MODE, 0));

		// Each action opens the dialog again by holding Back. Disconnecting must bring back the
		// charging panel.
		holdBack().findViewById(R.id.buttonDisconnect).performClick();
		AppHarness.waitFor("charging", () -> shown(R.id.chargingPanel));
		holdBack().findViewById(R.id.buttonExitApp).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void automaticConnectionNeedsThePurchaseAndConnectsAtTheNextStart() {
		AppHarness.connect(activity, "127.0.0.2");
		activity.invalidateOptionsMenu();
		AppHarness.waitFor("menu", () -> shadowOf(activity).getOptionsMenu() != null);
		// Without a purchase the menu item stays disabled even while connected.
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.item_automatic_connect).isEnabled());

		// The purchase is reported before holding Back, and the checkbox is then expected to be
		// enabled.
		BillingClient.reportPurchasesForTest("no_time_restriction");
		Dialog dialog = holdBack();
		CheckBox automatic = dialog.findViewById(R.id.checkBoxAutomaticConnection);
		assertTrue(automatic.isEnabled());
		automatic.setChecked(true);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The saved UUID must be the UUID of the host connected above.
		AppHarness.waitFor("automatic connection set", () -> host.getUuid().toString().equals(PreferenceManager
				.getDefaultSharedPreferences(activity).getString(KomadoActivity.SETTINGS_AUTO_CONNECTION_UUID, "")));

		controller.pause().stop().destroy();
		// The log size is taken after the old activity is destroyed, so only requests from the new
		// activity can make it grow.
		int closed = host.getLog().size();
		controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		activity = controller.get();
		// No connect call is made here. The connection panel hiding shows the new activity
		// connected by itself.
		AppHarness.waitFor("connected by itself", () -> !shown(R.id.connectionPanel));
		assertTrue(host.getLog().size() > closed);

		// Choosing the item while it is set clears the saved UUID, which then reads as the default
		// empty string.
		AppHarness.chooseMenuItem(activity, R.id.item_automatic_connect);
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(KomadoActivity.SETTINGS_AUTO_CONNECTION_UUID, ""));
	}

	@Test
	public void optionsMenuShowsChangeLogPropertiesAndPreferences() {
		String changeLog = ChangeLogDialogFragment.class.getName();
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(changeLog)).dismiss();
		// The change log shown at start must be gone first, so that finding it again proves the
		// menu item reopened it.
		AppHarness.waitFor("change log closed", () -> activity.getSupportFragmentManager().findFragmentByTag(changeLog) == null);
		AppHarness.chooseMenuItem(activity, R.id.item_change);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(changeLog));

		AppHarness.chooseMenuItem(activity, R.id.item_property);
		View gl = activity.findViewById(R.id.KomadoGLSurfaceView);
		String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		// The properties dialog shows the device model, then the GL surface view's width and
		// height.
		assertEquals(Build.MODEL + "\n" + gl.getWidth() + " x " + gl.getHeight(), message);

		AppHarness.chooseMenuItem(activity, R.id.item_pref);
		assertEquals(KomadoPreferenceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
