package com.talvetix.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ViewFlipper;
import com.facebook.android.Facebook;
import com.google.ads.AdRequest;
import com.talvetix.generic.GenericTask;
import com.talvetix.generic.GenericXmlHandler;
import com.talvetix.loader.XmlLoadHandler;
import com.talvetix.loader.XmlLoadTask;
import com.talvetix.triton.TritonClient;
import com.talvetix.view.ArrowScrollView;
import com.talvetix.view.NowPlayingView;
import com.talvetix.view.ScrollViewListener;
import com.talvetix.view.ScrollingPanels;
import com.localytics.android.LocalyticsSession;
import com.dalvonia.android.sdk.AdClient;
import com.vervewireless.advert.AdListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import org.xml.sax.helpers.DefaultHandler;

public class Main
	extends
		Activity
	implements
		Facebook.DialogListener,
		ScrollViewListener,
		View.OnClickListener,
		Runnable,
		MediaServiceListener,
		GenericTask.Updater,
        AdListener {
	// Activity result codes
	public static int REQUEST_FACEBOOK = 772012;
	private static int REQUEST_ALARM = 737;
	private static int REQUEST_GO_HOME = 747;
	private static int REQUEST_KEEP_SELECTION = 757;
	
	static int preRollType;
	static int lastPosition = -1;
	static boolean hasPreRollRun = false;
	static long lastPlayTime = 0;
	static long preRollWaitTime = 0;
	
	boolean hasVerveAds = false;
	ArrayList<String> localyticsTagFormats = null;
	ConnectivityManager mConnectivityManager = null;
	
	static final String TAG = Main.class.getName();
	static boolean init = false;
	
	private boolean mShowMainInPanels = false;
	boolean loadDefaultStream = true;
	boolean willExitSoon = false;
	public boolean showArt = false;
	
	int DEFAULT_STREAM = 0;
	
	// Localytics session
	private LocalyticsSession localyticsSession;
	String localyticsKey = "";
	
	
	// Animations
	Animation	animSlideDown;
	Animation	animSlideUp;
	Animation	animSlideRight;
	Animation	animSlideLeft;
	Animation	animFadeOut;
	Animation	animFadeIn;	
	
	// DalvoNia ad client
	AdClient	targetAdClient;	
	boolean		hasTargetAdPlayed;
	long		targetAdLastPlayed;
	int			targetAdType;
	long		targetAdWaitTime;
	
	// Other ads and services
	private com.google.ads.AdView mAdMobView;
	private TritonClient mTritonClient;
	Facebook facebook;
	String link247;
	
	// Widgets
	Dialog			dialog;
	ImageButton		butCurrPlayStop;
	ImageButton		butStream;
	ScrollingPanels	scrollPanelsView;
	ImageView		backgroundImage;
	NowPlayingView nowPlayingView;
	
	volatile int curr_backg = 0;
	final Handler mHandler = new Handler();
	
	
	// Multi-app
	String	appID;

	// DataInteractors
	GenericXmlHandler mPreRollHandler;
	XmlStreamHandler	xmlStream;
	XmlPanelHandler		xmlPanelHandler;
	
	// Streams
	String[] arrayCurStream = null;
	
	// Pre-roll
	String[] preRollArr;
	
	// Panels
	String		linkPanels;
	
	// Reloads the top banner every 30 seconds
	private final Runnable mTopAds = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(this);
			loadTopBanner();
			mHandler.postDelayed(this, 30000L);
		}
	};
	
	// Advances the panels every 10 seconds
	private final Runnable mRotatePanels = new Runnable() {
		@Override
		public void run() {
			if (scrollPanelsView == null)
				setupRotatingPanels();
			scrollPanelsView.nextPanel();
			mHandler.postDelayed(this, 10000L);
		}
	};
	
	// Reloads the AdMob banner every 30 seconds
	private final Runnable mAdMobLoad = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(this);
			mAdMobView.loadAd(new AdRequest());
			mHandler.postDelayed(this, 30000L);
		}
	};
	
	
	/**
	 * Configure / reconfigure panels with animations
	 * 
	 */
	private void setupRotatingPanels() {
		if (linkPanels == null || linkPanels.equals(""))
			linkPanels = "http://config.example/app/query.php?field=panel&myusername=USERNAME&mypassword=PASSWORD&selqry=image_link%20as%20pImage,%20url_link%20as%20url,%20redirect%20from%20panels%20where%20app_id%20=%20" + appID + "%20order%20by%20panel_id";
		
		backgroundImage = ((ImageView) findViewById(R.id.sp_gallery_bck));
		curr_backg = 0;
        
		scrollPanelsView = (ScrollingPanels) findViewById(R.id.scroll_panels);
        scrollPanelsView.setMainRef(new WeakReference<Main>(this));
        
        if (nowPlayingView == null) {
        	nowPlayingView = (NowPlayingView) findViewById(R.id.nowplayview);
        	nowPlayingView.setMainRef(new WeakReference<Main>(this));
        }
        
        nowPlayingView.setScrollingPanelsRef(scrollPanelsView);
	    
        xmlPanelHandler = new XmlPanelHandler(this);
	    
	    XmlLoadTask mPanelLoadTask = new XmlLoadTask(linkPanels, xmlPanelHandler, new XmlLoadHandler() {
			@Override
			public void onXmlLoaded(DefaultHandler dh) {
				if (mShowMainInPanels) {
					Resources res = getResources();
					int mainImageId = res.getIdentifier("main_1", "drawable", getPackageName());
					if (mainImageId != 0) {
						xmlPanelHandler.images.add(0, res.getDrawable(mainImageId));
						xmlPanelHandler.links.add(0, "");
					}
				}
				
				scrollPanelsView.UpdateImages(xmlPanelHandler.images);
				findViewById(R.id.layoutMain).invalidate();
			}

			@Override
			public void onNetworkError(DefaultHandler dh) {
				Log.e(TAG, "Network error loading panels. No panels will be shown.");
			}

			@Override
			public void onParseError(DefaultHandler dh) {
				exitDialogWithMessage(R.string.noAppConfig, R.string.noAppConfigTitle);
			}
	    });
	    
	    mPanelLoadTask.execute();
	}
	
	
	/**
	 * Begin parsing the list of streams
	 */
	public void parseStreams() {
		if (appID != null) {
			String streamDlLink = "http://config.example/app/query.php?field=stream&myusername=USERNAME&mypassword=PASSWORD&selqry=stream_name%20AS%20sName,%20main_image%20AS%20sImage,%20lowUrl,%20lowRead,%20highUrl,%20highRead,%20albumArt,%20preroll,%20preroll_setting%20from%20streams%20where%20app_id%20=%20" + appID + "%20order%20by%20stream_id";
			xmlStream = new XmlStreamHandler(appID);
    		
    		XmlLoadTask mStreamLoadTask = new XmlLoadTask(streamDlLink, xmlStream, new XmlLoadHandler() {

				@Override
				public void onXmlLoaded(DefaultHandler dh) {
					// Make sure the list of streams isn't shorter than
					// the last played stream index
					if (lastPosition >= xmlStream.streams.size()) {
						lastPosition = 0;
					}
					
					if (lastPosition == -1)
						arrayCurStream = xmlStream.streams.get(DEFAULT_STREAM);
					else
						arrayCurStream = xmlStream.streams.get(lastPosition);
					
					if ("1".equals(arrayCurStream[7])) {
						showArt = true;
					} else {
						showArt = false;
					}
					
					if (xmlStream.streams.size() > 1) {
						butStream.setVisibility(View.VISIBLE);

						Spinner spinner = (Spinner) findViewById(R.id.streamSpinner);
						ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(Main.this, android.R.layout.simple_spinner_item);

						for (int i = 0; i < xmlStream.streams.size(); i++) {
							adapter.add(xmlStream.streams.get(i)[0]);
						}
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						spinner.setOnItemSelectedListener(new SpinItemSelectedListener());
						
						if (lastPosition != -1) {
							butCurrPlayStop.setTag(Integer.valueOf(lastPosition));
							init = true;
							spinner.setSelection(lastPosition);
						}
					} else
						butStream.setVisibility(View.INVISIBLE);
					
	        		if (loadDefaultStream) {
	    	    		loadStreams(DEFAULT_STREAM);
	    	    		loadDefaultStream = false;
	        		}
					
					continueWhenReady();
				}

				@Override
				public void onNetworkError(DefaultHandler dh) {
					exitDialogWithMessage(R.string.noAppConfigServer, R.string.noNetworkTitle);
				}

				@Override
				public void onParseError(DefaultHandler dh) {
					exitDialogWithMessage(R.string.noAppConfig, R.string.noAppConfigTitle);
				}
    			
    		});
    		mStreamLoadTask.execute();
		}
		
	}
	
	/**
	 * Call from all contexts to initiate loading a new stream.
	 * 
	 * @param position
	 */
	public void loadStreams(int position) {
		if (lastPosition != position) {
			initiateStream(position);
			if (arrayCurStream != null) {
				if (arrayCurStream[5].length() > 0)
					MediaService.curr_MP_Stream = (isNetworkQuality()) ? arrayCurStream[5] : arrayCurStream[1];
				else
					MediaService.curr_MP_Stream = arrayCurStream[1];
				
				initiateNewPreRoll(position);
				MediaService.isCreate = false;
				startService(new Intent(getApplicationContext(), MediaService.class));
			}
		}
	}
	
	public void refreshPanels() {
		setupRotatingPanels();
	}
	
	/**
	 * Make necessary changes to the rest of the app for a newly selected stream.
	 * 
	 * @param position
	 */
	public void initiateStream(int position) {
		if (scrollPanelsView != null)
			scrollPanelsView.firstPanel();
		if (xmlStream.streams.size() > 0) {
			lastPosition = position;
			arrayCurStream = xmlStream.streams.get(position);
			
			butCurrPlayStop.setTag(Integer.valueOf(position));
			MediaService.curr_MP_Stream = "";
			
			if (xmlStream.streams.get(position)[7].equals("1")) {
				showArt =  true;
			} else {
				showArt = false;
			}
			
			MediaService.isPreroll = false;
			
			
		}
	}
	public boolean isPreRollReady() {
		boolean isready = false;
		
		switch (preRollType) {
			case -1:
				if (!hasPreRollRun) {
					isready = true;
				}
				break;
			case 1:
				if ((System.currentTimeMillis() - lastPlayTime) >= preRollWaitTime) {
					lastPlayTime = System.currentTimeMillis();
					isready = true;
				}
				break;
			case 0:
			default:
				isready = true;
		}
		
		return isready;
	}
	
	
	
	private boolean isDalvoNiaReady() {
		boolean isready = false;
		
		switch (targetAdType) {
			case -1:
				if (!hasTargetAdPlayed) {
					isready = true;
				}
				break;
			case 1:
				if ((System.currentTimeMillis() - targetAdLastPlayed) >= targetAdWaitTime) {
					targetAdLastPlayed = System.currentTimeMillis();
					isready = true;
				}
				break;
			case 0:
			default:
				isready = true;
		}
		
		return isready;
	}
	
	public void initiateNewPreRoll(int position) {
		String[] s = xmlStream.streams.get(position);
		if (s[8] == null || s[8].equals("")) {
			preRollArr = new String[0];
			
			if (!loadDefaultStream)
				togglePlay();
			
		} else {
			mPreRollHandler = new GenericXmlHandler(xmlStream.streams.get(position)[8], "item");
    		mPreRollHandler.addTag("link");
    		GenericTask preRollTask = new GenericTask(this, mPreRollHandler);
    		preRollTask.execute();
    		
    		// Parse pre-roll frequency data
    		preRollType = -1;
    		preRollWaitTime = 0;
    		
    		if (s[9] != null && s[9].length() > 0) {
    			try {
	    			preRollType = Integer.parseInt(s[9]);
	    			if (preRollType > 0) {
	    				preRollWaitTime = preRollType * 60L * 1000;
	    				preRollType = 1;
	    			}
    			} catch (Exception e) { Log.e("Main", "NumberFormatException in stream preroll setting: " + s[9]); }
    		}
		}
	}
	
	/**
	 * Prepare the array of pre-rolls from a newly returned list for the pre-roll player
	 */
	public void fillPreRollArray() {
		preRollArr = new String[mPreRollHandler.items.size()];
        for (int i = 0; i < mPreRollHandler.items.size(); i++) {
        	preRollArr[i] = mPreRollHandler.items.get(i).get("link").toString();
        }
	}
	
	@Override
	public void onScrollChanged(ArrowScrollView scrollView, int x, int y, int oldx, int oldy) {
		if (scrollView.getChildAt(0).getWidth() <= scrollView.getWidth())
			return;
		
		if (x == 0) {
			findViewById(R.id.navArrowLeft).setVisibility(View.INVISIBLE);
			findViewById(R.id.navArrowRight).setVisibility(View.VISIBLE);
		} else if (x == scrollView.getChildAt(0).getWidth() - scrollView.getWidth()) {
			findViewById(R.id.navArrowLeft).setVisibility(View.VISIBLE);
			findViewById(R.id.navArrowRight).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.navArrowLeft).setVisibility(View.VISIBLE);
			findViewById(R.id.navArrowRight).setVisibility(View.VISIBLE);
		}
	}
	
	
	public void panelsDone() {
		if (scrollPanelsView.getPanelCount() > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (arrayCurStream != null && !arrayCurStream[6].equals("load")) {
						Resources res2 = getResources();
						int resId = res2.getIdentifier(arrayCurStream[6].replace(".png", ""), "drawable", getPackageName());
						backgroundImage.setImageResource(resId);						
					} else
						if (xmlStream != null && xmlStream.images != null) {
						int index = (Integer) butCurrPlayStop.getTag();
						if (xmlStream.images.size() > index )
							backgroundImage.setImageDrawable(xmlStream.images.get((Integer) butCurrPlayStop.getTag()));
					}
				}
			});			
		}
	}
	
	public void openPanel(int position) {
		try {
			String temp = xmlPanelHandler.links.get(position);
			if (temp != null && !temp.equals("")) {
				temp = temp.trim();
				
				
				// If user has disabled the main panel, correct the event name
				int logPosition = (mShowMainInPanels) ? position : position + 1;
				
				sendToLocalytics("PANEL_" + logPosition);
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse(temp)));
			}
		} catch (Exception e) { }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (MediaService.mPlayer != null && MediaService.mPlayer.isPlaying())
			restoreState();
	}
	
	@Override
	protected void onPause() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		
		mHandler.removeCallbacks(mRotatePanels);
		
		if (hasVerveAds)
			mHandler.removeCallbacks(mVerveAds);
		
		
		// Stop AdMob callbacks if we're doing that
		if (mAdMobView != null)
			mHandler.removeCallbacks(mAdMobLoad);
		

		// If nothing is playing, stop the service and close the Localytics session.
		if (MediaService.mPlayer == null || !MediaService.mPlayer.isPlaying()) {
			stopService(new Intent(Main.this, MediaService.class));
			if (localyticsSession != null)
				localyticsSession.close();
		}
		
		// Save temp values so we can return if service is still running
		// Unbind
		saveState();
		
		doUnbindService();
		
		// Dump whatever's left in the queue
		if (localyticsSession != null)
			localyticsSession.upload();
		
		// Pause dalvonia
		if (targetAdClient != null)
			targetAdClient.leaveActivity();
		
		
		// Stop top banner refresher
		if (link247 != null && link247.length() > 0)
			mHandler.removeCallbacks(mTopAds);		
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (!willExitSoon) {
			
			// Start up Verve after a short delay
			if (hasVerveAds)
				mHandler.postDelayed(mVerveAds, 1000);
						
			// Begin AdMob refresh cycle, if applicable
			if (mAdMobView != null)
				mHandler.postDelayed(mAdMobLoad, 30000);
			
			mHandler.postDelayed(mRotatePanels, 5000);
			
			// Reopen the Localytics session, if any, and upload
			if (localyticsSession != null) {
				localyticsSession.open(localyticsTagFormats);
				localyticsSession.upload();
			}

			// Rebuild the navigation buttons
			makeNavButtons();
			
			
			// Start the control button
			if ((MediaService.mPlayer == null || !MediaService.mPlayer.isPlaying()) && !MediaService.isCreate) {
				showStopped();
			} 
			
			doBindService();
			
			
			if (MediaService.mPlayer != null && MediaService.mPlayer.isPlaying()) {
				restoreState();
				showPlaying();
			}
			
			// Begin parsing for streams if needed
			if (xmlStream == null || xmlStream.streams == null || xmlStream.streams.size() == 0)
				parseStreams();
				
			
			// Resume DalvoNia
			if (targetAdClient != null)
				targetAdClient.enterActivity(this, mListener);
			
			
			// (Re)load top banner, if applicable
			if (link247 != null && link247.length() > 0) {
				mHandler.removeCallbacks(mTopAds);
				loadTopBanner();
				mHandler.postDelayed(mTopAds, 30000);
			}
		}
		
		super.onResume();
	}
	
	
	
	@Override
	protected void onDestroy() {
		if (mTritonClient != null) {
			mTritonClient.endSession();
			mTritonClient = null;
		}
		
		if (mAdMobView != null) {
			mAdMobView.destroy();
			mAdMobView = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ALARM) {
			MediaService.isAlarm = true;
		} else if (requestCode == REQUEST_GO_HOME) {
			Runtime.getRuntime().gc();
			revertToFirstNav();
		} else if (requestCode == REQUEST_KEEP_SELECTION) {
			Runtime.getRuntime().gc();
		}else if (requestCode == REQUEST_FACEBOOK) {
    		facebook.authorizeCallback(requestCode, resultCode, data);
    	}		

	}
	
	private void initAnims() {
		animSlideDown 	= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
		animSlideUp 	= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
		animSlideRight 	= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right);
		animSlideLeft 	= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left);
		animFadeOut		= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		animFadeIn		= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
	}
	
	void flip(ViewFlipper flip, int display) {
		flip.setDisplayedChild(display);
	}
	
	private boolean isNetworkQuality() {
		boolean isqual = false;
		if (mConnectivityManager == null)
			mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activenetwork = mConnectivityManager.getActiveNetworkInfo();
		boolean autosync = mConnectivityManager.getBackgroundDataSetting();
		
		if (activenetwork != null && autosync) {
			if (activenetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				if (activenetwork.isConnected())
					isqual = true;
			}
		}
		return isqual;
	}

	public void sendToLocalytics(String inString) {
		if (localyticsSession == null) {
			localyticsSession = new LocalyticsSession(getApplicationContext(), localyticsKey);
			localyticsSession.open(localyticsTagFormats);
		}
		localyticsSession.tagEvent(inString);
	}

	

}
