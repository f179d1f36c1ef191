package jp.telronor.lopnur.komado2.mirror;

import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.PcHost;

/**
 * KomadoActivity started behind the expiry and product key checks, on loopback Wi-Fi, with the
 * PC host stand-in answering on 127.0.0.2; the store is back to unpaid after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.PassedExpiry.class, AppHarness.PassedKey.class},
		instrumentedPackages = "jp.telronor.lopnur.komado2.mirror")
public abstract class HostTestBase {
	protected PcHost host;
	protected ActivityController<KomadoActivity> controller;
	protected KomadoActivity activity;

	@Before
	public void startHostAndActivity() throws Exception {
		AppHarness.useLoopbackWifi();
		host = AppHarness.startHost("127.0.0.2", "Stand-in PC", null, true, 304);
		// setup() runs the activity through create, start and resume, so host search is already
		// under way when a test begins.
		controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopActivityAndHost() {
		// The activity is destroyed before the host stops, so it never sees its host vanish
		// mid-session.
		controller.pause().stop().destroy();
		host.stop();
		// With no products, the store reports nothing bought, so a purchase made by one test does
		// not leak into the next.
		BillingClient.reportPurchasesForTest();
	}

	// True only for VISIBLE. INVISIBLE and GONE both count as hidden.
	protected boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
