/*
 * Lets the user pick a daily alarm time and switch the alarm on or off, storing both in the
 * settings database as a four-digit HHmm string and a "0"/"1" flag. onCreate opens the database,
 * loads or seeds the settings, fills the picker and button label, and builds a calendar for today
 * at the picked time. Changing the time switches the alarm off. The button then toggles it,
 * passing the calendar to SetNotifications to schedule or cancel the system alarm. The database
 * stays open until onDestroy.
 */
package com.talvetix.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.talvetix.template.R;

import java.util.Calendar;

public class AlarmClock extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener { 

	/**
	 * Extra key put on the broadcast intent that SetNotifications schedules.
	 */
	public static final String ALARM_SET = "ALARM_SET";
	static final String STREAM = "STREAM";
	
	TimePicker tpkAlarm;
	Button butAlarmSet;
	/**
	 * strTime is the stored time as HHmm, for example "0630"; strHour and strMinute are its
	 * two-digit halves; strAlarmOnOff is "0" for off and "1" for on.
	 */
	String strHour, strMinute, strTime, strAlarmOnOff;
	Database db;
	/**
	 * Today's date at the picked hour and minute with seconds zeroed; onClick moves it a day ahead
	 * when that moment has already passed.
	 */
	Calendar cal;
	SetNotifications setNotifications;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarmclock);

        setNotifications = new SetNotifications( getApplicationContext() );

        tpkAlarm = (TimePicker) findViewById(R.id.tpkAlarm);
        
        db = new Database(this);
        db.open();
        
        // Must run before the parsing below, since it fills strTime and strAlarmOnOff, seeding
        // defaults when the settings cannot be read.
        fetchAlarmSettings();
        
        // PARSE THE TIME
        strHour = strTime.substring(0, 2);
        // "0630" splits into "06" and "30", which parse to 6 and 30 for the picker.
        strMinute = strTime.substring(2);
        strTime = strHour.concat(strMinute);
        tpkAlarm.setCurrentHour( Integer.parseInt(strHour) );
        tpkAlarm.setCurrentMinute( Integer.parseInt(strMinute) );
        // Registered only after the picker is filled, so loading the stored time does not run
        // onTimeChanged, which would switch the alarm off.
        tpkAlarm.setOnTimeChangedListener(this);
        
        butAlarmSet = (Button) findViewById(R.id.butAlarmSet);
        butAlarmSet.setOnClickListener(this);
        
        if( strAlarmOnOff.equals("0") ){
        	butAlarmSet.setText("Turn Alarm On");
        } else { 
        	butAlarmSet.setText("Turn Alarm Off");        	
        }
                
        cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), tpkAlarm.getCurrentHour(), tpkAlarm.getCurrentMinute(), 0);
        
    }

    /**
     * Reformats the new time as HHmm (7:05 gives "0705") and moves cal to today at that time. It
     * then switches the alarm off, so the new time takes effect only when the user turns the alarm
     * on again.
     */
    public void onTimeChanged (TimePicker view, int hourOfDay, int minute) {
    	
    	strHour = String.format("%02d", hourOfDay);
        strMinute = String.format("%02d", minute);
    	strTime = strHour.concat(strMinute);
    	
    	Calendar tmpCal = Calendar.getInstance();
    	cal.set(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DATE), hourOfDay, minute, 0);
    	
        setNotifications.turnAlarmOff();
    	butAlarmSet.setText("Turn Alarm On");
    	db.updateSetting("alarmOnOff", "0");
    }
    
    public void onClick(View v) {

    	switch ( v.getId() ){
    	
    	    case R.id.butAlarmSet:

    	    	// onTimeChanged writes "0" to the database without touching strAlarmOnOff, so the
    	    	// flag is re-read here before deciding which way to toggle.
    	    	fetchAlarmSettings();        	
            	
    	    	if( strAlarmOnOff.equals("0") ){
    	    		
    	    		butAlarmSet.setText("Turn Alarm Off");

    	            db.updateSetting("alarmTime", strHour.concat(strMinute) );
    	            db.updateSetting("alarmOnOff", "1");
    	            
    	            // A negative result means cal is already past. For example, 06:30 chosen at
    	            // 09:00 is scheduled for tomorrow at 06:30. Cases 0 and 1 fall through and
    	            // keep today.
    	            switch ( cal.compareTo( Calendar.getInstance() )) {
    				
    					case -1: 
    	
    					//alarm time is earlier than right now, so set calendar for tomorrow
    						cal.add(Calendar.DATE,1);
    						break;
    						
    					case 0:  
    	
    					//alarm time is now
    	
    					case 1:  
    	
    					//alarm time is later, we're good
    	
					}

    	            setNotifications.setAlarm(cal);

    	    	} else {
    	    	
    	    		butAlarmSet.setText("Turn Alarm On");

    	            db.updateSetting("alarmOnOff", "0");	      
    	
    	            setNotifications.turnAlarmOff();
    	            
    	    	}  
    	    	
    		    break;
    	}
    	
    }

    /**
     * Loads both settings into the fields. If reading either one throws, it creates the defaults
     * 0630 and off and uses them, so onCreate always has a time to parse.
     */
    public void fetchAlarmSettings() {

    	try {
    		
    		strTime = db.fetchSetting("alarmTime");
    		strAlarmOnOff = db.fetchSetting("alarmOnOff");
            
    	} catch (Exception e) {
    		
    		db.createSetting("alarmTime", "0630" );
    		db.createSetting("alarmOnOff", "0" );
    		
            strTime = "0630";
            strAlarmOnOff = "0";
    		
    	}

    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back finishes the activity and reports the key as handled; other keys get the default
	    // handling.
	    boolean result = true;
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	            finish();
	            break;
	        default:
	            result = super.onKeyDown(keyCode, event);
	            break;
	    }
	    return result;
	}
	
	@Override
	public void onDestroy(){
		// Closes the connection opened in onCreate.
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}
		
}
