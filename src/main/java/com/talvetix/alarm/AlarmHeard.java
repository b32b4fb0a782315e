/*
 * Screen shown when the alarm goes off. It reuses AlarmClock's setup (database, stored time and
 * calendar), swaps in its own layout and starts the shared MediaService playing a stream. The
 * stream URL comes from MediaService's current value, else the last one saved in preferences, else
 * a two-step server lookup run as XmlLoadTask callbacks: first the app's configuration, then its
 * stream list. A configuration or network failure ends in a single dialog that closes the screen.
 * Each button stops the player, updates the alarm state, then opens Main and finishes.
 */
package com.talvetix.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import com.talvetix.loader.XmlLoadHandler;
import com.talvetix.loader.XmlLoadTask;
import com.talvetix.template.Main;
import com.talvetix.template.MediaService;
import com.talvetix.template.R;
import com.talvetix.template.XmlMainInfoHandler;
import com.talvetix.template.XmlStreamHandler;

import java.util.Calendar;

import org.xml.sax.helpers.DefaultHandler;

public class AlarmHeard extends AlarmClock implements View.OnClickListener {

	/**
	 * Indexes into a stream row from XmlStreamHandler: STREAM_HIGH is the URL used on Wi-Fi when
	 * it is non-empty, STREAM_URL the one used otherwise.
	 */
	static final int STREAM_HIGH = 5;
	static final int STREAM_URL = 1;
	
	/**
	 * Assigned in this class's onCreate and used by its onClick; it is a separate field from the
	 * one AlarmClock's onCreate sets.
	 */
	SetNotifications setNotifications;
	
    /**
     * Set once the first exit dialog is shown, so later failures don't stack more dialogs.
     */
    private boolean 	willExitSoon = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Runs AlarmClock's setup first, which opens db and builds cal from the stored alarm time
        // used by the reset button; the layout set there is then replaced.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarmheard);
        setNotifications = new SetNotifications( getApplicationContext() );
        
        Resources res = getResources();
        String pkg = getPackageName();
        
        // The preferences file is named after the app's "appName" string resource, which is looked
        // up by name at runtime.
        SharedPreferences m_SharedPreferences = getSharedPreferences(getString(res.getIdentifier("appName", "string", pkg)), MODE_PRIVATE);
        
