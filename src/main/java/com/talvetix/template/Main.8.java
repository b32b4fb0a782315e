package com.talvetix.template;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talvetix.generic.GenericContentMap;
import com.talvetix.generic.GenericTask;
import com.talvetix.generic.GenericXmlHandler;
import com.talvetix.view.ScrollViewListener;
import com.vervewireless.advert.AdListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Main extends Activity 
implements Facebook.DialogListener, ScrollViewListener, View.OnClickListener, 
Runnable, MediaServiceListener, GenericTask.Updater, AdListener {
	
	static boolean 	init = false;
	
	/**
	 * Numbers are not in declaration order, and prefixes are not unique: both VIDEO_ and WEB_ are
	 * used twice, and the two LIVIO items have an empty prefix. Lookups by prefix alone cannot
	 * tell these apart.
	 */
	public enum eNavItems {
	    //Navigation Module buttons
		HOMELISTEN(100, "MAIN_"), 
	    ALARMCLOCK(101, "ALRM_"),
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
	    RECO(114, "RECO_"),
	    QUITAPP(500, "QUIT_");
	 
	    private final int value;
	    private final String prefix;
	    
	    private eNavItems(int value, String prefix) {
	        this.value = value;
	        this.prefix = prefix;
	    }	 
	    public int getValue() { return value; }
	    public String getPrefix() { return prefix; }
	}
	
	/**
	 * These values share the 201 to 203 range with LANDINGPAGE, LIVIOLAND and LIVIOPURCH, so the
	 * two enums cannot be mixed by number.
	 */
	public enum eInfoItems {
	    //Navigation and info item buttons actions
		OPENSWEBSITE(201, "WEB_"),
	    OPENSEMAIL(202, "MAIL_"),
	    CALLSNUMBER(203, "CALL_"),	    
	    SENDSTEXT(204, "TEXT_"),
	    JUSTTEXT(205, "MSG_"),
	    OPENSITEEXTERN(211, "WEB_"),
	    
	    SHAREIMAGELINK(221, "");
	    
	    private final int value;
	    private final String prefix;
	    
	    private eInfoItems(int value, String prefix) {
	        this.value = value;
	        this.prefix = prefix;
	    }
	    
	    public int getValue() { return value; }
	    public String getPrefix() { return prefix; }
	}

	GenericXmlHandler mBlogHandler, mYouTubeHandler, mScheduleHandler,mVideoHandler;
	
	static String		TAG_TITLE = "title";
	static String		TAG_VIDEO_LINK = "content";
	static String		TAG_ICON_LINK = "thumbnail";
	static String		TAG_DATE = "pubDate";
	static String		TAG_VIDEO_DESC = "description";
	static String		TAG_REAL_LINK = "shareLink";
	
	static String		TAGB_TITLE = "title";
	static String		TAGB_LINK = "link";
	static String		TAGB_DATE = "pubDate";
	static String		TAGB_AUTHOR = "author";
	
	static String		TAGS_TITLE = "title";
	static String		TAGS_LINK = "link";
	static String		TAGS_DATE = "date";
	static String		TAGS_TOPIC = "topic";
	
	private MediaRecorder mRecorder = null;
	boolean isRecording, isAudioReady;
	final Handler mHandler = new Handler();
	String[] arrayCurStream = null;
	
	// views
	ImageButton butCurrPlayStop;
	TextView recoStatus;
	ProgressBar mainProgress;
	ImageView backgroundImage;
	ImageView recoRecord;
	ViewFlipper flipperNav,flipperNavLanding;
	
	XmlStreamHandler  xmlStream;
	XmlPanelHandler xmlPanelHandler;
	
	private MediaService mMediaService;
	
	@Override
	public void onTaskFailed(GenericXmlHandler handler) {
		if(mainProgress.getVisibility() == View.VISIBLE) { mainProgress.setVisibility(View.INVISIBLE); }
		if(flipperNav.isShown()) { flip(flipperNav,0); }
		// Navigation is reverted unless the landing flipper is visible and showing a child other
		// than its first.
		if((!flipperNavLanding.isShown()) || (flipperNavLanding.getDisplayedChild() == 0)) { revertToFirstNav(); }

		// Handlers are matched by identity. A failing handler that is not one of these four fields
		// gets no toast.
		if(handler == mBlogHandler) {
			Toast.makeText(this, "Blogs " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
		} else if(handler == mScheduleHandler) {
			Toast.makeText(this, "Schedule " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
		} else if(handler == mVideoHandler || handler == mYouTubeHandler) {
			Toast.makeText(this, "Videos " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onTaskStart(GenericXmlHandler handler) {
		mainProgress.setVisibility(View.VISIBLE);
	}
	
	//facebook webdialog handler
	@Override
	public void onComplete(Bundle values) { }
	@Override
	public void onFacebookError(FacebookError e) { }
	@Override
	public void onError(DialogError e) { }
	@Override
	public void onCancel() { }
	
	
	//image loader helper class
		class GetDrawableTask extends AsyncTask<String, Void, Void> {
			String imageUrl, templink, index;
			Drawable temp;
			
			@Override
			protected Void doInBackground(String... strings) {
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
					HttpResponse response = (HttpResponse) httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					// The whole body is buffered before decoding, so the drawable is built from
					// bytes already in memory.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					InputStream instream = bufHttpEntity.getContent();
					temp =  Drawable.createFromStream(instream, "");
					instream.close();
				} catch (IOException e) {
					Log.d("E", "E:" + e.getMessage());
				} catch (Exception e) {
					if(e != null) { Log.d("Panels", "E:" + e.getMessage()); }
				}
				return null;
			}
	 
			@Override
			protected void onPostExecute(Void unused) {
				try {
				if((xmlPanelHandler != null) && (temp != null)){
					// A numeric index inside the current list replaces that slot. A null or
					// out-of-range index appends instead. A non-numeric index throws in
					// Integer.valueOf and the empty catch below drops the image.
					if((index != null) && (Integer.valueOf(index) < xmlPanelHandler.images.size())) {
						// images and links are kept parallel, so both lists must be written at the
						// same position.
						xmlPanelHandler.images.set(Integer.valueOf(index), temp);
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
				HttpGet httpRequest = new HttpGet(new URL(_sourceUrl).toURI());
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = (HttpResponse) httpClient.execute(httpRequest);
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						response.getEntity());
				InputStream inputStream = bufHttpEntity.getContent();

				iconImage = Drawable.createFromStream(inputStream, "");
				inputStream.close();
			} catch (Exception exception) {
				Log.d("E", "ImageButtonLoadTask: " + exception.getMessage());
			}

			return iconImage;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// On a failed download the button keeps whatever image it already had.
			if (result != null) {
				_imageButton.setImageDrawable(result);
			}
		}
	}
	
	private class RecordTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() 
		{ 
			// The flags are set here and set again in doInBackground, so the loop there starts
			// with isRecording true.
			isRecording=true;
			isAudioReady = false;
			recoStatus.setText(R.string.processing);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			isAudioReady = false;
			isRecording = true;
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        // The output path is fixed, so each recording overwrites the previous
	        // VoiceMessage.3gp.
	        mRecorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceMessage.3gp");
	        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        try { mRecorder.prepare(); } catch (IOException e) { Log.e("mrecord", "prepare() failed"); }
			mRecorder.start();
			// mHandler was created with the activity, so this runnable runs on the activity's
			// thread and not on the background thread that is waiting.
			mHandler.postDelayed(new Runnable(){@Override public void run() {isRecording = false;}}, 10 * 1000);
			// The loop exits only when the runnable posted just above clears isRecording. That
			// runnable runs on mHandler's thread after 10 * 1000 ms, so each recording lasts about
			// 10 seconds.
			while(isRecording){}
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
			 recoRecord.setSelected(false);
			 recoStatus.setText(getString(R.string.blank));
		 }
	}

	class blogContentMap extends GenericContentMap {
		@Override
		protected void mapFieldsToLayout() {
			mapFieldToView(TAGB_TITLE, -2, R.id.title);
			mapFieldToView(TAGB_DATE, -2, R.id.date);
			mapFieldToView(TAGB_AUTHOR, -2, R.id.author);
			mapFieldToView(TAGB_LINK, -5, R.id.butBlogShare);
			
		}
	}
	
	class scheduleContentMap extends GenericContentMap {
		@Override
		protected void mapFieldsToLayout() {
			mapFieldToView(TAGS_TITLE, -2, R.id.title);
			mapFieldToView(TAGS_DATE, -2, R.id.date);
			mapFieldToView(TAGS_TOPIC, -2, R.id.topic);
			mapFieldToView(TAGS_LINK, -5, R.id.butSchedShare);
			
		}
	}
	
	class videoContentMap extends GenericContentMap {
		@Override
		protected void mapFieldsToLayout() {
			mapFieldToView(TAG_TITLE, -2, R.id.vTitle);
			mapFieldToView(TAG_ICON_LINK, -3, R.id.vIcon);
			mapFieldToView(TAG_DATE, -2, R.id.vDate);
			mapFieldToView(TAG_VIDEO_DESC , -2, R.id.vDesc);
			mapFieldToView(TAG_VIDEO_LINK , -5, R.id.butVideoShare);
		}
	}
	
	//youtube video system, to link thru to youtube site
	class videoYTContentMap extends GenericContentMap {
		@Override
		protected void mapFieldsToLayout() {
			mapFieldToView(TAG_TITLE, -2, R.id.vTitle);
			mapFieldToView(TAG_VIDEO_LINK, -4, R.id.vIcon);
			mapFieldToView(TAG_DATE, -2, R.id.vDate);
			mapFieldToView(TAG_REAL_LINK , -5, R.id.butVideoShare);
		}
	}
	
	public class SpinItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// While init is true, the next selection event only clears the flag and leaves the
			// stream untouched.
			if(init){
				init = false;
			} else {
				// The button's tag holds the position of the stream now loaded, so picking the
				// same entry again changes nothing. The tag must be an Integer here or the
				// unboxing throws.
				if (pos != (Integer)butCurrPlayStop.getTag()) {
					if (butCurrPlayStop.isSelected()) { togglePlay(); }
					showStopped();
					if (mMediaService != null) { mMediaService.resetMetaData(); };
					initiateStream(pos);
					initiateNewPreRoll(pos);
					// Field 6 of the stream entry is either a drawable file name or the word
					// "load". For example, "bg.png" is looked up as the drawable "bg". "load"
					// takes the image from xmlStream instead.
					if(!(arrayCurStream[6].equals("load"))) {
						Resources res = getResources();
						int resId = res.getIdentifier(arrayCurStream[6].replace(".png", ""),"drawable", getPackageName());						
						if(backgroundImage != null) { backgroundImage = (ImageView)findViewById(R.id.sp_gallery_bck); }
						backgroundImage.setImageResource(resId);
					} else {
						// xmlStream.images is indexed by spinner position, in the same order as
						// the stream list.
						if(xmlStream.images.get(pos) != null) { 
							if(backgroundImage != null) { backgroundImage = (ImageView)findViewById(R.id.sp_gallery_bck); }
							backgroundImage.setImageDrawable(xmlStream.images.get(pos));
						}
					}

				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	private static class UrlLoadTask extends AsyncTask<Void, Void, String> {
		private String _sourceUrl;
		private UrlLoadHandler _urlLoadHandler;
		
		public UrlLoadTask(final String sourceUrl, final UrlLoadHandler urlLoadHandler) {
			_sourceUrl = sourceUrl;
			_urlLoadHandler = urlLoadHandler;
		}
		
		@Override
		protected String doInBackground(Void... unused) {
			StringBuffer dataBuffer = new StringBuffer();
			DataInputStream inputStream = null;
			
			try {
				inputStream = new DataInputStream(new URL(_sourceUrl).openStream());
				String line = null;
				
				// readLine strips line endings, so lines are joined with no separator: "a\nb"
				// arrives as "ab".
				while ((line = inputStream.readLine()) != null) {
					dataBuffer.append(line);
				}
			} catch(Exception exception) {
				Log.d("E", "UrlLoadTask: " + exception.getMessage());
				// A null result is how failure reaches onPostExecute, which turns it into
				// onNetworkError. An empty response still comes back as "" and goes to
				// onDataLoaded.
				return null;
			} finally {
				if (inputStream != null) {
					try { inputStream.close(); } catch(Exception exception) { }
				}
			}
			
			return dataBuffer.toString();
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (_urlLoadHandler != null) {
				if (result != null) {
					_urlLoadHandler.onDataLoaded(result);
				} else {
					_urlLoadHandler.onNetworkError();
				}
			}
		}
	}
	
	private interface UrlLoadHandler {
		public void onDataLoaded(String data);
		public void onNetworkError();
	}
}
