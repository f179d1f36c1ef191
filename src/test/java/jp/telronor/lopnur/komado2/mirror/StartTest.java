/*
 * Robolectric tests of how KomadoActivity starts. Left as it is, the app counts as expired: it
 * shows a notice whose OK button finishes the activity. KeyChecker refuses sample keys. With
 * AppHarness.PassedExpiry shadowing the expiry check, a connect request to a local PcHost still
 * sends nothing and leaves host selection on screen.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.PcHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** The expiry date cannot be read without the withheld key, so the app counts as expired. */
	@Test
	public void expiredStartShowsNoticeAndOkCloses() {
		ActivityController<KomadoActivity> controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		KomadoActivity activity = controller.get();
		// No connectionPanel exists in the view tree, so the activity is showing the notice rather
		// than host selection.
		assertNull(activity.findViewById(R.id.connectionPanel));
		Button ok = activity.findViewById(R.id.btnOK);
		// The button carries the platform's own OK string, not an app string.
		assertEquals(activity.getString(android.R.string.ok), ok.getText().toString());

		ok.performClick();
		// isFinishing turns true only if the click calls finish on the activity.
		assertTrue(activity.isFinishing());
		// The lifecycle is run down in order so the activity is torn down before the next test.
		controller.pause().stop().destroy();
	}

	@Test
	public void productKeyCheckerRefusesEveryKey() {
		KeyChecker checker = KeyChecker.Create();
		// Three inputs of unlike form (empty, letters, digits) must all give false; any true fails
		// the test.
		assertTrue(!checker.checkKey(""));
		assertTrue(!checker.checkKey("ABCDEFGHJKL"));
		assertTrue(!checker.checkKey("00000000000"));
	}

	/** Behind the expiry check, the product key check refuses the connection. */
	@Test
	@Config(shadows = AppHarness.PassedExpiry.class, instrumentedPackages = "jp.telronor.lopnur.komado2.mirror")
	public void withoutAProductKeyNoConnectionIsMade() throws Exception {
		AppHarness.useLoopbackWifi();
		PcHost host = AppHarness.startHost("127.0.0.2", "Stand-in PC", null, true, 304);
		ActivityController<KomadoActivity> controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		KomadoActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.editTextIP)).setText("127.0.0.2");
		activity.findViewById(R.id.buttonConnectToIP).performClick();
		// The host's threads are real, so a real wait gives the connection attempt time before the
		// main looper's posted work is run.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// An empty log means the host read no command line at all, not even HELLO.
		assertTrue(host.getLog().isEmpty());
		// The connection panel stays visible, so the app never left host selection.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.connectionPanel).getVisibility());
		controller.pause().stop().destroy();
		// Stopping the host closes its sockets and server after the activity is gone.
		host.stop();
	}
}
