/*
 * Robolectric tests cover the alarm flow. AlarmClock stores the time and on/off setting, schedules
 * an RTC_WAKEUP broadcast to AlarmReceiver and posts a notification. AlarmHeard then handles a
 * fired alarm by playing a stream, snoozing, resetting or turning off. Each setting is read back
 * through a freshly opened Database. fire() calls the receiver by hand and builds AlarmHeard from
 * the intent it started.
 */
package com.talvetix.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.TimePicker;

import com.talvetix.backend.BackendServer;
import com.talvetix.template.Main;
import com.talvetix.template.MediaService;
import com.talvetix.template.R;
import com.talvetix.template.TestSupport;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

	Application app;
	ShadowAlarmManager alarms;
	NotificationManager notes;
	/**
	 * This is the wake lock seen by the latest fire(). Tests check whether AlarmHeard has released
	 * it.
	 */
	PowerManager.WakeLock lock;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// MediaService keeps its player and flags in static fields, so they are cleared before
		// each test.
		MediaService.curr_MP_Stream = "";
		MediaService.mPlayer = null;
		MediaService.isAlarm = false;
		MediaService.isCreate = false;
		// Without this, acquire would find a lock left by an earlier test and return early.
		// getLatestWakeLock would then not be the lock this test's receiver took.
		AlarmReceiver.AlarmWakeLock.releaseCpuLock();
	}

	/**
	 * Each check first runs TestSupport.idleFor(20), so the looper keeps moving and delayed
	 * callbacks such as media-player preparation can arrive while the test waits.
	 */
	static void idleUntil(BooleanSupplier done) {
		TestSupport.idleUntil(() -> {
			TestSupport.idleFor(20);
			return done.getAsBoolean();
		});
	}

	/** The picker's time, minutes from now, as the start of that minute. */
	static long minutesFromNow(AlarmClock clock, int minutes) {
		// Dividing by 60000 gives whole minutes since the epoch, so seconds drop out. For example,
		// at 06:29:40 with minutes 2 the picker gets 06:31. An alarm set for 06:31:00 divides to
		// that same minute.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		TimePicker picker = (TimePicker) clock.findViewById(R.id.tpkAlarm);
		picker.setHour(at.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(at.get(Calendar.MINUTE));
		return at.getTimeInMillis() / 60000;
	}

	/**
	 * A new Database is opened and closed for every read, so each assert sees what the activity
	 * last committed. A missing name throws instead of returning null.
	 */
	String setting(String name) {
		Database db = new Database(app).open();
		try {
			return db.fetchSetting(name);
		} finally {
			db.close();
		}
	}

	@Test
	public void alarmClockTurnsTheAlarmOnAndOff() {
		AlarmClock clock = Robolectric.buildActivity(AlarmClock.class).setup().get();
		TimePicker picker = (TimePicker) clock.findViewById(R.id.tpkAlarm);
		Button button = (Button) clock.findViewById(R.id.butAlarmSet);
		// On first start, AlarmClock seeds 0630 and 0 (off), and the picker and button text show
		// those values.
		assertEquals("0630", setting("alarmTime"));
		assertEquals("0", setting("alarmOnOff"));
		assertEquals(6, picker.getHour());
		assertEquals(30, picker.getMinute());
		assertEquals("Turn Alarm On", button.getText().toString());

		// The time is two minutes ahead, so it still falls today and the expected trigger minute
		// is simply this value.
		long minute = minutesFromNow(clock, 2);
		button.performClick();
		assertEquals("Turn Alarm Off", button.getText().toString());
		assertEquals("1", setting("alarmOnOff"));
		// The time is stored as HHmm with zero padding, so 7:05 becomes 0705.
		assertEquals(String.format("%02d%02d", picker.getHour(), picker.getMinute()), setting("alarmTime"));
		// Comparing the trigger in minutes lets the alarm fire at the start of the picked minute
		// and not at the current second.
		assertEquals(minute, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000);
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
		assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).isBroadcastIntent());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		assertNotNull(shadowOf(notes).getNotification(R.layout.alarmclock));

		// Changing the time turns the alarm off
		minutesFromNow(clock, 3);
		// No click follows the picker change, so the time-change listener itself must store 0,
		// cancel the alarm and remove the notification.
		assertEquals("Turn Alarm On", button.getText().toString());
		assertEquals("0", setting("alarmOnOff"));
		assertNull(alarms.peekNextScheduledAlarm());
		assertNull(shadowOf(notes).getNotification(R.layout.alarmclock));

		// One click turns the alarm back on and a second turns it off. This tests the button's off
		// path apart from the picker's.
		button.performClick();
		assertNotNull(alarms.peekNextScheduledAlarm());
		button.performClick();
		assertEquals("Turn Alarm On", button.getText().toString());
		assertEquals("0", setting("alarmOnOff"));
		assertNull(alarms.peekNextScheduledAlarm());
		assertNull(shadowOf(notes).getNotification(R.layout.alarmclock));
	}

	@Test
	public void aTimeAlreadyPastRingsTomorrow() {
		AlarmClock clock = Robolectric.buildActivity(AlarmClock.class).setup().get();
		// A time one minute in the past must move to the next day, which is 1440 minutes later.
		// For example, 06:29 picked at 06:30 rings at 06:29 tomorrow.
		long minute = minutesFromNow(clock, -1);
		clock.findViewById(R.id.butAlarmSet).performClick();
		assertEquals(minute + 24 * 60, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000);
	}

	@Test
	public void storedSettingsAreKept() {
		// These rows exist before the activity starts, so they must win over the 0630/off seeds.
		// The last check shows that startup does not overwrite a stored alarmTime.
		Database db = new Database(app).open();
		db.createSetting("alarmTime", "0745");
		db.createSetting("alarmOnOff", "1");
		db.close();
		AlarmClock clock = Robolectric.buildActivity(AlarmClock.class).setup().get();
		TimePicker picker = (TimePicker) clock.findViewById(R.id.tpkAlarm);
		assertEquals(7, picker.getHour());
		assertEquals(45, picker.getMinute());
		assertEquals("Turn Alarm Off", ((Button) clock.findViewById(R.id.butAlarmSet)).getText().toString());
		assertEquals("0745", setting("alarmTime"));
	}

	/** The receiver wakes the device and opens AlarmHeard. */
	AlarmHeard fire() {
		// onReceive is called directly instead of waiting for the scheduled broadcast to be
		// delivered.
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra(AlarmClock.ALARM_SET, true));
		// Since setUp cleared the static lock, the latest wake lock is the one this receiver call
		// created.
		lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmHeard.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Building AlarmHeard from the captured intent gives it exactly what the receiver started.
		return Robolectric.buildActivity(AlarmHeard.class, started).setup().get();
	}

	void assertOpensMain(AlarmHeard heard) {
		// On each exit path (snooze, reset and off), AlarmHeard opens Main and finishes itself.
		assertEquals(Main.class.getName(), shadowOf(heard).getNextStartedActivity().getComponent().getClassName());
		assertTrue(heard.isFinishing());
	}

	@Test
	public void firedAlarmPlaysTheSavedStreamAndSnoozes() {
		// Here a saved CURR_STREAM preference supplies the stream. Contrast the last test, where
		// no stream is saved and AlarmHeard first checks the config.
		app.getSharedPreferences(app.getString(com.talvetix.WITF.R.string.appName), Context.MODE_PRIVATE).edit()
				.putString("CURR_STREAM", "http://stream.example/live").commit();
		AlarmHeard heard = fire();
		// By the time setup returns, AlarmHeard has copied the saved stream and released the
		// receiver's wake lock.
		assertFalse(lock.isHeld());
		assertEquals("http://stream.example/live", MediaService.curr_MP_Stream);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MediaService.class.getName(), service.getComponent().getClassName());

		// The device starts the service, which plays the stream without the player notification
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		// The media info gives every source a 60000 ms duration. The service is built from the
		// captured intent, and the test drives it because the started service is only recorded,
		// not run.
		MediaService svc = Robolectric.buildService(MediaService.class, service).create().get();
		idleUntil(() -> MediaService.mPlayer != null && MediaService.mPlayer.isPlaying());
		assertNull(shadowOf(notes).getNotification(R.layout.main));

		// Snooze must schedule about ten minutes ahead: at least 600000 ms after now, with a 10 s
		// window for the time the click takes.
		long now = System.currentTimeMillis();
		heard.findViewById(R.id.butAlarmSnooze).performClick();
		long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		assertTrue(at >= now + 600000 && at < now + 610000);
		// Snoozing posts the alarm notification, leaves the stored switch at 0 and clears the
		// static player.
		assertNotNull(shadowOf(notes).getNotification(R.layout.alarmclock));
		assertEquals("0", setting("alarmOnOff"));
		assertNull(MediaService.mPlayer);
		assertOpensMain(heard);
		// The service was built by hand, so it is destroyed by hand.
		svc.onDestroy();
	}

	@Test
	public void resetRingsTomorrowAndOffCancels() {
		Database db = new Database(app).open();
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -1);
		// The stored time is one minute in the past, so a reset can only land tomorrow, and the
		// expected trigger is that minute plus 1440.
		db.createSetting("alarmTime", String.format("%02d%02d", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE)));
		db.createSetting("alarmOnOff", "1");
		db.close();
		MediaService.curr_MP_Stream = "http://stream.example/live";

		AlarmHeard heard = fire();
		// Reset reschedules from the stored time and keeps the switch at 1.
		heard.findViewById(R.id.butAlarmReset).performClick();
		assertEquals(past.getTimeInMillis() / 60000 + 24 * 60, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000);
		assertEquals("1", setting("alarmOnOff"));
		assertOpensMain(heard);

		heard = fire();
		// Off removes both the scheduled alarm and the notification, and it stores 0.
		heard.findViewById(R.id.butAlarmOff).performClick();
		assertNull(alarms.peekNextScheduledAlarm());
		assertNull(shadowOf(notes).getNotification(R.layout.alarmclock));
		assertEquals("0", setting("alarmOnOff"));
		assertOpensMain(heard);
	}

	@Test
	public void withNoSavedStreamTheConfigIsCheckedThenTheFirstStreamPlays() {
		// With the local backend running and no saved stream, AlarmHeard fetches the config. This
		// backend answers with the deactivated message, so a dialog shows and no service starts.
		BackendServer.start();
		AlarmHeard heard = fire();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.appDeactivated), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedService());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// parseStreams is called directly to continue past the dialog. The first stream listed by
		// the backend is played, and the wake lock is released.
		heard.parseStreams("1");
		idleUntil(() -> MediaService.isCreate);
		assertEquals("http://stream.example/playlists/witf.pls", MediaService.curr_MP_Stream);
		assertEquals(MediaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(lock.isHeld());
	}
}