        // An empty current stream means none is known in this process yet, so the saved
        // CURR_STREAM is tried before the network lookup.
        if ( MediaService.curr_MP_Stream.equals("")) {
        	
	        String lastStreamUsed = m_SharedPreferences.getString("CURR_STREAM", "");
	
	        if (lastStreamUsed.equals("")) {
	        	loadStreamInfo(pkg);
	        } else {
	    		MediaService.curr_MP_Stream = lastStreamUsed;
	    		startMediaPlayerService();
	        }
        } else {
    		startMediaPlayerService();
        }    

	}
    
    public void onClick(View v) {
      	
    	// Whichever button was pressed, playback is stopped first and the player is released and
    	// cleared. Any exception here is ignored, so the button action still runs.
    	try {
	    	if(MediaService.mPlayer != null){
	    		if( MediaService.mPlayer.isPlaying() ){
		    		MediaService.mPlayer.stop();
	    		}
	    		MediaService.mPlayer.release();
	    		MediaService.mPlayer = null;
	    	}
    	} catch (Exception e) {}

      	switch ( v.getId() ){
      
      		case R.id.butAlarmSnooze:
    	
    			// Snooze leaves the stored flag off and reschedules the same broadcast ten minutes
    			// out through SetNotifications.
    			db.updateSetting("alarmOnOff", "0");
    		    
    			setNotifications.snooze();
    			
    			// The layout id is passed as the result code, with no data.
    			setResult(R.layout.alarmheard, null);
    			
    			break;
    			
      		case R.id.butAlarmReset:
				db.updateSetting("alarmOnOff", "1");
         
				// cal still holds today at the stored alarm time. When that moment is past it
				// moves to tomorrow, so reset schedules the next daily occurrence.
				switch ( cal.compareTo( Calendar.getInstance() ) ) {
					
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
				
				setResult(R.layout.alarmheard, null);
				
				break;

        
      		case R.id.butAlarmOff:
    	
      			db.updateSetting("alarmOnOff", "0");	      
    	   	
      			setNotifications.turnAlarmOff();
    	    
      			setResult(R.layout.alarmheard, null);
      			
      			break;

      	}
  		
  		// Every path, including an id not matched above, returns to Main and closes this screen.
  		startActivity( new Intent(AlarmHeard.this, Main.class) );
  		finish();
    	
    }
	
    /**
     * Marks playback as an alarm for MediaService and starts the service only when no player
     * exists or it is not playing. It then releases the CPU lock through
     * AlarmReceiver.AlarmWakeLock, whether or not a start was needed.
     */
    private void startMediaPlayerService() {
        
        MediaService.isAlarm = true;
        
        if(	MediaService.mPlayer == null || !MediaService.mPlayer.isPlaying() ){
        	
        	try{
        		// Releases a stopped player before the service creates a new one; failures are
        		// ignored.
        		if(	MediaService.mPlayer != null ) 			MediaService.mPlayer.release();
        	} catch (Exception e) {}	

        	MediaService.isCreate = true;
        	
            Intent svc = new Intent(getApplicationContext(), MediaService.class);
            startService(svc);
        	
        }
        
        AlarmReceiver.AlarmWakeLock.releaseCpuLock();
    }

	private void loadStreamInfo(String pkg) {

		// Selects this package's Android app row; pkg is spliced into the quoted bundle_id value.
		String queryStr = "http://data.example/app/query.php?field=item" +
	        			"&myusername=USERNAME" +
	        			"&mypassword=PASSWORD" +
	        			"&selqry=onoff,%20panels_url,%20localytics,%20fba_code%20as%20facebookapp,%20app_id,%20autostart%20as%20autoStart,%20" +
	        						"twit_key%20as%20twitterKey,%20twit_secret%20as%20twitterSecret,%20twit_providername%20as%20twitterProvider%20"+
	        					"from%20apps%20" +
	        					"inner%20join%20facebookapps%20on%20%28fba_id=facebook%29%20"+
	        					"inner%20join%20twitterapps%20on%20%28twit_id=twitter%29%20"+
	        					"where%20apptype=%27android%27%20and%20bundle_id=%27"+pkg+"%27";

		final XmlMainInfoHandler xmlMain = new XmlMainInfoHandler();
		// A missing appID or a parse error shows the no-configuration dialog. "off" shows the
		// deactivated message with no title. Otherwise the stream list is requested next.
		XmlLoadTask xmlMainTask = new XmlLoadTask(queryStr, xmlMain, new XmlLoadHandler() {
			public void onXmlLoaded(DefaultHandler handler) {
				if (xmlMain.appID != null){
					String app_id = xmlMain.appID.toString();
					if (xmlMain.onoff.toString().equals("off")) {

						exitDialogWithMessage(R.string.appDeactivated, 0);

					} else {
						parseStreams(app_id);
					}
				} else {
					exitDialogWithMessage(R.string.noAppConfig, R.string.noAppConfigTitle);
				}
			}
			
			public void onNetworkError(DefaultHandler handler) {
				exitDialogWithMessage(R.string.noAppConfigServer, R.string.noNetworkTitle);
			}
			
			public void onParseError(DefaultHandler handler) {
				exitDialogWithMessage(R.string.noAppConfig, R.string.noAppConfigTitle);
			}
		});
		xmlMainTask.execute();
	}
	
	/**
	 * Second lookup, keyed by the app id from the first. It takes the first stream row and stores
	 * its URL in MediaService.curr_MP_Stream, choosing STREAM_HIGH only when that is non-empty and
	 * isNetworkQuality is true, then starts playback. A null appId does nothing.
	 */
	public void parseStreams(String appId) {

		if ( appId != null ) {
			String queryStr = "http://data.example/app/query.php?field=stream" +
					        		"&myusername=USERNAME" +
					        		"&mypassword=PASSWORD" +
					        		"&selqry=stream_name%20AS%20sName,%20main_image%20AS%20sImage,%20lowUrl,%20lowRead,%20highUrl,%20highRead,%20albumArt,%20preroll%20"+
					        		"from%20streams%20where%20app_id%20=%20"+ appId +"%20order%20by%20stream_id";
			final XmlStreamHandler xmlStream = new XmlStreamHandler(appId);
			XmlLoadTask xmlStreamTask = new XmlLoadTask(queryStr, xmlStream, new XmlLoadHandler() {
				public void onXmlLoaded(DefaultHandler handler) {
					String[] arrayCurStream = xmlStream.streams.get(0);
					if (arrayCurStream != null){
						if (arrayCurStream[STREAM_HIGH].length() > 0) {

							MediaService.curr_MP_Stream = isNetworkQuality() ? arrayCurStream[STREAM_HIGH] :arrayCurStream[STREAM_URL];

						} else {
							MediaService.curr_MP_Stream = arrayCurStream[STREAM_URL];
						}
						
						startMediaPlayerService();
						
					} else {
						exitDialogWithMessage(R.string.noAppConfig, R.string.noAppConfigTitle);
					}
				}
				
				public void onNetworkError(DefaultHandler handler) {
					exitDialogWithMessage(R.string.noAppConfigServer, R.string.noNetworkTitle);
				}
				
				public void onParseError(DefaultHandler handler) {
					exitDialogWithMessage(R.string.noAppConfig, R.string.noAppConfigTitle);
				}
			});
			xmlStreamTask.execute();
		}
	}


	/**
	 * displays an alert dialog before exiting the activity
	 * @param messageId message to display in dialog
	 * @param titleId title of the dialog, or 0 for none
	 */
	private void exitDialogWithMessage(int messageId, int titleId){
		// Only the first call shows a dialog; pressing OK dismisses it and finishes the activity.
		if (!willExitSoon) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
			.setMessage(messageId)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			if (titleId != 0) {
				alertBuilder.setTitle(titleId);
			}
			alertBuilder.show();
			willExitSoon = true;
		}
	}

    /**
     * True only when there is an active network, background data is allowed, and that network is
     * Wi-Fi and connected; any other network type yields false.
     */
    private boolean isNetworkQuality(){
    	boolean check = false;

		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netActiveInfo = conMgr.getActiveNetworkInfo();

		if(netActiveInfo != null){
			if( conMgr.getBackgroundDataSetting() ){
	        	if(netActiveInfo.getType() == ConnectivityManager.TYPE_WIFI){
	        		check = netActiveInfo.isConnected();
	    		}
			}
		}
		
		return check;
    }
    
}
