package com.garvevik.screaming;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once a second from start until stop.
 */
final class PeriodicRunnable implements Runnable {
	private static final long PERIOD_MILLISECONDS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	PeriodicRunnable(Runnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.run();
		handler.postDelayed(this, PERIOD_MILLISECONDS);
	}

	void start() {
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stop() {
		handler.removeCallbacks(this);
	}
}
