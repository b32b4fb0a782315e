/*
 * Wraps AlarmManager and NotificationManager to schedule, snooze and cancel a single wake-up
 * broadcast to AlarmReceiver and to post or remove the matching persistent notification. The
 * constructor builds one PendingIntent that every schedule and cancel call reuses. Setting again
 * therefore replaces the earlier alarm, and turnAlarmOff cancels whichever is pending.
 */
package com.talvetix.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvetix.template.R;

import java.util.Calendar;

public class SetNotifications{

	Context context;
	NotificationManager mgrNote;
	AlarmManager mgrAlarm;
	Intent iAlarmResponse;
	PendingIntent piAlarmFired;
	Notification note;
	
	public SetNotifications(Context ctx) {
		
		context = ctx;
		// INITIAL SYSTEM SERVICES
 	    mgrNote = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
 	    mgrAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
 	    
        // INTENT TO BROADCAST AND REACT TO TIME
 	    iAlarmResponse = new Intent(context, AlarmReceiver.class);
 	    iAlarmResponse.putExtra(AlarmClock.ALARM_SET, true);
 	    
 	    // Request code 0 and no flags mean an equal intent yields the same PendingIntent, so
 	    // separate instances of this class can cancel each other's alarm.
 	    piAlarmFired = PendingIntent.getBroadcast(context, 0, iAlarmResponse, 0);

	}
	
	public void setAlarm(Calendar calSetTime) {

        // RTC_WAKEUP fires at the calendar's wall-clock time and wakes the device if it is asleep.
        mgrAlarm.set(AlarmManager.RTC_WAKEUP, calSetTime.getTimeInMillis(), piAlarmFired);    		
    		setNote("Alarm is Set");

	}
	
	public void setNote(String strNoteText) {
		Intent iNote = new Intent(context, AlarmClock.class);

        // Tapping the notification opens AlarmClock.
        PendingIntent piGoToAlarm = PendingIntent.getActivity(context, 0, iNote, 0);
        Notification note = new Notification.Builder(context)
        		.setSmallIcon(context.getApplicationInfo().icon)
        		.setTicker(strNoteText)
        		.setWhen(System.currentTimeMillis())
        		.setContentTitle(context.getString(context.getResources().getIdentifier("appName", "string", context.getPackageName())))
        		.setContentText("Go to Alarm Settings")
        		.setContentIntent(piGoToAlarm)
        		.build();

    	// Keeps the notification from being removed by clear-all; only turnAlarmOff removes it.
    	note.flags |= Notification.FLAG_NO_CLEAR;
    	
    	// The alarmclock layout id doubles as the notification id, matching the cancel in
    	// turnAlarmOff, so set and snooze replace each other's notification.
    	mgrNote.notify(R.layout.alarmclock, note);
        
	}
	
	public void turnAlarmOff(){
		
		mgrAlarm.cancel(piAlarmFired);
		
		mgrNote.cancel(R.layout.alarmclock);
		
	}
	
	public void snooze(){

		mgrAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000,  piAlarmFired );		// Set snooze, ten minutes from now
		
		setNote("Snooze is Set");
		
	}
	
}
