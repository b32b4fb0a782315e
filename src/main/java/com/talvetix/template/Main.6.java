package com.talvetix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talvetix.generic.GenericTask;
import com.talvetix.generic.GenericXmlHandler;
import com.talvetix.view.NowPlayingView;
import com.talvetix.view.OAuthForTwitter;
import com.talvetix.view.ScrollViewListener;
import com.dalvonia.android.sdk.AdClient;
import com.vervewireless.advert.AdError;
import com.vervewireless.advert.AdListener;
import com.vervewireless.advert.AdResponse;
import com.vervewireless.advert.AdView;
import java.lang.ref.WeakReference;

public class Main extends Activity implements Facebook.DialogListener, ScrollViewListener, View.OnClickListener,
		Runnable, MediaServiceListener, GenericTask.Updater, AdListener {
	public TextView statusText;
	Dialog dialog;
	private MediaService mMediaService;
	private boolean mIsTritonReady = false;

	// playback fields
	private boolean mIsBound;

	Facebook facebook;

	XmlMenuHandler xmlMenu;
	XmlStreamHandler xmlStream;
	SharedPreferences mSharedPreferences;
	ImageButton butCurrPlayStop;
	String appName;
	public boolean showArt = false;
	boolean firstRun = true;
	final Handler mHandler = new Handler();
	String[] arrayCurStream = null;
	boolean willExitSoon = false;
	NowPlayingView nowPlayingView;
	ProgressBar streamProgress;
	ViewFlipper flipperNav;
	String selectedPodcast;
	TextView videoText;
	TextView blogText;
	TextView schedTitle;
	String link247;

	WebView topBanner;

	boolean hasTargetAdPlayed;
	boolean targetAdAvailable = false;

	AdClient targetAdClient;

	String twitterKey;
	String twitterSecret;
	String twitterProvider;

	private interface UrlLoadHandler {
		void onDataLoaded(String result);

		void onNetworkError();
	}

	GenericXmlHandler mVideoHandler;
	static String lastMeta = "";
	static String autoStart = "";
	static int lastId = 0;
	static int lastPosition = -1;

	static String TAG_ROOT = "item";
	static String TAG_TITLE = "title";
	static String TAG_VIDEO_LINK = "content";
	static String TAG_ICON_LINK = "thumbnail";
	static String TAG_DATE = "pubDate";
	static String TAG_VIDEO_DESC = "description";
	static String TAG_ATTR_URL = "url";
	static String ATTR_HEIGHT = "height";
	static String ATTR_HEIGHT_CHECK = "90";

	/**
	 * Tag names live in static fields shared by every call, so each parse resets them first;
	 * otherwise overrides from an earlier config would carry into this feed.
	 */
	public void parseVideos(String inLink, String inName, String[] nodes, boolean loadOnly) {
		// reset to defaults
		TAG_ROOT = "item";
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
		videoText.setText(inName);
		if (!loadOnly)
			flip(flipperNav, 1);

		mVideoHandler = new GenericXmlHandler(inLink, TAG_ROOT);
		// Each tag field is replaced by the name getLocalName returns, so code reading these
		// fields later sees that name rather than the configured one.
		TAG_TITLE = mVideoHandler.addTag(TAG_TITLE).getLocalName();
		TAG_VIDEO_DESC = mVideoHandler.addTag(TAG_VIDEO_DESC).getLocalName();
		TAG_VIDEO_LINK = mVideoHandler.addTag(TAG_VIDEO_LINK, TAG_ATTR_URL).getLocalName();
		TAG_ICON_LINK = mVideoHandler.addTag(TAG_ICON_LINK, ATTR_HEIGHT).setCheckAndDesired(ATTR_HEIGHT_CHECK, TAG_ATTR_URL)
				.getLocalName();
		TAG_DATE = mVideoHandler.addDateTag(TAG_DATE).getLocalName();
		new GenericTask(this, mVideoHandler).execute();
	}

	GenericXmlHandler mYouTubeHandler;

	static String TAG_REAL_LINK = "shareLink";

	/**
	 * Same reset-then-override pattern as parseVideos, but nodes[5] is optional: with only four or
	 * five entries the default video link tag is kept.
	 */
	public void parseYTVideos(String inLink, String inName, String[] nodes, boolean loadOnly) {
		// reset to defaults
		TAG_ROOT = "item";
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

		TAG_REAL_LINK = mYouTubeHandler.addTag(TAG_REAL_LINK).getLocalName();
		TAG_ICON_LINK = mYouTubeHandler.addTag(TAG_ICON_LINK, ATTR_HEIGHT).setCheckAndDesired(ATTR_HEIGHT_CHECK, TAG_ATTR_URL)
				.getLocalName();
		TAG_DATE = mYouTubeHandler.addDateTag(TAG_DATE).getLocalName();
		new GenericTask(this, mYouTubeHandler).execute();
	}

	GenericXmlHandler mBlogHandler;

	static String TAGB_ROOT = "item";
	static String TAGB_TITLE = "title";
	static String TAGB_LINK = "link";
	static String TAGB_DATE = "pubDate";
	static String TAGB_AUTHOR = "author";
	static String TAGB_CREATOR = "creator";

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
			TAGB_LINK = nodes[4];
		}

		findViewById(R.id.blogShare).setVisibility(View.INVISIBLE);// hide
		blogText.setText(inName);
		if (!loadOnly)
			flip(flipperNav, 2);

		mBlogHandler = new GenericXmlHandler(inLink, TAGB_ROOT);
		TAGB_TITLE = mBlogHandler.addTag(TAGB_TITLE).getLocalName();
		TAGB_LINK = mBlogHandler.addTag(TAGB_LINK).getLocalName();
		TAGB_AUTHOR = mBlogHandler.addTag(TAGB_AUTHOR).getLocalName();
		TAGB_CREATOR = mBlogHandler.addTag(TAGB_CREATOR).getLocalName();
		TAGB_DATE = mBlogHandler.addDateTag(TAGB_DATE).getLocalName();
		new GenericTask(this, mBlogHandler).execute();
	}

	GenericXmlHandler mScheduleHandler;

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

		findViewById(R.id.blogShare).setVisibility(View.INVISIBLE);// hide
		schedTitle.setText(inName);
		if (!loadOnly)
			flip(flipperNav, 4);

		mScheduleHandler = new GenericXmlHandler(inLink, TAGS_ROOT);
		TAGS_TITLE = mScheduleHandler.addTag(TAGS_TITLE).getLocalName();
		TAGS_LINK = mScheduleHandler.addTag(TAGS_LINK).getLocalName();
		TAGS_TOPIC = mScheduleHandler.addTag(TAGS_TOPIC).getLocalName();
		TAGS_DATE = mScheduleHandler.addDateTag(TAGS_DATE).getLocalName();
		TAGS_TIME = mScheduleHandler.addTag(TAGS_TIME).getLocalName();
		new GenericTask(this, mScheduleHandler).execute();
	}

	public void run() {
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

	private static int SPLASH_EXTRA_MILLIS = 1000;

	private void showSplash() {
		// Dismiss any earlier splash so that only one is ever showing.
		if (dialog != null)
			dialog.dismiss();

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.splash_screen);
		ImageView splashImage = (ImageView) dialog.findViewById(R.id.splash);
		splashImage.setImageResource(getResources().getIdentifier("splash", "drawable", getPackageName()));
		dialog.show();
	}

	/**
	 * Several setup steps call this, and it proceeds only once all are done: splash shown, service
	 * connected, both XML handlers set and Triton ready. Until then it returns without doing
	 * anything.
	 */
	private void continueWhenReady() {
		if (dialog == null || (mMediaService == null) || xmlStream == null || xmlMenu == null || !mIsTritonReady)
			return;

		// must be ready...
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (firstRun && autoStart.equals("yes") && arrayCurStream != null) {
					togglePlay();
					firstRun = false;
				}

				if (dialog != null) {
					dialog.dismiss();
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
				
			if (titleReference != 0)
				alertBuilder.setTitle(titleReference);
				
			alertBuilder.show();
			willExitSoon = true;
		}
	}

	public void showPlaying() {
		butCurrPlayStop.setSelected(true);
		if (arrayCurStream != null) {
			// The trailing spaces keep the scrolling status text moving past the stream name.
			statusText.setText(getString(R.string.statusActive) + " " + arrayCurStream[0]
					+ "                              ");
			statusText.invalidate();
		}
		streamProgress.setVisibility(View.INVISIBLE);
		mHandler.post(new Runnable() {

			public void run() {
				if (nowPlayingView != null && showArt) {
					Resources res = getResources();
					// The drawable name comes from the button tag, e.g. tag 2 gives
					// "default_album_2". getIdentifier returns 0 when no such drawable exists, so
					// the generic album art is used instead.
					String idName = "default_album_" + butCurrPlayStop.getTag();
					int id = res.getIdentifier(idName, "drawable", getPackageName());
					if (id == 0)
						id = R.drawable.default_album;
					nowPlayingView.parseMeta(null, id);
				}
			}

		});
	}

	public void showStopped() {
		butCurrPlayStop.setSelected(false);
		statusText.setText(getString(R.string.statusIdle));
		streamProgress.setVisibility(View.INVISIBLE);
		if (nowPlayingView != null)
			nowPlayingView.hideNowPlaying();
	}

	public void showError() {
		butCurrPlayStop.setSelected(false);
		statusText.setText(getString(R.string.statusError));
		streamProgress.setVisibility(View.INVISIBLE);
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
							editor.putBoolean("popup", false);
							editor.commit();
							dialog.dismiss();
						}
					}).setNegativeButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
	}

	/**
	 * Display no connectivity message
	 */
	public void showNoConnection() {
		butCurrPlayStop.setSelected(false);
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
		butCurrPlayStop.setSelected(true);
		statusText.setText(getString(R.string.statusBuffering));
		if (nowPlayingView != null)
			nowPlayingView.hideNowPlaying();
	}

	public void metadataReceived(String metadata) {
		// pad short metadata so the scrolling status text keeps moving
		if (metadata != null && metadata.length() < 40)
			metadata = metadata + "                              ";
		if (!nowPlayingView.isShown() && !showArt && metadata != null && metadata.trim().length() > 0)
			statusText.setText(metadata);
		else {
			statusText.setText(getString(R.string.statusActive) + " " + arrayCurStream[0]
					+ "                              ");
		}
		statusText.invalidate();
		butCurrPlayStop.setSelected(true);
		streamProgress.setVisibility(View.INVISIBLE);
		Resources res = getResources();
		String idName = "default_album_" + butCurrPlayStop.getTag();
		int id = res.getIdentifier(idName, "drawable", getPackageName());
		if (nowPlayingView != null && showArt) {
			// Kept in statics so saveState can persist the last metadata and art id.
			Main.lastMeta = metadata;
			Main.lastId = id;
			nowPlayingView.parseMeta(metadata, id);
			nowPlayingView.showNowPlaying();
		}
	}

	private void doBindService() {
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
			mIsBound = false;
		}
	}

	private void saveState() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// The button tag must be an Integer, or this cast throws.
		editor.putInt("CURR_BUTTON", (Integer) butCurrPlayStop.getTag());
		// When the service has no current stream, the selected stream entry is saved instead. Its
		// index 5 is used if it is non-empty and the network is good enough, otherwise index 1, so
		// arrayCurStream needs at least six entries.
		if (MediaService.curr_MP_Stream.equals("")) {
			if (arrayCurStream != null)
				editor.putString("CURR_STREAM",
						arrayCurStream[5].length() > 0 && isNetworkQuality() ? arrayCurStream[5] : arrayCurStream[1]);
		} else {
			editor.putString("CURR_STREAM", MediaService.curr_MP_Stream);
		}
		editor.putInt("CURR_POSITION", lastPosition);
		editor.putString("LAST_META", lastMeta);
		editor.putInt("LASTID", lastId);
		editor.putBoolean("SHOW_ART", showArt);
		editor.putString("LAST_STATUS", statusText.getText().toString());
		editor.commit();
	}

	private void restoreState() {
		lastMeta = mSharedPreferences.getString("LAST_META", "");
		lastId = mSharedPreferences.getInt("LASTID", 0);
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
		setupRotatingPanels();
		if (nowPlayingView != null) {
			statusText.setText(mSharedPreferences.getString("LAST_STATUS", ""));
			statusText.invalidate();
			butCurrPlayStop.setSelected(true);
			nowPlayingView.parseMeta(lastMeta, lastId);
		}
	}

	public void setCurrentPodcast(String inPodcast) {
		selectedPodcast = inPodcast;
	}

	public void PodcastItemSelected(String title, String url) {
		// The tag on the share button selects the channel: "email", "facebook" or "twitter". The
		// button is hidden afterwards whichever branch runs, including when no tag matches.
		if (findViewById(R.id.podShare).getTag().equals("email")) {
			Intent iEmail = new Intent(android.content.Intent.ACTION_SEND);
			iEmail.setType("plain/text");
			iEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareEmailSubjectFormat, appName));
			iEmail.putExtra(Intent.EXTRA_TEXT, title + '\n' + url);
			startActivity(Intent.createChooser(iEmail, getString(R.string.pickEmailApplicationPrompt)));

		} else if (findViewById(R.id.podShare).getTag().equals("facebook")) {
			Bundle params = new Bundle();
			params.putString("link", url);
			params.putString("caption", title);
			params.putString("description", getString(R.string.shareDescriptionFormat, appName));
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
			Intent twitter = new Intent(this, OAuthForTwitter.class);
			twitter.putExtra("key", twitterKey);
			twitter.putExtra("secret", twitterSecret);
			twitter.putExtra("provider", twitterProvider);
			twitter.putExtra("shareLink", "From " + appName + ": " + title + " " + url);

			startActivity(twitter);
		}
		findViewById(R.id.podShare).setVisibility(View.INVISIBLE);
	}

	public void loadTopBanner() {
		// No banner is requested when link247 is null or empty.
		if (link247 == null || link247.length() == 0)
			return;
		new UrlLoadTask(link247, new UrlLoadHandler() {
			public void onNetworkError() {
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
			bPlayFromClick = true;
			mMediaService.new PlayMPTask().execute(1);
			hasTargetAdPlayed = true;
		}
	}

	boolean bPlayFromClick;

	protected void showAd() {
		// Cleared before the request, so the ad counts as used even if it then fails to show.
		targetAdAvailable = false;
		targetAdClient.showInlineAd(15);
	}

	public void onAdError(AdError error) {
		Log.d("Verve", "The AdView error " + error.toString());
	}

	public void onAdLoaded(AdResponse response) {
		// The ad view becomes visible only after an ad has loaded.
		Log.d("Verve", "The AdView loaded");
		((AdView) findViewById(R.id.adView)).setVisibility(View.VISIBLE);
	}

	public void onNoAdReturned(AdResponse response) {
		Log.d("Verve", "No Ad returned");
	}

}
