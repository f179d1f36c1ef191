package jp.telronor.lopnur.komado2.mirror;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PcHost;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What tests behind the expiry and product key checks share: shadows that pass both checks,
 * loopback Wi-Fi, the PC host stand-in and waiting with the main looper running.
 */
public final class AppHarness {
	private AppHarness() {
	}

	/**
	 * Makes isExpireDate report false, so the activity starts as if the trial had not expired.
	 */
	@Implements(KomadoActivity.class)
	public static class PassedExpiry extends ShadowActivity {
		@Implementation
		protected static boolean isExpireDate() {
			return false;
		}
	}

	@Implements(KeyChecker.class)
	public static class PassedKey {
		/**
		 * Every key passes, whatever its text.
		 */
		@Implementation
		public boolean checkKey(String key) {
			return true;
		}
	}

	/** Wi-Fi on, with DHCP info 127.0.0.1/255.0.0.0: the calling card goes to 127.255.255.255. */
	public static void useLoopbackWifi() {
		DhcpInfo dhcpInfo = new DhcpInfo();
		dhcpInfo.ipAddress = 0x0100007F;
		dhcpInfo.netmask = 0x000000FF;
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
		wifiManager.setWifiEnabled(true);
	}

	public static PcHost startHost(String address, String name, String password, boolean touch, int version) throws IOException {
		PcHost host = new PcHost(InetAddress.getByName(address), name, password, touch, version);
		host.start();
		return host;
	}

	/** Types the address and presses Connect, then waits for the first frame. */
	public static void connect(KomadoActivity activity, String address) {
		((EditText) activity.findViewById(R.id.editTextIP)).setText(address);
		activity.findViewById(R.id.buttonConnectToIP).performClick();
		// The condition is the connection panel leaving the screen; no fixed sleep is used.
		waitFor("connected", () -> activity.findViewById(R.id.connectionPanel).getVisibility() != View.VISIBLE);
	}

	/** Chooses an item of the activity's own options menu, prepared as it would be on screen. */
	public static void chooseMenuItem(KomadoActivity activity, int id) {
		// Rebuilds the menu for the current state. findItem returns null for an id the prepared
		// menu does not hold, and that null is passed on.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onOptionsItemSelected(menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The newest GET the host has read, or "" before any. */
	public static String lastGet(PcHost host) {
		List<String> log = host.getLog();
		// Searched from the end, so the newest GET wins.
		for (int i = log.size() - 1; i >= 0; i--) {
			if (log.get(i).startsWith("GET ")) {
				return log.get(i);
			}
		}
		return "";
	}

	/** A field of a GET line, such as VIEW or RECT. */
	public static String field(String get, String name) {
		// name is used inside the regex. "GET /VIEW=0,0,800,600/RECT=1,2,3,4" with "VIEW" gives
		// "0,0,800,600". A name that is absent leaves the whole line unchanged.
		return get.replaceAll(".*/" + name + "=([^/]*).*", "$1");
	}

	/** Width of a rect field "left,top,right,bottom". */
	public static int width(String rect) {
		String[] parts = rect.split(",");
		// "10,20,110,80" gives 110 - 10 = 100. Fewer than three parts throws.
		return Integer.parseInt(parts[2]) - Integer.parseInt(parts[0]);
	}

	/** Runs the main looper until the condition holds; fails after about 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Robolectric's clock stands still here, so the wait is counted in rounds of 20 ms.
		for (int round = 0; ; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// 1000 rounds of 20 ms make about 20 s, plus the time spent in idle().
			if (round > 1000) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt is rethrown unchecked, so callers need no throws clause.
				throw new IllegalStateException(e);
			}
		}
	}
}
