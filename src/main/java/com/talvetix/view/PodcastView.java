/*
 * Loads a podcast feed, lists its items and drives playback through a MediaService, showing
 * elapsed and total time. updatePodcasts writes the parser tag names into static fields and runs a
 * GenericTask. onTaskCompletion then builds a GenericAdapter over the parsed items and restores
 * the selection whose title matches pod_curr_title. Taps on the list, play toggle, previous and
 * next buttons set _position, put the chosen enclosure in MediaService.curr_MP_Stream and start a
 * MediaService task. The service answers through the show* callbacks and seekDone, while
 * updateTime polls the shared MediaService.mPlayer once a second.
 */
package com.talvetix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.generic.GenericAdapter;
import com.talvetix.generic.GenericContentMap;
import com.talvetix.generic.GenericItem;
import com.talvetix.generic.GenericTask;
import com.talvetix.generic.GenericXmlHandler;
import com.talvetix.template.Main;
import com.talvetix.template.MediaService;
import com.talvetix.template.R;

import java.lang.ref.WeakReference;

public class PodcastView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, PodcastServiceListener, GenericTask.Updater, GenericAdapter.Listener {
	
	public static final String BLANK = "";
	
	// For parser
	static final String TAG = "PODCAST_VIEW";
	/**
	 * Static, so it outlives any one view; the constructor shows it as the initial title when it
	 * is non-null.
	 */
	public static String podcast_last_url = BLANK;
	/**
	 * The parser tag names are static and mutable: updatePodcasts resets them and may override
	 * them, and the click handlers and podContentMap read whatever values are current when they
	 * look up item fields.
	 */
	static String TAG_ROOT = "item";
	static String TAG_TITLE = "title";
	static String TAG_ENCLOSURE = "enclosure";  // attr=url
	static String TAG_DESCRIPTION = "description";
	static String TAG_PUBDATE	   = "pubDate";
	static String ATTR_URL = "url";

	WeakReference<Main> refMain;
	ImageView mTogglePlayStop, mPrevItem, mNextItem;
	TextView mTitle, mCurrTime, mMaxTime;
	ProgressBar mProgBar;
	SeekBar mSeekBar;
	ListView mPodList;
	/**
	 * Index of the selected feed item; it is static, so every instance shares it, and each
	 * constructor resets it to 0.
	 */
	static int _position;
	/**
	 * Null until the first feed load completes; the play toggle checks for this, while tryPlaying
	 * relies on its catch block.
	 */
	GenericAdapter tempAdapter;
	/**
	 * True from the start of a seek-bar drag until the drag ends while nothing is playing, or
	 * until seekDone; updateTime stops while it is set.
	 */
	boolean isTrackingTouch;


