package jp.telronor.lopnur.komado2.mirror;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * Trial timer shown in a progress bar. A connection counts the bar down and reports the expiry
 * at zero; after a disconnect the bar charges back up and reports when it is full. With no time
 * limit it never counts.
 */
public class TryalRunner {
	/** Connection time a full bar allows, in seconds. */
	public static final int CONNECTION_SECONDS = 10 * 60;
	/** Time an empty bar takes to charge full, in seconds. */
	public static final int CHARGE_SECONDS = 2 * 60;
	private static final long TICK_MILLIS = 1000;
	/**
	 * Progress units added per charge tick: 600 / 120 = 5. An empty bar charges full in 120 ticks
	 * of 1 s, while a full bar counts down in 600.
	 */
	private static final int CHARGE_STEP = CONNECTION_SECONDS / CHARGE_SECONDS;

	private static final int STATE_IDLE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CHARGING = 2;
	private static final String SAVED_STATE = "TRYAL_RUNNER_STATE";
	private static final String SAVED_PROGRESS = "TRYAL_RUNNER_PROGRESS";

	public interface TyialTimerListener {
		void onExpireConnectionTimer(TryalRunner runner);

		void onChargedConnectionTimer(TryalRunner runner);
	}

	private final ProgressBar progressBar;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private TyialTimerListener listener;
	private int state = STATE_IDLE;
	private boolean isNotTimeLimit = false;

	/**
	 * Moves the bar one step each tick; at the end of a count or a charge the listener is told
	 * and the runner goes idle.
	 */
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (STATE_CONNECTING == state) {
				// Clamped at 0, so a bar restored at 0 reports expiry on the first tick instead of
				// going below zero.
				progressBar.setProgress(Math.max(0, progressBar.getProgress() - 1));
				if (0 == progressBar.getProgress()) {
					state = STATE_IDLE;
					if (listener != null)
						listener.onExpireConnectionTimer(TryalRunner.this);
					return;
				}
			} else if (STATE_CHARGING == state) {
				// Clamped at the top, so a bar not on a multiple of 5 still lands exactly on 600
				// (598 + 5 gives 600). The equality check below then fires.
				progressBar.setProgress(Math.min(CONNECTION_SECONDS, progressBar.getProgress() + CHARGE_STEP));
				if (CONNECTION_SECONDS == progressBar.getProgress()) {
					state = STATE_IDLE;
					if (listener != null)
						listener.onChargedConnectionTimer(TryalRunner.this);
					return;
				}
			} else {
				return;
			}
			// Only a tick that did not just finish re-posts itself; the returns above end the
			// chain.
			handler.postDelayed(this, TICK_MILLIS);
		}
	};

	public TryalRunner(ProgressBar progressBar) {
		this.progressBar = progressBar;
		progressBar.setMax(CONNECTION_SECONDS);
	}

	public void setTyialTimerListener(TyialTimerListener listener) {
		this.listener = listener;
	}

	public void setIsNotTimeLimit(boolean isNotTimeLimit) {
		this.isNotTimeLimit = isNotTimeLimit;
	}

	/**
	 * Stops counting or charging; the bar keeps its value.
	 */
	public void clear() {
		cancelTimer();
		state = STATE_IDLE;
	}

	public void cancelTimer() {
		handler.removeCallbacks(ticker);
	}

	public void chageFull() {
		progressBar.setProgress(CONNECTION_SECONDS);
	}

	/**
	 * Starts counting the remaining connection time down.
	 */
	public void connected() {
		start(STATE_CONNECTING);
	}

	/**
	 * Starts charging the bar back up.
	 */
	public void disconnected() {
		start(STATE_CHARGING);
	}

	/**
	 * Goes on with the count or charge that was running before a pause or a restore.
	 */
	public void continueRunner() {
		start(state);
	}

	private void start(int newState) {
		// Cancel first, so repeated starts never leave two tickers running and moving the bar
		// twice a second.
		cancelTimer();
		// With no time limit every start leaves the runner idle, so connected, disconnected and
		// continueRunner do nothing then.
		state = isNotTimeLimit ? STATE_IDLE : newState;
		if (STATE_IDLE != state)
			handler.postDelayed(ticker, TICK_MILLIS);
	}

	public void save(Bundle outState) {
		outState.putInt(SAVED_STATE, state);
		outState.putInt(SAVED_PROGRESS, progressBar.getProgress());
	}

	/**
	 * Returns 1 when a connection was counting, 2 when the bar was charging, 0 otherwise.
	 */
	public int restore(Bundle savedState) {
		// Restoring never restarts ticking. The caller decides from the returned state whether to
		// call continueRunner.
		cancelTimer();
		state = savedState.getInt(SAVED_STATE, STATE_IDLE);
		// A bundle without saved progress gives a full bar.
		progressBar.setProgress(savedState.getInt(SAVED_PROGRESS, CONNECTION_SECONDS));
		return state;
	}
}
