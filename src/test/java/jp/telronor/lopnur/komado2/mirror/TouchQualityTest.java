/*
 * Robolectric tests of the touch mode and quality menu items, run against the host and activity
 * that HostTestBase prepares, plus a second host made without touch. Touches are dispatched to the
 * GL view and checked in the host's log lines, and quality choices are checked through the VIEW
 * field of later GET commands. Preferences written by one activity are read back after a fresh
 * activity is built, which checks what carries over to the next start.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.PcHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TouchQualityTest extends HostTestBase {
	private PcHost plainHost;

	@Before
	public void startPlainHost() throws Exception {
		// Started before each test and stopped after it, so every test gets a fresh host on that
		// address.
		plainHost = AppHarness.startHost("127.0.0.3", "Plain PC", null, false, 304);
	}

	@After
	public void stopPlainHost() {
		plainHost.stop();
	}

	private int touchMode() {
		// Reads the persisted mode; 0 is returned while nothing has been written.
		return PreferenceManager.getDefaultSharedPreferences(activity).getInt(KomadoActivity.SETTINGS_TOUCH_MODE, 0);
	}

	private void touch(int action, long downTime, long eventTime, float x, float y) {
		View view = activity.findViewById(R.id.KomadoGLSurfaceView);
		// A single-pointer event (pointer id 0, meta state 0) is passed through the view, so it
		// takes the same path as a real touch.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
	}

	@Test
	public void pcTouchGoesToTheHostAndOwnTouchAsksForTheVisiblePart() {
		AppHarness.connect(activity, "127.0.0.2");
		// The first choice of item_touch turns PC touch on; the second choice below turns it back
		// off.
		AppHarness.chooseMenuItem(activity, R.id.item_touch);
		assertEquals(KomadoActivity.TOUCH_PC, touchMode());
		assertEquals(activity.getString(R.string.touch_through_message), ShadowToast.getTextOfLatestToast());
		long now = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, now, now, 100, 50);
		AppHarness.waitFor("touch at the host", () -> host.getLog().stream()
				.anyMatch(line -> line.startsWith("touch 0:1@100.0,50.0 ")));
		touch(MotionEvent.ACTION_CANCEL, now, now + 50, 100, 50);
		// A cancel must reach the host as status 3, or the PC would be left with a finger held
		// down.
		AppHarness.waitFor("cancel lifts the touch at the host", () -> host.getLog().stream()
				.anyMatch(line -> line.startsWith("touch 0:3@100.0,50.0 ")));

		AppHarness.chooseMenuItem(activity, R.id.item_touch);
		assertEquals(KomadoActivity.TOUCH_OWN, touchMode());
		// The RECT of the last request before zooming, i.e. the part of the host screen shown
		// while unzoomed.
		String whole = AppHarness.field(AppHarness.lastGet(host), "RECT");
		now = SystemClock.uptimeMillis();
		// Two taps 150 ms apart, each held for 50 ms, form a double tap; the wait below requires a
		// narrower RECT afterwards.
		touch(MotionEvent.ACTION_DOWN, now, now, 100, 100);
		touch(MotionEvent.ACTION_UP, now, now + 50, 100, 100);
		touch(MotionEvent.ACTION_DOWN, now + 150, now + 150, 100, 100);
		touch(MotionEvent.ACTION_UP, now + 150, now + 200, 100, 100);
		AppHarness.waitFor("zoomed request", () -> {
			String rect = AppHarness.field(AppHarness.lastGet(host), "RECT");
			// The pattern rejects an empty or malformed RECT before its width is compared.
			return rect.matches("[0-9,]+") && AppHarness.width(rect) < AppHarness.width(whole);
		});
	}

	@Test
	public void hostWithoutTouchSwitchesToOwnTouch() {
		// commit writes synchronously, so the new activity built below reads TOUCH_PC at startup.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt(KomadoActivity.SETTINGS_TOUCH_MODE, KomadoActivity.TOUCH_PC).commit();
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		activity = controller.get();
		AppHarness.connect(activity, "127.0.0.3");
		// Connecting to the host without touch makes the activity fall back to TOUCH_OWN by
		// itself.
		AppHarness.waitFor("own touch", () -> touchMode() == KomadoActivity.TOUCH_OWN);
		assertEquals(activity.getString(R.string.touch_nonavailable_pc_message), ShadowToast.getTextOfLatestToast());
	}

	private static boolean isSized(String line) {
		// A GET counts only once its VIEW has a positive width; early requests carry an empty
		// VIEW.
		return line.startsWith("GET ") && AppHarness.width(AppHarness.field(line, "VIEW")) > 0;
	}

	@Test
	public void qualitySetsTheRequestedViewSizeNowAndAtTheNextStart() {
		AppHarness.connect(activity, "127.0.0.2");
		AppHarness.waitFor("a sized frame request", () -> isSized(AppHarness.lastGet(host)));
		int full = AppHarness.width(AppHarness.field(AppHarness.lastGet(host), "VIEW"));
		int[] items = {R.id.item_balanced, R.id.item_high_quality, R.id.item_speedy};
		int[] levels = {KomadoActivity.QUALITY_BALANCED, KomadoActivity.QUALITY_HIGH, KomadoActivity.QUALITY_SPEEDY};
		// Rates are matched by index to items and levels. For example, full 1000 expects balanced
		// 800, high 1000 and speedy 500, each within 8 pixels for rounding.
		float[] rates = {0.8f, 1.0f, 0.5f};
		for (int i = 0; i < items.length; i++) {
			AppHarness.chooseMenuItem(activity, items[i]);
			int expected = Math.round(full * rates[i]);
			AppHarness.waitFor("view at " + rates[i], () -> Math.abs(
					AppHarness.width(AppHarness.field(AppHarness.lastGet(host), "VIEW")) - expected) <= 8);
			// Each choice is persisted at once, not only when the activity closes.
			assertEquals(levels[i], PreferenceManager.getDefaultSharedPreferences(activity)
					.getInt(KomadoActivity.SETTINGS_QUALITY_LEVEL, 0));
		}
		// Checked after the loop because a zero full width would make every expected width 0 and
		// pass trivially.
		assertTrue(full > 0);

		controller.pause().stop().destroy();
		// The log size before restarting, so skip(logged) looks only at requests from the new
		// activity.
		int logged = host.getLog().size();
		controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		activity = controller.get();
		AppHarness.connect(activity, "127.0.0.2");
		// Requests sent before the view has its size carry an empty VIEW; the first sized one counts.
		AppHarness.waitFor("a sized frame request", () -> host.getLog().stream().skip(logged).anyMatch(TouchQualityTest::isSized));
		String firstFrameRequest = host.getLog().stream().skip(logged).filter(TouchQualityTest::isSized).findFirst().get();
		// Speedy (0.5) was the last choice, so the restarted activity must request half the full
		// width from its first sized frame.
		assertEquals(Math.round(full * 0.5f), AppHarness.width(AppHarness.field(firstFrameRequest, "VIEW")), 8);
	}
}
