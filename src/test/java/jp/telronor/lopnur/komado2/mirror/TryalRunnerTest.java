/*
 * Unit tests of TryalRunner driven against a bare ProgressBar, with a listener that counts its
 * callbacks. connected() counts the bar down once a second until expiry, and disconnected()
 * refills it after CHARGE_SECONDS. clear() stops counting but keeps the value, setIsNotTimeLimit
 * stops all counting, and save/restore carries the state through a Bundle. Each test starts from a
 * full bar set in setUp.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TryalRunnerTest {
	private ProgressBar bar;
	private TryalRunner runner;
	private int expired;
	private int charged;

	@Before
	public void setUp() {
		bar = new ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal);
		runner = new TryalRunner(bar);
		// Counts expiry and charge callbacks, so tests can check that each fires exactly once.
		runner.setTyialTimerListener(new TryalRunner.TyialTimerListener() {
			@Override
			public void onExpireConnectionTimer(TryalRunner r) {
				expired++;
			}

			@Override
			public void onChargedConnectionTimer(TryalRunner r) {
				charged++;
			}
		});
		// Fills the bar to CONNECTION_SECONDS, which every test takes as its starting value.
		runner.chageFull();
	}

	private void advanceSeconds(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void connectionCountsDownToExpiryThenChargesBackToFull() {
		runner.connected();
		advanceSeconds(TryalRunner.CONNECTION_SECONDS - 1);
		// One second before the end the bar shows 1 and expiry has not fired; the last second
		// brings 0 and one callback.
		assertEquals(1, bar.getProgress());
		assertEquals(0, expired);
		advanceSeconds(1);
		assertEquals(0, bar.getProgress());
		assertEquals(1, expired);

		runner.clear();
		// clear stops the countdown and disconnected starts charging; charging does not fire
		// before CHARGE_SECONDS.
		runner.disconnected();
		advanceSeconds(TryalRunner.CHARGE_SECONDS - 1);
		assertEquals(0, charged);
		advanceSeconds(1);
		assertEquals(TryalRunner.CONNECTION_SECONDS, bar.getProgress());
		assertEquals(1, charged);
		advanceSeconds(TryalRunner.CONNECTION_SECONDS);
		// Once full, a further full period brings no second charge callback.
		assertEquals(1, charged);
	}

	@Test
	public void clearKeepsTheRemainingTimeForTheNextConnection() {
		runner.connected();
		advanceSeconds(100);
		runner.clear();
		advanceSeconds(100);
		// After clear, 100 idle seconds leave the remaining time unchanged.
		assertEquals(TryalRunner.CONNECTION_SECONDS - 100, bar.getProgress());
		runner.connected();
		// The next connection counts down from what was left, so expiry comes after the remaining
		// 100 seconds less than a full period.
		advanceSeconds(TryalRunner.CONNECTION_SECONDS - 100);
		assertEquals(1, expired);
	}

	@Test
	public void noTimeLimitNeverCounts() {
		runner.setIsNotTimeLimit(true);
		runner.connected();
		advanceSeconds(TryalRunner.CONNECTION_SECONDS * 2);
		assertEquals(TryalRunner.CONNECTION_SECONDS, bar.getProgress());
		assertEquals(0, expired);
	}

	@Test
	public void restoreGivesTheStateAndContinueRunnerGoesOn() {
		runner.connected();
		advanceSeconds(10);
		Bundle saved = new Bundle();
		runner.save(saved);
		runner.clear();

		ProgressBar restoredBar = new ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal);
		TryalRunner restored = new TryalRunner(restoredBar);
		// restore gives 1 for state saved while connected, 2 after disconnected and 0 after clear,
		// and sets the bar's progress.
		assertEquals(1, restored.restore(saved));
		assertEquals(TryalRunner.CONNECTION_SECONDS - 10, restoredBar.getProgress());
		// restore does not restart counting; continueRunner does.
		restored.continueRunner();
		advanceSeconds(10);
		assertEquals(TryalRunner.CONNECTION_SECONDS - 20, restoredBar.getProgress());

		restored.clear();
		restored.disconnected();
		restored.save(saved);
		// The Bundle can be restored into any instance, here the original runner.
		assertEquals(2, runner.restore(saved));
		restored.clear();
		restored.save(saved);
		assertEquals(0, runner.restore(saved));
	}
}
