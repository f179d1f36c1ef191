/*
 * Checks what KomadoActivity does when the user taps a listed host. One host needs the password
 * "secret" and another reports version 299. For the locked host, the password dialog must warn,
 * reject a wrong entry and accept the right one. With remember on, a later reconnect must go
 * through without asking and send the stored hash as KEY. The old host must get the obsolete
 * message instead of a connection. Setup waits until both hosts are listed, so every test starts
 * on the host list.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.telronor.lopnur.komado2.mirror.communication.HostInformation;
import standin.PcHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.PassedExpiry.class, AppHarness.PassedKey.class},
		instrumentedPackages = "jp.telronor.lopnur.komado2.mirror")
public class PasswordTest {
	private PcHost locked;
	private PcHost old;
	private ActivityController<KomadoActivity> controller;
	private KomadoActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		AppHarness.useLoopbackWifi();
		// The versions 304 and 299 let tap pick a host by what it reported rather than by list
		// position.
		locked = AppHarness.startHost("127.0.0.3", "Locked PC", "secret", false, 304);
		old = AppHarness.startHost("127.0.0.4", "Old PC", null, false, 299);
		controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.listViewHosts);
		AppHarness.waitFor("two hosts", () -> list.getAdapter().getCount() == 2);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		locked.stop();
		old.stop();
		BillingClient.reportPurchasesForTest();
	}

	private void tap(int version) {
		// Rows are matched on the version each host reported, and every matching row is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((HostInformation) list.getAdapter().getItem(i)).getVersion() == version) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
	}

	private AlertDialog passwordDialog() {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(InputPasswordDialog.class.getName());
		// Returns null when no password dialog fragment is attached, so it can serve directly as a
		// wait condition.
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	private void answer(String password, boolean remember) {
		AlertDialog dialog = passwordDialog();
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
		((CheckBox) dialog.findViewById(R.id.checkBoxRememberThisPassword)).setChecked(remember);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private String warning() {
		return ((TextView) passwordDialog().findViewById(R.id.textViewWarning)).getText().toString();
	}

	@Test
	public void passwordIsAskedCheckedAndRemembered() {
		// The purchase is reported before the first tap; tearDown resets purchases with
		// reportPurchasesForTest().
		BillingClient.reportPurchasesForTest("no_time_restriction");
		tap(304);
		AppHarness.waitFor("password dialog", () -> passwordDialog() != null);
		assertEquals(activity.getString(R.string.warn_needs_password), warning());

		answer("wrong", true);
		// The same dialog must stay showing with a new warning. The null and isShowing checks keep
		// the wait from failing while the dialog is being replaced.
		AppHarness.waitFor("warning", () -> passwordDialog() != null && passwordDialog().isShowing()
				&& warning().equals(activity.getString(R.string.warn_incorrect_password)));
		answer("secret", true);
		AppHarness.waitFor("connected", () -> activity.findViewById(R.id.connectionPanel).getVisibility() != View.VISIBLE);

		AppHarness.chooseMenuItem(activity, R.id.item_disconnect);
		AppHarness.waitFor("host selection", () -> activity.findViewById(R.id.connectionPanel).getVisibility() == View.VISIBLE);
		// Request count before reconnecting, so that a new request from the second connection can
		// be detected.
		int gets = locked.getLog().size();
		tap(304);
		AppHarness.waitFor("connected again", () -> activity.findViewById(R.id.connectionPanel).getVisibility() != View.VISIBLE);
		// No dialog appears this time: the last GET's KEY field must equal PcHost.hashHex of the
		// remembered password.
		assertNull(passwordDialog());
		assertEquals(PcHost.hashHex("secret"), AppHarness.field(AppHarness.lastGet(locked), "KEY"));
		assertTrue(locked.getLog().size() > gets);
	}

	@Test
	public void oldHostGetsTheObsoleteMessage() {
		tap(299);
		AppHarness.waitFor("obsolete message", () -> activity.getSupportFragmentManager()
				.findFragmentByTag(InformationDialogFragment.class.getName()) != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(InformationDialogFragment.class.getName())).getDialog();
		assertEquals(activity.getString(R.string.obsolete_message), shadowOf(dialog).getMessage().toString());
		// The old host's last GET, as AppHarness.lastGet reports it, must still be the empty
		// string.
		assertEquals("", AppHarness.lastGet(old));
	}
}
