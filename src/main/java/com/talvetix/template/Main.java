/*
 * Runs a streaming-radio client screen whose content is configured entirely by remote XML queries.
 * onCreate wires the views, shows a splash and requests the app config; applyConfig then builds
 * the nav bar (makeNavButtons), loads the stream list (parseStreams) and starts the rotating
 * panels. Playback goes through the bound MediaService, largely by setting its static fields
 * (curr_MP_Stream, isPreroll, afterPrerollStream) and then running its PlayMPTask or StopMPTask.
 * continueWhenReady gates the autostart and the splash dismissal until the service, the stream
 * handler, the menu handler and the config are all present. Feed pages (video, YouTube, blog,
 * schedule, podcast) are parsed through GenericXmlHandler into static tag-name fields that the
 * content maps read, and onTaskCompletion fills the matching list. Static fields such as
 * lastPosition, the pre-roll timers and the nav id vectors outlive a single activity instance
 * within the process.
 */
package com.talvetix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.dalvonia.android.sdk.AdClient;
import com.dalvonia.android.sdk.AdClientListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdRequest;
import com.localytics.android.LocalyticsSession;
import com.talvetix.alarm.AlarmClock;
import com.talvetix.generic.GenericAdapter;
import com.talvetix.generic.GenericContentMap;
import com.talvetix.generic.GenericGetImageTask;
import com.talvetix.generic.GenericItem;
import com.talvetix.generic.GenericTask;
import com.talvetix.generic.GenericXmlHandler;
import com.talvetix.loader.XmlLoadHandler;
import com.talvetix.loader.XmlLoadTask;
import com.talvetix.triton.TritonClient;
import com.talvetix.view.ArrowScrollView;
import com.talvetix.view.BrowserLarge;
import com.talvetix.view.NowPlayingView;
import com.talvetix.view.OAuthForTwitter;
import com.talvetix.view.PodcastView;
import com.talvetix.view.ScrollViewListener;
import com.talvetix.view.ScrollingPanels;
import com.talvetix.view.VideoPlayer;
import com.urbanairship.push.PushPreferences;
import com.vervewireless.advert.AdError;
import com.vervewireless.advert.AdListener;
import com.vervewireless.advert.AdResponse;
import com.vervewireless.advert.AdView;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Main is the listener for several sources at once. It handles Facebook dialogs with no-op
 * methods, nav bar scrolling for the arrow hints, layout button clicks, GenericTask progress for
 * the feed loads and Verve ad events. The service reaches it through a weak reference registered
 * in onServiceConnected.
 */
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
	/**
	 * These codes are matched in onActivityResult. REQUEST_ALARM sets MediaService.isAlarm,
	 * REQUEST_GO_HOME resets the nav highlight through revertToFirstNav, and
	 * REQUEST_KEEP_SELECTION only requests garbage collection, so the current highlight stays.
	 * Request code 1, used by several external intents, matches none of them.
	 */
	private static int REQUEST_ALARM = 737;
	private static int REQUEST_GO_HOME = 747;
	private static int REQUEST_KEEP_SELECTION = 757;
	
	/**
	 * Pre-roll frequency mode, parsed by initiateNewPreRoll and read by isPreRollReady. -1 plays a
	 * pre-roll once per process, 1 plays one when preRollWaitTime has passed since the last, and 0
	 * or any other value plays one on every play. The field is static, so the mode is shared
	 * across activity instances.
	 */
	static int preRollType;
	/**
	 * -1 means no stream has been picked yet, so the stream loader falls back to DEFAULT_STREAM.
	 * loadStreams does nothing when asked for the index already stored here. The quit menu resets
	 * it to -1, and saveState and restoreState persist it.
	 */
	static int lastPosition = -1;
	/**
	 * Set by togglePlay when a pre-roll is queued. It only matters in mode -1, where it blocks any
	 * further pre-roll for the rest of the process.
	 */
	static boolean hasPreRollRun = false;
	/**
	 * Timestamp in milliseconds of the last pre-roll allowed in mode 1. Starting at 0 lets the
	 * first check pass, because the elapsed time is then the whole epoch time.
	 */
	static long lastPlayTime = 0;
	/**
	 * Minimum gap in milliseconds between pre-rolls in mode 1, computed as minutes times 60000.
	 * For example, a setting of "5" gives 300000.
	 */
	static long preRollWaitTime = 0;
	
	/**
	 * True only when the layout contains the Verve ad view. This gates both posting and removing
	 * the mVerveAds runnable.
	 */
	boolean hasVerveAds = false;
	/**
	 * Filled by applyConfig from the comma-separated config field with empty entries dropped. The
	 * same list is passed to every LocalyticsSession.open call.
	 */
	ArrayList<String> localyticsTagFormats = null;
	ConnectivityManager mConnectivityManager = null;
	
	static final String TAG = Main.class.getName();
	/**
	 * Set just before the spinner is programmatically reselected. SpinItemSelectedListener
	 * consumes the resulting selection event by clearing it, so a restored selection does not
	 * restart the stream.
	 */
	static boolean init = false;
	
	/**
	 * Read from the "mainInPanels" string resource through Boolean.parseBoolean, so only "true" in
	 * any case turns it on. When on, the drawable main_1 is prepended to the panel list and panel
	 * event numbers are not shifted.
	 */
	private boolean mShowMainInPanels = false;
	/**
	 * True until the first stream list load has called loadStreams. While it is true,
	 * initiateNewPreRoll does not start playback for streams without a pre-roll, so the initial
	 * selection stays silent unless autostart is configured.
	 */
	boolean loadDefaultStream = true;
	/**
	 * Set by exitDialogWithMessage. onResume then skips all of its restart work while the exit
	 * dialog is pending.
	 */
	boolean willExitSoon = false;
	/**
	 * Mirrors the selected stream's field 7 ("1" means on). It decides whether album art and the
	 * now-playing view are used instead of the plain status text.
	 */
	public boolean showArt = false;
	
	/**
	 * Index used when no stream has been chosen. It is also the initial tag of the play button, so
	 * code that unboxes that tag works before any stream loads.
	 */
	int DEFAULT_STREAM = 0;
	
	// Localytics session
	private LocalyticsSession localyticsSession;
	/**
	 * Empty until applyConfig sets it. sendToLocalytics may open a session with this value if it
	 * runs first.
	 */
	String localyticsKey = "";
	
	
	// Animations
	Animation	animSlideDown;
	/**
	 * Loaded once in initAnims from the application context.
	 */
	Animation	animSlideUp;
	Animation	animSlideRight;
	Animation	animSlideLeft;
	Animation	animFadeOut;
	Animation	animFadeIn;	
	
	// DalvoNia ad client
	AdClient	targetAdClient;	
	/**
	 * These mirror the pre-roll frequency fields for the target audio ad. The type uses the same
	 * -1, 0 and 1 meanings, hasTargetAdPlayed is set by startStream, and the wait time is in
	 * milliseconds.
	 */
	boolean		hasTargetAdPlayed;
	long		targetAdLastPlayed;
	int			targetAdType;
	long		targetAdWaitTime;
	
	// Other ads and services
	private com.google.ads.AdView mAdMobView;
	/**
	 * Non-null only when the config carries a Triton site id. Nav handlers show or hide
	 * mTritonDrawer only when it is set, and onDestroy ends its session.
	 */
	private TritonClient mTritonClient;
	/**
	 * Null until applyConfig runs, and every Facebook share path calls dialog on it.
	 */
	Facebook facebook;
	/**
	 * Source of the top banner HTML. An empty value disables both loadTopBanner and the 30 second
	 * mTopAds cycle.
	 */
	String link247;
	
	// Widgets
	Dialog			dialog;
	/**
	 * The tag of this button holds the Integer index of the current stream, and its selected state
	 * means playing or buffering. togglePlay branches on that state, and saveState, showPlaying
	 * and the spinner listener all read the tag.
	 */
	ImageButton		butCurrPlayStop;
	ImageButton		butStream;
	/**
	 * Set and reset by setupRotatingPanels each time the panels are reloaded.
	 */
	ScrollingPanels	scrollPanelsView;
	/**
	 * Background image view for the current stream, filled either from a drawable named by the
	 * stream entry or from xmlStream.images.
	 */
	ImageView		backgroundImage;
	/**
	 * Looked up once and handed a weak reference to this activity, by setupRotatingPanels or
	 * restoreState, whichever runs first.
	 */
	NowPlayingView nowPlayingView;
	
	/**
	 * Reset to 0 whenever the panels are set up again.
	 */
	volatile int curr_backg = 0;
	/**
	 * Created with the activity, so every runnable posted here runs on the main thread. RecordTask
	 * relies on this to stop its background wait.
	 */
	final Handler mHandler = new Handler();
	
	
	// Multi-app
	String	appID;

	// DataInteractors
	GenericXmlHandler mPreRollHandler;
	/**
	 * Holds the parsed stream list. Each entry is a String[] read by index: 0 is the display name,
	 * 1 the default URL, 5 the URL preferred on good networks, 6 a background drawable name or
	 * "load", 7 the art flag, 8 the pre-roll feed link and 9 the pre-roll setting.
	 */
	XmlStreamHandler	xmlStream;
	/**
	 * Replaced on every setupRotatingPanels call. openPanel and GetDrawableTask read its parallel
	 * images and links lists.
	 */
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
			// Pending copies are removed first, so posting this runnable from both applyConfig and
			// onResume still leaves a single 30 second cycle.
			mHandler.removeCallbacks(this);
			loadTopBanner();
			mHandler.postDelayed(this, 30000L);
		}
	};
	
	// Advances the panels every 10 seconds
	private final Runnable mRotatePanels = new Runnable() {
		@Override
		public void run() {
			// The first rotation can arrive before the panels were ever set up, so it builds them
			// on demand. It is posted 5 seconds after onResume and removed in onPause.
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
			// Posted only when an AdMob view was created. Removing pending copies first keeps one
			// reload every 30 seconds.
			mHandler.removeCallbacks(this);
			mAdMobView.loadAd(new AdRequest());
			mHandler.postDelayed(this, 30000L);
		}
	};
	
	
	// Keeps the bound MediaService and hands it to the views that play through it
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is the service's LocalBinder, which returns the service instance directly
			// because both run in the same process.
			mMediaService = ((MediaService.LocalBinder) service).getService();
			// A weak reference lets the service call back without keeping this activity alive
			// after it is destroyed.
			mMediaService.setMediaServiceListener(new WeakReference<MediaServiceListener>(Main.this));
			podcastView.setMediaService(mMediaService);
			// The bound service is one of continueWhenReady's preconditions, so connecting may be
			// the step that lets the splash close and autostart run.
			continueWhenReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Null here makes togglePlay, continueWhenReady and the share handlers skip service
			// calls until the next bind.
			mMediaService = null;
		}
	};
	
	// Shows the seconds left of the voice message once a second while recording
	private final Runnable recording = new Runnable() {
		@Override
		public void run() {
			// The countdown shows the current value, then decrements it. Starting from 10, the
			// status reads 10, 9, 8 and so on, once per second, until RecordTask's timer clears
			// isRecording; the next run then resets currTime to 10 and stops reposting.
			if (isRecording) {
				recoStatus.setText(getString(R.string.recording) + " " + currTime);
				currTime--;
				mHandler.postDelayed(this, 1000L);
			} else
				currTime = 10;
		}
	};
	
	// Asks the Verve view for an ad every 30 seconds
	private final Runnable mVerveAds = new Runnable() {
		@Override
		public void run() {
			// The Verve view loads its ad asynchronously and reports to onAdLoaded or
			// onNoAdReturned on this activity.
			mHandler.removeCallbacks(this);
			((AdView) findViewById(R.id.adView)).requestAd(Main.this);
			mHandler.postDelayed(this, 30000L);
		}
	};
	
	// The stream starts once the DalvoNia audio ad has ended, or when none came
	private final AdClientListener mListener = new AdClientListener() {
		@Override
		public void onAdFinished() {
			// Both outcomes start the stream that togglePlay deferred while the ad was pending.
			// startStream's bPlayFromClick check keeps playback from starting twice.
			startStream();
		}

		@Override
		public void onNoAdAvailable() {
			startStream();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.main);
		
		flipperNav = (ViewFlipper) findViewById(R.id.flipperNav);
		flipperNavInfo = (ViewFlipper) findViewById(R.id.flipperNavInfo);
		flipperNavLanding = (ViewFlipper) findViewById(R.id.flipperNavLanding);
		flipperNavReco = (ViewFlipper) findViewById(R.id.flipperNavReco);
		butCurrPlayStop = (ImageButton) findViewById(R.id.butPlayStop);
		// The initial tag has to be an Integer, because saveState and the spinner listener unbox
		// it without a type check.
		butCurrPlayStop.setTag(Integer.valueOf(DEFAULT_STREAM));
		butStream = (ImageButton) findViewById(R.id.butStream);
		statusText = (TextView) findViewById(R.id.statusText);
		streamProgress = (ProgressBar) findViewById(R.id.streamProgress);
		mainProgress = (ProgressBar) findViewById(R.id.mainProgress);
		videoList = (ListView) findViewById(R.id.videoList);
		blogList = (ListView) findViewById(R.id.blogList);
		schedList = (ListView) findViewById(R.id.schedList);
		videoText = (TextView) findViewById(R.id.vidTitle);
		blogText = (TextView) findViewById(R.id.blogTitle);
		schedTitle = (TextView) findViewById(R.id.schedTitle);
		podcastView = (PodcastView) findViewById(R.id.pod_view_podcast_rlo);
		// The podcast view gets a weak reference so it can call back into Main without keeping it
		// alive.
		podcastView.setMainRef(new WeakReference<Main>(this));
		podText = (TextView) findViewById(R.id.podTitle);
		recoRecord = (ImageView) findViewById(R.id.recoRecord);
		recoPreview = (ImageView) findViewById(R.id.recoPreview);
		recoStatus = (TextView) findViewById(R.id.reco_status_text);
		topBanner = (WebView) findViewById(R.id.topBanner);
		mTritonDrawer = (SlidingDrawer) findViewById(R.id.tritonDrawer);
		// The Verve ad view is optional in the layout, and its presence alone enables the Verve
		// refresh cycle.
		hasVerveAds = findViewById(R.id.adView) != null;
		
		// The app's own strings are looked up by name, as MediaService does
		Resources res = getResources();
		// Looking up by name lets each app build supply its own string. If the resource is
		// missing, getIdentifier returns 0 and getString throws.
		appName = getString(res.getIdentifier("appName", "string", getPackageName()));
		mShowMainInPanels = Boolean.parseBoolean(getString(res.getIdentifier("mainInPanels", "string", getPackageName())));
		// Preferences are stored per app name in private mode. saveState, restoreState and the
		// device popup flag in showError use them.
		mSharedPreferences = getSharedPreferences(appName, MODE_PRIVATE);
		// Read before any nav button is highlighted, so the selected text color is never the
		// default 0.
		navTextSelectedColor = res.getColor(R.color.navTextSelected);
		
		String adMobUnitId = getString(res.getIdentifier("adMobUnitId", "string", getPackageName()));
		// An empty unit id skips AdMob entirely. mAdMobView then stays null, which onPause,
		// onResume and onDestroy test.
		if (adMobUnitId.length() > 0) {
			mAdMobView = new com.google.ads.AdView(this, adMobUnitId);
			((LinearLayout) findViewById(R.id.adMobView)).addView(mAdMobView);
			mAdMobView.loadAd(new AdRequest());
		}
		// After onCreate prefs is non-null, so the menu's null checks only matter if the menu is
		// built before this line.
		prefs = new PushPreferences(this);
		
		// Shares the stored now-playing text as "<meta> on <stream>" together with the store URL
		// formatted with this package name. shareMeta and shareStream must be set before the
		// dialog is shown.
		songActions = makeShareDialog(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				shareAs(which, shareMeta + " on " + shareStream, getString(R.string.storeUrlFormat, getPackageName()));
			}
		});
		// Shares whatever the share buttons last stored in currTitleShare and currUrlShare.
		listActions = makeShareDialog(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				shareAs(which, getCurrTitleShare(), getCurrUrlShare());
			}
		});
		// Shares the app name with mShareImageLink, which comes from an info item or the info nav
		// button.
		infoActions = makeShareDialog(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				shareAs(which, appName, mShareImageLink);
			}
		});
		// The next podcast tap is shared on the chosen channel (PodcastView.onAdapterClick)
		podActions = makeShareDialog(new DialogInterface.OnClickListener() {
			// Unlike the other dialogs, this one does not share at once. It marks the chosen
			// channel on podShare and reveals it, and the next podcast tap performs the share.
			public void onClick(DialogInterface d, int which) {
				findViewById(R.id.podShare).setTag(SHARE_CHANNELS[which]);
				findViewById(R.id.podShare).setVisibility(View.VISIBLE);
			}
		});
		// The title is left empty here because onOptionsItemSelected sets it to match the current
		// state before showing. OK flips the push setting, and Cancel only closes the dialog.
		pushActions = new AlertDialog.Builder(this).setTitle("")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						prefs.setPushEnabled(!prefs.isPushEnabled());
					}
				}).setNegativeButton(R.string.cancelButton, null).create();
		
		// Animations are loaded before the splash and the config request, so any later callback
		// finds them ready.
		initAnims();
		showSplash();
		// Runs last because its callbacks build the nav bar, streams and panels on top of the
		// views wired above.
		loadAppConfig();
	}
	
	/**
	 * The order matches the dialog items in makeShareDialog, so the clicked index maps directly to
	 * a channel name. PodcastItemSelected and the list click handlers compare tags against these
	 * exact strings.
	 */
	static final String[] SHARE_CHANNELS = { "email", "facebook", "twitter" };
	
	private AlertDialog makeShareDialog(DialogInterface.OnClickListener listener) {
		// All share dialogs share one title and the same three items in the same order.
		return new AlertDialog.Builder(this).setTitle(R.string.shareItemSubject)
				.setItems(new CharSequence[] { "Email", "Facebook", "Twitter" }, listener).create();
	}
	
	// Shares on the chosen channel through the share code of PodcastItemSelected
	private void shareAs(int which, String title, String url) {
		// The tag must be set before the call, because PodcastItemSelected reads it to pick the
		// channel and then hides the button.
		findViewById(R.id.podShare).setTag(SHARE_CHANNELS[which]);
		PodcastItemSelected(title, url);
	}
	
	/**
	 * Loads the app's config by package name, as AlarmHeard.loadStreamInfo does.
	 */
	private void loadAppConfig() {
		// The query selects the app row whose bundle id equals this package name, joined with its
		// Facebook and Twitter app rows. The column aliases are the field names that
		// XmlMainInfoHandler fills.
		String queryStr = "http://data.example/app/query.php?field=item" +
				"&myusername=USERNAME" +
				"&mypassword=PASSWORD" +
				"&selqry=onoff,%20panels_url,%20localytics,%20localytics_format,%20fba_code%20as%20facebookapp,%20app_id,%20autostart%20as%20autoStart,%20" +
							"twit_key%20as%20twitterKey,%20twit_secret%20as%20twitterSecret,%20twit_providername%20as%20twitterProvider,%20" +
							"infotext,%20ad_link,%20target,%20targetsetting,%20triton_siteid,%20triton_code%20" +
						"from%20apps%20" +
						"inner%20join%20facebookapps%20on%20%28fba_id=facebook%29%20" +
						"inner%20join%20twitterapps%20on%20%28twit_id=twitter%29%20" +
						"where%20apptype=%27android%27%20and%20bundle_id=%27" + getPackageName() + "%27";
		
		// Declared final so the callbacks below can read the parsed fields from the same handler.
		final XmlMainInfoHandler xmlMain = new XmlMainInfoHandler();
		new XmlLoadTask(queryStr, xmlMain, new XmlLoadHandler() {
			public void onXmlLoaded(DefaultHandler handler) {
				// Only the exact value "off" deactivates the app, passing 0 so the dialog has no
				// title. Any other value, including an empty one, goes on to applyConfig.
				if (xmlMain.onoff.toString().equals("off"))
					exitDialogWithMessage(R.string.appDeactivated, 0);
				else
					applyConfig(xmlMain);
			}
			
			public void onNetworkError(DefaultHandler handler) {
				// A network failure is fatal here, because nothing else can be built without the
				// config.
				exitDialogWithMessage(R.string.noAppConfigServer, R.string.noNetworkTitle);
			}
			
			public void onParseError(DefaultHandler handler) {
				exitDialogWithMessage(R.string.noAppConfig, R.string.noAppConfigTitle);
			}
		}).execute();
	}
	
	/**
	 * Applies a config that passed the activation check, then loads the nav bar, streams and panels.
	 */
	void applyConfig(XmlMainInfoHandler config) {
		// Every other remote query needs appID, and makeNavButtons and parseStreams return early
		// while it is null.
		appID = config.appID.toString();
		facebookid = config.facebookapp.toString();
		// Created here, so no Facebook share can work before the config has loaded.
		facebook = new Facebook(facebookid);
		twitterKey = config.twitterKey.toString();
		twitterSecret = config.twitterSecret.toString();
		twitterProvider = config.twitterProvider.toString();
		autoStart = config.autoStart.toString();
		link247 = config.link247.toString();
		linkPanels = config.panels_url.toString();
		
		localyticsKey = config.localytics.toString();
		localyticsTagFormats = new ArrayList<String>();
		// Splitting "a,,b" gives a, an empty string and b, and the empty one is dropped. An empty
		// field gives an empty list.
		for (String format : config.localyticsTagFormat.toString().split(","))
			if (format.length() > 0)
				localyticsTagFormats.add(format);
		// A fresh session replaces any session sendToLocalytics may have opened earlier with an
		// empty key.
		localyticsSession = new LocalyticsSession(getApplicationContext(), localyticsKey);
		localyticsSession.open(localyticsTagFormats);
		
		// Target ad frequency follows the pre-roll rule of initiateNewPreRoll
		if (config.dalvoNia.length() > 0) {
			// The target ad client exists only when the config names one. Every later use checks
			// for null.
			targetAdClient = new AdClient(this, config.dalvoNia.toString());
			// The defaults mean play once, with no wait. They stay in force when the setting is
			// missing or not a number.
			targetAdType = -1;
			targetAdWaitTime = 0;
			if (config.targetSetting.length() > 0) {
				try {
					targetAdType = Integer.parseInt(config.targetSetting.toString());
					if (targetAdType > 0) {
						// The minutes are turned into milliseconds, and the type is then
						// normalized to 1. For example, "3" becomes type 1 with a wait of 180000.
						// "0" and negative values keep their own number; 0 means every play, and a
						// negative value other than -1 falls to the same default case.
						targetAdWaitTime = targetAdType * 60L * 1000;
						targetAdType = 1;
					}
				} catch (Exception e) { Log.e("Main", "NumberFormatException in target setting: " + config.targetSetting); }
			}
			// Pairs with leaveActivity in onPause and is repeated in onResume.
			targetAdClient.enterActivity(this, mListener);
		}
		
		if (config.tritonSiteId.length() > 0) {
			mTritonClient = new TritonClient(this, config.tritonSiteId.toString(), config.tritonCode.toString());
			// The drawer is revealed only for apps with a Triton site. Nav handlers later hide and
			// show it around full-screen panels.
			mTritonDrawer.setVisibility(View.VISIBLE);
		}
		// Set whether or not Triton is configured, because continueWhenReady only needs to know
		// that the config has been applied.
		mIsTritonReady = true;
		
		// These three all need appID, which was set above.
		makeNavButtons();
		parseStreams();
		setupRotatingPanels();
		// The first banner load happens at once; mTopAds reposts itself every 30 seconds after
		// that.
		if (link247.length() > 0)
			mHandler.post(mTopAds);
	}
	
	/**
	 * Configure / reconfigure panels with animations
	 * 
	 */
	private void setupRotatingPanels() {
		// Without a configured URL, the panels for this appID are queried in panel order.
		if (linkPanels == null || linkPanels.equals(""))
			linkPanels = "http://config.example/app/query.php?field=panel&myusername=USERNAME&mypassword=PASSWORD&selqry=image_link%20as%20pImage,%20url_link%20as%20url,%20redirect%20from%20panels%20where%20app_id%20=%20" + appID + "%20order%20by%20panel_id";
		
		backgroundImage = ((ImageView) findViewById(R.id.sp_gallery_bck));
		curr_backg = 0;
        
		scrollPanelsView = (ScrollingPanels) findViewById(R.id.scroll_panels);
        // The panel view gets a weak reference so its callbacks (openPanel, panelsDone) do not
        // keep Main alive.
        scrollPanelsView.setMainRef(new WeakReference<Main>(this));
        
        if (nowPlayingView == null) {
        	nowPlayingView = (NowPlayingView) findViewById(R.id.nowplayview);
        	nowPlayingView.setMainRef(new WeakReference<Main>(this));
        }
        
        // The now-playing view is linked to the current panel view, which may have been re-found
        // on this call.
        nowPlayingView.setScrollingPanelsRef(scrollPanelsView);
	    
        // A new handler on every call means a reload starts from empty lists rather than appending
        // to the old ones.
        xmlPanelHandler = new XmlPanelHandler(this);
	    
	    XmlLoadTask mPanelLoadTask = new XmlLoadTask(linkPanels, xmlPanelHandler, new XmlLoadHandler() {
			@Override
			public void onXmlLoaded(DefaultHandler dh) {
				if (mShowMainInPanels) {
					Resources res = getResources();
					int mainImageId = res.getIdentifier("main_1", "drawable", getPackageName());
					// getIdentifier returns 0 when no main_1 drawable exists; in that case nothing
					// is prepended.
					if (mainImageId != 0) {
						xmlPanelHandler.images.add(0, res.getDrawable(mainImageId));
						// The main image gets an empty link, which openPanel ignores, so this
						// panel is not clickable. The empty entry keeps images and links the same
						// length.
						xmlPanelHandler.links.add(0, "");
					}
				}
				
				// UpdateImages receives the images only after the optional main image has been
				// added, so the main image becomes panel 0.
				scrollPanelsView.UpdateImages(xmlPanelHandler.images);
				findViewById(R.id.layoutMain).invalidate();
			}

			@Override
			public void onNetworkError(DefaultHandler dh) {
				// Panels are optional, so a network failure only logs, while a parse failure below
				// is treated as a broken config.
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
			// xmlStream is non-null from here on, before the load finishes, so continueWhenReady's
			// check on it can pass early. Its delayed runnable still requires arrayCurStream
			// before autostarting.
			xmlStream = new XmlStreamHandler(appID);
    		
    		XmlLoadTask mStreamLoadTask = new XmlLoadTask(streamDlLink, xmlStream, new XmlLoadHandler() {

				@Override
				public void onXmlLoaded(DefaultHandler dh) {
					// Make sure the list of streams isn't shorter than
					// the last played stream index
					if (lastPosition >= xmlStream.streams.size()) {
						// A saved index past the end of a shorter list falls back to the first
						// stream. For example, index 4 with three streams becomes 0.
						lastPosition = 0;
					}
					
					// With no earlier choice the default entry is used; otherwise the remembered
					// stream is kept, so the art flag below reflects it.
					if (lastPosition == -1)
						arrayCurStream = xmlStream.streams.get(DEFAULT_STREAM);
					else
						arrayCurStream = xmlStream.streams.get(lastPosition);
					
					// Comparing from the literal side also gives false when field 7 is null.
					if ("1".equals(arrayCurStream[7])) {
						showArt = true;
					} else {
						showArt = false;
					}
					
					// The stream chooser appears only when there is more than one stream. With one
					// stream the button is hidden but still takes up its space.
					if (xmlStream.streams.size() > 1) {
						butStream.setVisibility(View.VISIBLE);

						Spinner spinner = (Spinner) findViewById(R.id.streamSpinner);
						ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(Main.this, android.R.layout.simple_spinner_item);

						for (int i = 0; i < xmlStream.streams.size(); i++) {
							// Field 0 of each entry is the display name, and spinner position i
							// matches stream index i.
							adapter.add(xmlStream.streams.get(i)[0]);
						}
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						spinner.setOnItemSelectedListener(new SpinItemSelectedListener());
						
						if (lastPosition != -1) {
							// The button tag is set before the selection so the listener sees this
							// index as current, and init makes it skip the event setSelection
							// raises.
							butCurrPlayStop.setTag(Integer.valueOf(lastPosition));
							init = true;
							spinner.setSelection(lastPosition);
						}
					} else
						butStream.setVisibility(View.INVISIBLE);
					
	        		if (loadDefaultStream) {
	    	    		// loadStreams runs while loadDefaultStream is still true, so
	    	    		// initiateNewPreRoll does not start playback for this initial load.
	    	    		// Clearing the flag afterwards lets later stream changes start playback.
	    	    		loadStreams(DEFAULT_STREAM);
	    	    		loadDefaultStream = false;
	        		}
					
					// The stream list is one of continueWhenReady's prerequisites.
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
		// Asking for the stream already loaded does nothing. Because lastPosition starts at -1,
		// the first call for index 0 goes through.
		if (lastPosition != position) {
			initiateStream(position);
			// initiateStream leaves arrayCurStream unset only when the list is empty; in that case
			// the service is not started.
			if (arrayCurStream != null) {
				// Field 5 is chosen only when it is non-empty and isNetworkQuality holds, that is,
				// on connected Wi-Fi with background data enabled. Otherwise field 1 is used.
				if (arrayCurStream[5].length() > 0)
					MediaService.curr_MP_Stream = (isNetworkQuality()) ? arrayCurStream[5] : arrayCurStream[1];
				else
					MediaService.curr_MP_Stream = arrayCurStream[1];
				
				// Pre-roll preparation comes after the stream URL is set, because it may call
				// togglePlay, which reads curr_MP_Stream.
				initiateNewPreRoll(position);
				MediaService.isCreate = false;
				// startService keeps the service running on its own; binding happens separately in
				// doBindService.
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
			// lastPosition is updated before the art flag and button tag, so everything below
			// describes the new stream.
			arrayCurStream = xmlStream.streams.get(position);
			
			butCurrPlayStop.setTag(Integer.valueOf(position));
			// Clearing the URL makes togglePlay pick a fresh URL for the new stream instead of
			// resuming the old one.
			MediaService.curr_MP_Stream = "";
			
			if (xmlStream.streams.get(position)[7].equals("1")) {
				showArt =  true;
			} else {
				showArt = false;
			}
			
			// Any pre-roll that was pending for the previous stream is abandoned.
			MediaService.isPreroll = false;
			
			
		}
	}
	public boolean isPreRollReady() {
		// Calling this has a side effect: in mode 1 a true result stamps lastPlayTime, so it
		// should be called only when a pre-roll will actually play. togglePlay calls it last in
		// its condition for that reason.
		boolean isready = false;
		
		switch (preRollType) {
			case -1:
				if (!hasPreRollRun) {
					isready = true;
				}
				break;
			case 1:
				// For example, with a 300000 ms wait, the first call passes because lastPlayTime
				// is 0. Another call two minutes later fails, and one after five minutes passes
				// and restarts the clock.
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
		// Same rules as isPreRollReady, applied to the target ad. Mode -1 allows one ad until
		// startStream sets hasTargetAdPlayed, and mode 1 stamps targetAdLastPlayed when it passes.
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
		// Field 8 is the pre-roll feed link and field 9 its frequency setting.
		String[] s = xmlStream.streams.get(position);
		if (s[8] == null || s[8].equals("")) {
			// An empty array turns off the pre-roll step in togglePlay for this stream.
			preRollArr = new String[0];
			
			// Without a pre-roll feed, playback starts at once, except during the first stream
			// load. When there is a feed, onTaskCompletion calls togglePlay after the feed arrives
			// instead.
			if (!loadDefaultStream)
				togglePlay();
			
		} else {
			// The pre-roll feed is read as items under "item", and the "link" tag of each becomes
			// one playable pre-roll.
			mPreRollHandler = new GenericXmlHandler(xmlStream.streams.get(position)[8], "item");
    		mPreRollHandler.addTag("link");
    		GenericTask preRollTask = new GenericTask(this, mPreRollHandler);
    		// Completion arrives in onTaskCompletion, which matches this handler by identity and
    		// fills preRollArr.
    		preRollTask.execute();
    		
    		// Parse pre-roll frequency data
    		preRollType = -1;
    		// Defaults are play once with no wait, and they remain when the setting is missing or
    		// not a number.
    		preRollWaitTime = 0;
    		
    		if (s[9] != null && s[9].length() > 0) {
    			try {
	    			preRollType = Integer.parseInt(s[9]);
	    			if (preRollType > 0) {
	    				// For example, a setting of "10" gives type 1 and a wait of 600000 ms. "0"
	    				// keeps type 0, a pre-roll on every play.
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
		// The array is rebuilt from scratch, and index i holds the link of feed item i.
		preRollArr = new String[mPreRollHandler.items.size()];
        for (int i = 0; i < mPreRollHandler.items.size(); i++) {
        	preRollArr[i] = mPreRollHandler.items.get(i).get("link").toString();
        }
	}
	
	@Override
	public void onScrollChanged(ArrowScrollView scrollView, int x, int y, int oldx, int oldy) {
		// When the nav content fits in the view there is nothing to scroll, and the arrows keep
		// whatever makeNavButtons set.
		if (scrollView.getChildAt(0).getWidth() <= scrollView.getWidth())
			return;
		
		// At the left edge only the right arrow shows.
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
		// Called by the panel view when its images are in place. With no panels there is nothing
		// to draw behind, so the background is left alone.
		if (scrollPanelsView.getPanelCount() > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (arrayCurStream != null && !arrayCurStream[6].equals("load")) {
						Resources res2 = getResources();
						// Field 6 is a file name, so ".png" is stripped to form the drawable name.
						// getIdentifier returns 0 when the drawable does not exist.
						int resId = res2.getIdentifier(arrayCurStream[6].replace(".png", ""), "drawable", getPackageName());
						backgroundImage.setImageResource(resId);						
					} else
						if (xmlStream != null && xmlStream.images != null) {
						// Without a drawable name, the background comes from xmlStream.images at
						// the current stream index, and only when that index exists.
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
			// Any failure, such as an index past the end, a bad URI or no app to open it, is
			// swallowed by the catch below, so a bad panel link does nothing.
			String temp = xmlPanelHandler.links.get(position);
			if (temp != null && !temp.equals("")) {
				temp = temp.trim();
				
				
				// If user has disabled the main panel, correct the event name
				int logPosition = (mShowMainInPanels) ? position : position + 1;
				
				// For example, with the main panel disabled, a tap on position 0 is logged as
				// PANEL_1. That keeps event names the same whether or not main_1 was prepended.
				sendToLocalytics("PANEL_" + logPosition);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(temp)));
			}
		} catch (Exception e) { }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Saved state is restored only when the service's player is actually playing, because
		// otherwise there is nothing to show.
		if (MediaService.mPlayer != null && MediaService.mPlayer.isPlaying())
			restoreState();
	}
	
	@Override
	protected void onPause() {
		if (dialog != null) {
			dialog.dismiss();
			// Clearing the splash dialog here also makes continueWhenReady return at its first
			// check from now on, so a pending autostart cannot happen after this pause.
			dialog = null;
		}
		
		// Repeating runnables are removed here and posted again in onResume, so none run while the
		// activity is in the background.
		mHandler.removeCallbacks(mRotatePanels);
		
		if (hasVerveAds)
			mHandler.removeCallbacks(mVerveAds);
		
		
		// Stop AdMob callbacks if we're doing that
		if (mAdMobView != null)
			mHandler.removeCallbacks(mAdMobLoad);
		

		// If nothing is playing, stop the service and close the Localytics session.
		if (MediaService.mPlayer == null || !MediaService.mPlayer.isPlaying()) {
			// The service is stopped only when nothing is playing, so audio keeps playing in the
			// background after the activity pauses.
			stopService(new Intent(Main.this, MediaService.class));
			if (localyticsSession != null)
				localyticsSession.close();
		}
		
		// Save temp values so we can return if service is still running
		// Unbind
		saveState();
		
		// The state is saved before unbinding, while the views and stream fields are still
		// current.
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
		
		// The superclass is called last, after every runnable and client has been paused.
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Once the exit dialog is up, no ads, panels, nav or playback work is restarted.
		if (!willExitSoon) {
			
			// Start up Verve after a short delay
			if (hasVerveAds)
				mHandler.postDelayed(mVerveAds, 1000);
						
			// Begin AdMob refresh cycle, if applicable
			if (mAdMobView != null)
				mHandler.postDelayed(mAdMobLoad, 30000);
			
			// Panel rotation restarts 5 seconds after returning; setupRotatingPanels is not called
			// here, so the existing panels rotate.
			mHandler.postDelayed(mRotatePanels, 5000);
			
			// Reopen the Localytics session, if any, and upload
			if (localyticsSession != null) {
				// Reopens the session closed in onPause and sends any queued events.
				localyticsSession.open(localyticsTagFormats);
				localyticsSession.upload();
			}

			// Rebuild the navigation buttons
			makeNavButtons();
			
			
			// Start the control button
			if ((MediaService.mPlayer == null || !MediaService.mPlayer.isPlaying()) && !MediaService.isCreate) {
				// The isCreate check avoids showing stopped while the service is still being
				// created for a newly loaded stream.
				showStopped();
			} 
			
			// The bind completes asynchronously in onServiceConnected, which then calls
			// continueWhenReady.
			doBindService();
			
			
			if (MediaService.mPlayer != null && MediaService.mPlayer.isPlaying()) {
				// If the service kept playing while paused, the saved status, metadata and art are
				// put back and the button shows playing.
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
				// The pending cycle is dropped, the banner is reloaded at once and the 30 second
				// cycle starts again.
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
			// Ends the Triton session and clears the field so no later call uses it.
			mTritonClient.endSession();
			mTritonClient = null;
		}
		
		if (mAdMobView != null) {
			// The AdMob view is destroyed with the activity and the field cleared.
			mAdMobView.destroy();
			mAdMobView = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ALARM) {
			// Returning from the alarm clock screen opened by a landing button marks the service
			// as in alarm mode.
			MediaService.isAlarm = true;
		} else if (requestCode == REQUEST_GO_HOME) {
			Runtime.getRuntime().gc();
			// Returning from a full-screen browser or the alarm screen resets the nav highlight to
			// the first button if no panel is open.
			revertToFirstNav();
		} else if (requestCode == REQUEST_KEEP_SELECTION) {
			Runtime.getRuntime().gc();
		}else if (requestCode == REQUEST_FACEBOOK) {
    		// The Facebook SDK needs this callback to finish its authorization flow.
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
		// Switches the flipper directly to the given child index, with no animation set here.
		flip.setDisplayedChild(display);
	}
	
	private boolean isNetworkQuality() {
		boolean isqual = false;
		if (mConnectivityManager == null)
			mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activenetwork = mConnectivityManager.getActiveNetworkInfo();
		boolean autosync = mConnectivityManager.getBackgroundDataSetting();
		
		// Both conditions must hold: an active network exists and background data is allowed. Only
		// then can a connected Wi-Fi network count as good quality; mobile data never does.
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
			// A session is created on demand so events tagged before applyConfig are not lost. It
			// uses whatever key and tag formats are set at that moment.
			localyticsSession = new LocalyticsSession(getApplicationContext(), localyticsKey);
			localyticsSession.open(localyticsTagFormats);
		}
		localyticsSession.tagEvent(inString);
	}

	

	/**
	 * Static so the song share dialog reads the values its caller stored just before showing it.
	 */
	static String shareMeta;
	static String shareStream;
	/**
	 * The Facebook app id from the config, passed to BrowserLarge as "fbid".
	 */
	String facebookid;
	PodcastView podcastView;
	/**
	 * The now-playing share dialog built in onCreate.
	 */
	AlertDialog songActions;
	String twitterKey;
	String twitterProvider;
	String twitterSecret;
	
	//menu caches
	Hashtable<String, XmlMenuHandler> landingMenus = new Hashtable<String, XmlMenuHandler>();

	/**
	 * This works in two passes. A first call for a root id queues the navigation query and
	 * returns, and the load callback calls this method again to build the buttons from the cached
	 * handler.
	 */
	private void makeLandingFlipper(final String rootID,final String rootName) {
		//landing flipper click items
		if(landingMenus.containsKey(rootID) && landingMenus.get(rootID).mnuitems.size()!=0){
			// Each call rebuilds the landing buttons, so buttons from a previous landing page are
			// removed first.
			final XmlMenuHandler landingMenu=landingMenus.get(rootID);
			LinearLayout buttonColumnHolder = (LinearLayout)findViewById(R.id.landingButtonsLayout);
			Button newButt;
			if(buttonColumnHolder.getChildCount()!=0)
				 buttonColumnHolder.removeAllViews();
			TextView landingTitle=(TextView)findViewById(R.id.landingTitle);
			// The landing title shows the name of the nav button that opened this page.
			landingTitle.setText(rootName);
			for(int i = 0;i<landingMenu.mnuitems.size();i++)
			{
			  // Each row is read by index: 0 is the label, 2 the function code compared with
			  // eNavItems values, 3 the action value (URL, number, address) and 6 the node id for
			  // feed overrides, where "0" means none.
			  final String[] menuItems=landingMenu.mnuitems.get(i);
				  final String myNewLine="\n";
				 
				  // items with function value 102 get no landing button
				  if(!menuItems[2].toString().equalsIgnoreCase("102")){
					  newButt = (Button)getLayoutInflater().inflate(R.layout.landing_button, null);
					  // A literal backslash-n in the label becomes a real line break on the
					  // button.
					  newButt.setText(menuItems[0].replace("\\n",myNewLine));
					  newButt.setTag(menuItems[2].toString());
					  // Function codes are compared as strings. For example, OPENWEBSITE matches
					  // the row value "103".
					  if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENWEBSITE.getValue())){
						  newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
							  sendToLocalytics(eNavItems.OPENWEBSITE.getPrefix()+menuItems[0].toString());
							  // Each landing action stores its row in lastLand so the panel's
							  // refresh buttons know which feed to reload.
							  lastLand=menuItems;
							  // true keeps the landing panel open and leaves the nav highlight
							  // alone.
							  changeImage(v,true);
							  // On SDK versions below 7, Twitter links go to the system viewer
							  // instead of BrowserLarge.
							  if(Build.VERSION.SDK_INT <7 && menuItems[3].toString().toLowerCase().contains("twitter"))
									startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(menuItems[3].toString())),1);
								else{
									// BrowserLarge gets the Facebook id and Twitter credentials so
									// it can share from inside the page.
									Intent i=new Intent(getBaseContext(),BrowserLarge.class);
									i.putExtra("fbid", facebookid);
						 	        i.putExtra("link",menuItems[3].toString());
						 	        i.putExtra("twitterKey", twitterKey);
						 	        i.putExtra("twitterSecret", twitterSecret);
						 	        i.putExtra("twitterProvider", twitterProvider);
						 	        if(menuItems[0].toString().toLowerCase().contains("twitter"))
						 	        	i.putExtra("preloadt",true);
						 	        // Returning with REQUEST_GO_HOME resets the nav highlight in
						 	        // onActivityResult.
						 	        startActivityForResult(i, REQUEST_GO_HOME);
								}
						     }});
					  }else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENWEBSITEEXT.getValue())){
						  newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
							sendToLocalytics(eNavItems.OPENWEBSITEEXT.getPrefix()+menuItems[0].toString());
							lastLand=menuItems;
							changeImage(v,true);
							// Request code 1 matches no branch in onActivityResult, so returning
							// from the external browser changes nothing here.
							startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(menuItems[3].toString())),1);
						  }});
					  }else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.ALARMCLOCK.getValue())){
						  newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
							 sendToLocalytics(eNavItems.ALARMCLOCK.getPrefix()+menuItems[0].toString());
							 lastLand=menuItems;
							 changeImage(v,true);
							 // The landing alarm uses REQUEST_ALARM, which sets
							 // MediaService.isAlarm on return, while the nav bar alarm button uses
							 // REQUEST_GO_HOME.
							 startActivityForResult(new Intent(Main.this, AlarmClock.class),REQUEST_ALARM);
			    		  }});
					  }else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENBLOGPG.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  			sendToLocalytics(eNavItems.OPENBLOGPG.getPrefix()+menuItems[0]);
					  			lastLand=menuItems;
					  			// Landing pages show the panel's close button, while the same
					  			// action from the nav bar hides it.
					  			findViewById(R.id.closeBlog).setVisibility(View.VISIBLE);
					  			changeImage(v,true);
							 	// The action value is stored HTML-escaped, so the ampersand entity
							 	// is decoded before use as a feed URL.
							 	String blink = menuItems[3].replace("&amp;","&");
						 		// A node id other than "0" means the feed's tag names are fetched
						 		// first and passed as overrides; with "0" the parser's default
						 		// tags are used.
						 		if(!menuItems[6].equalsIgnoreCase("0")){
						 			String blogQuery="http://appdata.example/app/getnodes.php?table=blog&nid="+menuItems[6];
						 			new UrlLoadTask(blogQuery, new UrlLoadHandler() {
											public void onDataLoaded(String data) {
												if(data!=null){
													String[] arrItems = data.split("\\+");
													// Node names are the reply split on '+' with the
													// first field dropped, and they become tag overrides
													// for parseBlogs.
													String[] nodeNames = new String[arrItems.length-1];
													for(int j = 1;j<arrItems.length;j++)
														nodeNames[j-1]=arrItems[j];
													parseBlogs(blink,menuItems[0],nodeNames, false);
												}
											}
											public void onNetworkError() {
												Toast.makeText(Main.this, "Blogs "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
											}
										}).execute();
						 		}
						 		else
						 			parseBlogs(blink,menuItems[0],null, false);
						 		
					  		  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENPODCAST.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  				sendToLocalytics(eNavItems.OPENPODCAST.getPrefix()+menuItems[0]);
					  				lastLand=menuItems;
					  				findViewById(R.id.closePod).setVisibility(View.VISIBLE);
					  				changeImage(v,true);
					  				// Podcast feed links are decoded the same way before being
					  				// handed to the podcast view.
					  				String plink = menuItems[3].replace("&amp;","&");
					  				if(!menuItems[6].equalsIgnoreCase("0")){
					  					String podQuery="http://appdata.example/app/getnodes.php?table=podcast&nid="+menuItems[6].toString();
					  					new UrlLoadTask(podQuery, new UrlLoadHandler() {
												public void onDataLoaded(String data) {
													if(data!=null){
														String[] arrItems = data.split("\\+");
														String[] nodeNames = new String[arrItems.length-1];
														for(int j = 1;j<arrItems.length;j++)
															nodeNames[j-1]=arrItems[j];
														podcastView.updatePodcasts(plink,nodeNames);
													}
												}
												public void onNetworkError() {
													// On failure the podcast panel is closed if it is
													// showing, then a toast explains.
													if(flipperNav.isShown())
														flip(flipperNav,0);
													Toast.makeText(Main.this, "Podcasts "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
												}
											}).execute();
					  				}
					  				else
					  					podcastView.updatePodcasts(plink,null);
					  				findViewById(R.id.podShare).setVisibility(View.INVISIBLE);
							 		podText.setText(menuItems[0].toString());
							 		// Child 3 of flipperNav is the podcast page; it is shown at
							 		// once while the feed loads.
							 		flip(flipperNav,3);
					  		  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENVIDEO.getValue())||
						  menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENYOUTUBE.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  			// One listener serves both video kinds and tells them apart again
					  			// by function code, so each gets its own event prefix and parser.
					  			if(menuItems[2].equalsIgnoreCase(""+eNavItems.OPENVIDEO.getValue()))
					  				sendToLocalytics(eNavItems.OPENVIDEO.getPrefix()+menuItems[0]);
					  			else
					  				sendToLocalytics(eNavItems.OPENYOUTUBE.getPrefix()+menuItems[0]);
					  			lastLand=menuItems;
					  			findViewById(R.id.closeVideo).setVisibility(View.VISIBLE);
					  			changeImage(v,true);
							 	// lastLand was just set to this row, so it is the same data as
							 	// menuItems.
							 	String vlink = lastLand[3].replace("&amp;","&");
						 		if(!lastLand[6].equalsIgnoreCase("0")){
						 			String videoQuery="http://appdata.example/app/getnodes.php?table=video&nid="+lastLand[6];
						 			new UrlLoadTask(videoQuery, new UrlLoadHandler() {
											public void onDataLoaded(String data) {
												if(data!=null){
													String[] arrItems = data.split("\\+");
													String[] nodeNames = new String[arrItems.length-1];
													for(int j = 1;j<arrItems.length;j++)
														nodeNames[j-1]=arrItems[j];
													if(menuItems[2].equalsIgnoreCase(""+eNavItems.OPENVIDEO.getValue()))
														parseVideos(vlink,menuItems[0],nodeNames, false);
													else
														parseYTVideos(vlink,menuItems[0],nodeNames, false);
												}
											}
											public void onNetworkError() {
												Toast.makeText(Main.this, "Videos "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
											}
										}).execute();
						 		}
						 		else if(lastLand[2].equalsIgnoreCase(""+eNavItems.OPENVIDEO.getValue()))
									parseVideos(vlink,lastLand[0],null, false);
								else
									parseYTVideos(vlink,lastLand[0],null, false);
					  		  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.CALLNUMBER.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											sendToLocalytics(eNavItems.CALLNUMBER.getPrefix()+menuItems[0].toString());
											lastLand=menuItems;
											changeImage(v,true);
											// ACTION_DIAL opens the dialer with the number filled
											// in; it does not place the call.
											startActivityForResult(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+menuItems[3].toString())),1);
									  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENINFOPG.getValue())) 
							 newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
								 sendToLocalytics(eNavItems.OPENINFOPG.getPrefix()+menuItems[0].toString());
								 lastLand=menuItems;
								 changeImage(v,true);
								 // true shows the close button on the info page, because it was
								 // opened from a landing page.
								 makeInfoFlipper(true);
								 flipperNavInfo.showNext();
					    	  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.SHAREMETA.getValue())) 
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  			sendToLocalytics(eNavItems.SHAREMETA.getPrefix()+menuItems[0].toString());
					  			// The song share needs the current track text. When there is none,
					  			// a toast is shown instead of the dialog.
					  			String tempMeta = nowPlayingView.getMetaData();
					  			if((!(tempMeta==null))&& (!tempMeta.equals(""))){
					  				shareMeta=tempMeta;
					  				// Field 0 of the current stream is its display name, used in
					  				// the shared text.
					  				shareStream=arrayCurStream[0];
					  				songActions.show();
					  			}
					  			else{
					  				Toast.makeText(getBaseContext(), "There is no track info available. If a song just started to play, wait a moment and try again", Toast.LENGTH_LONG).show();
					  			}
					    	  }});			  
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENEMAIL.getValue())) 
							 newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
								 sendToLocalytics(eNavItems.OPENEMAIL.getPrefix()+menuItems[0].toString());
								 lastLand=menuItems;
								 changeImage(v,true);
								 Intent iEmail = new Intent(Intent.ACTION_SENDTO);
					    		 // The action value becomes the recipient of a mailto URI, and the
					    		 // chooser lets the user pick a mail app.
					    		 iEmail.setData(Uri.parse("mailto:"+menuItems[3].toString()));
					    		 Main.this.startActivity(Intent.createChooser(iEmail,Main.this.getString(R.string.pickEmailApplicationPrompt)));			    		 			
						    	  }});			  
					  
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.SENDTEXT.getValue())) 
							 newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
								 sendToLocalytics(eNavItems.SENDTEXT.getPrefix()+menuItems[0].toString());
								 lastLand=menuItems;
								 changeImage(v,true);
								 try{
									 Intent iSMS = new Intent(Intent.ACTION_VIEW);
									 // This MIME type asks the messaging app for a new message,
									 // with the action value in the "address" extra.
									 iSMS.setType("vnd.android-dir/mms-sms");
									 iSMS.putExtra("address",menuItems[3].toString());
									 Main.this.startActivity(iSMS);
								 }
								 catch(ActivityNotFoundException anfe){
									String s;
									 // The dialog title avoids repeating the number when the label
									 // already contains it.
									 if (menuItems[0].contains(menuItems[3]))
										 s = menuItems[0];
									 else
										 s = menuItems[0] + ": " + menuItems[3];
									 new AlertDialog.Builder(Main.this).setTitle(s)
									 .setMessage(R.string.noTextMessaging)
									 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										 public void onClick(DialogInterface dialog, int which) {
											 dialog.dismiss();
										 }
									 })
									 .create()
									 .show();
								 }

						    	  }});	
					  else if(menuItems[2].equalsIgnoreCase(""+eNavItems.OPENSCHEDULEPG.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  			sendToLocalytics(eNavItems.OPENSCHEDULEPG.getPrefix()+menuItems[0]);
					  			lastLand=menuItems;
					  			// The schedule page shows its close button when opened from a
					  			// landing page.
					  			findViewById(R.id.closesched).setVisibility(View.VISIBLE);
					  			changeImage(v,true);
							 	String blink = menuItems[3].replace("&amp;","&");
						 		if(!menuItems[6].equalsIgnoreCase("0")){
						 			String schedQuery="http://appdata.example/app/getnodes.php?table=schedule&nid="+menuItems[6];
						 			new UrlLoadTask(schedQuery, new UrlLoadHandler() {
											public void onDataLoaded(String data) {
												if(data!=null){
													String[] arrItems = data.split("\\+");
													String[] nodeNames = new String[arrItems.length-1];
													for(int j = 1;j<arrItems.length;j++)
														nodeNames[j-1]=arrItems[j];
													// Schedule feeds use the same node override scheme
													// as blogs but with their own tag order.
													parseSchedule(blink,menuItems[0],nodeNames, false);
												}
											}
											public void onNetworkError() {
												Toast.makeText(Main.this, "Schedule "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
											}
										}).execute();
						 		}
						 		else
						 			parseSchedule(blink,menuItems[0],null, false);
						 		
					  		  }});
					  
					  // Rows with an unknown function code still get a button, but with no
					  // listener.
					  buttonColumnHolder.addView(newButt);
					  localyticsSession.upload();
				  }
			}
		}else
		{
			// An entry with no items counts as not loaded, so a tap after an empty or failed load
			// replaces it and queries again.
			landingMenus.put(rootID, new XmlMenuHandler());
			// The query selects this app's navigation items whose root id is the landing id, in
			// item order. The aliases name the fields XmlMenuHandler fills.
			String iQuery="http://appdata.example/app/query.php?field=navigation&myusername=USERNAME_PLACEHOLDER&mypassword=PASSWORD_PLACEHOLDER&" +
					"selqry=navitem_name%20as%20nName," +
						"%20function_value%20as%20nFunction," +
						"%20action_value%20as%20nValue," +
						"%20nodes_id%20as%20nNodeLink" +
						"%20FROM%20navitems%20where%20app_id%20=%20"+
						appID+"%20AND%20root_id=%20"+rootID+"%20order%20by%20navitem_id";
			new XmlLoadTask(iQuery,landingMenus.get(rootID),new XmlLoadHandler() {
				public void onXmlLoaded(DefaultHandler handler) {
					// Calling itself again now finds the loaded items and builds the buttons.
					makeLandingFlipper(rootID,rootName);
				}
				public void onNetworkError(DefaultHandler handler) {
					handleError();
				}
				public void onParseError(DefaultHandler handler) {
					handleError();
				}
				private void handleError() {
					// On failure the landing panel is closed if open, the highlight reverts and a
					// toast names the page.
					if(flipperNavLanding.isShown())
						flip(flipperNavLanding,0);
							revertToFirstNav();
						Toast.makeText(Main.this, rootName+" "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
				}
			}).execute();
		}

	}
	

	

	XmlInfoItemsHandler xmlInfo;
	private String mShareImageLink;

	/**
	 * Function codes of info page items, compared as strings with each item's field 1. Each code
	 * also has an event prefix, and SHAREIMAGELINK rows produce no button.
	 */
	public enum eInfoItems {
		OPENSWEBSITE(201, "WEB_"), // Opens Website
		OPENSEMAIL(202, "MAIL_"), // Opens Email to enter
		CALLSNUMBER(203, "CALL_"), // Calls number
		SENDSTEXT(204, "TEXT_"), // Sends new text
		JUSTTEXT(205, "MSG_"), // Only logs the tap
		OPENSITEEXTERN(211, "WEB_"), // Opens Website in external browser
		SHAREIMAGELINK(221, ""); // Image link used for shares
		
		private final int value;
		private final String prefix;

		private eInfoItems(int value, String prefix) {
			this.value = value;
			this.prefix = prefix;
		}

		public int getValue() {
			return value;
		}

		public String getPrefix() {
			return prefix;
		}
	}

	private void makeInfoFlipper(final boolean isFromLandingPage) {
		// This works in two passes, like makeLandingFlipper. The first call queues the info query
		// and returns; the load callback calls again to build. An empty result counts as not
		// loaded, so the next call queries again.
		if (xmlInfo == null || xmlInfo.infitems.size() == 0) {

			// No info items have been loaded yet, so download them
			// and build the buttons once they arrive.

			String iQuery = "http://appdata.example/app/query.php?field=item"
					+ "&myusername=USERNAME&mypassword=PASSWORD"
					+ "&selqry=infoitem_name%20as%20iName"
					+ ",%20infoitem_function%20as%20iFunction"
					+ ",%20infoitem_action%20as%20iValue"
					+ "%20FROM%20infoitems%20where%20app_id%20=" + appID
					+ "%20order%20by%20infoitem_id";

			// The handler is assigned before the load, so a second call during the load sees it as
			// empty and starts another query.
			xmlInfo = new XmlInfoItemsHandler();
			XmlLoadTask newHand = new XmlLoadTask(iQuery, xmlInfo,
					new XmlLoadHandler() {

						@Override
						public void onXmlLoaded(DefaultHandler handler) {
							// isFromLandingPage is carried through so the built page shows or
							// hides its close button correctly.
							makeInfoFlipper(isFromLandingPage);
						}

						@Override
						public void onNetworkError(DefaultHandler handler) {
							handleError();
						}

						@Override
						public void onParseError(DefaultHandler handler) {
							handleError();
						}

						private void handleError() {

							if (flipperNavInfo.isShown()) {
								flip(flipperNavInfo, 0);
							}
							// When the info page came from the nav bar, the highlight is reset; a
							// landing page keeps its state.
							if (!isFromLandingPage) {
								revertToFirstNav();
							}
							Toast.makeText(
									Main.this,
									"Info " + getString(R.string.itemCouldNotBeLoaded),
									Toast.LENGTH_LONG).show();
						}
					});
			newHand.execute();

		} else {

			if (isFromLandingPage) {
				(findViewById(R.id.butCloseInfo))
						.setVisibility(View.VISIBLE);
			} else {
				(findViewById(R.id.butCloseInfo))
						.setVisibility(View.INVISIBLE);
			}

			final LinearLayout holder = (LinearLayout) findViewById(R.id.infoButtonsLayout);

			// Buttons are built only while the holder is empty, so later visits reuse them and the
			// padding is added only once.
			if (holder.getChildCount() == 0) {

				// pad the button list by a fraction of the screen height
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The padding is a fortieth of the screen height. For example, on an 800 px tall
				// screen, 20 px is added on the left, top and right, but not at the bottom.
				int paddingOffset = dm.heightPixels / 40;
				holder.setPadding(holder.getPaddingLeft() + paddingOffset,
						holder.getPaddingTop() + paddingOffset,
						holder.getPaddingRight() + paddingOffset,
						holder.getPaddingBottom());

				for (int i = 0; i < xmlInfo.infitems.size(); i++) {

					// item[0] is the name, item[1] the function, item[2] the value
					final String[] item = xmlInfo.infitems.get(i);

					if (item[1].equals(""
							+ eInfoItems.SHAREIMAGELINK.getValue())) {
						// A share image row only sets the link used by the info share dialog; it
						// adds no button.
						mShareImageLink = item[2];
					} else {
						Button newBt = (Button) getLayoutInflater().inflate(
								R.layout.info_button, null);
						String myNewLine = "\n";
						newBt.setText(item[0].replace("\\n",
								myNewLine));
						// The tag holds the action value, which each listener reads back from the
						// view.
						newBt.setTag(item[2]);

						if (item[1].equals(""
								+ eInfoItems.OPENSWEBSITE.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.OPENSWEBSITE
											.getPrefix()
											+ item[0]);
									if ((Build.VERSION.SDK_INT < 7)
											&& ((String) v.getTag())
													.toLowerCase().contains(
															"twitter")) {
										// twitter links on old versions go to the system viewer
										startActivityForResult(
												new Intent(Intent.ACTION_VIEW,
														Uri.parse((String) v
																.getTag())), 1);

									} else {
										// BrowserLarge is given the same Facebook id and Twitter
										// credentials as the nav and landing web buttons.
										Intent i = new Intent(Main.this,
												BrowserLarge.class);
										i.putExtra("fbid", facebookid);
										i.putExtra("link",
												(String) v.getTag());
										i.putExtra("twitterKey", twitterKey);
										i.putExtra("twitterSecret",
												twitterSecret);
										i.putExtra("twitterProvider",
												twitterProvider);
										// A link containing "twitter" asks BrowserLarge to preload
										// with the "preloadt" extra.
										if (((String) v.getTag())
												.toLowerCase().contains(
														"twitter"))
											i.putExtra("preloadt", true);
										startActivityForResult(i,
												REQUEST_GO_HOME);
									}
								}

							});
						} else if (item[1].toString()
								.equals(""
										+ eInfoItems.OPENSITEEXTERN.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.OPENSITEEXTERN
											.getPrefix()
											+ item[0]
													.toString());
									// Request code 1 is not handled in onActivityResult, so
									// nothing happens on return.
									startActivityForResult(
											new Intent(Intent.ACTION_VIEW, Uri
													.parse((String) v.getTag())),
											1);
								}

							});
						} else if (item[1].toString()
								.equals(""
										+ eInfoItems.OPENSEMAIL.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.OPENSEMAIL
											.getPrefix()
											+ item[0]
													.toString());
									Intent iEmail = new Intent(
											Intent.ACTION_SENDTO);
									// The tag is used as the mailto address.
									iEmail.setData(Uri.parse("mailto:"
											+ (String) v.getTag()));
									startActivity(Intent.createChooser(
											iEmail,
											getString(R.string.pickEmailApplicationPrompt)));

								}

							});
						} else if (item[1].toString()
								.equals(""
										+ eInfoItems.CALLSNUMBER.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.CALLSNUMBER
											.getPrefix()
											+ item[0]
													.toString());
									// The dialer opens with the tagged number, and the call is
									// left to the user.
									startActivityForResult(
											new Intent(
													Intent.ACTION_DIAL,
													Uri.parse("tel:"
															+ (String) v
																	.getTag())),
											1);
								}

							});
						} else if (item[1].toString()
								.equals(""
										+ eInfoItems.SENDSTEXT.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.SENDSTEXT
											.getPrefix()
											+ item[0]
													.toString());
									// devices without a messaging app show a dialog instead
									try {
										Intent iSMS = new Intent(
												Intent.ACTION_VIEW);
										iSMS.setType("vnd.android-dir/mms-sms");
										iSMS.putExtra("address",
												(String) v.getTag());
										startActivity(iSMS);
									} catch (ActivityNotFoundException anf) {

										String s;

										if (item[0]
												.contains((String) v.getTag())) {
											s = item[0];
										} else {
											s = item[0]
													+ ": " + (String) v.getTag();
										}

										new AlertDialog.Builder(Main.this)
												.setTitle(
														s)
												.setMessage(
														R.string.noTextMessaging)
												.setPositiveButton(
														R.string.ok,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														}).create().show();
									}

								}
							});
						} else if (item[1].toString()
								.equals(
										"" + eInfoItems.JUSTTEXT.getValue())) {
							// JUSTTEXT buttons only log a tap event; they open nothing.
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.JUSTTEXT
											.getPrefix()
											+ item[0]
													.toString());

								}

							});
						}
						// Buttons are added in item order, so the info page follows the server's
						// order.
						holder.addView(newBt);
					}

				}
			}
		}

	}

	/**
	 * Static, so the id vectors are filled only by the first build in the process. Later builds
	 * reuse the same ids because they are derived from the item index.
	 */
	static boolean firstTimeNav=true;
	
	private void makeNavButtons() {

		
		// With no app id there is nothing to query. applyConfig calls this again once the id is
		// known.
		if (appID == null) { return; }
		// This works in two passes. The first call queues the root menu query and returns; the
		// load callback calls again to build. onResume calls it every time, and the child-count
		// check below stops duplicates.
		if (xmlMenu == null || xmlMenu.mnuitems.size() == 0) {
			// The query selects this app's root-level navigation items, root id 0, in item order.
			String nQuery = "http://appdata.example/app/query.php?field=navigation&myusername=YOUR_USERNAME&mypassword=YOUR_PASSWORD&selqry=navitem_name%20as%20nName,%20image_name%20as%20nImage,%20function_value%20as%20nFunction,%20action_value%20as%20nValue,%20use_altimage%20as%20usealtimage,%20navitem_id%20as%20altid%20,%20nodes_id%20as%20nNodeLink%20FROM%20navitems%20where%20app_id%20="
					+ appID
					+ "%20AND%20root_id=0%20order%20by%20navitem_id";
			xmlMenu = new XmlMenuHandler();
			new XmlLoadTask(nQuery, xmlMenu, new XmlLoadHandler() {
				public void onXmlLoaded(DefaultHandler handler) {
					makeNavButtons();
				}

				public void onNetworkError(DefaultHandler handler) {
					// The nav bar is required, so network and parse failures end the app through
					// the exit dialog.
					exitDialogWithMessage(R.string.noAppConfigServer, R.string.noNetworkTitle);
				}

				public void onParseError(DefaultHandler handler) {
					exitDialogWithMessage(R.string.noAppConfig, R.string.noAppConfigTitle);
				}
			}).execute();
	 	 return;
		}
			 DisplayMetrics dm = new DisplayMetrics();
			 getWindowManager().getDefaultDisplay().getMetrics(dm);
			 int navWidth = 5;
			 // Whole inches across, using integer division. For example, 800 px at 160 dpi is 5
			 // inches and gives (5*7)/5 = 7 buttons per screen, while 480 px at 240 dpi is 2
			 // inches and keeps 5.
			 int navInches =  ((dm.widthPixels)/(dm.densityDpi));
			 if (navInches > 4) { navWidth = (navInches*7)/5 ; } //set it to 5 on small phones
			 // The count is capped at the number of items, so a 3-item menu gets three columns
			 // each a third of the width.
			 if (xmlMenu.mnuitems.size() < navWidth) { navWidth = xmlMenu.mnuitems.size(); }
			 // Minimum width of each text label. For example, 480 px over 5 buttons is 96 px.
			 int dividedScreenWidth =  dm.widthPixels/navWidth;
			 // Converts 5 dp to pixels, rounded. For example, density 1.5 gives 8.
			 int fiveDp = (int) (5 * dm.density + 0.5);
			 Resources res = getResources();
			 ArrowScrollView sv = (ArrowScrollView)findViewById(R.id.scrollView);
			 // Scroll changes come back to onScrollChanged to update the edge arrows.
			 sv.setScrollViewListener(this);
			 LinearLayout menuRowHolder = (LinearLayout) findViewById(R.id.menuButtonsLayout);
			
			// Buttons are built only into an empty row, so repeated calls from onResume do not
			// duplicate them.
			if (menuRowHolder.getChildCount() == 0) {
				
				 for (int i = 0; i < xmlMenu.mnuitems.size(); i++) {
					 	// lastSel starts as the first menu row, matching the first button's
					 	// default highlight.
					 	if (i == 0) { lastSel = xmlMenu.mnuitems.get(i);}
					 	// Text and column ids are offset from the button id (index + 1) by fixed
					 	// amounts, so the three views of one column have distinct ids.
					 	int iconIDText = i+5000;
					 	int iconIDColumn = i+10000;
					    final String[] item = xmlMenu.mnuitems.get(i);
					 	final LinearLayout columnHolder = new LinearLayout(this);
						columnHolder.setOrientation(LinearLayout.VERTICAL);
						String myNewLine = ((char)10)+"";
						// Rows with function 102 get no column, no ids and no listener.
						if (!item[2].toString().equalsIgnoreCase("102")) { //items with function 102 get no button
				        final TextView newText = new TextView(this);
					    // -1 as an ARGB int is opaque white, the unselected text color that
					    // changeImage also restores.
					    newText.setTextColor(-1);
					    newText.setBackgroundResource(0);
				    	newText.setPadding(fiveDp, 0, fiveDp, 0);
				    	newText.setMinimumWidth(dividedScreenWidth);
					    newText.setText(item[0].replace("\\n", myNewLine));
					    newText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
					    newText.setGravity(Gravity.CENTER);
					    newText.setClickable(false);
					    newText.setSingleLine(true);
					    newText.setMaxLines(1);
					    newText.setId(iconIDText);
					    iconIDText++;
						final ImageButton newBt = new ImageButton(this);
						newBt.setBackgroundResource(R.drawable.img_navbutbackempty);
						newBt.setScaleType(ImageView.ScaleType.CENTER);
						newBt.setClickable(true);
						newBt.setTag(item[2]);
						// Button ids start at 1, so a lastSelectedNav of 0 can mean nothing is
						// highlighted.
						newBt.setId(i+1);
						newBt.setAdjustViewBounds(true);
						// The icon height is capped at 50 dp in pixels.
						newBt.setMaxHeight((int) (50 * dm.density + 0.5));
						// A non-zero alternate-image flag downloads the icon from the server by
						// item id in field 5. Otherwise a local drawable named "nav_" plus field 1
						// is used when it exists.
						if (!item[4].equalsIgnoreCase("0")) {
							String imgLink = "http://appdata.example/app/grabimg.php?app=" + appID + "&nav=" + item[5] + "&sel=no";
							new ImageButtonLoadTask(imgLink,newBt).execute();
						} else {
						String resName = "nav_" + item[1];
				        if (resName != "") {
				          int localIconID = res.getIdentifier(resName, "drawable", getPackageName());
				          if (localIconID != 0) {
				            newBt.setImageResource(localIconID);
				          } 
				        } 
						}
						/* Now determine which type of button it is and attach listener */
						
						
						

					    if (item[2].equalsIgnoreCase(eNavItems.OPENWEBSITE.getValue()+"")) {
					    	// For nav rows, field 3 holds the action value, field 4 the
					    	// alternate-image flag, field 5 the item id and field 6 the node id.
					    	newBt.setOnClickListener(new View.OnClickListener() {
					            @Override
								public void onClick(View v) {
					            	Main.this.sendToLocalytics(eNavItems.OPENWEBSITE.getPrefix() + item[0]);
					            	changeImage(v,false);
							    	if (android.os.Build.VERSION.SDK_INT < 7 && item[3].toLowerCase().contains("twitter")) {
							    		// Handing off to the system viewer resets the nav
							    		// highlight first, because no result comes back.
							    		revertToFirstNav();
						     	 		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(item[3])));
							    	} else {
							        Intent i;
									   
							    	i = new Intent(Main.this,BrowserLarge.class);
							    	i.putExtra("fbid", facebookid);
							    	i.putExtra("link", item[3]);
							    	i.putExtra("twitterKey", twitterKey);
							    	i.putExtra("twitterSecret", twitterSecret);
							    	i.putExtra("twitterProvider", twitterProvider);
									if (item[0].toString().toLowerCase().contains("twitter") ) {
										i.putExtra("preloadt", true);
									}
							    	startActivityForResult(i,REQUEST_GO_HOME);
							    	}
					        
							    }
					        });
					    } else if (item[2].equalsIgnoreCase(eNavItems.RECO.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.RECO.getPrefix() + item[0]);
						            	// The action value of the recorder button is the address
						            	// the voice message is sent to.
						            	Main.this.recoEmail = item[3];
									     boolean isDown;
									     
								     	// Child 0 means the recorder panel is closed, so this tap
								     	// opens it; a second tap closes it.
								     	if (Main.this.flipperNavReco.getDisplayedChild() == 0) {
								     		isDown = true;
								     	} else { isDown = false; }

								     	changeImage(v,false);
								     	
								    	if (isDown) {
								    		if (mTritonClient != null) {
								    			// The Triton drawer is hidden while the recorder
								    			// panel is open and shown again when it closes.
								    			Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    		}
								    		flip(Main.this.flipperNavReco,1);
								    	} else {
								    		flip(Main.this.flipperNavReco,0);
								    		 if (mTritonClient != null) {
									    			Main.this.mTritonDrawer.setVisibility(View.VISIBLE);
									    		}
								    	}
							        
							    }
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENWEBSITEEXT.getValue()+"")) { //Open External Browser
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.OPENWEBSITEEXT.getPrefix() + item[0]);
						            	changeImage(v,false);
								    	revertToFirstNav();
										startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(item[3])));
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.SHAREMETA.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.SHAREMETA.getPrefix() + item[0].toString());
						            	String tempMeta = nowPlayingView.getMetaData();
						            	// Sharing needs the current track text; with none, a toast
						            	// explains.
						            	if (tempMeta != null && !tempMeta.equals("")) {
						            		shareMeta = tempMeta;
						            		shareStream = arrayCurStream[0];
						            		songActions.show();
						            	} else { 
						            		Toast.makeText (getBaseContext(),R.string.noTrackInfoToShare, Toast.LENGTH_LONG).show();
						            	}
									}
					    	});
					    } else if (item[2].equalsIgnoreCase(eNavItems.HOMELISTEN.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	// The listen button only moves the highlight back to
						            	// itself and reshows the Triton drawer.
						            	changeImage(v,false);
									    if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.VISIBLE);
									    }
							        	 Main.this.sendToLocalytics(eNavItems.HOMELISTEN.getPrefix() + item[0]);
									}
					    	});
					    	
					    } else if (item[2].toString().equalsIgnoreCase(eNavItems.QUITAPP.getValue() +"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.QUITAPP.getPrefix() + item[0]);
						            	changeImage(v,false);
						            	// The stop runs through the service's task before the
						            	// activity finishes.
						            	if (MediaService.mPlayer != null) { mMediaService.new StopMPTask().execute(); }
								    	finish();
									}
							});
					    	
					    } else if (item[2].equalsIgnoreCase(eNavItems.ALARMCLOCK.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.ALARMCLOCK.getPrefix() + item[0]);
						            	changeImage(v,false);
								    	// From the nav bar, the alarm uses REQUEST_GO_HOME, so the
								    	// highlight is reset on return.
								    	startActivityForResult(new Intent(Main.this,AlarmClock.class),REQUEST_GO_HOME);
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENBLOGPG.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
					            		// Storing the row in lastLand lets the blog page's refresh
					            		// button reload the same feed.
					            		lastLand = item;
							        	Main.this.sendToLocalytics(eNavItems.OPENBLOGPG.getPrefix() + item[0]);
									     changeImage(v,false);
									    // The close button is hidden when a page is opened from
									    // the nav bar; landing pages show it instead.
									    Main.this.findViewById(R.id.closeBlog).setVisibility(View.INVISIBLE);
									    String blink = item[3].replace("&amp;", "&");
									    if (!item[6].toString().equalsIgnoreCase("0")) {
									    String blogQuery = "http://appdata.example/app/getnodes.php?table=blog&nid=" + item[6];
									    new UrlLoadTask(blogQuery, new UrlLoadHandler() {
									     @Override
									        public void onDataLoaded(String data) {
									         if (data != null) {
									          String[] arrItems = data.split("\\+");
									          String[] nodeNames = new String[arrItems.length-1];
									          for (int j = 1; j < arrItems.length; j++) {
									           nodeNames[j-1] = arrItems[j];
									          }
									          
									          parseBlogs(blink, item[0], nodeNames, false);
									         }
									        }
									        @Override
									        public void onNetworkError() {
									         // A failed node query resets the highlight and shows
									         // a toast, but leaves the page already flipped to.
									         revertToFirstNav();
											 Toast.makeText(Main.this,"Blogs " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
									          
									        }
									       }).execute();
									      } else {
									       parseBlogs(blink, item[0], null, false);
									      }
									}
								});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENPODCAST.getValue()+"") ) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
					            		lastLand = item;
					            		Main.this.sendToLocalytics(eNavItems.OPENPODCAST.getPrefix() + item[0]);
					            		Main.this.findViewById(R.id.closePod).setVisibility(View.INVISIBLE);
									    changeImage(v,false);	
									    String plink = item[3].replace("&amp;", "&");
										    if (!item[6].equalsIgnoreCase("0")) {
										    	 String podQuery = "http://appdata.example/app/getnodes.php?table=podcast&nid=" + item[6];
											    new UrlLoadTask(podQuery, new UrlLoadHandler() {
											     @Override
											        public void onDataLoaded(String data) {
											         if (data != null) {
											          String[] arrItems = data.split("\\+");
											          String[] nodeNames = new String[arrItems.length-1];
											          for (int j = 1; j < arrItems.length; j++) {
											           nodeNames[j-1] = arrItems[j];
											          }
											          
											          podcastView.updatePodcasts(plink, nodeNames);
											         }
											        }
											        @Override
											        public void onNetworkError() {
											         if (flipperNav.isShown()) {
											        	 flip(flipperNav,0);
											         }
											         revertToFirstNav();
												     Toast.makeText(Main.this,"Podcasts " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
											        }
											       }).execute();
											     } else {
											       podcastView.updatePodcasts(plink,null);
											     }
										
									    Main.this.findViewById(R.id.podShare).setVisibility(View.INVISIBLE);
									    Main.this.podText.setText(item[0]);
									    // The podcast page is shown at once, while the feed loads
									    // in the background.
									    flip(Main.this.flipperNav,3);
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENVIDEO.getValue()+"") || item[2].equalsIgnoreCase(eNavItems.OPENYOUTUBE.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
							        	if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
							        	lastLand = item;
							        	
							        	if (item[2].equalsIgnoreCase(eNavItems.OPENVIDEO.getValue()+"")) {
							        		Main.this.sendToLocalytics(eNavItems.OPENVIDEO.getPrefix() + item[0]);	
							        	} else {
							        		Main.this.sendToLocalytics(eNavItems.OPENYOUTUBE.getPrefix() + item[0]);
							        	}
									    Main.this.findViewById(R.id.closeVideo).setVisibility(View.INVISIBLE);
									    changeImage(v,false);
									    String vlink = item[3].replace("&amp;", "&");
									    if (!item[6].equalsIgnoreCase("0")) {
									    String videoQuery = "http://appdata.example/app/getnodes.php?table=video&nid=" + item[6];
									    new UrlLoadTask(videoQuery, new UrlLoadHandler() {
									     @Override
									        public void onDataLoaded(String data) {
									         if (data != null) {
									          String[] arrItems = data.split("\\+");
									          String[] nodeNames = new String[arrItems.length-1];
									          for (int j = 1; j < arrItems.length; j++) {
									           nodeNames[j-1] = arrItems[j];
									          }
									          // "107" is OPENVIDEO's code, so any other code here
									          // means the YouTube parser.
									          if (item[2].equalsIgnoreCase("107")) {
									          parseVideos(vlink, item[0], nodeNames, false);
									          } else {
									          parseYTVideos(vlink, item[0], nodeNames, false);
									          }
									         }
									        }
									        @Override
									        public void onNetworkError() {
									         revertToFirstNav();
											 Toast.makeText(Main.this,"Videos " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
									        }
									       }).execute();
									      } else {
									       if (item[2].equalsIgnoreCase("107")) {
									       parseVideos(vlink, item[0], null, false);
									       } else {
									       parseYTVideos(vlink, item[0], null, false);
									       }
									      }
									}
								});
					    } else if (item[2].equalsIgnoreCase(eNavItems.CALLNUMBER.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
							        	Main.this.sendToLocalytics(eNavItems.CALLNUMBER.getPrefix() + item[0]);	
							        	changeImage(v,false);
								    	revertToFirstNav();
										// The dialer opens with the number filled in after the
										// highlight resets.
										startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + item[3])));
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENINFOPG.getValue()+"")) {
					    	 // The info nav row's action value becomes the share image link while
					    	 // the bar is built, before any tap.
					    	 mShareImageLink = item[3];
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
					            		
							        	Main.this.sendToLocalytics(eNavItems.OPENINFOPG.getPrefix() + item[0]);
									    changeImage(v,false);
									    
									    // false hides the info page's close button and makes a
									    // failed load reset the highlight.
									    makeInfoFlipper(false);
									    // Info pages are child 1 of flipperNavInfo, reached with
									    // showNext from child 0.
									    flipperNavInfo.showNext();
									    
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENEMAIL.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
							        	Main.this.sendToLocalytics(eNavItems.OPENEMAIL.getPrefix() + item[0]);	
							        	changeImage(v,false);
								    	revertToFirstNav();
								    	// The action value is the mailto recipient.
								    	Intent iEmail = new Intent(Intent.ACTION_SENDTO);
								    	iEmail.setData(Uri.parse("mailto:"+ item[3]));
								    	
								    	startActivity(Intent.createChooser(iEmail, getString(R.string.pickEmailApplicationPrompt)));
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.SENDTEXT.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		
							        	Main.this.sendToLocalytics(eNavItems.SENDTEXT.getPrefix() + item[0]);
							        	changeImage(v,false);
								    	revertToFirstNav();
								    	try { 
								    	 Intent iSMS = new Intent(Intent.ACTION_VIEW);
								    	 iSMS.setType("vnd.android-dir/mms-sms");
								    	 iSMS.putExtra("address" , item[3]);
								    	 startActivity(iSMS);
								    	} catch (ActivityNotFoundException e) {
								    		String s;
								    		if (item[0].contains(item[3])) {
								    			s = item[0];
								    		} else { s = item[0] +": " + item[3]; }
								    		 
								    		new AlertDialog.Builder(Main.this)
								    		   .setTitle(s)
								    		   .setMessage(R.string.noTextMessaging)
								    		   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								    		          public void onClick(DialogInterface dialog, int which) {
								    		              dialog.dismiss();
								    		            }
								    		        }).create().show();
								    	}
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.LANDINGPAGE.getValue()+"")) { //never let them re-open the same landing page.
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
					            		// A landing button that is already highlighted does
					            		// nothing, so the landing flipper is not advanced twice.
					            		if (lastSelectedNav == v.getId()) {
					            			android.util.Log.d("D", "selected twice!");
					            		} else {
								    		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
									    	}
							        	
							        	Main.this.sendToLocalytics(eNavItems.LANDINGPAGE.getPrefix() + item[0]);
							        	changeImage(v,false);
								    	// Field 5, the item id, serves as the root id of the
								    	// landing menu to load.
								    	makeLandingFlipper(item[5],item[0]);
								    	// showNext reveals the landing page while its buttons may
								    	// still be loading.
								    	flipperNavLanding.showNext();
					            		}
								    	
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENSCHEDULEPG.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
					            		lastLand = item;
					            		Main.this.sendToLocalytics(eNavItems.OPENSCHEDULEPG.getPrefix() + item[0]);
					            		Main.this.findViewById(R.id.closesched).setVisibility(View.INVISIBLE);
									    changeImage(v,false);	
									    String blink = item[3].replace("&amp;", "&");
									    if (!item[6].equalsIgnoreCase("0")) {
									    	 String schedQuery = "http://appdata.example/app/getnodes.php?table=schedule&nid=" + item[6];
										    new UrlLoadTask(schedQuery, new UrlLoadHandler() {
										     @Override
										        public void onDataLoaded(String data) {
										         if (data != null) {
										          String[] arrItems = data.split("\\+");
										          String[] nodeNames = new String[arrItems.length-1];
										          for (int j = 1; j < arrItems.length; j++) {
										           nodeNames[j-1] = arrItems[j];
										          }
										          
										          parseSchedule(blink, item[0], nodeNames, false);
										         }
										        }
										        @Override
										        public void onNetworkError() {
										         revertToFirstNav();
												 Toast.makeText(Main.this,"Schedule " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
										        }
										       }).execute();
										     } else {
										       parseSchedule(blink, item[0], null, false);
										     }
									}
							});
					    }
					   
					    // Each column stacks the icon button above its label.
					    columnHolder.addView(newBt);
						columnHolder.addView(newText);
					    columnHolder.setId(iconIDColumn);
					    iconIDColumn++;
					    // Ids are recorded only once per process; rebuilt columns get the same
					    // ids, so the recorded ones stay valid.
					    if (firstTimeNav) {
					    	imageIds.addElement(newBt.getId());
					    	textIds.addElement(newText.getId());
					    	columnIds.addElement(columnHolder.getId());
					    }
					    menuRowHolder.addView(columnHolder);
					    // Queued analytics events are sent after each column is added.
					    localyticsSession.upload();
					}
				 }
				 // On the first build nothing is highlighted yet, so the first column's background
				 // and text are marked as selected.
				 if (imageIds.size() > 0 && lastSelectedNav == 0) {
						lastSelectedNav = imageIds.get(0);
						TextView t2 = (TextView) findViewById(textIds.get(0));
						LinearLayout l2 = (LinearLayout)findViewById(columnIds.get(0));
						if (l2 != null) {
							l2.setBackgroundResource(R.drawable.img_navbutback);
						}
						if (t2 != null) {
							t2.setTextColor(navTextSelectedColor);
						}
				 }
				 
				 // The arrows use an estimate of 100 px per item. For example, 6 items need 600
				 // px, which is more than 480, so the right arrow shows.
				 if ((100*xmlMenu.mnuitems.size()) > dm.widthPixels) {
					 findViewById(R.id.navArrowLeft).setVisibility(View.INVISIBLE);
					 findViewById(R.id.navArrowRight).setVisibility(View.VISIBLE);
				 } else {
					 findViewById(R.id.navArrowLeft).setVisibility(View.INVISIBLE);
					 findViewById(R.id.navArrowRight).setVisibility(View.INVISIBLE); 
				 }
				 firstTimeNav = false;
				 // The menu handler is one of continueWhenReady's prerequisites.
				 continueWhenReady();
			 }
			 
		 }
		 

	//handler interface
	private interface UrlLoadHandler {
		/**
		 * Called with the loaded body. Callers treat a null body as nothing to show.
		 */
		public void onDataLoaded(String data);
		/**
		 * Called when reading the URL throws. UrlLoadTask signals this with a null result.
		 */
		public void onNetworkError();
	}
	
	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private static final int MENU_QUIT = 1;
	private static final int MENU_PUSH = 2;
	/**
	 * Set and cleared by mServiceConnection, and null whenever the service is not bound.
	 */
	private MediaService mMediaService; //media service variable
	boolean isPlaying; //boolean for checking mediaPlayer is playing
	/**
	 * Player used only for the recorded voice message preview, created by startPlaying and
	 * released by stopPlaying.
	 */
	private MediaPlayer mPlayer = null; //mediaPlayer() variable
	/**
	 * Written on the main thread and read by RecordTask's background loop, hence volatile.
	 */
	volatile boolean isRecording; //boolean for checking mic is recording
	/**
	 * True once a recording has finished, which enables the preview button.
	 */
	boolean isAudioReady; //boolean for checking whether there is a recording available
	//views/viewflipper variables
	ViewFlipper flipperNav;
	/**
	 * flipperNav shows feed pages: child 1 is video, 2 blog, 3 podcast and 4 schedule, with 0 as
	 * the closed state.
	 */
	ViewFlipper flipperNavInfo;
	ViewFlipper flipperNavLanding;
	ViewFlipper flipperNavReco;
	/**
	 * Root menu rows; mnuitems is read by index to update lastSel when a button is highlighted.
	 */
	XmlMenuHandler xmlMenu; //menu variables
	/**
	 * 0 is fully transparent as an ARGB int. It must be assigned before any highlight is drawn, or
	 * selected text becomes invisible.
	 */
	private int navTextSelectedColor = 0; //placeholder for color of text when switching
	
	//static variables for selected menu, images
	static Vector<Integer> textIds = new Vector<Integer>(10,10);
	/**
	 * Static and parallel to textIds and columnIds, holding the view ids of each nav column.
	 */
	static Vector<Integer> imageIds = new Vector<Integer>(10,10);
	static Vector<Integer> columnIds = new Vector<Integer>(10,10);
	/**
	 * The menu row of the highlighted nav button.
	 */
	static String[] lastSel;
	/**
	 * The row whose feed page was last opened. The refresh buttons read its label, link, function
	 * and node id.
	 */
	static String[] lastLand;
	/**
	 * View id of the highlighted nav button; 0 until the first highlight is set.
	 */
	static int lastSelectedNav;
	//recorder buttons
	ImageView recoRecord;
	/**
	 * Preview button for the recorded message; its selected state means the preview is playing.
	 */
	ImageView recoPreview;
	/**
	 * Starting value of the recording timer. It is restored to 10 whenever recording is stopped
	 * from the button.
	 */
	long currTime = 10;
	//blogs
	TextView blogText;
	/**
	 * Filled from the recorder nav button's action value when that button is tapped.
	 */
	String recoEmail = ""; //email address variable
	//podcasts
	TextView podText;
	// Drawer
	private SlidingDrawer mTritonDrawer;
	// Facebook and Twitter Share
	public static String currTitleShare;
	/**
	 * Set by the list share buttons in onClick and read through the getters by the list share
	 * dialog.
	 */
	public static String currUrlShare;
	
	//parameters for the app
	String appName;
	/**
	 * Any open feed, info or recorder panel is closed before the new action runs.
	 */
	public void changeImage(View v, boolean isFromLanding)
	{
		// Each flipper is reset only if it is showing.
		if (flipperNav.isShown())
			flip(flipperNav, 0);
		if (flipperNavInfo.isShown())
			flip(flipperNavInfo, 0);
		if (flipperNavReco.isShown())
			flip(flipperNavReco, 0);
		// Landing taps leave the landing panel open so its buttons stay usable.
		if (isFromLanding == false && flipperNavLanding.isShown())
			flip(flipperNavLanding, 0);
		
		// Taps coming from the landing panel keep that panel open and leave the current nav
		// highlight unchanged.
		if (isFromLanding == false)
		{
			// imageIds, textIds and columnIds are parallel: index i in each, and in
			// xmlMenu.mnuitems, describe the same nav column. The Integer is unboxed, so the
			// comparison is by value.
			for(int i = 0; i < imageIds.size(); i++)
			{
				// The first loop clears the old highlight, turning its column background empty and
				// its text white.
				if(imageIds.get(i) == lastSelectedNav)
				{
					ImageButton lastImage = (ImageButton)findViewById(lastSelectedNav);
					TextView lastText = (TextView)findViewById(textIds.get(i));
					LinearLayout lastColumn = (LinearLayout)findViewById(columnIds.get(i));
					if(lastText == null || lastImage == null)
						break;
					else
					{
						lastColumn.setBackgroundResource(R.drawable.img_navbutbackempty);
						lastText.setTextColor(Color.WHITE);
					}
					break;
				}
			}//end for-loop
			
			for(int i = 0; i < imageIds.size(); i++)
			{
				// The second loop highlights the tapped button by matching its view id.
				if(imageIds.get(i) == v.getId())
				{
					ImageButton lastImage = (ImageButton)findViewById(imageIds.get(i));
					TextView lastText = (TextView)findViewById(textIds.get(i));
					LinearLayout lastColumn = (LinearLayout)findViewById(columnIds.get(i));
					if(lastText != null && lastImage != null)
					{		
						lastColumn.setBackgroundResource(R.drawable.img_navbutback);
						lastText.setTextColor(navTextSelectedColor);
					}
					// The new id and row are recorded so the next tap can clear this highlight.
					lastSelectedNav = imageIds.get(i);
					lastSel = xmlMenu.mnuitems.get(i);
					break;
				}
			}//end for-loop
		}
	}
	
	/*
	 * Play or Stop the Current Stream
	 */
	void togglePlay() {
		// A selected button means playing or buffering, so this tap stops playback.
		if(butCurrPlayStop.isSelected()) {//stopping
			if (mMediaService != null) {
				// Clearing isPreroll keeps a stopped pre-roll from being mistaken for one still
				// pending on the next play.
				MediaService.isPreroll = false;
				// The cancel flag is raised before StopMPTask runs. A start that is still in
				// progress can then see it; togglePlay clears the flag again on the next play.
				mMediaService.isCancelled = true;
				// StopMPTask is an inner class of the service, so it needs the bound instance.
				mMediaService.new StopMPTask().execute();
				// Tracking stop playing
				localyticsSession.tagEvent("STREAM_STOP_" + arrayCurStream[0]);
			}
		} else {//playing
			//plays stream, plays PreRoll
			refreshPanels();
			
			// Reset so startStream can start playback once after an ad finishes.
			bPlayFromClick = false;
			boolean willShowDalvoNia = false;
			// isDalvoNiaReady is checked only when an ad client exists, and in timed mode it
			// stamps the play time as a side effect.
			if (targetAdClient != null && isDalvoNiaReady()) {
				willShowDalvoNia = true;
				// Playback is then started from mListener when the ad ends or none is available,
				// not from this method.
				showAd();
			}
			// Stream type 2 is podcast playback. Clearing curr_MP_Stream forces the check below to
			// choose a live stream instead of resuming the podcast.
			if (MediaService.streamType == 2) {
				MediaService.curr_MP_Stream = "";
				// Switching back from podcast playback resets the podcast view's controls and
				// clears the service's metadata.
				podcastView.showStopped();  // stop podcast things
				if (mMediaService != null) {
					mMediaService.resetMetaData();
				}
			}
			// Buffering is shown before the service is asked to play.
			showBuffering();
			
			if (mMediaService != null) {
				// Clears the cancel flag that an earlier stop set, so this play is not cancelled
				// by it.
				mMediaService.isCancelled = false;
				
				// An empty stream means nothing is queued, so a live URL is picked here and any
				// stale pre-roll flag is cleared. Index 5 is preferred only when non-empty and
				// isNetworkQuality() holds; otherwise index 1 is used.
				if (MediaService.curr_MP_Stream.equals("")) {
					MediaService.isPreroll = false;
					
					if (arrayCurStream[5].length() > 0)
						MediaService.curr_MP_Stream = isNetworkQuality() ? arrayCurStream[5] : arrayCurStream[1];
					else
						MediaService.curr_MP_Stream = arrayCurStream[1];
				}
				//play a random pre-roll first if one is due
				if (MediaService.isPreroll == false && preRollArr != null && preRollArr.length > 0 && isPreRollReady()) {
					// The chosen live stream is parked in afterPrerollStream while a random
					// pre-roll plays in its place. The isPreroll check keeps a second press from
					// nesting one pre-roll inside another.
					String tempStream = MediaService.curr_MP_Stream;
					Random myRandom = new Random();
					// For example, with three pre-rolls, nextInt(3) picks index 0, 1 or 2 with
					// equal chance.
					MediaService.curr_MP_Stream = preRollArr[myRandom.nextInt(preRollArr.length)];
					MediaService.isPreroll = true;
					MediaService.afterPrerollStream = tempStream;
					
					// This blocks further pre-rolls in mode -1 for the rest of the process.
					hasPreRollRun = true;
				} //end pre-roll
				// When the DalvoNia ad is being shown, playback is not started here. The stream
				// and pre-roll fields are still set so playback can begin later from them.
				if (willShowDalvoNia == false) {
					// Without an ad, the service starts playback of curr_MP_Stream now.
					mMediaService.new PlayMPTask().execute(1);
				}
				// Tracking start playing
				localyticsSession.tagEvent("STREAM_PLAY_" + arrayCurStream[0]);
			}
		}//end else
	}//end method: play current stream
	
	/**
	 * Called after closing panels and on returning from other screens, to move the highlight back
	 * to the first nav button.
	 */
	public void revertToFirstNav()
	{
		// Resets the highlight only when all three flippers show their first child, that is, when
		// no panel is open. imageIds must be non-empty, since index 0 is read unconditionally.
		if (flipperNav.getDisplayedChild() == 0 && flipperNavInfo.getDisplayedChild() == 0 && flipperNavLanding.getDisplayedChild() == 0) {
			//sets the top nav color back to nothing
			if(mTritonClient != null)
				mTritonDrawer.setVisibility(View.VISIBLE);
			// The old highlight is cleared first, exactly as in changeImage.
			for(int i = 0; i < imageIds.size(); i++)
			{
				if(imageIds.get(i) == lastSelectedNav)
				{
					ImageButton lastImage = (ImageButton)findViewById(lastSelectedNav);
					TextView lastText = (TextView)findViewById(textIds.get(i));
					LinearLayout lastColumn = (LinearLayout)findViewById(columnIds.get(i));
					if(lastText == null || lastImage == null)
						break;
					else
					{
						lastColumn.setBackgroundResource(R.drawable.img_navbutbackempty);
						lastText.setTextColor(Color.WHITE);
					}
					break;
				}
			}//end for-loop
			
			//highlight the first nav item
			ImageButton lastImage = (ImageButton)findViewById(imageIds.get(0));
			TextView lastText = (TextView)findViewById(textIds.get(0));
			LinearLayout lastColumn = (LinearLayout)findViewById(columnIds.get(0));
			if(lastText != null && lastImage != null)
			{
				lastColumn.setBackgroundResource(R.drawable.img_navbutback);
				lastText.setTextColor(navTextSelectedColor);
			}
			// The first nav item becomes the recorded selection, both by view id and by menu row.
			lastSelectedNav = imageIds.get(0);
			lastSel = xmlMenu.mnuitems.get(0);
		}//end if: no flippers
	}//end method: revert to first navigation
	
	@Override
	public void onBackPressed() {
		// Back closes the innermost layer first, in this order: info panel, nav panel, landing
		// panel, recorder panel, Triton drawer. Only when all of these are at rest does the
		// activity exit.
		if (flipperNavInfo.getDisplayedChild() != 0) {
			// The info page is child 1 reached by showNext, so showPrevious returns to child 0.
			flipperNavInfo.showPrevious();
			revertToFirstNav();
		} else if(flipperNav.getDisplayedChild() != 0) {
			// Leaving nav child 3 while a podcast is loaded stops that podcast and clears its
			// metadata, so it does not keep playing behind the main screen.
			if (flipperNav.getDisplayedChild() == 3 && MediaService.streamType == 2) {
				MediaService.curr_MP_Stream = "";
				showStopped();
				if (mMediaService != null) {
					mMediaService.resetMetaData();
				}
			}
			flip(flipperNav, 0);
			revertToFirstNav();
		} else if (flipperNavLanding.getDisplayedChild() != 0) {
			flip(flipperNavLanding, 0);
			revertToFirstNav();
		} else if (flipperNavReco.getDisplayedChild() != 0) {
			flip(flipperNavReco, 0);
			revertToFirstNav();
		} else if (mTritonDrawer.isOpened()) {
			// The drawer is closed with its animation and the activity stays open.
			mTritonDrawer.animateClose();
		} else {
			//else, exit
			super.onBackPressed();
		}
	}//end method: back pressed
	
	//====================== START RECORDER ============================
	//plays back the recorded voice message
	private void startPlaying() {
		// A new player is made for each preview, because stopPlaying releases the previous one.
		mPlayer = new MediaPlayer();
		try {
			// This is the same file that recoSend attaches to the email.
			mPlayer.setDataSource(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceMessage.3gp");
			// When playback ends on its own, the player is released and the preview button is
			// deselected so the next tap starts playback again.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					recoPreview.setSelected(false);
					stopPlaying();
				}
			});
			// prepare runs synchronously on the main thread, which is acceptable for a local file.
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			// A failed prepare is only logged. The player stays assigned, and the preview button
			// stays selected.
			Log.e("mplayer", "prepare() failed");
		}
	}
	
	private void stopPlaying() {
		// A released MediaPlayer cannot be reused, so the field is cleared and startPlaying builds
		// a new one.
		mPlayer.release();
		// The field is cleared so startPlaying builds a new player next time.
		mPlayer = null;
	}
	//====================== END RECORDER =================
    
	//============= START VIDEOS/BLOGS/SCHEDULES/PODCASTS SOCIALS METHODS ===================
    
	AlertDialog pushActions;
	/**
	 * Marks the channel for the next podcast tap.
	 */
	AlertDialog podActions;
	/**
	 * Shares the app name with the info share image link.
	 */
	AlertDialog infoActions;
	/**
	 * Public so the list item share buttons can show it.
	 */
	public AlertDialog listActions;
	
	/**
	 * PushPreferences reads and writes the push notification setting that the menu toggles.
	 */
	PushPreferences prefs = null;
	/**
	 * Holds image tasks registered through addTask until they call removeTask.
	 */
	ArrayList<GenericGetImageTask> imageTasks;
	
	/**
	 * The list is created on first use. Tasks are held here until removeTask drops them.
	 */
	public final void addTask(GenericGetImageTask imageTask) {
		if (imageTasks == null) {
			imageTasks = new ArrayList<GenericGetImageTask>();
		}
		// A task added twice is held twice, because ArrayList allows duplicates.
		imageTasks.add(imageTask);
	}
	
	public final void removeTask(GenericGetImageTask imageTask) { 
		// Removing from a list that was never created does nothing.
		if (imageTasks != null ) {
			// ArrayList.remove drops only the first matching entry.
			imageTasks.remove(imageTask);
		}
	}
	
	//=================================================
    
    @Override
	public void onClick(View v) {
    	// Dispatches on the id of the clicked view; the layout routes these buttons here.
    	int i = v.getId();
    	if(i == R.id.butPlayStop) {//toggle stream playback
			togglePlay();
		} else if(i == R.id.butStream) {//show stream spinner
			Spinner spinner = (Spinner) findViewById(R.id.streamSpinner);
			// performClick opens the hidden spinner's dropdown, so the stream button acts as the
			// spinner.
			spinner.performClick();
			
		} else if(i == R.id.recoRecord) {//record button
			
			// An unselected record button starts a recording; a selected one cancels the
			// countdown.
			if(!v.isSelected()) {
				v.setSelected(true);
				// Any playing stream is stopped before the timer runnable and RecordTask start.
				if (mMediaService != null) {
					MediaService.isPreroll = false;
					mMediaService.isCancelled = true;
					mMediaService.new StopMPTask().execute();
				}
				// The countdown runnable is posted before RecordTask starts, and RecordTask's
				// onPreExecute sets isRecording, so the first run sees it true.
				mHandler.post(recording);
				new RecordTask().execute();
			} else {
				//turn the timer off
				isRecording = false;//stops recording button
				// The background loop in RecordTask watches isRecording, so clearing it here ends
				// the recording early.
				mHandler.removeCallbacks(recording);
				currTime = 10;
				v.setSelected(false);
			}
		} else if(i == R.id.recoPreview) {//play preview
			
			// The preview works only after a recording has finished.
			if(isAudioReady) {//if audio is ready...
				if(!v.isSelected()) {
					v.setSelected(true);
					// start play
					startPlaying();
				} else {
					// stop prematurely the preview
					if(isPlaying)
						stopPlaying();
					stopPlaying();
					v.setSelected(false);
				}
			}
		} else if(i == R.id.recoSend) {//send button
			// The send button stays selected until the email chooser is shown.
			v.setSelected(true);

			Intent iAudEmail = new Intent(android.content.Intent.ACTION_SEND);
			// The attachment is the recorded 3GP file, sent to recoEmail with the app name in the
			// subject.
			iAudEmail.setType("plain/text");
			iAudEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " - Android");
			
			iAudEmail.putExtra(Intent.EXTRA_EMAIL, new String[] {recoEmail});
			
			File root = Environment.getExternalStorageDirectory();
			// This is the same fixed path that RecordTask writes to.
			File file = new File (root, "/VoiceMessage.3gp");
			
			// The file is attached only if it exists and is readable. Otherwise a toast is shown
			// and the send button stays selected.
			if (file.exists() && file.canRead()) {
			    // A file URI is built from the absolute path so the mail app can read the
			    // attachment.
			    Uri uri = Uri.parse("file://" + file.getAbsolutePath());
			    iAudEmail.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(iAudEmail, getString(R.string.pickEmailApplicationPrompt)));
				v.setSelected(false);
			} else {
				Toast.makeText(Main.this, "Attachment Error", Toast.LENGTH_SHORT).show();
			}
		} else if(i == R.id.butJacEmail) {//email the app developer
			Intent iJacEmail = new Intent(android.content.Intent.ACTION_SENDTO);
			iJacEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " - Android");
			// The recipient comes from the jAppEmail string resource.
			iJacEmail.setData(Uri.parse("mailto:" + getString(R.string.jAppEmail)));
			startActivity(Intent.createChooser(iJacEmail, getString(R.string.pickEmailApplicationPrompt)));
		} else if(i == R.id.butJacWebsite) {//visit the developer website
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.jAppWebsite))));
		} else if(i == R.id.butInfoShare) {
			infoActions.show();
			
		} else if(i == R.id.butPodShare) {
			// Choosing a channel here reveals podShare, and the next podcast tap shares on it.
			podActions.show();
			
		} else  if(i == R.id.butBlogShare) {
			// The item's URL comes from the button tag and its title from the sibling title view.
			// Both go into the static share fields, which the share dialog reads.
			currUrlShare = v.getTag().toString();
			// The share button sits inside the row's RelativeLayout, so the title is looked up in
			// that parent.
			RelativeLayout blogParent = (RelativeLayout)v.getParent();
			TextView blogText = (TextView)blogParent.findViewById(R.id.title);
			currTitleShare = blogText.getText().toString();
			listActions.show();
			
		} else  if(i == R.id.butVideoShare) {
			currUrlShare = v.getTag().toString();
			RelativeLayout videoParent = (RelativeLayout)v.getParent();
			TextView vidText = (TextView)videoParent.findViewById(R.id.vTitle);
			currTitleShare = vidText.getText().toString();
			listActions.show();
			
		} else  if(i == R.id.butSchedShare) {
			currUrlShare = v.getTag().toString();
			RelativeLayout schedParent = (RelativeLayout)v.getParent();
			TextView schedText = (TextView)schedParent.findViewById(R.id.title);
			currTitleShare = schedText.getText().toString();
			listActions.show();
			
		} else if(i == R.id.refreshVideo) {
			//gets its rss url from this var
			final String vlink = lastLand[3].replace("&amp;", "&");
			//if a nid exists, load from server
			if (lastLand[6] != null && !lastLand[6].equalsIgnoreCase("0")) {
				// Refresh reloads the page the user opened last, using lastLand's node id for tag
				// overrides.
				final String videoQuery = "http://appdata.example/app/getnodes.php?table=video&nid=" + lastLand[6];
				UrlLoadTask videoLoader = new UrlLoadTask(videoQuery, new UrlLoadHandler() {
					public void onDataLoaded(String data) {
						if (data != null) {							
							// parse out result
							String[] arrItems = data.split("\\+");
							// The first '+'-separated field is dropped and the rest become node
							// names. For example, "x+a+b" gives {"a","b"}, and a reply with no '+'
							// gives an empty array. A null reply is ignored, so the list is not
							// refreshed.
							String[] nodeNames = new String[arrItems.length - 1];
							for(int j = 1; j < arrItems.length; j++) {
								nodeNames[j - 1] = arrItems[j];
							}
							// "107" is the video code; every other value uses the YouTube parser.
							if(lastLand[2].equalsIgnoreCase("107")) {
								// true reloads the list without flipping the panel again.
								parseVideos(vlink, lastLand[0], nodeNames, true);//vimeo
							} else
								parseYTVideos(vlink, lastLand[0], nodeNames, true);//youtube
						}
					}
					public void onNetworkError() {
						Toast.makeText(Main.this, "Videos " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
					}
				});
				videoLoader.execute();
			} else {
				if(lastLand[2].equalsIgnoreCase("107")) {
					parseVideos(vlink, lastLand[0], null, true);//vimeo
				} else
					parseYTVideos(vlink, lastLand[0], null, true);//youtube
			}
		} else if(i == R.id.closeBlog || i == R.id.closePod || i == R.id.closesched ||  i == R.id.closeVideo) {//close the panel
			// All four close buttons return flipperNav to its empty child.
			flip(flipperNav, 0);
		} else if(i == R.id.butCloseInfo) {//close the info menu
    		// Closes only the info page.
    		flip(flipperNavInfo, 0);
    		
		} else if(i == R.id.refreshBlog) {
			final String blink = lastLand[3].replace("&amp;", "&");
			// Blog refresh follows the video refresh pattern, with loadOnly true so the panel is
			// not flipped again.
			if (!lastLand[6].equalsIgnoreCase("0")) {
				final String blogQuery = "http://appdata.example/app/getnodes.php?table=blog&nid=" + lastLand[6];
				UrlLoadTask blogLoader = new UrlLoadTask(blogQuery, new UrlLoadHandler() {
					public void onDataLoaded(String data) {
						if (data != null) {							
							// parse out result
							String[] arrItems = data.split("\\+");
							String[] nodeNames = new String[arrItems.length - 1];
							for(int j = 1; j < arrItems.length; j++) {
								nodeNames[j - 1] = arrItems[j];
							}
							parseBlogs(blink, lastLand[0], nodeNames, true);
						}
					}
					public void onNetworkError() {
						Toast.makeText(Main.this, "Blogs " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
					}
				});
				blogLoader.execute();
			} else {
				parseBlogs(blink, lastLand[0], null, true);
			}
		} 
		else if(i == R.id.refreshsched) {
			 // Schedule refresh uses lastLand's link and node id the same way.
			 final String slink = lastLand[3].replace("&amp;", "&");
			 if (!lastLand[6].equalsIgnoreCase("0")) {
				String schedQuery = "http://appdata.example/app/getnodes.php?table=schedule&nid=" + lastLand[6];
				UrlLoadTask schLoader = new UrlLoadTask(schedQuery, new UrlLoadHandler() {
					public void onDataLoaded(String data) {
						if (data != null) {							
							// parse out result
							String[] arrItems = data.split("\\+");
							String[] nodeNames = new String[arrItems.length - 1];
							for(int j = 1; j < arrItems.length; j++) {
								nodeNames[j - 1] = arrItems[j];
							}
							parseSchedule(slink, lastLand[0], nodeNames, true);
						}
					}
					public void onNetworkError() {
						Toast.makeText(Main.this, "Schedule " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
					}
				});
				schLoader.execute();
			 } else {
				 parseSchedule(slink, lastLand[0], null, true);
			 }
		} else if(i == R.id.refreshPodcast) {//refresh the podcasts
			// Podcast refresh reloads the feed of the last opened podcast row.
			final String plink = lastLand[3].replace("&amp;", "&");
			if (!lastLand[6].equalsIgnoreCase("0")) {
				String podQuery = "http://appdata.example/app/getnodes.php?table=podcast&nid=" + lastLand[6];
				UrlLoadTask podLoader = new UrlLoadTask(podQuery, new UrlLoadHandler() {
					public void onDataLoaded(String data) {
						if (data != null) {							
							// parse out result
							String[] arrItems = data.split("\\+");
							String[] nodeNames = new String[arrItems.length - 1];
							for(int j = 1; j < arrItems.length; j++) {
								nodeNames[j - 1] = arrItems[j];
							}
							podcastView.updatePodcasts(plink, nodeNames);
						}
					}
					public void onNetworkError() {
						Toast.makeText(Main.this, "Podcasts " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
					}
				});
				podLoader.execute();
			} else {
				podcastView.updatePodcasts(plink, null);
			}
			// The podcast share button is hidden, then the landing panel is closed after the
			// reload is started.
			findViewById(R.id.podShare).setVisibility(View.INVISIBLE);
			// The page title is set back to the row's label.
			podText.setText(lastLand[0].toString());
			flip(flipperNavLanding, 0);
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The quit item is always added.
		menu.add(0, MENU_QUIT, 0, R.string.quit).setIcon(R.drawable.ic_menu_close_clear_cancel);
        // The push toggle appears only when push preferences are available. onPrepareOptionsMenu
        // relies on the same null check.
        if (prefs != null) {
        	menu.add(0, MENU_PUSH, 0, R.string.toggleNotifications);
        }
		
		return true;
   }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (prefs != null) {
			// The item exists only if onCreateOptionsMenu added it, which used the same null
			// check.
			MenuItem item = menu.findItem(MENU_PUSH);
			// The title is refreshed each time the menu opens, so it always reflects the current
			// push state.
			if (prefs.isPushEnabled()) {
				item.setTitle(R.string.turnNotificationsOff).setIcon(R.drawable.ic_menu_end_conversation);
			} else {
				item.setTitle(R.string.turnNotificationsOn).setIcon(R.drawable.ic_menu_notifications);
			}
		} 
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_QUIT:
				// Quitting is tagged before the stream is stopped.
				localyticsSession.tagEvent("QUIT");
				// The stream is stopped only if a player exists. mMediaService must be non-null
				// whenever that holds.
				if(MediaService.mPlayer != null) {
					// StopMPTask is an inner class of the bound service, so it needs the instance.
					mMediaService.new StopMPTask().execute();
				}
				
				// lastPosition is static and outlives this activity, so resetting it makes the
				// next launch in the process start from the default stream.
				lastPosition = -1;
				
				finish();
				return true;
			case MENU_PUSH:
				// The dialog title asks to flip the current state; its OK button performs the
				// flip.
				if (prefs.isPushEnabled()) {
					pushActions.setTitle("Turn Push Notifications Off?");
					pushActions.show();
				} else {
					pushActions.setTitle("Turn Push Notifications On?");
					pushActions.show();
				}
				return true;
		}
	
		// Unhandled items report false so the system can handle them.
		return false;
	}
	
	public String getCurrTitleShare() {
		// Read by the list share dialog built in onCreate.
		return currTitleShare;
	}
	
	public String getCurrUrlShare() {
		return currUrlShare;
	}


	public TextView statusText;
	/**
	 * Set by applyConfig and required by continueWhenReady.
	 */
	private boolean mIsTritonReady = false;
	// playback fields
	private boolean mIsBound;
	SharedPreferences mSharedPreferences;
	/**
	 * Autostart happens at most once per activity instance.
	 */
	boolean firstRun = true;
	ProgressBar streamProgress;
	String selectedPodcast;
	TextView videoText;
	TextView schedTitle;
	WebView topBanner;
	/**
	 * Cleared whenever a target ad is requested.
	 */
	boolean targetAdAvailable = false;
	GenericXmlHandler mVideoHandler;
	/**
	 * Static so restoreState can show the last track text after recreation; saveState also
	 * persists it.
	 */
	static String lastMeta = "";
	/**
	 * Autostart happens only when this equals "yes".
	 */
	static String autoStart = "";
	static int lastId = 0;

	/**
	 * These static tag names are read by the video content maps when rows are bound, so they must
	 * hold the names the last parse registered.
	 */
	static String TAG_ROOT = "item";
	static String TAG_TITLE = "title";
	static String TAG_VIDEO_LINK = "content";
	static String TAG_ICON_LINK = "thumbnail";
	static String TAG_DATE = "pubDate";
	static String TAG_VIDEO_DESC = "description";
	static String TAG_ATTR_URL = "url";
	static String ATTR_HEIGHT = "height";
	/**
	 * Passed with TAG_ATTR_URL to setCheckAndDesired when the thumbnail tag is registered.
	 */
	static String ATTR_HEIGHT_CHECK = "90";

	/**
	 * Tag names live in static fields shared by every call, so each parse resets them first;
	 * otherwise overrides from an earlier config would carry into this feed.
	 */
	public void parseVideos(String inLink, String inName, String[] nodes, boolean loadOnly) {
		// reset to defaults
		TAG_ROOT = "item";
		// Defaults for the plain video feed use the media-prefixed content and thumbnail tags.
		TAG_TITLE = "title";
		TAG_VIDEO_LINK = "media:content";
		TAG_ICON_LINK = "media:thumbnail";
		TAG_DATE = "pubDate";
		TAG_VIDEO_DESC = "description";
		TAG_ATTR_URL = "url";
		ATTR_HEIGHT = "height";
		ATTR_HEIGHT_CHECK = "90";

		// A non-empty nodes array must hold at least six entries, because index 5 is read; index 4
		// is not used here.
		if (nodes != null && nodes.length > 0) {
			// override per config
			TAG_ROOT = nodes[0];
			TAG_TITLE = nodes[1];
			TAG_DATE = nodes[2];
			TAG_ATTR_URL = nodes[3];
			TAG_VIDEO_LINK = nodes[5];
		}

		findViewById(R.id.vidShare).setVisibility(View.INVISIBLE);// hide
		// The page title is the label of the button that opened it.
		videoText.setText(inName);
		if (!loadOnly)
			flip(flipperNav, 1);

		// Items are collected under the configured root tag.
		mVideoHandler = new GenericXmlHandler(inLink, TAG_ROOT);
		// Each tag field is replaced by the name getLocalName returns, so code reading these
		// fields later sees that name rather than the configured one.
		TAG_TITLE = mVideoHandler.addTag(TAG_TITLE).getLocalName();
		TAG_VIDEO_DESC = mVideoHandler.addTag(TAG_VIDEO_DESC).getLocalName();
		// The video link tag is registered together with the url attribute name.
		TAG_VIDEO_LINK = mVideoHandler.addTag(TAG_VIDEO_LINK, TAG_ATTR_URL).getLocalName();
		TAG_ICON_LINK = mVideoHandler.addTag(TAG_ICON_LINK, ATTR_HEIGHT).setCheckAndDesired(ATTR_HEIGHT_CHECK, TAG_ATTR_URL)
				.getLocalName();
		TAG_DATE = mVideoHandler.addDateTag(TAG_DATE).getLocalName();
		// Completion or failure comes back to onTaskCompletion or onTaskFailed, which match the
		// handler by identity.
		new GenericTask(this, mVideoHandler).execute();
	}

	/**
	 * Handler of the YouTube feed, matched by identity in onTaskCompletion.
	 */
	GenericXmlHandler mYouTubeHandler;

	/**
	 * Name under which onTaskCompletion stores the original video URL, read by the YouTube content
	 * map and click handler.
	 */
	static String TAG_REAL_LINK = "shareLink";

	/**
	 * Same reset-then-override pattern as parseVideos, but nodes[5] is optional: with only four or
	 * five entries the default video link tag is kept.
	 */
	public void parseYTVideos(String inLink, String inName, String[] nodes, boolean loadOnly) {
		// reset to defaults
		TAG_ROOT = "item";
		// The YouTube defaults use the unprefixed content and thumbnail tags, unlike parseVideos.
		TAG_TITLE = "title";
		TAG_VIDEO_LINK = "content";
		TAG_ICON_LINK = "thumbnail";
		TAG_DATE = "pubDate";
		TAG_VIDEO_DESC = "description";
		TAG_ATTR_URL = "url";
		ATTR_HEIGHT = "height";
		ATTR_HEIGHT_CHECK = "90";
		TAG_REAL_LINK = "shareLink";

		if (nodes != null && nodes.length > 0) {
			// override per config
			TAG_ROOT = nodes[0];
			TAG_TITLE = nodes[1];
			TAG_DATE = nodes[2];
			TAG_ATTR_URL = nodes[3];
			// Only a sixth node overrides the video link tag here.
			if (nodes.length > 5)
				TAG_VIDEO_LINK = nodes[5];
		}

		findViewById(R.id.vidShare).setVisibility(View.INVISIBLE);// hide
		videoText.setText(inName);
		if (!loadOnly)
			flip(flipperNav, 1);

		mYouTubeHandler = new GenericXmlHandler(inLink, TAG_ROOT);
		TAG_TITLE = mYouTubeHandler.addTag(TAG_TITLE).getLocalName();
		// With a sixth config entry the url tag is registered together with the video link tag;
		// without it the url tag is registered alone.
		if (nodes != null && nodes.length > 5)
			TAG_ATTR_URL = mYouTubeHandler.addTag(TAG_ATTR_URL, TAG_VIDEO_LINK).getLocalName();
		else
			TAG_ATTR_URL = mYouTubeHandler.addTag(TAG_ATTR_URL).getLocalName();

		// The shareLink tag is registered so the item has that key, which onTaskCompletion then
		// fills with the original URL.
		TAG_REAL_LINK = mYouTubeHandler.addTag(TAG_REAL_LINK).getLocalName();
		TAG_ICON_LINK = mYouTubeHandler.addTag(TAG_ICON_LINK, ATTR_HEIGHT).setCheckAndDesired(ATTR_HEIGHT_CHECK, TAG_ATTR_URL)
				.getLocalName();
		TAG_DATE = mYouTubeHandler.addDateTag(TAG_DATE).getLocalName();
		// Completion arrives in onTaskCompletion, which rewrites each item's links before building
		// the list.
		new GenericTask(this, mYouTubeHandler).execute();
	}

	/**
	 * Handler of the blog feed, matched by identity in onTaskCompletion.
	 */
	GenericXmlHandler mBlogHandler;

	/**
	 * Blog tag names read by blogContentMap; like the video tags they are reset on every parse.
	 */
	static String TAGB_ROOT = "item";
	static String TAGB_TITLE = "title";
	static String TAGB_LINK = "link";
	static String TAGB_DATE = "pubDate";
	static String TAGB_AUTHOR = "author";
	static String TAGB_CREATOR = "creator";

	/**
	 * Blog items are collected under the root tag with title, link, author, creator and date
	 * fields.
	 */
	public void parseBlogs(String inLink, String inName, String[] nodes, boolean loadOnly) {
		// reset to defaults
		TAGB_ROOT = "item";
		TAGB_TITLE = "title";
		TAGB_LINK = "link";
		TAGB_DATE = "pubDate";
		TAGB_AUTHOR = "author";
		TAGB_CREATOR = "creator";

		// A non-empty nodes array must hold at least five entries here (indices 0 to 4).
		if (nodes != null && nodes.length > 0) {
			// override per config
			TAGB_ROOT = nodes[0];
			TAGB_TITLE = nodes[1];
			TAGB_DATE = nodes[2];
			TAGB_AUTHOR = nodes[3];
			// Index 4 sets the link tag, and the creator tag keeps its default.
			TAGB_LINK = nodes[4];
		}

		findViewById(R.id.blogShare).setVisibility(View.INVISIBLE);// hide
		// The page title is the label of the button that opened it.
		blogText.setText(inName);
		// Child 2 of flipperNav is the blog page.
		if (!loadOnly)
			flip(flipperNav, 2);

		mBlogHandler = new GenericXmlHandler(inLink, TAGB_ROOT);
		TAGB_TITLE = mBlogHandler.addTag(TAGB_TITLE).getLocalName();
		TAGB_LINK = mBlogHandler.addTag(TAGB_LINK).getLocalName();
		TAGB_AUTHOR = mBlogHandler.addTag(TAGB_AUTHOR).getLocalName();
		// Creator is registered so onTaskCompletion can use it when an item has no author.
		TAGB_CREATOR = mBlogHandler.addTag(TAGB_CREATOR).getLocalName();
		TAGB_DATE = mBlogHandler.addDateTag(TAGB_DATE).getLocalName();
		new GenericTask(this, mBlogHandler).execute();
	}

	/**
	 * Handler of the schedule feed, matched by identity in onTaskCompletion.
	 */
	GenericXmlHandler mScheduleHandler;

	/**
	 * Schedule tag names read by scheduleContentMap, reset on every parse.
	 */
	static String TAGS_ROOT = "show";
	static String TAGS_TITLE = "title";
	static String TAGS_LINK = "link";
	static String TAGS_DATE = "date";
	static String TAGS_TIME = "time";
	static String TAGS_TOPIC = "topic";

	public void parseSchedule(String inLink, String inName, String[] nodes, boolean loadOnly) {
		// reset to defaults
		TAGS_ROOT = "show";
		TAGS_TITLE = "title";
		TAGS_LINK = "link";
		TAGS_DATE = "date";
		TAGS_TIME = "time";
		TAGS_TOPIC = "topic";

		// A non-empty nodes array must hold at least six entries here (indices 0 to 5).
		if (nodes != null && nodes.length > 0) {
			// override per config
			TAGS_ROOT = nodes[0];
			TAGS_TITLE = nodes[1];
			TAGS_DATE = nodes[2];
			TAGS_TIME = nodes[3];
			TAGS_LINK = nodes[4];
			TAGS_TOPIC = nodes[5];
		}

		// The schedule page uses the blog share panel, so that panel is hidden here too.
		findViewById(R.id.blogShare).setVisibility(View.INVISIBLE);// hide
		schedTitle.setText(inName);
		// Child 4 of flipperNav is the schedule page.
		if (!loadOnly)
			flip(flipperNav, 4);

		mScheduleHandler = new GenericXmlHandler(inLink, TAGS_ROOT);
		TAGS_TITLE = mScheduleHandler.addTag(TAGS_TITLE).getLocalName();
		TAGS_LINK = mScheduleHandler.addTag(TAGS_LINK).getLocalName();
		TAGS_TOPIC = mScheduleHandler.addTag(TAGS_TOPIC).getLocalName();
		TAGS_DATE = mScheduleHandler.addDateTag(TAGS_DATE).getLocalName();
		// The time tag is registered so onTaskCompletion can append it to the date.
		TAGS_TIME = mScheduleHandler.addTag(TAGS_TIME).getLocalName();
		new GenericTask(this, mScheduleHandler).execute();
	}

	public void run() {
		// Sends an empty message 0 to mHandler.
		mHandler.sendEmptyMessage(0);
	}

	@SuppressWarnings("unused")
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return true;
		return false;
	}

	/**
	 * Extra delay after everything is ready, before the splash closes and autostart runs.
	 */
	private static int SPLASH_EXTRA_MILLIS = 1000;

	private void showSplash() {
		// Dismiss any earlier splash so that only one is ever showing.
		if (dialog != null)
			dialog.dismiss();

		// The splash is a title-less dialog whose image is the drawable named "splash".
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.splash_screen);
		ImageView splashImage = (ImageView) dialog.findViewById(R.id.splash);
		splashImage.setImageResource(getResources().getIdentifier("splash", "drawable", getPackageName()));
		// A showing dialog is one of continueWhenReady's conditions, so the splash must be up
		// before any of its callers run.
		dialog.show();
	}

	/**
	 * Several setup steps call this, and it proceeds only once all are done: splash shown, service
	 * connected, both XML handlers set and Triton ready. Until then it returns without doing
	 * anything.
	 */
	private void continueWhenReady() {
		// The activity's own flag is only set once the config has been applied, so this returns
		// until applyConfig has run.
		if (dialog == null || (mMediaService == null) || xmlStream == null || xmlMenu == null || !mIsTritonReady)
			return;

		// must be ready...
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// arrayCurStream is checked because xmlStream becomes non-null before the stream
				// list has loaded.
				if (firstRun && autoStart.equals("yes") && arrayCurStream != null) {
					togglePlay();
					// firstRun is cleared only after an actual autostart.
					firstRun = false;
				}

				if (dialog != null) {
					dialog.dismiss();
					// Clearing the field lets later calls of this method return at once.
					dialog = null;
				}
			}
		}, SPLASH_EXTRA_MILLIS);

	}

	private void exitDialogWithMessage(int stringReference, int titleReference /* 0 if none */)
	{
		// Only one exit dialog is ever shown. Later calls are ignored once willExitSoon is set,
		// and pressing OK finishes the activity.
		if (!willExitSoon)
		{
			// Each caller passes its own message string, and the OK button closes the activity.
			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(stringReference)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
				{
				@Override
					public void onClick(final DialogInterface dialogInterface, final int i)
					{
					dialogInterface.dismiss();
					finish();
					}
				});
				
			// 0 means no title.
			if (titleReference != 0)
				alertBuilder.setTitle(titleReference);
				
			alertBuilder.show();
			// Set after showing, and checked by onResume and later calls.
			willExitSoon = true;
		}
	}

	public void showPlaying() {
		// Selected means playing, which togglePlay reads to decide to stop.
		butCurrPlayStop.setSelected(true);
		if (arrayCurStream != null) {
			// The trailing spaces keep the scrolling status text moving past the stream name.
			statusText.setText(getString(R.string.statusActive) + " " + arrayCurStream[0]
					+ "                              ");
			statusText.invalidate();
		}
		// Hides the buffering spinner.
		streamProgress.setVisibility(View.INVISIBLE);
		mHandler.post(new Runnable() {

			public void run() {
				// Art is shown only when the stream's art flag is on.
				if (nowPlayingView != null && showArt) {
					Resources res = getResources();
					// The drawable name comes from the button tag, e.g. tag 2 gives
					// "default_album_2". getIdentifier returns 0 when no such drawable exists, so
					// the generic album art is used instead.
					String idName = "default_album_" + butCurrPlayStop.getTag();
					int id = res.getIdentifier(idName, "drawable", getPackageName());
					if (id == 0)
						id = R.drawable.default_album;
					// Null metadata with an art id shows the stream's default art before any track
					// text arrives.
					nowPlayingView.parseMeta(null, id);
				}
			}

		});
	}

	public void showStopped() {
		// Deselecting the button makes the next togglePlay start playback.
		butCurrPlayStop.setSelected(false);
		statusText.setText(getString(R.string.statusIdle));
		streamProgress.setVisibility(View.INVISIBLE);
		if (nowPlayingView != null)
			nowPlayingView.hideNowPlaying();
	}

	public void showError() {
		// An error leaves the button deselected, so the next tap tries to play again.
		butCurrPlayStop.setSelected(false);
		statusText.setText(getString(R.string.statusError));
		streamProgress.setVisibility(View.INVISIBLE);
		// The now-playing view is hidden on error, as on stop.
		if (nowPlayingView != null)
			nowPlayingView.hideNowPlaying();
		// The carrier help popup appears only on devices reporting "supersonic" and only until the
		// user picks "Don't show again", which stores popup=false.
		if (mSharedPreferences.getBoolean("popup", true) && Build.DEVICE.equalsIgnoreCase("supersonic"))
			new AlertDialog.Builder(this)
					.setTitle("Streaming on Your HTC EVO Device")
					.setMessage(
							"Streaming on your HTC EVO may be impacted by a known issue with the Sprint carrier network and streaming multimedia. To resolve this issue please follow the directions below or contact Sprint directly at 888-211-4727.\n\n1) Dial ##3282# \n2) Choose Edit Mode \n3) Enter MSL (you can get this by calling Sprint if your phone is not already rooted)\n4) Choose Advanced \n5) Change HTTP PD Proxy Port to: 0 \n6) Change HTTP PD Proxy Address to: 0.0.0.0")
					.setPositiveButton("Don't show again", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							// Storing false here keeps the help popup from ever showing again on
							// this device.
							editor.putBoolean("popup", false);
							editor.commit();
							dialog.dismiss();
						}
					}).setNegativeButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// This button only closes the popup, so it can show again on the next
							// error.
							dialog.dismiss();
						}
					}).show();
	}

	/**
	 * Display no connectivity message
	 */
	public void showNoConnection() {
		butCurrPlayStop.setSelected(false);
		// The message reverts to idle after a short delay.
		statusText.setText(getString(R.string.noConnectivity));
		streamProgress.setVisibility(View.INVISIBLE);
		if (nowPlayingView != null)
			nowPlayingView.hideNowPlaying();
		// After 2.5 seconds the no-connection message reverts to the idle status.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				showStopped();
			}
		}, 2500);
	}

	public void showBuffering() {
		// Buffering counts as active, so a tap now stops the attempt.
		butCurrPlayStop.setSelected(true);
		// The buffering message replaces any track text until metadata arrives.
		statusText.setText(getString(R.string.statusBuffering));
		if (nowPlayingView != null)
			nowPlayingView.hideNowPlaying();
	}

	public void metadataReceived(String metadata) {
		// pad short metadata so the scrolling status text keeps moving
		if (metadata != null && metadata.length() < 40)
			metadata = metadata + "                              ";
		// The track text goes to the status line only when the now-playing view is not showing,
		// art is off and the text is not blank. Otherwise the line names the stream.
		if ((nowPlayingView == null || !nowPlayingView.isShown()) && !showArt && metadata != null && metadata.trim().length() > 0)
			statusText.setText(metadata);
		else if (arrayCurStream != null) {
			// Field 0 is the stream name, padded with spaces for scrolling.
			statusText.setText(getString(R.string.statusActive) + " " + arrayCurStream[0]
					+ "                              ");
		}
		statusText.invalidate();
		// Metadata proves playback, so the button becomes selected and the spinner hides.
		butCurrPlayStop.setSelected(true);
		streamProgress.setVisibility(View.INVISIBLE);
		Resources res = getResources();
		// For example, a tag of 2 looks up "default_album_2", and a missing drawable gives id 0.
		String idName = "default_album_" + butCurrPlayStop.getTag();
		int id = res.getIdentifier(idName, "drawable", getPackageName());
		if (nowPlayingView != null && showArt) {
			// Kept in statics so saveState can persist the last metadata and art id.
			Main.lastMeta = metadata;
			Main.lastId = id;
			nowPlayingView.parseMeta(metadata, id);
			// The now-playing view shows the metadata only when art is on.
			nowPlayingView.showNowPlaying();
		}
	}

	private void doBindService() {
		// Only one binding is held at a time.
		if (!mIsBound) {
			// start the service so it can run in background after activity quits
			this.startService(new Intent(this.getApplicationContext(), MediaService.class));
			// Establish a connection with the service.
			if (bindService(new Intent(this.getApplicationContext(), MediaService.class), mServiceConnection, 0)) {
				// mIsBound is set only when bindService succeeds, so doUnbindService never unbinds
				// a connection that was not made.
				mIsBound = true;
			}
		}
	}

	private void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mServiceConnection);
			// Cleared so the next onResume binds again.
			mIsBound = false;
		}
	}

	private void saveState() {
		// Everything below goes into one commit of the app's preferences file.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// The button tag must be an Integer, or this cast throws.
		editor.putInt("CURR_BUTTON", (Integer) butCurrPlayStop.getTag());
		// When the service has no current stream, the selected stream entry is saved instead. Its
		// index 5 is used if it is non-empty and the network is good enough, otherwise index 1, so
		// arrayCurStream needs at least six entries.
		if (MediaService.curr_MP_Stream.equals("")) {
			// With no current stream and no selected entry, CURR_STREAM keeps its earlier saved
			// value.
			if (arrayCurStream != null)
				editor.putString("CURR_STREAM",
						arrayCurStream[5].length() > 0 && isNetworkQuality() ? arrayCurStream[5] : arrayCurStream[1]);
		} else {
			// A stream the service is playing, possibly a pre-roll, is saved as is.
			editor.putString("CURR_STREAM", MediaService.curr_MP_Stream);
		}
		editor.putInt("CURR_POSITION", lastPosition);
		editor.putString("LAST_META", lastMeta);
		editor.putInt("LASTID", lastId);
		editor.putBoolean("SHOW_ART", showArt);
		// The status text as displayed is saved so restoreState can show it again.
		editor.putString("LAST_STATUS", statusText.getText().toString());
		editor.commit();
	}

	private void restoreState() {
		// Keys and defaults match what saveState writes.
		lastMeta = mSharedPreferences.getString("LAST_META", "");
		lastId = mSharedPreferences.getInt("LASTID", 0);
		// The stream index is restored as well, so loadStreams will not reload the playing stream.
		lastPosition = mSharedPreferences.getInt("CURR_POSITION", -1);
		showArt = mSharedPreferences.getBoolean("SHOW_ART", false);
		// The view is looked up once and given only a weak reference to this activity.
		if (nowPlayingView == null) {
			nowPlayingView = (NowPlayingView) findViewById(R.id.nowplayview);
			nowPlayingView.setMainRef(new WeakReference<Main>(this));
		}
		// Now-playing is shown only when both saved metadata and art display exist; otherwise it
		// is hidden.
		if (lastMeta != null && !lastMeta.equals("") && showArt)
			nowPlayingView.showNowPlaying();
		else
			nowPlayingView.hideNowPlaying();
		// The panels are reloaded as part of the restore.
		setupRotatingPanels();
		if (nowPlayingView != null) {
			// The saved status text is shown, and the button is marked playing, since restoreState
			// runs only while the player plays.
			statusText.setText(mSharedPreferences.getString("LAST_STATUS", ""));
			statusText.invalidate();
			butCurrPlayStop.setSelected(true);
			// The saved art id and metadata are handed back to the now-playing view.
			nowPlayingView.parseMeta(lastMeta, lastId);
		}
	}

	public void setCurrentPodcast(String inPodcast) {
		// Stores the podcast the podcast view reports as selected.
		selectedPodcast = inPodcast;
	}

	public void PodcastItemSelected(String title, String url) {
		// The tag on the share button selects the channel: "email", "facebook" or "twitter". The
		// button is hidden afterwards whichever branch runs, including when no tag matches.
		if (findViewById(R.id.podShare).getTag().equals("email")) {
			Intent iEmail = new Intent(android.content.Intent.ACTION_SEND);
			iEmail.setType("plain/text");
			// The subject is the shareEmailSubjectFormat string with the app name, and the body is
			// the title, a newline and the URL.
			iEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareEmailSubjectFormat, appName));
			iEmail.putExtra(Intent.EXTRA_TEXT, title + '\n' + url);
			startActivity(Intent.createChooser(iEmail, getString(R.string.pickEmailApplicationPrompt)));

		} else if (findViewById(R.id.podShare).getTag().equals("facebook")) {
			Bundle params = new Bundle();
			params.putString("link", url);
			params.putString("caption", title);
			params.putString("description", getString(R.string.shareDescriptionFormat, appName));
			// Opens the Facebook feed dialog with the link, the title as caption and a description
			// built from the app name. Its result is not acted on.
			facebook.dialog(this, "feed", params, new Facebook.DialogListener() {

				public void onFacebookError(FacebookError e) {
				}

				public void onError(DialogError e) {
				}

				public void onComplete(Bundle values) {
				}

				public void onCancel() {
				}

			});

		} else if (findViewById(R.id.podShare).getTag().equals("twitter")) {
			// The Twitter screen gets the config's key, secret and provider, and the text "From
			// <appName>: <title> <url>".
			Intent twitter = new Intent(this, OAuthForTwitter.class);
			twitter.putExtra("key", twitterKey);
			twitter.putExtra("secret", twitterSecret);
			twitter.putExtra("provider", twitterProvider);
			twitter.putExtra("shareLink", "From " + appName + ": " + title + " " + url);

			startActivity(twitter);
		}
		// Hiding the button ends share mode, so the next podcast tap plays instead.
		findViewById(R.id.podShare).setVisibility(View.INVISIBLE);
	}

	public void loadTopBanner() {
		// No banner is requested when link247 is null or empty.
		if (link247 == null || link247.length() == 0)
			return;
		// The banner's HTML fragment is fetched as text.
		new UrlLoadTask(link247, new UrlLoadHandler() {
			public void onNetworkError() {
				// A failed banner load only logs; the next cycle tries again.
				Log.e("Main", "Network error loading link247: " + link247);
			}

			public void onDataLoaded(String result) {
				// The returned fragment is wrapped in a page with all margins and padding cleared,
				// so it fills the banner view edge to edge. Empty results are not loaded.
				if (result.length() > 0)
					topBanner.loadDataWithBaseURL(null,
							"<html><head><style>* {margin:0;padding:0;}</style></head><body>" + result + "</body></html>",
							"text/html", "UTF-8", null);
			}
		}).execute();
	}

	public void startStream() {
		// bPlayFromClick ensures playback is started only once, and only when the service already
		// has a stream URL.
		if (MediaService.curr_MP_Stream.length() > 0 && !bPlayFromClick) {
			// Setting the flag first means a second ad callback finds it true and returns.
			bPlayFromClick = true;
			// Plays the URL togglePlay prepared before the ad, which may be a pre-roll.
			mMediaService.new PlayMPTask().execute(1);
			// In mode -1 this stops further target ads for this instance.
			hasTargetAdPlayed = true;
		}
	}

	boolean bPlayFromClick;

	protected void showAd() {
		// Cleared before the request, so the ad counts as used even if it then fails to show.
		targetAdAvailable = false;
		// The ad client reports back through mListener.
		targetAdClient.showInlineAd(15);
	}

	public void onAdError(AdError error) {
		// Ad errors are only logged and the view stays as it is.
		Log.d("Verve", "The AdView error " + error.toString());
	}

	public void onAdLoaded(AdResponse response) {
		// The ad view becomes visible only after an ad has loaded.
		Log.d("Verve", "The AdView loaded");
		((AdView) findViewById(R.id.adView)).setVisibility(View.VISIBLE);
	}

	public void onNoAdReturned(AdResponse response) {
		// With no ad the view keeps its current visibility.
		Log.d("Verve", "No Ad returned");
	}


    /**
     * Static, so the value survives Activity recreation within the same process.
     */
    static boolean isFirstLoad = true;
    /**
     * Recreated on each blog load by onTaskCompletion.
     */
    GenericAdapter blogAdapter;
    ListView blogList;
    /**
     * Shown by onTaskStart and hidden by the first completion or failure.
     */
    ProgressBar mainProgress;
    GenericAdapter schedAdapter;
    ListView schedList;
    GenericAdapter videoAdapter;
    /**
     * Shows the video or YouTube adapter, whichever was set last.
     */
    ListView videoList;

    /**
     * Binds blog item fields to view ids in R.layout.blogview. The middle argument tells
     * GenericAdapter how to bind each field.
     */
    class blogContentMap extends GenericContentMap {
        @Override
        protected void mapFieldsToLayout() {
            // The mapping reads the static tag names as they are when it runs, which parseBlogs
            // set to the handler's local names.
            mapFieldToView(Main.TAGB_TITLE, TYPE_TEXTVIEW, R.id.title);
            mapFieldToView(Main.TAGB_DATE, TYPE_TEXTVIEW, R.id.date);
             mapFieldToView(Main.TAGB_AUTHOR , TYPE_TEXTVIEW, R.id.author);
            // The link goes into the share button's tag, which onClick reads as the URL to share.
            mapFieldToView(Main.TAGB_LINK, TYPE_BUTTON_TAG, R.id.butBlogShare);
        }
    }

    /**
     * Binds schedule item fields to view ids in R.layout.scheduleitem.
     */
    class scheduleContentMap extends GenericContentMap {
        @Override
        protected void mapFieldsToLayout() {
            mapFieldToView(Main.TAGS_TITLE, TYPE_TEXTVIEW, R.id.title);
            mapFieldToView(Main.TAGS_DATE, TYPE_TEXTVIEW, R.id.date);
            // The topic field fills the topic view in each schedule row.
            mapFieldToView(TAGS_TOPIC, TYPE_TEXTVIEW, R.id.topic);
            // The link goes into the share button's tag for onClick.
            mapFieldToView(Main.TAGS_LINK, TYPE_BUTTON_TAG, R.id.butSchedShare);
        }
    }

    /**
     * Binds video item fields to view ids in R.layout.video_view. It is shared by the plain video
     * feed and the YouTube feed.
     */
    class videoContentMap extends GenericContentMap {
        @Override
        protected void mapFieldsToLayout() {
            mapFieldToView(Main.TAG_TITLE, TYPE_TEXTVIEW, R.id.vTitle);
            // The icon link is bound to an ImageView, which GenericGetImageTask fills once the
            // icon downloads.
            mapFieldToView(Main.TAG_ICON_LINK, TYPE_IMAGEVIEW, R.id.vIcon);
            mapFieldToView(Main.TAG_DATE, TYPE_TEXTVIEW, R.id.vDate);
            mapFieldToView(Main.TAG_VIDEO_DESC, TYPE_TEXTVIEW, R.id.vDesc);
            // The video link becomes the share button's tag.
            mapFieldToView(Main.TAG_VIDEO_LINK, TYPE_BUTTON_TAG, R.id.butVideoShare);
        }
    }

    // Fills the list that belongs to the handler that finished loading.
    public void onTaskCompletion(GenericXmlHandler ghandler) {
        // The spinner is hidden by the first completion of any handler, whether or not the others
        // have finished.
        if (this.mainProgress.getVisibility() == View.VISIBLE) {
            // The spinner is hidden by whichever handler completes first.
            this.mainProgress.setVisibility(View.INVISIBLE);
        }
        // Handlers are matched by identity, so each completion rebuilds only its own list. A
        // handler that matches no field is ignored.
        if (ghandler == this.mVideoHandler) {
            try {
                // The adapter must exist before the image task starts, since the task loads icons
                // into this adapter. The WeakReference means a pending task does not keep the
                // Activity from being collected.
                this.videoAdapter = new GenericAdapter(this, R.layout.video_view, ghandler.items, new videoContentMap());
                // GenericGetImageTask downloads each item's icon for this adapter.
                new GenericGetImageTask(new WeakReference<Main>(this), this.videoAdapter, TAG_ICON_LINK).execute(ghandler.items);
                this.videoAdapter.setListener(new GenericAdapter.Listener() {
                    // position is not used; the item alone decides the action.
                    public void onAdapterClick(GenericItem item, Integer position) {
                        try {
                            // Clicks on items with a null or empty link do nothing.
                            if (!(item.get(Main.TAG_VIDEO_LINK) == null || item.get(Main.TAG_VIDEO_LINK).equals(""))) {
                                // A visible share panel turns a click into a share. The panel's
                                // tag selects email, Facebook or Twitter, and any other tag only
                                // hides the panel.
                                if (Main.this.findViewById(R.id.vidShare).getVisibility() == View.VISIBLE) {
                                    // The share panel's tag holds the channel chosen in the share
                                    // dialog.
                                    if (Main.this.findViewById(R.id.vidShare).getTag().equals("email")) {
                                        Intent iEmail = new Intent(Intent.ACTION_SEND);
                                        iEmail.setType("text/plain");
                                        // The subject is the shareEmailSubjectFormat string with
                                        // appName substituted. The body is title, newline, link.
                                        iEmail.putExtra(Intent.EXTRA_SUBJECT, Main.this.getString(R.string.shareEmailSubjectFormat, Main.this.appName));
                                        iEmail.putExtra(Intent.EXTRA_TEXT, item.get(Main.TAG_TITLE).toString() + "\n" + item.get(Main.TAG_VIDEO_LINK).toString());
                                        Main.this.startActivity(Intent.createChooser(iEmail,  Main.this.getString(R.string.pickEmailApplicationPrompt)));
                                    } else if (Main.this.findViewById(R.id.vidShare).getTag().equals("facebook")) {
                                        Bundle parameters = new Bundle();
                                        // The same link is sent as both source and link, and the
                                        // title as both name and caption.
                                        parameters.putString("source", item.get(Main.TAG_VIDEO_LINK).toString());
                                        parameters.putString("link", item.get(Main.TAG_VIDEO_LINK).toString());
                                        parameters.putString("name", item.get(Main.TAG_TITLE).toString());
                                        parameters.putString("caption", item.get(Main.TAG_TITLE).toString());
                                        parameters.putString("description", Main.this.getString(R.string.shareDescriptionFormat, Main.this.appName));
                                        // The feed dialog's result is not acted on; all four
                                        // callbacks are empty.
                                        Main.this.facebook.dialog(Main.this, "feed", parameters, new Facebook.DialogListener() {
                                            public void onComplete(Bundle values) {
                                            }

                                            public void onFacebookError(FacebookError e) {
                                            }

                                            public void onError(DialogError e) {
                                            }

                                            public void onCancel() {
                                            }
                                        });
                                    } else if (Main.this.findViewById(R.id.vidShare).getTag().equals("twitter")) {
                                        Intent twitIntent = new Intent(Main.this, OAuthForTwitter.class);
                                        twitIntent.putExtra("key", Main.this.twitterKey);
                                        twitIntent.putExtra("secret", Main.this.twitterSecret);
                                        twitIntent.putExtra("provider", Main.this.twitterProvider);
                                        // Tweet text takes the form "From <appName>: <title>
                                        // <link>".
                                        twitIntent.putExtra("shareLink", "From " + Main.this.appName + ": " + item.get(Main.TAG_TITLE).toString() + " " + item.get(Main.TAG_VIDEO_LINK));
                                        Main.this.startActivity(twitIntent);
                                    }
                                    // The panel is hidden after every share attempt, so the next
                                    // click plays the item.
                                    Main.this.findViewById(R.id.vidShare).setVisibility(View.INVISIBLE);
                                } else {
                                    // Playback in the media service is cancelled before the video
                                    // opens. isCancelled is set before StopMPTask runs, and the
                                    // stop is skipped when no service is bound.
                                    if (Main.this.mMediaService != null) {
                                        Main.this.mMediaService.isCancelled = true;
                                        Main.this.mMediaService.new StopMPTask().execute();
                                    }
                                    // VideoPlayer receives the link in "VIDEO_URL".
                                    Intent i = new Intent(Main.this, VideoPlayer.class);
                                    i.putExtra("VIDEO_URL", item.get(Main.TAG_VIDEO_LINK));
                                    Main.this.startActivity(i);
                                }
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                Log.e(Main.TAG, "" + e.getMessage());
                            }
                        }
                    }
                });
                // Setting the adapter replaces the list's previous contents.
                this.videoList.setAdapter(this.videoAdapter);
                this.videoList.invalidate();
            } catch (Exception e) {
                // A failure while building this list is only logged, and the list keeps its
                // previous adapter.
                Log.e(TAG, "ERR" + e.getMessage());
            }
        } else if (ghandler == this.mPreRollHandler) {
            // The first pre-roll load only fills the array. Later loads also toggle playback.
            // isFirstLoad is static, so it stays false for every later Main in the same process.
            fillPreRollArray();
            // The first pre-roll feed in a process only fills the array, because initial playback
            // is left to autostart. Later feeds, after a stream change, start playback with the
            // pre-roll ready.
            if (!isFirstLoad) {
                togglePlay();
            }
            isFirstLoad = false;
        } else if (ghandler == this.mYouTubeHandler) {
            try {
                for (int i = 0; i < ghandler.items.size(); i++) {
                    // TAG_ATTR_URL holds the video page URL for each YouTube item.
                    GenericItem gi = ghandler.items.get(i);
                    String desc = gi.get(TAG_ATTR_URL);
                    String link = desc;
                    // Take the video id from a "v=" query parameter or a "/v/" path segment
                    int start = desc.indexOf("v=");
                    // For example, "watch?v=abc123&t=5" gives "abc123", with start moved past "v="
                    // and the end at the next ampersand.
                    if (start != -1) {
                        start += 2;
                        int end = desc.indexOf("&", start);
                        if (end != -1) {
                            link = desc.substring(start, end);
                        } else {
                            link = desc.substring(start);
                        }
                    } else {
                        // For example, "/v/abc123?x=1" gives "abc123". With neither marker, the
                        // whole URL is used as the id.
                        start = desc.indexOf("/v/");
                        if (start != -1) {
                            start += 3;
                            int end = desc.indexOf("?", start);
                            if (end != -1) {
                                link = desc.substring(start, end);
                            } else {
                                end = desc.indexOf("&", start);
                                if (end != -1) {
                                    link = desc.substring(start, end);
                                } else {
                                    link = desc.substring(start);
                                }
                            }
                        }
                    }
                    // Keep the untouched URL under shareLink before TAG_VIDEO_LINK is overwritten
                    // with HTML below. The click handler for this list shares and opens only this
                    // value.
                    gi.put(TAG_REAL_LINK, desc);
                    // A thumbnail is built from the extracted id only when the feed gave none.
                    // This must happen before GenericGetImageTask starts, because that task reads
                    // TAG_ICON_LINK.
                    String imglink = gi.get(TAG_ICON_LINK);
                    if (imglink == null || imglink.equals("")) {
                        // The fallback thumbnail is built from the extracted id.
                        imglink = "http://i.ytimg.com/vi/" + link + "/default.jpg";
                        gi.put(TAG_ICON_LINK, imglink);
                    }
                 // From here on link holds an HTML page embedding a 90x60 player for the id, not a
                 // URL. It is stored under TAG_VIDEO_LINK, which videoYTContentMap shows in the
                 // vIcon web view; butVideoShare gets the shareLink.
                 link = "<html><head><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 90\"/></head><body style=\"background:#F00;margin-top:0px;margin-left:0px\"><div><object width=\"90\" height=\"60\"><param name=\"movie\" value=\"http://www.youtube.com/v/" + link + "&fmt=0\"></param><param name=\"wmode\" value=\"transparent\"></param><embed src=\"http://www.youtube.com/v/" + link + "&fmt=0\" type=\"application/x-shockwave-flash\" wmode=\"transparent\" width=\"90\" height=\"60\"></embed></object></div></body></html>";
                    // The rows bind this HTML into a web view through videoYTContentMap.
                    gi.put(TAG_VIDEO_LINK, link);
                }
                // Both the video feed and the YouTube feed assign videoAdapter and fill videoList,
                // so whichever completes last decides what the list shows.
                this.videoAdapter = new GenericAdapter(this, R.layout.youtube_view, ghandler.items, new videoYTContentMap());
                // Icons are fetched after the fallback thumbnails are in place.
                new GenericGetImageTask(new WeakReference<Main>(this), this.videoAdapter, TAG_ICON_LINK).execute(ghandler.items);
                this.videoAdapter.setListener(new GenericAdapter.Listener() {
                    public void onAdapterClick(GenericItem item, Integer position) {
                        try {
                            // This list keys on TAG_REAL_LINK because TAG_VIDEO_LINK now holds
                            // HTML. Items with a null or empty shareLink ignore clicks.
                            if (!(item.get(Main.TAG_REAL_LINK) == null || item.get(Main.TAG_REAL_LINK).equals(""))) {
                                if (Main.this.findViewById(R.id.vidShare).getVisibility() == View.VISIBLE) {
                                    // The YouTube list uses the same share panel and channel tag
                                    // as the plain video list.
                                    if (Main.this.findViewById(R.id.vidShare).getTag().equals("email")) {
                                        Intent iEmail = new Intent(Intent.ACTION_SEND);
                                        iEmail.setType("text/plain");
                                        iEmail.putExtra(Intent.EXTRA_SUBJECT, Main.this.getString(R.string.shareEmailSubjectFormat, Main.this.appName));
                                        iEmail.putExtra(Intent.EXTRA_TEXT, item.get(Main.TAG_TITLE).toString() + "\n" + item.get(Main.TAG_REAL_LINK).toString());
                                        Main.this.startActivity(Intent.createChooser(iEmail,  Main.this.getString(R.string.pickEmailApplicationPrompt)));
                                    } else if (Main.this.findViewById(R.id.vidShare).getTag().equals("facebook")) {
                                        Bundle parameters = new Bundle();
                                        // The original URL, not the embed HTML, is sent to
                                        // Facebook.
                                        parameters.putString("source", item.get(Main.TAG_REAL_LINK).toString());
                                        parameters.putString("link", item.get(Main.TAG_REAL_LINK).toString());
                                        parameters.putString("name", item.get(Main.TAG_TITLE).toString());
                                        parameters.putString("caption", item.get(Main.TAG_TITLE).toString());
                                        parameters.putString("description", Main.this.getString(R.string.shareDescriptionFormat, Main.this.appName));
                                        Main.this.facebook.dialog(Main.this, "feed", parameters, new Facebook.DialogListener() {
                                            public void onComplete(Bundle values) {
                                            }

                                            public void onFacebookError(FacebookError e) {
                                            }

                                            public void onError(DialogError e) {
                                            }

                                            public void onCancel() {
                                            }
                                        });
                                    } else if (Main.this.findViewById(R.id.vidShare).getTag().equals("twitter")) {
                                        Intent twitIntent = new Intent(Main.this, OAuthForTwitter.class);
                                        twitIntent.putExtra("key", Main.this.twitterKey);
                                        twitIntent.putExtra("secret", Main.this.twitterSecret);
                                        twitIntent.putExtra("provider", Main.this.twitterProvider);
                                        // The tweet text uses the original URL.
                                        twitIntent.putExtra("shareLink", "From " + Main.this.appName + ": " + item.get(Main.TAG_TITLE).toString() + " " + item.get(Main.TAG_REAL_LINK));
                                        Main.this.startActivity(twitIntent);
                                    }
                                    Main.this.findViewById(R.id.vidShare).setVisibility(View.INVISIBLE);
                                } else {
                                    if (Main.this.mMediaService != null) {
                                        Main.this.mMediaService.isCancelled = true;
                                        Main.this.mMediaService.new StopMPTask().execute();
                                    }
                                    // The original URL is opened with ACTION_VIEW instead of
                                    // VideoPlayer, since the embed HTML is not a playable URL.
                                    Main.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get(Main.TAG_REAL_LINK))));
                                }
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                Log.e(Main.TAG, "" + e.getMessage());
                            }
                        }
                    }
                });
                // The YouTube adapter now fills the shared video list.
                this.videoList.setAdapter(this.videoAdapter);
                this.videoList.invalidate();
            } catch (Exception e) {
                // A failure while building the list is only logged.
                Log.e(TAG, "ERR" + e.getMessage());
            }
        } else if (ghandler == this.mBlogHandler) {
            try {
                for (int i = 0; i < this.mBlogHandler.items.size(); i++) {
                    GenericItem gi = this.mBlogHandler.items.get(i);
                    // An empty or missing author falls back to the creator field, which may itself
                    // be null.
                    if (gi.get(TAGB_AUTHOR) == null || gi.get(TAGB_AUTHOR).equals("")) {
                        gi.put(TAGB_AUTHOR, gi.get(TAGB_CREATOR));
                        // Writing the item back keeps the list in step with the change.
                        this.mBlogHandler.items.set(i, gi);
                    }
                }
                // Blog rows get no image task, unlike the video list.
                this.blogAdapter = new GenericAdapter(this, R.layout.blogview, ghandler.items, new blogContentMap());
                // Blog taps either share, when the panel is visible, or open the link in
                // BrowserLarge.
                this.blogAdapter.setListener(new GenericAdapter.Listener() {
                    public void onAdapterClick(GenericItem item, Integer position) {
                        try {
                            if (!(item.get(Main.TAGB_LINK) == null || item.get(Main.TAGB_LINK).equals(""))) {
                                if (Main.this.findViewById(R.id.blogShare).getVisibility() == View.VISIBLE) {
                                    if (Main.this.findViewById(R.id.blogShare).getTag().equals("email")) {
                                        Intent iEmail = new Intent(Intent.ACTION_SEND);
                                        iEmail.setType("text/plain");
                                        iEmail.putExtra(Intent.EXTRA_SUBJECT, Main.this.getString(R.string.shareEmailSubjectFormat, Main.this.appName));
                                        iEmail.putExtra(Intent.EXTRA_TEXT, item.get(Main.TAGB_TITLE).toString() + "\n" + item.get(Main.TAGB_LINK).toString());
                                        Main.this.startActivity(Intent.createChooser(iEmail,  Main.this.getString(R.string.pickEmailApplicationPrompt)));
                                    } else if (Main.this.findViewById(R.id.blogShare).getTag().equals("facebook")) {
                                        Bundle parameters = new Bundle();
                                        parameters.putString("link", item.get(Main.TAGB_LINK).toString());
                                        parameters.putString("caption", item.get(Main.TAGB_TITLE).toString());
                                        parameters.putString("description", Main.this.getString(R.string.shareDescriptionFormat, Main.this.appName));
                                        Main.this.facebook.dialog(Main.this, "feed", parameters, new Facebook.DialogListener() {
                                            public void onComplete(Bundle values) {
                                            }

                                            public void onFacebookError(FacebookError e) {
                                            }

                                            public void onError(DialogError e) {
                                            }

                                            public void onCancel() {
                                            }
                                        });
                                    } else if (Main.this.findViewById(R.id.blogShare).getTag().equals("twitter")) {
                                        Intent twitIntent = new Intent(Main.this, OAuthForTwitter.class);
                                        twitIntent.putExtra("key", Main.this.twitterKey);
                                        twitIntent.putExtra("secret", Main.this.twitterSecret);
                                        twitIntent.putExtra("provider", Main.this.twitterProvider);
                                        twitIntent.putExtra("shareLink", "From " + Main.this.appName + ": " + item.get(Main.TAGB_TITLE).toString() + " " + item.get(Main.TAGB_LINK));
                                        Main.this.startActivity(twitIntent);
                                    }
                                    Main.this.findViewById(R.id.blogShare).setVisibility(View.INVISIBLE);
                                } else {
                                    // BrowserLarge receives the Facebook id and Twitter
                                    // credentials along with the link and title.
                                    Intent i = new Intent(Main.this, BrowserLarge.class);
                                    i.putExtra("fbid", Main.this.facebookid);
                                    i.putExtra("twitterKey", Main.this.twitterKey);
                                    i.putExtra("twitterSecret", Main.this.twitterSecret);
                                    i.putExtra("twitterProvider", Main.this.twitterProvider);
                                    i.putExtra("link", item.get(Main.TAGB_LINK).toString());
                                    i.putExtra("title", item.get(Main.TAGB_TITLE).toString());
                                    // REQUEST_KEEP_SELECTION leaves the nav highlight unchanged on
                                    // return.
                                    Main.this.startActivityForResult(i, Main.REQUEST_KEEP_SELECTION);
                                }
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                Log.e(Main.TAG, "" + e.getMessage());
                            }
                        }
                    }
                });
                // Setting the adapter replaces whatever the list showed before.
                this.blogList.setAdapter(this.blogAdapter);
                this.blogList.invalidate();
            } catch (Exception e) {
                Log.e(TAG, "ERR" + e.getMessage());
            }
        } else if (ghandler == this.mScheduleHandler) {
            try {
                for (int i = 0; i < this.mScheduleHandler.items.size(); i++) {
                    // change records whether the item was modified and needs writing back.
                    boolean change = false;
                    GenericItem gi = this.mScheduleHandler.items.get(i);
                    // A non-empty time is appended to the date with a space, e.g. date "Mon 5" and
                    // time "8pm" become "Mon 5 8pm". The combined value is what the date view and
                    // the email body show.
                    if (!(gi.get(TAGS_TIME) == null || gi.get(TAGS_TIME).equals(""))) {
                        gi.put(TAGS_DATE, gi.get(TAGS_DATE) + " " + gi.get(TAGS_TIME));
                        change = true;
                    }
                    if (change) {
                        this.mScheduleHandler.items.set(i, gi);
                    }
                }
                // The schedule adapter uses scheduleContentMap, which reads the date after the
                // time has been appended.
                this.schedAdapter = new GenericAdapter(this, R.layout.scheduleitem, ghandler.items, new scheduleContentMap());
                this.schedAdapter.setListener(new GenericAdapter.Listener() {
                    public void onAdapterClick(GenericItem item, Integer position) {
                        try {
                            if (!(item.get(Main.TAGS_LINK) == null || item.get(Main.TAGS_LINK).equals(""))) {
                                // Schedule clicks consult the blogShare panel and its tag, the
                                // same panel the blog list uses.
                                if (Main.this.findViewById(R.id.blogShare).getVisibility() == View.VISIBLE) {
                                    if (Main.this.findViewById(R.id.blogShare).getTag().equals("email")) {
                                        Intent iEmail = new Intent(Intent.ACTION_SEND);
                                        // The schedule email uses the "plain/text" type, like the
                                        // recorder email, while the blog and video emails use
                                        // "text/plain".
                                        iEmail.setType("plain/text");
                                        iEmail.putExtra(Intent.EXTRA_SUBJECT, Main.this.getString(R.string.shareEmailSubjectFormat, Main.this.appName));
                                        // The schedule email body is title, date and link on
                                        // separate lines.
                                        iEmail.putExtra(Intent.EXTRA_TEXT, item.get(Main.TAGS_TITLE).toString() + "\n" + item.get(Main.TAGS_DATE).toString() + "\n" + item.get(Main.TAGS_LINK).toString());
                                        Main.this.startActivity(Intent.createChooser(iEmail,  Main.this.getString(R.string.pickEmailApplicationPrompt)));
                                    } else if (Main.this.findViewById(R.id.blogShare).getTag().equals("facebook")) {
                                        Bundle parameters = new Bundle();
                                        parameters.putString("link", item.get(Main.TAGS_LINK).toString());
                                        parameters.putString("caption", item.get(Main.TAGS_TITLE).toString());
                                        parameters.putString("description", Main.this.getString(R.string.shareDescriptionFormat, Main.this.appName));
                                        Main.this.facebook.dialog(Main.this, "feed", parameters, new Facebook.DialogListener() {
                                            public void onComplete(Bundle values) {
                                            }

                                            public void onFacebookError(FacebookError e) {
                                            }

                                            public void onError(DialogError e) {
                                            }

                                            public void onCancel() {
                                            }
                                        });
                                    } else if (Main.this.findViewById(R.id.blogShare).getTag().equals("twitter")) {
                                        Intent twitIntent = new Intent(Main.this, OAuthForTwitter.class);
                                        twitIntent.putExtra("key", Main.this.twitterKey);
                                        twitIntent.putExtra("secret", Main.this.twitterSecret);
                                        twitIntent.putExtra("provider", Main.this.twitterProvider);
                                        twitIntent.putExtra("shareLink", "From " + Main.this.appName + ": " + item.get(Main.TAGS_TITLE).toString() + " " + item.get(Main.TAGS_LINK));
                                        Main.this.startActivity(twitIntent);
                                    }
                                    Main.this.findViewById(R.id.blogShare).setVisibility(View.INVISIBLE);
                                } else {
                                    // With the share panel hidden, the schedule link opens in
                                    // BrowserLarge the same way blog links do.
                                    Intent i = new Intent(Main.this, BrowserLarge.class);
                                    i.putExtra("fbid", Main.this.facebookid);
                                    i.putExtra("twitterKey", Main.this.twitterKey);
                                    i.putExtra("twitterSecret", Main.this.twitterSecret);
                                    i.putExtra("twitterProvider", Main.this.twitterProvider);
                                    i.putExtra("link", item.get(Main.TAGS_LINK).toString());
                                    i.putExtra("title", item.get(Main.TAGS_TITLE).toString());
                                    // Returning keeps the current nav highlight, as for blogs.
                                    Main.this.startActivityForResult(i, Main.REQUEST_KEEP_SELECTION);
                                }
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                Log.e(Main.TAG, "" + e.getMessage());
                            }
                        }
                    }
                });
                // The new adapter replaces the schedule list's contents.
                this.schedList.setAdapter(this.schedAdapter);
                this.schedList.invalidate();
            } catch (Exception e) {
                Log.e(TAG, "ERR" + e.getMessage());
            }
        }
    }

	/**
	 * Numbers are not in declaration order, and prefixes are not unique: both VIDEO_ and WEB_ are
	 * used twice, and the two LIVIO items have an empty prefix. Lookups by prefix alone cannot
	 * tell these apart.
	 */
	public enum eNavItems {
	    //Navigation Module buttons
		HOMELISTEN(100, "MAIN_"), 
	    /**
	     * Each constant pairs a function code, compared as a string with menu field 2, with the
	     * prefix of its analytics event name.
	     */
	    ALARMCLOCK(101, "ALRM_"),
	    /**
	     * Rows with this code get no button in either the nav bar or the landing page.
	     */
	    BACKGROUNDPLACE(102, "BGRD_"),
	    OPENWEBSITE(103, "WEB_"),
	    OPENINFOPG(104, "INFO_"),
	    OPENBLOGPG(105, "BLOG_"),
	    OPENPODCAST(106, "POD_"),
	    OPENVIDEO(107, "VIDEO_"), //same prefix as openYouTube
	    CALLNUMBER(108, "CALL_"), 
	    OPENEMAIL(109, "EMAIL_"),
	    SENDTEXT(110, "TEXT_"),	    
	    OPENSCHEDULEPG(111, "SCHED_"),
	    OPENWEBSITEEXT(113, "WEB_"),
	    OPENYOUTUBE(117, "VIDEO_"),
	    SHAREMETA(119, "SHARESONG_"),
	    LANDINGPAGE(201, "LANDING_"),
	    LIVIOLAND(202, ""),
	    LIVIOPURCH(203, ""),
	    /**
	     * Code 114 is declared after 203 but is matched by value, so the order does not matter.
	     */
	    RECO(114, "RECO_"),
	    QUITAPP(500, "QUIT_");
	 
	    private final int value;
	    private final String prefix;
	    
	    private eNavItems(int value, String prefix) {
	        this.value = value;
	        this.prefix = prefix;
	    }	 
	    /**
	     * Listeners turn this into a string, e.g. ""+103, to compare with row fields.
	     */
	    public int getValue() { return value; }
	    /**
	     * The prefix is joined with the item label to form the event name, e.g. "BLOG_" plus
	     * "News" gives "BLOG_News".
	     */
	    public String getPrefix() { return prefix; }
	}
	/**
	 * Created and released inside RecordTask.doInBackground.
	 */
	private MediaRecorder mRecorder = null;
	/**
	 * Shows the recording countdown, the processing text and then a blank.
	 */
	TextView recoStatus;
	
	@Override
	public void onTaskFailed(GenericXmlHandler handler) {
		// A failure also hides the spinner, which onTaskStart showed.
		if(mainProgress.getVisibility() == View.VISIBLE) { mainProgress.setVisibility(View.INVISIBLE); }
		// An open feed page is closed because its list could not load.
		if(flipperNav.isShown()) { flip(flipperNav,0); }
		// Navigation is reverted unless the landing flipper is visible and showing a child other
		// than its first.
		if((!flipperNavLanding.isShown()) || (flipperNavLanding.getDisplayedChild() == 0)) { revertToFirstNav(); }

		// Handlers are matched by identity. A failing handler that is not one of these four fields
		// gets no toast.
		if(handler == mBlogHandler) {
			// Each toast names the feed kind that failed.
			Toast.makeText(this, "Blogs " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
		} else if(handler == mScheduleHandler) {
			Toast.makeText(this, "Schedule " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
		} else if(handler == mVideoHandler || handler == mYouTubeHandler) {
			Toast.makeText(this, "Videos " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onTaskStart(GenericXmlHandler handler) {
		// Each feed load shows the spinner; the first completion or failure hides it.
		mainProgress.setVisibility(View.VISIBLE);
	}
	
	//facebook webdialog handler
	@Override
	public void onComplete(Bundle values) { }
	/**
	 * The activity's own Facebook callbacks are all empty.
	 */
	@Override
	public void onFacebookError(FacebookError e) { }
	@Override
	public void onError(DialogError e) { }
	@Override
	public void onCancel() { }
	
	
	//image loader helper class
		class GetDrawableTask extends AsyncTask<String, Void, Void> {
			/**
			 * The three inputs are the image URL, the panel link and the target slot as a decimal
			 * string.
			 */
			String imageUrl, templink, index;
			/**
			 * Holds the decoded image, and stays null when the download fails.
			 */
			Drawable temp;
			
			@Override
			protected Void doInBackground(String... strings) {
				// templink is reset so a failed run does not keep an earlier link.
				templink ="";
				try {
					imageUrl = strings[0];
					templink = strings[1];
					index = strings[2];
					HttpGet httpRequest = null;
					// If the URL cannot become a URI, httpRequest stays null and execute fails
					// into the catch below. temp then stays null and onPostExecute stores nothing.
					try { httpRequest = new HttpGet(new URL(strings[0]).toURI()); } catch (URISyntaxException e) { e.printStackTrace(); }
					HttpClient httpclient = new DefaultHttpClient();
					// The request runs on the background thread, off the main thread.
					HttpResponse response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					// The whole body is buffered before decoding, so the drawable is built from
					// bytes already in memory.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					InputStream instream = bufHttpEntity.getContent();
					// Decodes the buffered body into a Drawable, which returns null if the bytes
					// are not an image.
					temp =  Drawable.createFromStream(instream, "");
					instream.close();
				} catch (IOException e) {
					// IOException covers network and stream failures; other failures are caught
					// below.
					Log.d("E", "E:" + e.getMessage());
				} catch (Exception e) {
					if(e != null) { Log.d("Panels", "E:" + e.getMessage()); }
				}
				return null;
			}
	 
			@Override
			protected void onPostExecute(Void unused) {
				try {
				// Nothing is stored when the panel handler is missing or the image did not decode.
				if((xmlPanelHandler != null) && (temp != null)){
					// A numeric index inside the current list replaces that slot. A null or
					// out-of-range index appends instead. A non-numeric index throws in
					// Integer.valueOf and the empty catch below drops the image.
					if((index != null) && (Integer.valueOf(index) < xmlPanelHandler.images.size())) {
						// images and links are kept parallel, so both lists must be written at the
						// same position.
						xmlPanelHandler.images.set(Integer.valueOf(index), temp);
						// Writing both lists at one index keeps each panel's link with its image.
						xmlPanelHandler.links.set(Integer.valueOf(index), templink);
					} else {
						xmlPanelHandler.images.add(temp);
						xmlPanelHandler.links.add(templink);
					}
				}
			
				} catch (Exception ex) { }
			}
		}

	//image loader helper class
	private static class ImageButtonLoadTask extends AsyncTask<Void, Void, Drawable> {
		/**
		 * A static nested class holds no implicit reference to Main; it keeps only the URL and the
		 * button.
		 */
		private String _sourceUrl;
		private ImageButton _imageButton;

		public ImageButtonLoadTask(final String sourceUrl,
				final ImageButton imageButton) {

			_sourceUrl = sourceUrl;
			_imageButton = imageButton;
		}

		@Override
		protected Drawable doInBackground(Void... unused) {
			Drawable iconImage = null;

			try {
				// The URL is converted to a URI for HttpGet; a malformed URL ends in the catch
				// below.
				HttpGet httpRequest = new HttpGet(new URL(_sourceUrl).toURI());
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpRequest);
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						response.getEntity());
				InputStream inputStream = bufHttpEntity.getContent();

				// Decodes the buffered body; a non-image body yields null.
				iconImage = Drawable.createFromStream(inputStream, "");
				inputStream.close();
			} catch (Exception exception) {
				Log.d("E", "ImageButtonLoadTask: " + exception.getMessage());
			}

			// null signals failure to onPostExecute.
			return iconImage;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// On a failed download the button keeps whatever image it already had.
			if (result != null) {
				// The downloaded icon replaces the local one only on success.
				_imageButton.setImageDrawable(result);
			}
		}
	}
	
	/**
	 * Records one voice message from the microphone to a fixed 3GP file on external storage.
	 * onPreExecute sets the flags and status, doInBackground records for up to 10 seconds, and
	 * onPostExecute or onCancelled restores the record button.
	 */
	private class RecordTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() 
		{ 
			// The flags are set here and set again in doInBackground, so the loop there starts
			// with isRecording true.
			isRecording=true;
			// A new recording invalidates any earlier one until it finishes.
			isAudioReady = false;
			// Shows the processing text until the countdown runnable updates the status.
			recoStatus.setText(R.string.processing);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			isAudioReady = false;
			isRecording = true;
			// A new recorder per task, released at the end of the run or when prepare fails.
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        // The output path is fixed, so each recording overwrites the previous
	        // VoiceMessage.3gp.
	        mRecorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceMessage.3gp");
	        // AMR narrowband is the encoder paired here with the 3GPP container.
	        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        try { mRecorder.prepare(); } catch (IOException e) {
	        	Log.e("mrecord", "prepare() failed");
	        	mRecorder.release();
	        	mRecorder = null;
	        	isRecording = false;
	        	// AsyncTask calls onCancelled instead of onPostExecute after cancel, so
	        	// isAudioReady stays false.
	        	cancel(false);
	        	return null;
	        }
			// Recording starts here; the timer below sets when it ends.
			mRecorder.start();
			// mHandler was created with the activity, so this runnable runs on the activity's
			// thread and not on the background thread that is waiting.
			mHandler.postDelayed(new Runnable(){@Override public void run() {isRecording = false;}}, 10 * 1000);
			// The loop exits only when the runnable posted just above clears isRecording. That
			// runnable runs on mHandler's thread after 10 * 1000 ms, so each recording lasts about
			// 10 seconds.
			while(isRecording){}
			  // stop finalizes the 3GP file before the recorder is released.
			  mRecorder.stop();
			  Log.e("mRecorder", "Recording Finished");
			  
			  if(mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				  }  
			  return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {  
			 // isAudioReady turns true only here, after the recorder has been stopped and released
			 // in doInBackground.
			 isAudioReady = true;  
			 // The record button is deselected so the next tap starts a new recording.
			 recoRecord.setSelected(false);
			 // Clears the status text once the file is ready.
			 recoStatus.setText(getString(R.string.blank));
		 }

		@Override
		protected void onCancelled() {
			// prepare() failed: nothing was recorded, so no recording is ready
			recoRecord.setSelected(false);
			// The status is cleared and the button reset after a failed start.
			recoStatus.setText(getString(R.string.blank));
		}
	}

	//youtube video system, to link thru to youtube site
	class videoYTContentMap extends GenericContentMap {
		@Override
		protected void mapFieldsToLayout() {
			// Title, embed HTML, date and share link are bound for each YouTube row.
			mapFieldToView(TAG_TITLE, TYPE_TEXTVIEW, R.id.vTitle);
			// The embed HTML built in onTaskCompletion fills the vIcon web view.
			mapFieldToView(TAG_VIDEO_LINK, TYPE_WEBVIEW_TEXT, R.id.vIcon);
			mapFieldToView(TAG_DATE, TYPE_TEXTVIEW, R.id.vDate);
			// The share button's tag gets the original URL for onClick.
			mapFieldToView(TAG_REAL_LINK , TYPE_BUTTON_TAG, R.id.butVideoShare);
		}
	}
	
	/**
	 * Reacts to the user picking a stream in the hidden spinner opened by the stream button.
	 */
	public class SpinItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// While init is true, the next selection event only clears the flag and leaves the
			// stream untouched.
			if(init){
				// Clears the flag so later selections are handled.
				init = false;
			} else {
				// The button's tag holds the position of the stream now loaded, so picking the
				// same entry again changes nothing. The tag must be an Integer here or the
				// unboxing throws.
				if (pos != (Integer)butCurrPlayStop.getTag()) {
					// A playing stream is stopped first, so the old stream does not keep playing
					// while the new one loads.
					if (butCurrPlayStop.isSelected()) { togglePlay(); }
					showStopped();
					if (mMediaService != null) { mMediaService.resetMetaData(); };
					// initiateStream switches the stream fields. initiateNewPreRoll then starts
					// playback, either at once or after the pre-roll feed loads, because
					// loadDefaultStream is false by now.
					initiateStream(pos);
					initiateNewPreRoll(pos);
					// Field 6 of the stream entry is either a drawable file name or the word
					// "load". For example, "bg.png" is looked up as the drawable "bg". "load"
					// takes the image from xmlStream instead.
					if(!(arrayCurStream[6].equals("load"))) {
						Resources res = getResources();
						// getIdentifier returns 0 for a missing drawable.
						int resId = res.getIdentifier(arrayCurStream[6].replace(".png", ""),"drawable", getPackageName());						
						if(backgroundImage == null) { backgroundImage = (ImageView)findViewById(R.id.sp_gallery_bck); }
						backgroundImage.setImageResource(resId);
					} else {
						// xmlStream.images is indexed by spinner position, in the same order as
						// the stream list.
						if(xmlStream.images.get(pos) != null) { 
							if(backgroundImage == null) { backgroundImage = (ImageView)findViewById(R.id.sp_gallery_bck); }
							// The stream's image from the XML list becomes the background.
							backgroundImage.setImageDrawable(xmlStream.images.get(pos));
						}
					}

				}
			}
		}

		/**
		 * Nothing is done when the selection is cleared.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	/**
	 * Fetches a URL's body as one string off the main thread and reports it to a UrlLoadHandler.
	 */
	private static class UrlLoadTask extends AsyncTask<Void, Void, String> {
		private String _sourceUrl;
		/**
		 * The handler gets exactly one call: onDataLoaded with the body, or onNetworkError.
		 */
		private UrlLoadHandler _urlLoadHandler;
		
		public UrlLoadTask(final String sourceUrl, final UrlLoadHandler urlLoadHandler) {
			_sourceUrl = sourceUrl;
			_urlLoadHandler = urlLoadHandler;
		}
		
		@Override
		protected String doInBackground(Void... unused) {
			// StringBuffer collects the lines as they are read.
			StringBuffer dataBuffer = new StringBuffer();
			DataInputStream inputStream = null;
			
			try {
				// openStream connects and opens the body; any failure jumps to the catch.
				inputStream = new DataInputStream(new URL(_sourceUrl).openStream());
				String line = null;
				
				// readLine strips line endings, so lines are joined with no separator: "a\nb"
				// arrives as "ab".
				while ((line = inputStream.readLine()) != null) {
					// Lines are appended with no separator.
					dataBuffer.append(line);
				}
			} catch(Exception exception) {
				Log.d("E", "UrlLoadTask: " + exception.getMessage());
				// A null result is how failure reaches onPostExecute, which turns it into
				// onNetworkError. An empty response still comes back as "" and goes to
				// onDataLoaded.
				return null;
			} finally {
				// The stream is closed whether the read succeeded or failed.
				if (inputStream != null) {
					try { inputStream.close(); } catch(Exception exception) { }
				}
			}
			
			// A successful read returns the joined text, which may be empty.
			return dataBuffer.toString();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// With no handler the result is dropped.
			if (_urlLoadHandler != null) {
				if (result != null) {
					// Runs on the main thread, so the handler can touch views.
					_urlLoadHandler.onDataLoaded(result);
				} else {
					_urlLoadHandler.onNetworkError();
				}
			}
		}
	}
	

}
