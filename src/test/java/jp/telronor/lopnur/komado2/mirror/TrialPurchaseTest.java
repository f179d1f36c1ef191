/*
 * Robolectric tests of the trial timer and purchase flow as the activity shows them. Time is
 * advanced by idling the paused main looper for virtual seconds, so the one-second timer ticks run
 * without real waiting. A purchase is reported through BillingClient.reportPurchasesForTest, which
 * calls every connected client's listener.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrialPurchaseTest extends HostTestBase {
	private int trialLeft() {
		// The timer bar's progress holds the seconds left in the trial.
		return ((ProgressBar) activity.findViewById(R.id.progressBarTimer)).getProgress();
	}

	private void advanceSeconds(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void trialRunsOutDisconnectsAndChargesBack() {
		AppHarness.connect(activity, "127.0.0.2");
		assertEquals(TryalRunner.CONNECTION_SECONDS, trialLeft());
		advanceSeconds(60);
		assertEquals(TryalRunner.CONNECTION_SECONDS - 60, trialLeft());
		advanceSeconds(TryalRunner.CONNECTION_SECONDS - 60);
		AppHarness.waitFor("charging", () -> shown(R.id.chargingPanel));
		// The host logs CLOSED when the app's socket ends, so the connection was really dropped.
		AppHarness.waitFor("connection closed", () -> host.getLog().contains("CLOSED"));
		assertEquals(0, trialLeft());

		advanceSeconds(TryalRunner.CHARGE_SECONDS);
		// After CHARGE_SECONDS the charging panel gives way to host selection, and the bar is full
		// again.
		AppHarness.waitFor("host selection", () -> shown(R.id.connectionPanel) && !shown(R.id.chargingPanel));
		assertEquals(TryalRunner.CONNECTION_SECONDS, trialLeft());
	}

	@Test
	public void onlyAReportedPurchaseLiftsTheTimeLimit() {
		// The purchase button is enabled only once billing setup has finished, so clicking earlier
		// would do nothing.
		AppHarness.waitFor("billing ready", () -> activity.findViewById(R.id.buttonPurches).isEnabled());
		activity.findViewById(R.id.buttonPurches).performClick();
		advanceSeconds(1);
		assertTrue(shown(R.id.purchesPanel));

		AppHarness.connect(activity, "127.0.0.2");
		// Reported while connected, so the purchase must end the countdown mid-session.
		BillingClient.reportPurchasesForTest("no_time_restriction");
		AppHarness.waitFor("thanks", () -> activity.getString(R.string.thunks_for_purchase_message)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, activity.findViewById(R.id.purchesPanel).getVisibility());
		int left = trialLeft();
		advanceSeconds(TryalRunner.CONNECTION_SECONDS);
		// A whole connection period passes with no change, so the limit is lifted.
		assertEquals(left, trialLeft());

		// With no arguments every purchase is withdrawn, and the purchase panel must come back.
		BillingClient.reportPurchasesForTest();
		assertTrue(shown(R.id.purchesPanel));
	}

	@Test
	public void rotationRestoresTheSessionAndReconnects() {
		AppHarness.connect(activity, "127.0.0.2");
		advanceSeconds(3);
		// recreate saves instance state, destroys the activity and builds a new one, as a rotation
		// does.
		controller.recreate();
		activity = controller.get();
		assertEquals("127.0.0.2", ((EditText) activity.findViewById(R.id.editTextIP)).getText().toString());
		assertTrue(!shown(R.id.connectionPanel) && !shown(R.id.chargingPanel));
		int gets = host.getLog().size();
		// More than two new log lines and a non-empty last GET show the new activity has
		// reconnected.
		AppHarness.waitFor("reconnected", () -> host.getLog().size() > gets + 2 && AppHarness.lastGet(host).length() > 0);
		// The 3 seconds used before rotation stay spent, and counting goes on afterwards.
		assertEquals(TryalRunner.CONNECTION_SECONDS - 3, trialLeft());
		advanceSeconds(3);
		assertEquals(TryalRunner.CONNECTION_SECONDS - 6, trialLeft());
	}
}
