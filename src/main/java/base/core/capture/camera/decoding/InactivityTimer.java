/*
 * Keeps at most one pending finish task on a single daemon scheduler thread. Each onActivity()
 * cancels that task and schedules a new one, and the constructor starts the first count. When the
 * delay passes, the task runs on the scheduler thread and hands finish() to the UI thread via
 * runOnUiThread.
 */
package base.core.capture.camera.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scan screen after five minutes without a scan, so an open camera does not drain the
 * battery. Each onActivity() restarts the count; shutdown() stops it.
 */
public final class InactivityTimer {

	private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

	/**
	 * The thread is a daemon, so a waiting timer does not keep the JVM from exiting.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "InactivityTimer");
			t.setDaemon(true);
			return t;
		}
	});
	private final Activity activity;
	private ScheduledFuture<?> inactivityFuture;

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	public synchronized void onActivity() {
		cancel();
		// After shutdownNow() schedule() would throw RejectedExecutionException, so a late
		// onActivity() does nothing instead.
		if (timer.isShutdown()) return;
		inactivityFuture = timer.schedule(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.finish();
					}
				});
			}
		}, INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
	}

	private void cancel() {
		if (inactivityFuture != null) {
			// cancel(true) also interrupts the task if it has already started running.
			inactivityFuture.cancel(true);
			inactivityFuture = null;
		}
	}

	public synchronized void shutdown() {
		cancel();
		timer.shutdownNow();
	}
}
