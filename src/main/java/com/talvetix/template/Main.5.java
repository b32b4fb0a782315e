package com.talvetix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.facebook.android.Facebook;
import com.talvetix.generic.GenericGetImageTask;
import com.talvetix.generic.GenericTask;
import com.talvetix.triton.TritonClient;
import com.talvetix.view.PodcastView;
import com.talvetix.view.ScrollViewListener;
import com.localytics.android.LocalyticsSession;
import com.dalvonia.android.sdk.AdClient;
import com.urbanairship.push.PushPreferences;
import com.vervewireless.advert.AdListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

/*
 * Main Activity for the App
 */
public class Main extends Activity implements Facebook.DialogListener, ScrollViewListener, View.OnClickListener, Runnable, MediaServiceListener, GenericTask.Updater, AdListener {
	
	//handler interface
	private interface UrlLoadHandler {
		/**
		 * Called with the loaded body. Callers treat a null body as nothing to show.
		 */
		public void onDataLoaded(String data);
		public void onNetworkError();
	}
	
	private static final int MENU_QUIT = 1;
	private static final int MENU_PUSH = 2;
	
	private MediaService mMediaService; //media service variable
	ImageButton butStream; //ImageButton() variable for button to switch streams
	ImageButton butCurrPlayStop; //play/stop button of the current stream
	boolean isPlaying; //boolean for checking mediaPlayer is playing
	private MediaPlayer mPlayer = null; //mediaPlayer() variable
	
	boolean isRecording; //boolean for checking mic is recording
	boolean isAudioReady; //boolean for checking whether there is a recording available
	
	//views/viewflipper variables
	ViewFlipper flipperNav;
	ViewFlipper flipperNavInfo;
	ViewFlipper flipperNavLanding;
	ViewFlipper flipperNavReco;
	//analytics
	private LocalyticsSession localyticsSession;
	XmlMenuHandler xmlMenu; //menu variables
	/**
	 * 0 is fully transparent as an ARGB int. It must be assigned before any highlight is drawn, or
	 * selected text becomes invisible.
	 */
	private int navTextSelectedColor = 0; //placeholder for color of text when switching
	
	//static variables for selected menu, images
	static Vector<Integer> textIds = new Vector<Integer>(10,10);
	static Vector<Integer> imageIds = new Vector<Integer>(10,10);
	static Vector<Integer> columnIds = new Vector<Integer>(10,10);
	/**
	 * -1 means no position. MENU_QUIT resets it because static fields outlive finish().
	 */
	static int lastPosition = -1;
	static String[] lastSel;
	static String[] lastLand;
	static int lastSelectedNav;
	
	//recorder buttons
	ImageView recoRecord;
	ImageView recoPreview;
	/**
	 * Starting value of the recording timer. It is restored to 10 whenever recording is stopped
	 * from the button.
	 */
	long currTime = 10;
	//blogs
	TextView blogText;
	String recoEmail = ""; //email address variable
	//podcasts
	TextView podText;
	
	// Drawer
	private SlidingDrawer mTritonDrawer;
	private TritonClient mTritonClient;
	
	// Facebook and Twitter Share
	public static String currTitleShare;
	public static String currUrlShare;
	
	//parameters for the app
	String appName;
	String[] arrayCurStream = null;
	boolean bPlayFromClick;
	
	// Quick Preroll
	static boolean hasPreRollRun = false;
	String[] preRollArr;
	
	PodcastView podcastView;
	
	// Dalvonia params
	AdClient targetAdClient;
	
	// Buffering Helpers
	final Handler mHandler = new Handler(); //message handler
	