	public PodcastView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.podcasts, this);
		_position = 0;
		isTrackingTouch = false;

		// The attributes are read by index below, and the array is recycled once the last value
		// has been read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PodcastView);
		
		mTitle = (TextView) findViewById(R.id.pod_Title);
		if(mTitle!= null && podcast_last_url != null)
			mTitle.setText(podcast_last_url);
		mCurrTime = (TextView)findViewById(R.id.pod_CurrTime);
		mMaxTime = (TextView) findViewById(R.id.pod_MaxTime);
        mTogglePlayStop = (ImageView) findViewById(R.id.pod_PlayToggle);
        mTogglePlayStop.setOnClickListener(onClickListener);
        mPrevItem = (ImageView) findViewById(R.id.pod_Prev);
        mPrevItem.setOnClickListener(onClickListener);
        mNextItem = (ImageView) findViewById(R.id.pod_Next);
        mNextItem.setOnClickListener(onClickListener);

        
        mSeekBar   = (SeekBar) findViewById(R.id.pod_seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        mPodList = (ListView) findViewById(R.id.pod_list);
        mProgBar = (ProgressBar) findViewById(R.id.pod_ProgBar);

		CharSequence s = a.getString(0);
		if (s != null) setTitle(s.toString());
		s = a.getString(4);
		if (s != null) setMaxTime(s.toString());
		s = a.getString(3);
		if (s != null) setCurrTime(s.toString());

		int textColor = a.getColor(6, Color.BLACK);
		mTitle.setTextColor(textColor);
		mMaxTime.setTextColor(textColor);
		mCurrTime.setTextColor(textColor);
		
		// A size of 0, the default, keeps the title's size from the layout.
		int textSize = a.getDimensionPixelOffset(2, 0);
		if (textSize > 0) mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		a.recycle();
	}

	public void setMainRef(WeakReference<Main> refMain) {
		this.refMain = refMain;
	}

	public void setPrevImage(int resId) {
		mPrevItem.setImageResource(resId);
	}

	public void setTogglePlayStopImage(int resId) {
		mTogglePlayStop.setImageResource(resId);
	}

	public void setNextImage(int resId) {
		mNextItem.setImageResource(resId);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setCurrTime(String title) {
		mCurrTime.setText(title);
	}

	public void setMaxTime(String title) {
		mMaxTime.setText(title);
	}

	/**
	 * The service gets only a weak reference, so it does not keep this view from being collected.
	 */
	public void setMediaService(MediaService mediaService) {
		mMediaService = mediaService;
		mMediaService.setPodcastServiceListener(new WeakReference<PodcastServiceListener>(this));
	}
	
	MediaService mMediaService;
	
	/**
	 * Title of the item last sent to the service; updateTime shows no times while it is blank, and
	 * onTaskCompletion uses it to find the playing item again.
	 */
	static String pod_curr_title = BLANK;

	final OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.pod_PlayToggle:
				// The toggle's selected state means playing, so a tap on a selected toggle pauses.
				if (view.isSelected()) {
					view.setSelected(false);
					if (mMediaService != null)
						mMediaService.new PodPauseMPTask().execute();
				} else if (tempAdapter != null && _position < tempAdapter.getCount() && mMediaService != null) {
					view.setSelected(true);
					// Requires refMain set; without a loaded feed or a service the tap does nothing.
					MediaService.curr_MP_Stream = tempAdapter.getItem(_position).get(TAG_ENCLOSURE);
					refMain.get().setCurrentPodcast(tempAdapter.getItem(_position).get(TAG_ENCLOSURE).toString());
					pod_curr_title = tempAdapter.getItem(_position).get(TAG_TITLE);
					mMediaService.new PodResumeMPTask().execute();
					// Starts the once-a-second time display.
					post(updateTime);
				}
				break;
			case R.id.pod_Prev:
				// Clamps at the first item, e.g. 3 becomes 2 but 0 stays 0.
				_position = (_position == 0 ? 0 : _position -1);
				mPodList.setSelection(_position);
				adjustNav();
				// Playback restarts at the new position even when the position did not change at
				// an end of the list.
				tryPlaying();
				break; // end Podcast Prev
			case R.id.pod_Next:
				// Clamps at the last item, e.g. with 5 items 3 becomes 4 but 4 stays 4.
				_position = (_position == mPodList.getCount()-1 ? _position  : _position +1);
				mPodList.setSelection(_position);
				adjustNav();
				tryPlaying();
				break; // end Podcast NEXT
			}
		}
	};

	/**
	 * Any exception, such as a null refMain or mMediaService, is caught and only logged.
	 */
	@Override
	public void onAdapterClick(GenericItem item, Integer pos) {
		try {
		_position = pos;

		if (item.get(TAG_ENCLOSURE) != null ) {
			// A visible share panel turns a tap into a share request passed to Main instead of
			// playback.
			if ( findViewById(R.id.podShare).getVisibility() == View.VISIBLE) {
				refMain.get().PodcastItemSelected(item.get(TAG_TITLE).toString(),item.get(TAG_ENCLOSURE).toString());
			} else {
				MediaService.curr_MP_Stream = item.get(TAG_ENCLOSURE);
				refMain.get().setCurrentPodcast(item.get(TAG_ENCLOSURE).toString());
				// isCancelled is set before the new PodMPTask starts, the same order tryPlaying
				// uses.
				mMediaService.isCancelled = true;
				pod_curr_title = item.get(TAG_TITLE);
				mTitle.setText(pod_curr_title);	
				mMediaService.new PodMPTask().execute();
				adjustNav();
				post(updateTime);
			}

		}
		}catch (Exception e) {
			if (e != null )
				Log.e(TAG, "" + e.getMessage());
		}
	}

	@Override
	public void metadataReceived(String metadata) {
		// TODO METADATA FROM PODCASTS...
	}

	GenericXmlHandler mGenericXmlHandler;
	/**
	 * A non-empty attributes array needs at least seven entries: 0 root, 1 title, 2 pubDate, 3
	 * description, 4 URL attribute, 6 enclosure; index 5 is not read.
	 */
	public void updatePodcasts(String url, String[] attributes) {
		// reset to defaults, so overrides of an earlier feed do not carry into this one
		TAG_ROOT = "item";
		TAG_TITLE = "title";
		TAG_PUBDATE = "pubDate";
		TAG_DESCRIPTION = "description";
		ATTR_URL = "url";
		TAG_ENCLOSURE = "enclosure";
		if (attributes != null && attributes.length>0) {
			TAG_ROOT = attributes[0];
			TAG_TITLE = attributes[1];
			TAG_PUBDATE = attributes[2];
			TAG_DESCRIPTION = attributes[3];
			ATTR_URL = attributes[4];
			TAG_ENCLOSURE = attributes[6];
		}
 		// The handler collects, under each root element, the title, the enclosure's URL attribute,
 		// the description and pubDate as a date; results come back through the GenericTask.Updater
 		// callbacks below.
 		mGenericXmlHandler = new GenericXmlHandler(url, TAG_ROOT);
 		mGenericXmlHandler.addTag(TAG_TITLE);
 		mGenericXmlHandler.addTag(TAG_ENCLOSURE, ATTR_URL);
 		mGenericXmlHandler.addTag(TAG_DESCRIPTION);
 		mGenericXmlHandler.addDateTag(TAG_PUBDATE);
 		(new GenericTask(this, mGenericXmlHandler)).execute();
	}


	@Override
	public void onTaskCompletion(GenericXmlHandler loader) {
		try {
			// Hides the progress bar shown by onTaskStart.
			mProgBar.setVisibility(View.INVISIBLE);

			for (GenericItem item : mGenericXmlHandler.items)
				Log.i(TAG,item.toString());

			// Uses mMediaService's application context, so setMediaService must have run first, or
			// the exception is caught and the list stays unset.
			tempAdapter = new GenericAdapter(mMediaService.getApplicationContext(), R.layout.pod_view, mGenericXmlHandler.items, new podContentMap());	
			tempAdapter.setListener(this);
			mPodList.setAdapter(tempAdapter);
			mPodList.invalidate();
			
			// Select current playing title.
			for (GenericItem item : mGenericXmlHandler.items) {
				// If several items share the title, the last one sets _position; the toggle is
				// marked playing only when the shared player is playing and streamType is 2.
				if (item.get(TAG_TITLE).equals(pod_curr_title)) {
					_position = tempAdapter.getPosition(item);
					if (MediaService.mPlayer != null && MediaService.mPlayer.isPlaying() && MediaService.streamType == 2)
						mTogglePlayStop.setSelected(true);
					}
			}
		} catch (Exception e) {
			Log.e(TAG,"ERR" + e.getMessage());
		}
	}

	@Override
	public void onTaskFailed(GenericXmlHandler loader){
		// Main is told first, then a toast reports the failure.
		refMain.get().onTaskFailed(loader);
		Toast.makeText(getContext(), "Podcasts " + getContext().getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onTaskStart(GenericXmlHandler loader) {
		mProgBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Maps item fields to the row views; the enclosure is attached to the share button rather than
	 * shown as text.
	 */
	class podContentMap extends GenericContentMap {
		@Override
		protected void mapFieldsToLayout() {
			mapFieldToView(TAG_TITLE, TYPE_TEXTVIEW, R.id.title);
			mapFieldToView(TAG_DESCRIPTION, TYPE_TEXTVIEW, R.id.desc);
			mapFieldToView(TAG_PUBDATE, TYPE_TEXTVIEW, R.id.date);
			mapFieldToView(TAG_ENCLOSURE, TYPE_BUTTON_TAG, R.id.butPodShare);
		}
	}

	/**
	 * Position 0 is tested first, so with a single item Previous is disabled and Next stays
	 * enabled.
	 */
	void adjustNav() {
		if (_position == 0) 	{ mPrevItem.setEnabled(false); mPrevItem.setFocusable(false); mNextItem.setEnabled(true);  mNextItem.setFocusable(true); }
		else if (_position == mPodList.getCount() -1) { mPrevItem.setEnabled(true);  mNextItem.setEnabled(false); mPrevItem.setFocusable(true); mNextItem.setFocusable(false); }
		else 					{ mPrevItem.setEnabled(true);  mPrevItem.setFocusable(true); mNextItem.setEnabled(true);  mNextItem.setFocusable(true); }
	}

	/**
	 * Any exception, such as a null tempAdapter before the first feed load, is swallowed and
	 * nothing plays.
	 */
	void tryPlaying() {
		try {
			if (mMediaService != null) {
				mMediaService.isCancelled = true;
				MediaService.curr_MP_Stream = tempAdapter.getItem(_position).get(TAG_ENCLOSURE);
				refMain.get().setCurrentPodcast(tempAdapter.getItem(_position).get(TAG_ENCLOSURE).toString());
				mMediaService.new PodMPTask().execute();
				pod_curr_title = tempAdapter.getItem(_position).get(TAG_TITLE);
				post(updateTime);
			}
		} catch (Exception e) {}
	}
	
	/*
	 * Notifications from MediaService of PodcastService
	 */
	@Override
	public void showBuffering() {
		// Marked playing during buffering, so the next tap pauses.
		mTogglePlayStop.setSelected(true); // Set as playing...
		mProgBar.setVisibility(View.VISIBLE);
		mTitle.setText("Buffering...");
	}
	
	@Override
	public void showError() {
		// Stops the time display; error, no-connection and stop all end polling this way.
		removeCallbacks(updateTime);
		mTitle.setText("Error try again in 10 seconds");
		mTogglePlayStop.setSelected(false);
		mMaxTime.setText(BLANK);
		mCurrTime.setText(BLANK);
		mProgBar.setVisibility(View.INVISIBLE);
	}


	@Override
	public void showNoConnection() {
		removeCallbacks(updateTime);
		mTitle.setText("No Connection");
		mTogglePlayStop.setSelected(false);
		mMaxTime.setText(BLANK);
		mCurrTime.setText(BLANK);
		mProgBar.setVisibility(View.INVISIBLE);
	}


	@Override
	public void showPlaying() {
		// Safe to post while already polling, since updateTime clears pending copies before it
		// runs.
		post(updateTime);
		mTitle.setText(pod_curr_title);
		mTogglePlayStop.setSelected(true);
		mProgBar.setVisibility(View.INVISIBLE);
	}


	@Override
	public void showStopped() {
		removeCallbacks(updateTime);
		mTogglePlayStop.setSelected(false);
		mProgBar.setVisibility(View.INVISIBLE);
	}
	
	/*
	 * Fairly standard timing information below:
	 */
	final Runnable updateTime = new Runnable() {

		int curr, max;
		public void run() {
			// Removing pending copies first keeps a single chain running even though updateTime is
			// posted from several places.
			removeCallbacks(this);
			// Returns without rescheduling, so polling stays off during a drag until seekDone or
			// another post restarts it.
			if (isTrackingTouch) return;
			
			if (MediaService.mPlayer != null && MediaService.mPlayer.isPlaying() && !pod_curr_title.equals(BLANK)
					&& MediaService.streamType == 2){
				curr = MediaService.mPlayer.getCurrentPosition();
				max = MediaService.mPlayer.getDuration();
				mCurrTime.setText(formatTime(curr));
				mMaxTime.setText(formatTime(max));
				if (max != 0)
					mSeekBar.setProgress((int)(((float)curr / (float)max) * 100.0f));
			} else {
				mCurrTime.setText(BLANK);
				mMaxTime.setText(BLANK);
				mSeekBar.setProgress(0);
			}
			postDelayed(this, 1000);
		}
	};

	/**
	 * Formats milliseconds as H:MM:SS, e.g. 3725000 gives 3725 s, 62 min, 1 h, then 5 s, 2 min, so
	 * "1:02:05"; hours are not padded and wrap at 24.
	 */
	static String formatTime(long ms) {
		String output ="";
		long seconds = ms / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		seconds %= 60;
	    minutes %= 60;
	    hours %= 24;
		String secondsD = String.valueOf(seconds);
		String minutesD = String.valueOf(minutes);
		String hoursD = String.valueOf(hours);

		if (seconds < 10)
			secondsD = "0" + seconds;
		if (minutes < 10)
			minutesD = "0" + minutes;
		output = output + hoursD + ":" + minutesD + ":" + secondsD ;
		return output;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// From input not system
		if (fromUser && MediaService.mPlayer != null && MediaService.mPlayer.isPlaying()) {
			// Previews the time under the thumb during a drag, e.g. duration 200000 ms at progress
			// 50 of 100 gives 100000 ms, shown as "0:01:40".
			long percent = (long) ((float) (MediaService.mPlayer.getDuration() * mSeekBar.getProgress()) / mSeekBar.getMax());
			mCurrTime.setText(formatTime(percent));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isTrackingTouch = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// When playing, polling stays stopped and isTrackingTouch stays set until seekDone; seekTo
		// gets a fraction, e.g. progress 40 of 100 gives 0.4.
		if (mMediaService != null && MediaService.mPlayer != null && MediaService.mPlayer.isPlaying() && MediaService.streamType == 2) {
			removeCallbacks(updateTime);
			mCurrTime.setText(formatTime(MediaService.mPlayer.getCurrentPosition()));
			mMaxTime.setText(formatTime(MediaService.mPlayer.getDuration()));
			mMediaService.seekTo(mSeekBar.getProgress() / (float) mSeekBar.getMax());
		} else {
			isTrackingTouch = false;
		}
	}

	@Override
	public void seekDone() {
		// Polling resumes a second after the seek, and the tracking flag is released.
		postDelayed(updateTime, 1000);
		isTrackingTouch = false;
	}

}
