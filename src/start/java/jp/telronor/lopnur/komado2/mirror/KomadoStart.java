/*
 * Runs as a plain main program: it runs the nested Robolectric test class with JUnit, prints each
 * failure's trace to standard error and exits with 0 on success or 1 otherwise. The test sets
 * Wi-Fi to loopback, builds and sets up KomadoActivity and drains the main looper. It then walks
 * the decor view tree to print texts, and draws the tree into a bitmap saved as a PNG.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts KomadoActivity in Robolectric, prints each visible text and button of its window and,
 * where Robolectric's native graphics run, writes the window to target/komado-start.png.
 */
public class KomadoStart {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			// The broadcast address comes from Wi-Fi's DHCP info: 127.0.0.1/255.0.0.0 keeps the
			// calling card on loopback.
			DhcpInfo dhcpInfo = new DhcpInfo();
			dhcpInfo.ipAddress = 0x0100007F;
			dhcpInfo.netmask = 0x000000FF;
			WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.WIFI_SERVICE);
			shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
			// Configured before the activity is built, so its setup already finds Wi-Fi on with
			// this DHCP info.
			wifiManager.setWifiEnabled(true);

			KomadoActivity activity = Robolectric.buildActivity(KomadoActivity.class).setup().get();
			// Runs work that start-up posted to the main looper, so the printed and drawn window
			// shows its result.
			shadowOf(Looper.getMainLooper()).idle();
			View window = activity.getWindow().getDecorView();
			print(window);

			// createBitmap throws for a zero width or height, so the window must already be laid
			// out at this point.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and the target directory must exist;
			// otherwise opening the stream throws and the run fails.
			try (FileOutputStream out = new FileOutputStream("target/komado-start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("window written to target/komado-start.png");
		}

		private static void print(View view) {
			// A hidden view hides its whole subtree, so returning here also skips all of its
			// children.
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				// Button extends TextView, so buttons pass the text check and get a marker; e.g. a
				// button labeled Connect prints as [button] Connect.
				System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
