package com.qualalix.dj.hamida;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period between start() and stop(), for the blinking
 * time text.
 */
public class BlinkTimer {

	/**
	 * The first tick comes one period after start(), not at once.
	 */
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				// The repeater posts itself again only while running, so clearing the flag is
				// enough to end the chain.
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking; does nothing when already running.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(repeater, PERIOD_MILLIS);
		}
	}

	/**
	 * Stops ticking; does nothing when idle.
	 */
	public void stop() {
		running = false;
		// Removing the queued post stops at once; a post already dequeued sees running false and
		// does not repost.
		handler.removeCallbacks(repeater);
	}
}
