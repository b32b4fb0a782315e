package com.talvetix.template;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talvetix.view.PodcastServiceListener;
import com.talvetix.view.PodcastView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Map;

public class MediaService extends Service implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener,
		IMetadataListener
{
	static final String TAG = MediaService.class.getName();
	/**
	 * M3U is matched with endsWith against curr_MP_Stream, but PLS is matched with contains, so
	 * ".pls" anywhere in the URL selects the PLS parser.
	 */
	static final String M3U = "m3u";
	static final String PLS = ".pls";
	static final String BLANK = "";

	public static final int TYPE_STREAM = 1;
	public static final int TYPE_POD = 2;

	/**
	 * Chooses which listener gets callbacks; tasks given an Integer argument overwrite it before
	 * doing their work.
	 */
	public static int streamType;

	/**
	 * When true, the next onPrepared skips posting the notification once and then clears the flag.
	 */
	public static boolean isAlarm = false;
	/**
	 * Checked once when NewMPTask finishes: if set, playback starts at once, and it is then
	 * cleared so later player re-creations do not auto-play.
	 */
	public static boolean isCreate = false;
	/**
	 * Set by parsePls when a File2 entry exists; onCompletion then plays afterPrerollStream
	 * instead of reporting a lost stream.
	 */
	public static boolean isPreroll = false;

	/**
	 * When true, prepareAsync is skipped and a prepared player is not started; PodMPTask and
	 * PodResumeMPTask clear it before playing.
	 */
	public boolean isCancelled;

	public static volatile MediaPlayer mPlayer;
	volatile AudioManager mAudioManager;
	TelephonyManager mTelephonyManager;
	NotificationManager mNotificationManager;
	ConnectivityManager mConnectivityManager;

	/**
	 * True while a playlist is being fetched, and PlayMPTask skips parsing while it is set.
	 */
	boolean isProcessing;

	/**
	 * URL to play next; playlist parsing overwrites it with the resolved entry, or with blank if
	 * parsing fails.
	 */
	public static String curr_MP_Stream = "";
	public static String afterPrerollStream = "";
	/**
	 * Last non-blank title shown; while it is non-blank, onPrepared does not call showPlaying for
	 * streams, so a displayed title stays visible.
	 */
	String lastMetaData;
	Notification notification;
	WeakReference<MediaServiceListener> listener;
	WeakReference<PodcastServiceListener> podListener;

	private StreamProxy proxy;

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Bound to the thread that constructs the service, which is the main thread, so posted
	 * Runnables run there.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate()
	{
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state updates drive the pause and resume logic in mPhoneListener; onDestroy
		// unregisters with LISTEN_NONE.
		mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

	    // The app name is looked up by resource name at runtime.
	    String appName = getString(getResources().getIdentifier("appName","string", getPackageName()));

		int icon = getApplicationContext().getApplicationInfo().icon;
        CharSequence tickerText = getString(R.string.notifPlayerStart)+" "+appName;
        long when = System.currentTimeMillis();
        Intent mainActivityIntent = new Intent(this, Main.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, 0);

        notification = new Notification.Builder(getApplicationContext()).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
                .setContentTitle(appName).setContentText(getString(R.string.notifPlayerMsg)).setContentIntent(contentIntent).build();
        // The notification cannot be swiped away and is shown as ongoing; it is always posted and
        // cancelled under the id R.layout.main.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

		isProcessing = false;
		streamType = TYPE_STREAM;
		lastMetaData = BLANK;

		// This proxy only lasts until the first stream play, because PlayMPTask replaces it with a
		// fresh one each time.
		proxy = new StreamProxy(this);
		proxy.init();

		// Creates the player off the main thread; playback only begins here if isCreate was set
		// beforehand.
		new NewMPTask().execute();	
	}

	@Override
	public void onDestroy()
	{
		if(mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}

		if(proxy != null)
		{
			proxy.stop();
			proxy = null;
		}

		mAudioManager = null;

		// Stops call-state callbacks that would otherwise keep driving tasks on a destroyed
		// service.
		mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

		isAlarm = false;
		mNotificationManager.cancel(R.layout.main);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return mBinder;
	}

	/**
	 * In-process clients cast the IBinder from onBind to this class and call getService to reach
	 * the service's methods directly.
	 */
	public class LocalBinder extends Binder 
	{
		public MediaService getService() 
		{
			return MediaService.this;
		}
	}

	void resetMetaData()
	{
		lastMetaData = BLANK;
	}

	/**
	 * Runs once prepareAsync completes; any failure while starting is reported like a playback
	 * error.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		try
		{
			if(!isCancelled)
			{
				Log.e("onPrepared", "Entering onPrepared");
				mp.start();
				Log.e("onPrepared", "Started player");
				if(streamType == TYPE_STREAM && listener != null)
				{
					PodcastView.podcast_last_url = BLANK;
					// showPlaying is called only when no title has arrived yet, so a title from
					// metadataReceived is not overwritten.
					if(lastMetaData.equals(BLANK)) { listener.get().showPlaying(); }
				}
				if(streamType == TYPE_POD && podListener != null) {podListener.get().showPlaying();}
				if(!isAlarm)
				{
					mNotificationManager.notify(R.layout.main, notification);
				}
				// Cleared after every start, so one alarm start suppresses exactly one
				// notification.
				isAlarm = false;
			}
		}catch (Exception e) {
			if(streamType == TYPE_STREAM && listener != null) {listener.get().showError();}
			if(streamType == TYPE_POD && podListener != null) {podListener.get().showError();}
			mNotificationManager.cancel(R.layout.main);
			// reset returns the player to the Idle state so a later PlayMPTask can call
			// setDataSource again.
			if(mp != null) {mp.reset();}
			if (e != null) { Log.e("onPrepared", "mPlayer: " + e.getMessage()); }
		}
	}

	public void removeMediaServiceListener()
	{
		listener = null;
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		Log.e(TAG, "onError"+what+" + "+extra);

		if(streamType == TYPE_STREAM && listener != null) {listener.get().showError();}
		if(streamType == TYPE_POD && podListener != null) {podListener.get().showError();}
		if(mp != null) {mp.reset();}
		Log.e("onError", "unknown");

		return true;
	}

	/**
	 * For a live stream, reaching the end means the feed stopped, unless a preroll entry just
	 * finished playing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		Log.e(TAG, "onCompletion");

		if(streamType == TYPE_STREAM && listener != null)
		{
			if(isPreroll)
			{
				// Example: a .pls with File1=A and File2=B plays A first; here curr_MP_Stream
				// becomes B and PlayMPTask runs without an argument, keeping streamType; because
				// isPreroll is now false, the end of B reports no connection.
				curr_MP_Stream = afterPrerollStream;
				isPreroll = false;
				new PlayMPTask().execute();
			}
			else {listener.get().showNoConnection();}
		}
		if(streamType == TYPE_POD && podListener != null) {podListener.get().showStopped();}
		if(mp != null) {mp.reset();}
	}

	public void setMediaServiceListener(WeakReference<MediaServiceListener> mListener)
	{
		listener = mListener;
	}
	
	public void setPodcastServiceListener(WeakReference<PodcastServiceListener> mListener)
	{
		podListener = mListener;
	}

	private final PhoneStateListener mPhoneListener = new PhoneStateListener() 
	{	
		// Set only when a call interrupted playback, so returning to idle after a call that found
		// nothing playing restarts nothing.
		boolean isNeedPlayer;
		// Music volume saved when the call began, which VolUpTask ramps back up to.
		private int currVolume;

		@Override
        public void onCallStateChanged(int state, String incomingNumber) {
	        switch (state) 
	        {
	            case TelephonyManager.CALL_STATE_IDLE:
	            	if(mPlayer != null && isNeedPlayer)
	            	{
	            		// A stream was fully stopped, so it is restarted through PlayMPTask; a
	            		// podcast was only paused, so it resumes at its position.
	            		if(streamType == TYPE_STREAM) {new PlayMPTask().execute(TYPE_STREAM);}
	            		else if(streamType == TYPE_POD) {new PodResumeMPTask().execute();}
	            		new VolUpTask().execute();
	            	}
	            break;
	            case TelephonyManager.CALL_STATE_OFFHOOK:
	            // Ringing and an active call are handled the same way, by falling through.
	            case TelephonyManager.CALL_STATE_RINGING:
	            	if(mPlayer != null && mPlayer.isPlaying())
	            	{
	            		if(streamType == TYPE_STREAM) {new StopMPTask().execute(TYPE_STREAM);}
	            		else if(streamType == TYPE_POD) {new PodPauseMPTask().execute();}

	            		currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	            		// Mutes music right away, and VolUpTask later restores the saved level.
	            		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

	            		isNeedPlayer = true;
	            	}
	            break;
	            default:
	                Log.e("Phone", "Unknown phone state=" + state);
	            break;
	        }
        }

		// Raises music volume one step every 200 ms, currVolume times, posting each step to the
		// main thread; for example, a saved volume of 5 gives five raises over about one second.
		class VolUpTask extends AsyncTask<Void, Void, Void>
		{
			@Override
			protected Void doInBackground(Void... arg0) 
			{
				try
				{
					for(int i = 0; i < currVolume; i++)
					{
						Thread.sleep(200);
						mHandler.post(new Runnable() 
						{			
							@Override
							public void run() 
							{
								mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
							}
						});
					}
				} catch (InterruptedException e) {}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) 
			{
				// Sets the final volume to the saved level whatever number of raise steps took
				// effect, then re-arms the idle handling.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				isNeedPlayer = false;
			}	
		}
    };

    /**
     * Listener and notification updates run in onPreExecute on the main thread; the player is
     * stopped in the background.
     */
    public class StopMPTask extends AsyncTask<Integer, Void, Void>
    {
		@Override
    	protected void onPreExecute()
		{
			if(listener != null) {listener.get().showStopped();}
			if(podListener != null) {podListener.get().showStopped();}
			mNotificationManager.cancel(R.layout.main);
		}
    	
		@Override
		protected Void doInBackground(Integer... stream) 
		{
			try 
        	{
				if(stream != null && stream.length > 0 && stream[0] != null) {streamType = stream[0];}
				if (mPlayer.isPlaying()) 
				{
					mPlayer.stop();
					// The proxy is stopped and the title is cleared only when something was
					// playing, so the next onPrepared shows the playing state again.
					if(proxy != null) {proxy.stop();} // Stop proxy
					lastMetaData = BLANK;
				}
        	} catch (Exception e) {if (e != null) { Log.e("StopMPTask", "Error " + e.getMessage()); } }
    		
			return null;
		}
    }
    
    /**
     * pause keeps the playback position, so PodResumeMPTask can continue with start.
     */
    public class PodPauseMPTask extends AsyncTask<Void, Void, Void>
    {
		@Override
    	protected void onPreExecute()
		{
			if(podListener != null) {podListener.get().showStopped();}
			if(listener != null) {listener.get().showStopped();}
			mNotificationManager.cancel(R.layout.main);
		}
    	
		@Override
		protected Void doInBackground(Void... url) 
		{
			try 
        	{
				if (mPlayer.isPlaying()) 
				{
					mPlayer.pause();
				}
        	} catch (Exception e) {if (e != null) { Log.e("PodPauseMPTask", "Error " + e.getMessage()); } }
    		
			return null;
		}
    }


    public class PodResumeMPTask extends AsyncTask<Void, Void, Void>
    {
		boolean failed;
		boolean hasConn;

		@Override
    	protected void onPreExecute()
		{
			failed = false;
			hasConn = false;

			NetworkInfo[] allNetworkInfo = mConnectivityManager.getAllNetworkInfo();
			// hasConn becomes true as soon as any network reports available, and later entries
			// cannot reset it.
			for (NetworkInfo netInfo : allNetworkInfo) {if (!hasConn) {hasConn = netInfo.isAvailable();}}

			if (!hasConn && podListener != null)
			{
  				podListener.get().showNoConnection();
  				mNotificationManager.cancel(R.layout.main);
  				failed = true;
  			}
			
			// Resuming while the service is in stream mode needs a full podcast play, so the
			// cancel flag is cleared and buffering is shown.
			if(streamType == TYPE_STREAM)
			{
				isCancelled = false;
				if(podListener != null) {podListener.get().showBuffering();}
			}
		}
    	
		@Override
		protected Void doInBackground(Void... url) 
		{
			try 
        	{
				if(streamType == TYPE_POD) 
				{
					mPlayer.start();
				}
				else {new PlayMPTask().execute(TYPE_POD);}
        		failed = false;
	    	} catch (Exception e) { if (e != null) { Log.e("PodResumeMPTask", "Error " + e.getMessage()); } failed = true;}
    		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
  			// Precedence of outcomes: no connection first, then failure; only a clean, uncancelled
  			// resume shows playing and posts the notification.
  			if (!hasConn && podListener != null)
  			{
  				podListener.get().showNoConnection();
  			} 
  			else if (failed && podListener != null) {podListener.get().showError();}
			else if(!isCancelled)
			{
  				if(podListener != null) {podListener.get().showPlaying();}
  				mNotificationManager.notify(R.layout.main, notification);
			}

		}
    }

    /**
     * Stops whatever is playing, then starts podcast playback of curr_MP_Stream once back on the
     * main thread.
     */
    public class PodMPTask extends AsyncTask<Void, Void, Void>
    {
		@Override
    	protected void onPreExecute()
		{
			if(podListener != null)
			{
				podListener.get().showStopped();
			}
			if(listener != null) {listener.get().showStopped();}
			mNotificationManager.cancel(R.layout.main);
		}
    	
		@Override
		protected Void doInBackground(Void... url) 
		{
			try 
        	{
				if (mPlayer.isPlaying()) 
				{
					mPlayer.stop();
				}
        	} catch (Exception e) { if (e != null) { Log.e("PodMPTask", "Error " + e.getMessage()); } }
    		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			isCancelled = false;
			if(podListener != null) {podListener.get().showBuffering();}
			new PlayMPTask().execute(TYPE_POD);
		}
    }

  public class NewMPTask extends AsyncTask<Void, Void, Void>
    {
    	boolean failed = false;
    	
    	@Override
    	protected Void doInBackground(Void... unused) 
    	{
    		try
    		{
    			// Any old player is released before it is replaced, freeing its native resources.
    			if(mPlayer != null)
    			{
    				mPlayer.release();
    				mPlayer = null;
    			}
    			
    			mPlayer = new MediaPlayer();
    	    	mPlayer.setOnErrorListener(MediaService.this);
    	    	mPlayer.setOnCompletionListener(MediaService.this); 
    	    	mPlayer.setOnPreparedListener(MediaService.this); 
    	    	mPlayer.setOnSeekCompleteListener(MediaService.this);
    	    	// PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off.
    	    	mPlayer.setWakeMode(MediaService.this, PowerManager.PARTIAL_WAKE_LOCK);

    	    	failed = false;
    		} catch (Exception e) { if (e != null) { Log.e("NewMPTask", "mPlayer: " + e.getMessage()); } failed = true;}
    		
    		return null;
    	}
    	
        @Override
        protected void onPostExecute(Void result) 
        {
        	if(isCreate)
        	{
        		if(listener != null) {listener.get().showBuffering();}	
            	new PlayMPTask().execute();
        	}
        	
        	isCreate = false;
        	
        	// A failed creation leaves mPlayer null, and PlayMPTask then builds a new player
        	// itself.
        	if(failed)
        	{
    			if(listener != null) {listener.get().showStopped();}
        	}
        }
    }

    /**
     * Takes an optional Integer that replaces streamType; with no argument the current type is
     * kept.
     */
    @SuppressWarnings({ "deprecation", "rawtypes" })
    public class PlayMPTask extends AsyncTask<Integer, Void, Void>
    {
    	boolean failed;
    	boolean hasConn;
    	
		@Override
    	protected void onPreExecute()
		{
			failed = false;
			hasConn = false;

			NetworkInfo[] allNetworkInfo = mConnectivityManager.getAllNetworkInfo();
			for (NetworkInfo netInfo : allNetworkInfo) {if (!hasConn) {hasConn = netInfo.isAvailable();}}
			
			// With no network at all, the task fails here and the background step does no work.
			if (!hasConn && streamType == TYPE_STREAM && listener != null)
  			{
  				listener.get().showNoConnection();
  				mNotificationManager.cancel(R.layout.main);
  				failed = true;
  			}
			else if (!hasConn && streamType == TYPE_POD && podListener != null)
  			{
  				podListener.get().showNoConnection();
  				mNotificationManager.cancel(R.layout.main);
  				failed = true;
  			}
		}
    	
        @Override
		protected Void doInBackground(Integer... stream) 
        {
        	synchronized(this)
        	{
	            if(stream != null && stream.length > 0 && stream[0] != null) {streamType = stream[0];}
	            
	            if(!failed)
	            {
	            	// Resolves a playlist URL into the direct entry it lists, writing the result
	            	// back into curr_MP_Stream.
	            	if(curr_MP_Stream.contains(PLS))
	        		{
	        			if(!isProcessing)
	            		{
	        				parsePls();
	            		}
	        		}
	        		else if(curr_MP_Stream.endsWith(M3U))
	        		{
	        			if(!isProcessing)
	            		{
	        				parseM3U();
	            		}
	        		}
	            	
					if(!isCancelled) 
					{
						try
						{
							// reset puts an existing player back into Idle so setDataSource is
							// accepted; a missing player is built with the same listeners as in
							// NewMPTask.
							if(mPlayer != null) {mPlayer.reset();}
							else
					    	{
					    		mPlayer = new MediaPlayer();
					    		mPlayer.setOnErrorListener(MediaService.this);
					    		mPlayer.setOnCompletionListener(MediaService.this); 
					    		mPlayer.setOnPreparedListener(MediaService.this); 
					    		mPlayer.setOnSeekCompleteListener(MediaService.this);
					    		mPlayer.setWakeMode(MediaService.this, PowerManager.PARTIAL_WAKE_LOCK);
					    	}
					    	
							if(streamType == TYPE_POD) 
							{
								mPlayer.setDataSource(curr_MP_Stream);
								mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							}
							else
							{
     							// Each stream play stops the previous proxy and starts a fresh
     							// one.
     							if(proxy != null)
				    			{
				    				proxy.stop();
				    				proxy = null;
				    			}
				    	    	proxy = new StreamProxy(MediaService.this);
				    	    	proxy.init();
				    			proxy.start();
				    			
				    			if(!isCancelled)
				    			{
				    				mPlayer.setDataSource(String.format("http://127.0.0.1:%d/%s", proxy.getPort(), curr_MP_Stream));
				    			    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				    			}
							}
						    // prepareAsync returns at once, and the result arrives later through
						    // onPrepared or onError.
						    if(!isCancelled) {mPlayer.prepareAsync();}
						    failed = false;
						    Log.i("PlayMPTask", "Asynch player");
				    	} catch (Exception e) 
				    	{ 
				    		try 
				    		{
				    			// The player is reset after a failure so the next attempt starts
				    			// from Idle.
				    			if(mPlayer != null) {mPlayer.reset();}
				    			
				    		} catch (Exception e1) {if (e != null) { Log.e("Play...Exception", "What?" + e1.getMessage()); }}
				    		
				    		if (e != null) { Log.e("PlayMPTask", "Unable to play mPlayer: " + e.getMessage());}
				    		failed = true;
				    	}
					}
	        
	            }
	          
	            return null;
        	}
		}
        
        @Override
		protected void onPostExecute(Void result) 
		{
    		// Listener reports are split by stream type; a missing connection takes precedence
    		// over a general failure.
    		if (!hasConn && streamType == TYPE_STREAM && listener != null)
    		{
      			listener.get().showNoConnection();
      		} 
    		else if (failed && streamType == TYPE_STREAM && listener != null) {listener.get().showError();}
    		if (!hasConn && streamType == TYPE_POD && podListener != null)
      		{
        		podListener.get().showNoConnection();
      		} 
    		else if (failed && streamType == TYPE_POD && podListener != null) {podListener.get().showError();}
		}
    }
    	
        /**
         * Reads the whole response one byte per char, drops comment text, and trims what remains
         * into curr_MP_Stream.
         */
        private void parseM3U()
        {
        	isProcessing = true;
        	StringBuffer buffer = new StringBuffer(); 
        	InputStream inpStream = null;
    		
    		try
    		{
    			URL urlStream = new URL(curr_MP_Stream);
    			URLConnection conn = urlStream.openConnection();        
    			conn.connect();

    			inpStream = conn.getInputStream();   
    			char ch;
    			int i;
    			
    			boolean skip = false;

        		buffer.delete(0, buffer.length());
    			i = inpStream.read();

    			// Keep everything except comment lines starting with '#'
    			while(i != -1)
    			{
    				ch =(char)i;  
    				
    				if((char)i == '#') {skip = true;}
        			if(!skip) {buffer.append(ch);}
        			if((char)i == '\n') {skip = false;}
    				
    				i = inpStream.read();
    			}
    			inpStream.close();
    		} catch(Exception e) {Log.e("getURl_Error","M3U"+e.getMessage());}
    		finally { try { if(inpStream != null) {inpStream.close();} } catch(Exception e) {} }
    		
    		// An empty body or a failed fetch leaves curr_MP_Stream blank.
    		if(buffer != null && buffer.length() > 0) 
    		{
    			curr_MP_Stream =  buffer.toString().trim();
    		}
    		else{curr_MP_Stream = BLANK;}
    		
    		isProcessing = false;
        }
        
        /**
         * Takes the File1 entry as the URL to play and stores File2, if present, as the stream to
         * play after it.
         */
        private void parsePls()
        {
        	isProcessing = true;
        	
        	String temp = BLANK;
        	InputStream inpStream = null;
        	
        	try
    		{
    			URL urlStream = new URL(curr_MP_Stream);
    			URLConnection conn = urlStream.openConnection();        
    			conn.connect();

    			inpStream = conn.getInputStream();   
    			char ch;
    			int i;
    			
    			StringBuffer buffer = new StringBuffer(); 

    			i = inpStream.read();

    			while(i != -1)
    			{
    				ch =(char)i;    				
        			buffer.append(ch);
    				i = inpStream.read();
    			}
    			
    			inpStream.close();
    			
    			String bufferStr = buffer.toString();
    			
    			// trim also strips a trailing '\r' from CRLF files; a file without "File1=" makes
    			// index [1] throw, and the catch leaves curr_MP_Stream blank.
    			temp = bufferStr.split("File1=")[1].toString().split("\n")[0].trim();
    			
    			// A second entry is played after the first one completes
    			if (bufferStr.contains("File2="))
    			{
    				afterPrerollStream = bufferStr.split("File2=")[1].toString().split("\n")[0].trim();
    				if(afterPrerollStream != null && afterPrerollStream.length() > 0) {isPreroll = true;}
    			}
    			
    		} catch(Exception e) {Log.e("ParsePlsTask","PLS"+e.getMessage());}
    		finally { try { if(inpStream != null) {inpStream.close();} } catch(Exception e) {} }
        	
        	if(temp != null && temp.length() > 0)
    		{
    			curr_MP_Stream = temp;
    		}
    		else{curr_MP_Stream = BLANK;}
    		
    		isProcessing = false;
        }
    
	/**
	 * percent is a fraction of the duration and is not clamped; for example, 0.25 of 200000 ms
	 * seeks to 50000 ms.
	 */
	public void seekTo(float percent)
	{
		Log.i("SeekTo", percent+BLANK);
		
		if(mPlayer != null){
			try{
				mPlayer.seekTo((int)(mPlayer.getDuration()*percent));	
			} catch (Exception e) {if(e != null) {Log.e("Mplayer","E:"+e.getMessage());}}
		}
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) 
	{
		if(podListener != null) {podListener.get().seekDone();}
	}
	
	/**
	 * May be called off the main thread, so the work is posted to mHandler before it touches the
	 * listener.
	 */
	@Override
	public void metadataReceived(final String title, Map<String, String> unUsed) 
	{							
		mHandler.post(new Runnable() 
    	{
	    	@Override
	    	public void run() 
	    	{
	    		try
            	{
	    			String[] items;
	    			String temp;
					// A "~"-separated title is joined with " - "; for example, "Artist~Song"
					// becomes "Artist - Song".
					items = title.split("~");
					if(items != null && items[0] != null && items.length > 1)
					{
						if(items[1] != null) {temp = items[0]+" - "+items[1];}
						else {temp = items[0];}
					}
					else {temp = title;}
					// Titles containing any of these marker texts are blanked and not shown.
					if (temp.contains("BREAK -") || temp.contains("TARGETED -") || temp.contains("ENDBREAK -")
							|| temp.contains("DALVONIA -") || temp.contains("NORMAL -")) {temp = BLANK;}
					else {temp = URLDecoder.decode(temp, "UTF-8");}
	        			
	        		// A blank title keeps the previous lastMetaData and only refreshes the playing
	        		// state if the player is running.
	        		if(temp.equals(BLANK) || listener == null || listener.get() == null)
	        		{ 
	        			if(mPlayer != null && mPlayer.isPlaying() && listener != null && listener.get() != null)
	        			{
	        				listener.get().showPlaying();
	        			}
	        		}
	        		else
	        		{
	        			lastMetaData = temp;
	        			listener.get().metadataReceived(lastMetaData);
	        		}
            	}catch (Exception e) 
        		{ 	
        			Log.e(TAG, "metadataReceived"+e.getMessage()); 
        			// A malformed escape makes decode throw, which clears the stored title.
        			lastMetaData = BLANK;
        		}
	    	}
    	});
	}
}