	public void changeImage(View v, boolean isFromLanding)
	{
		if (flipperNav.isShown())
			flip(flipperNav, 0);
		if (flipperNavInfo.isShown())
			flip(flipperNavInfo, 0);
		if (flipperNavReco.isShown())
			flip(flipperNavReco, 0);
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
		if(butCurrPlayStop.isSelected()) {//stopping
			if (mMediaService != null) {
				MediaService.isPreroll = false;
				// The cancel flag is raised before StopMPTask runs. A start that is still in
				// progress can then see it; togglePlay clears the flag again on the next play.
				mMediaService.isCancelled = true;
				mMediaService.new StopMPTask().execute();
				// Tracking stop playing
				localyticsSession.tagEvent("STREAM_STOP_" + arrayCurStream[0]);
			}
		} else {//playing
			//plays stream, plays PreRoll
			refreshPanels();
			
			bPlayFromClick = false;
			boolean willShowDalvoNia = false;
			if (targetAdClient != null && isDalvoNiaReady()) {
				willShowDalvoNia = true;
				showAd();
			}
			// Stream type 2 is podcast playback. Clearing curr_MP_Stream forces the check below to
			// choose a live stream instead of resuming the podcast.
			if (MediaService.streamType == 2) {
				MediaService.curr_MP_Stream = "";
				podcastView.showStopped();  // stop podcast things
				if (mMediaService != null) {
					mMediaService.resetMetaData();
				}
			}
			showBuffering();
			
			if (mMediaService != null) {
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
					MediaService.curr_MP_Stream = preRollArr[myRandom.nextInt(preRollArr.length)];
					MediaService.isPreroll = true;
					MediaService.afterPrerollStream = tempStream;
					
					hasPreRollRun = true;
				} //end pre-roll
				// When the DalvoNia ad is being shown, playback is not started here. The stream
				// and pre-roll fields are still set so playback can begin later from them.
				if (willShowDalvoNia == false) {
					mMediaService.new PlayMPTask().execute(1);
				}
				// Tracking start playing
				localyticsSession.tagEvent("STREAM_PLAY_" + arrayCurStream[0]);
			}
		}//end else
	}//end method: play current stream
	
	public void revertToFirstNav()
	{
		// Resets the highlight only when all three flippers show their first child, that is, when
		// no panel is open. imageIds must be non-empty, since index 0 is read unconditionally.
		if (flipperNav.getDisplayedChild() == 0 && flipperNavInfo.getDisplayedChild() == 0 && flipperNavLanding.getDisplayedChild() == 0) {
			//sets the top nav color back to nothing
			if(mTritonClient != null)
				mTritonDrawer.setVisibility(View.VISIBLE);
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
			mTritonDrawer.animateClose();
		} else {
			//else, exit
			super.onBackPressed();
		}
	}//end method: back pressed
	
	//====================== START RECORDER ============================
	//plays back the recorded voice message
	private void startPlaying() {
		mPlayer = new MediaPlayer();
		try {
			// This is the same file that recoSend attaches to the email.
			mPlayer.setDataSource(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceMessage.3gp");
			// When playback ends on its own, the preview button is deselected so the next tap
			// starts playback again.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					recoPreview.setSelected(false);
				}
			});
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
		mPlayer = null;
	}
	//====================== END RECORDER =================
    
	//============= START VIDEOS/BLOGS/SCHEDULES/PODCASTS SOCIALS METHODS ===================
    
	AlertDialog pushActions;
	AlertDialog podActions;
	AlertDialog infoActions;
	public AlertDialog listActions;
	
	PushPreferences prefs = null;
	ArrayList<GenericGetImageTask> imageTasks;
	
	/**
	 * The list is created on first use. Tasks are held here until removeTask drops them.
	 */
	public final void addTask(GenericGetImageTask imageTask) {
		if (imageTasks == null) {
			imageTasks = new ArrayList<GenericGetImageTask>();
		}
		imageTasks.add(imageTask);
	}
	
	public final void removeTask(GenericGetImageTask imageTask) { 
		// Removing from a list that was never created does nothing.
		if (imageTasks != null ) {
			imageTasks.remove(imageTask);
		}
	}
	
	//=================================================
    
    @Override
	public void onClick(View v) {
    	int i = v.getId();
    	if(i == R.id.butPlayStop) {//toggle stream playback
			togglePlay();
		} else if(i == R.id.butStream) {//show stream spinner
			Spinner spinner = (Spinner) findViewById(R.id.streamSpinner);
			spinner.performClick();
			
		} else if(i == R.id.recoRecord) {//record button
			
			if(!v.isSelected()) {
				v.setSelected(true);
				// Any playing stream is stopped before the timer runnable and RecordTask start.
				if (mMediaService != null) {
					MediaService.isPreroll = false;
					mMediaService.isCancelled = true;
					mMediaService.new StopMPTask().execute();
				}
				mHandler.post(recording);
				new RecordTask().execute();
			} else {
				//turn the timer off
				isRecording = false;//stops recording button
				mHandler.removeCallbacks(recording);
				currTime = 10;
				v.setSelected(false);
			}
		} else if(i == R.id.recoPreview) {//play preview
			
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
			v.setSelected(true);

			Intent iAudEmail = new Intent(android.content.Intent.ACTION_SEND);
			iAudEmail.setType("plain/text");
			iAudEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " - Android");
			
			iAudEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recoEmail});
			
			File root = Environment.getExternalStorageDirectory();
			File file = new File (root, "/VoiceMessage.3gp");
			
			// The file is attached only if it exists and is readable. Otherwise a toast is shown
			// and the send button stays selected.
			if (file.exists() && file.canRead()) {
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
			iJacEmail.setData(Uri.parse("mailto:" + getString(R.string.jAppEmail)));
			startActivity(Intent.createChooser(iJacEmail, getString(R.string.pickEmailApplicationPrompt)));
		} else if(i == R.id.butJacWebsite) {//visit the developer website
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.jAppWebsite))));
		} else if(i == R.id.butInfoShare) {
			infoActions.show();
			
		} else if(i == R.id.butPodShare) {
			podActions.show();
			
		} else  if(i == R.id.butBlogShare) {
			// The item's URL comes from the button tag and its title from the sibling title view.
			// Both go into the static share fields, which the share dialog reads.
			currUrlShare = v.getTag().toString();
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
							if(lastLand[2].equalsIgnoreCase("107")) {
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
			flip(flipperNav, 0);
		} else if(i == R.id.butCloseInfo) {//close the info menu
    		flip(flipperNavInfo, 0);
    		
		} else if(i == R.id.refreshBlog) {
			final String blink = lastLand[3].replace("&amp;", "&");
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
			podText.setText(lastLand[0].toString());
			flip(flipperNavLanding, 0);
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
				localyticsSession.tagEvent("QUIT");
				// The stream is stopped only if a player exists. mMediaService must be non-null
				// whenever that holds.
				if(MediaService.mPlayer != null) {
					mMediaService.new StopMPTask().execute();
				}
				
				lastPosition = -1;
				
				finish();
				return true;
			case MENU_PUSH:
				if (prefs.isPushEnabled()) {
					pushActions.setTitle("Turn Push Notifications Off?");
					pushActions.show();
				} else {
					pushActions.setTitle("Turn Push Notifications On?");
					pushActions.show();
				}
				return true;
		}
	
		return false;
	}
	
	public String getCurrTitleShare() {
		return currTitleShare;
	}
	
	public String getCurrUrlShare() {
		return currUrlShare;
	}

}//end class: main
