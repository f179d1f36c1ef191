package jp.telronor.lopnur.komado2.mirror;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.telronor.lopnur.komado2.mirror.communication.HostInformation;
import standin.PcHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FindPcTest extends HostTestBase {
	private PcHost locked;

	@Before
	public void startLockedHost() throws Exception {
		// JUnit runs the superclass @Before first, so the activity is already searching when this
		// host starts answering. The list test therefore waits for the count instead of asserting
		// at once.
		locked = AppHarness.startHost("127.0.0.3", "Locked PC", "secret", true, 304);
	}

	@After
	public void stopLockedHost() {
		locked.stop();
	}

	@Test
	public void answeringHostsAppearWithNameAndLock() {
		ListView list = activity.findViewById(R.id.listViewHosts);
		// Row order is not fixed, so the loop picks the expected host, name and icon from each
		// row's isNeedsPassword flag rather than from its index.
		AppHarness.waitFor("two hosts", () -> list.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			HostInformation info = (HostInformation) list.getAdapter().getItem(i);
			View row = list.getAdapter().getView(i, null, list);
			assertEquals((info.isNeedsPassword() ? locked : host).getUuid(), info.getUuid());
			assertEquals(info.isNeedsPassword() ? "Locked PC" : "Stand-in PC",
					((TextView) row.findViewById(R.id.textViewHost)).getText().toString());
			int icon = info.isNeedsPassword() ? R.drawable.secure_host : R.drawable.host;
			assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.imageViewSecure)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void cantFindPcOpensTheHelpPage() {
		activity.findViewById(R.id.textViewCantFindPC).performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), help.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, help).setup().get();
		assertEquals("file:///android_asset/fixit_connection_en.html",
				shadowOf((WebView) about.findViewById(R.id.acl__webViewAbout)).getLastLoadedUrl());
	}

	@Test
	public void withoutNetworkTheAddressFieldIsDisabled() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting the shadow's network to null is not seen until the connectivity broadcast is
		// sent. The wait below then gives the activity time to react before the asserts.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHarness.waitFor("no network", () -> activity.findViewById(R.id.textViewNotAvailableNetwork).getVisibility() == View.VISIBLE);
		assertFalse(activity.findViewById(R.id.editTextIP).isEnabled());
		assertFalse(activity.findViewById(R.id.buttonConnectToIP).isEnabled());
		// Hosts found earlier must be dropped from the adapter, not just hidden, so the count
		// itself falls to zero, and the searching indicator stays hidden too.
		assertEquals(0, ((ListView) activity.findViewById(R.id.listViewHosts)).getAdapter().getCount());
		assertTrue(activity.findViewById(R.id.layoutSearchingPC).getVisibility() != View.VISIBLE);
	}
}
