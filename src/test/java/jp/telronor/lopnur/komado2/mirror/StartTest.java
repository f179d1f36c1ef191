package jp.telronor.lopnur.komado2.mirror;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** The expiry date cannot be read without the withheld key, so the app counts as expired. */
	@Test
	public void expiredStartShowsNoticeAndOkCloses() {
		ActivityController<KomadoActivity> controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		KomadoActivity activity = controller.get();
		assertNull(activity.findViewById(R.id.connectionPanel));
		Button ok = activity.findViewById(R.id.btnOK);
		assertEquals(activity.getString(android.R.string.ok), ok.getText().toString());

		ok.performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void productKeyCheckerRefusesEveryKey() {
		KeyChecker checker = KeyChecker.Create();
		assertTrue(!checker.checkKey(""));
		assertTrue(!checker.checkKey("ABCDEFGHJKL"));
		assertTrue(!checker.checkKey("00000000000"));
	}
}
