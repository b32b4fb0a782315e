/*
 * When the alarm broadcast arrives, onReceive takes a partial CPU wake lock and starts AlarmHeard
 * in a new task. The lock is kept in a static field, so AlarmHeard or a test can later drop it
 * through releaseCpuLock.
 */
package com.talvetix.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Receives the alarm broadcast, keeps the CPU awake and opens AlarmHeard, which releases the lock.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmWakeLock.acquire(context);
		Intent i = new Intent(context, AlarmHeard.class);
		// The receiver's context is not an activity, and Android needs NEW_TASK to start an
		// activity from such a context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	public static class AlarmWakeLock {

		private static PowerManager.WakeLock sCpuWakeLock;

		static void acquire(Context context) {
			// If a lock is still held from an earlier broadcast, it is reused, so there is only
			// ever one lock to release.
			if (sCpuWakeLock != null) {
				return;
			}
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talvetix:alarm");
			sCpuWakeLock.acquire();
		}

		public static void releaseCpuLock() {
			if (sCpuWakeLock != null) {
				if (sCpuWakeLock.isHeld()) {
					sCpuWakeLock.release();
				}
				// Clearing the field lets the next acquire create a fresh lock, even when the old
				// one was no longer held.
				sCpuWakeLock = null;
			}
		}
	}
}
