package com.evlenex.android.app;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the screen for a moment so that a new notification is seen; the lock ends by itself.
 */
public class WakeLockHelper {
	private static final long wakeMillis = 5000;

	public static void acquireWakeLock(final Context context) {
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The timed acquire releases the lock after 5000 ms. ACQUIRE_CAUSES_WAKEUP turns the
		// screen on.
		pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "NCSNotifyWL").acquire(wakeMillis);
	}
}
