/*
 * Activity that shows a URL or raw HTML from its Intent in a WebView with close, back, forward and
 * stop buttons. onCreate reads the extras and configures the WebView. It also installs a client
 * that hands market and mailto links to other apps and keeps all other URLs in the view, then
 * loads the "link" extra. The client drives the progress bar and the buttons' selected states.
 * Facebook and Twitter values from the extras are kept in fields. onDestroy defers tearing down
 * the WebView by the zoom-controls timeout.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.facebook.android.Facebook;
import com.talvetix.template.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class BrowserLarge extends Activity implements View.OnClickListener{

	WebView mainWeb;
	ProgressBar prgBar;
	boolean preloadt;
	String originalLink;
	String originalTitle;
	
	//Buttons
	ImageButton closeBt;
	ImageButton backBt;
	ImageButton forwardBt;
	ImageButton stopBt;
	
	//FACEBOOK
	Facebook facebook;
	
	//TWITTER
	String tKey;
	String tSecret;
	String tProvider;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout throws, a garbage collection is requested and inflation is tried
        // once more.
        try {
			System.gc();
	        setContentView(R.layout.browser);
        }
        catch(Exception me) {
        	Log.e("BrowserLarge","out of mem: " + me.getMessage());
        	System.gc();
        	setContentView(R.layout.browser);
        }
		mainWeb=(WebView) findViewById(R.id.browserWeb);
		prgBar=(ProgressBar) findViewById(R.id.prgWeb);
		prgBar.setVisibility(View.INVISIBLE);
		closeBt=(ImageButton) findViewById(R.id.butBrowserX);
		backBt=(ImageButton) findViewById(R.id.butBrowserLeft);
		forwardBt=(ImageButton) findViewById(R.id.butBrowserRight);
		stopBt=(ImageButton) findViewById(R.id.butBrowserStop);
		//FACEBOOK
		String facebookID=getIntent().getStringExtra("fbid");
		// facebook stays null unless the "fbid" extra is present.
		if(facebookID!=null) facebook=new Facebook(facebookID);
		//TWITTER
		tKey=getIntent().getStringExtra("twitterKey");
		tSecret=getIntent().getStringExtra("twitterSecret");
		tProvider=getIntent().getStringExtra("twitterProvider");
		mainWeb.getSettings().setJavaScriptEnabled(true);
		mainWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
		mainWeb.getSettings().setBuiltInZoomControls(true);
		WebSettings ws = mainWeb.getSettings();
		// setDomStorageEnabled is reached by reflection; where the method is missing, the failure
		// is logged and setup continues.
		try {
			Class[] setDomStorageEnabledSignature = {boolean.class};
			Method setDomStorageEnabled = ws.getClass().getMethod("setDomStorageEnabled", setDomStorageEnabledSignature); 
			setDomStorageEnabled.invoke(ws, true);
		} catch (NoSuchMethodException e) {
			Log.i("YourLogTag", "Dom storage not available.");
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		mainWeb.setWebViewClient(new WebViewClient() {
			
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean process=true;
				// market: and mailto: links (case-insensitive) are handed to the app that opens them;
				// without one they return false and are left to the WebView's default handling.
				// Every other URL is loaded into this same view and reported as handled.
				if(url.toLowerCase().startsWith("market://") || url.toLowerCase().startsWith("mailto:")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						process=false;
					}
				}
				else view.loadUrl(url);
		        return process;
		    }
			
			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				// With preloadt set, the first page start at the twitter mobile home URL loads the
				// original link instead; clearing the flag makes this happen only once.
				if(preloadt && url.toLowerCase().equalsIgnoreCase("https://mobile.twitter.com/")) {
					preloadt=false;
					loadURL(originalLink);
				}
				else {
					// While a page loads, the progress bar shows and the stop button is marked
					// selected.
					prgBar.setVisibility(View.VISIBLE);
					stopBt.setSelected(true);
				}
			}
			
			@Override
			public void onPageFinished (WebView view, String url) {
				prgBar.setVisibility(View.INVISIBLE);
				// After each page, the back and forward buttons' selected state mirrors whether
				// history allows that move.
				if(mainWeb.canGoBack()) backBt.setSelected(true);
				else backBt.setSelected(false);
				if(mainWeb.canGoForward()) forwardBt.setSelected(true);
				else forwardBt.setSelected(false);
				stopBt.setSelected(false);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e("STUPID", errorCode + ": " + description);
			}
			 
			@Override
		    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		        Log.e("STUPID", host + " " + realm);
		        // Every HTTP authentication request is cancelled, so protected pages do not load.
		        handler.cancel();
		    }

		});
		// The "zoomout" extra starts the page at 50 percent scale.
		if(getIntent().getBooleanExtra("zoomout",false))
			mainWeb.setInitialScale(50);
		preloadt=getIntent().getBooleanExtra("preloadt", false);
		originalLink=getIntent().getStringExtra("link");
		originalTitle=getIntent().getStringExtra("title");
		loadURL(originalLink);
    }
	
	public void loadURL(String link) {
		// Any text beginning with HTTP in any case, HTTPS included, loads as a URL; anything else,
		// such as "<p>Hi</p>", is rendered as HTML markup.
		if(link.toUpperCase().startsWith("HTTP")) mainWeb.loadUrl(link);
		else mainWeb.loadDataWithBaseURL(null, link, "text/html", "utf-8", null);
	}
	
	@Override
	protected void onDestroy() {
		// The WebView is destroyed on the UI thread only once the zoom-controls timeout has
		// passed, and the timer cancels itself after posting that work.
		long timeout=ViewConfiguration.getZoomControlsTimeout();
		Timer t=new Timer();
		t.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {		        			
						mainWeb.destroy();
						mainWeb=null;
					}
				});
				t.cancel();
			}
		},timeout);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.butBrowserX) finish();
		else if(id==R.id.butBrowserLeft) {
			// Back and forward do nothing when history has no entry in that direction.
			if(mainWeb.canGoBack()) 
				mainWeb.goBack();
		}
		else if(id==R.id.butBrowserRight) {
			if(mainWeb.canGoForward())
				mainWeb.goForward();
		}
		else if(id==R.id.butBrowserStop) {
			mainWeb.stopLoading();
		}
	}
}
