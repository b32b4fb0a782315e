/*
 * Activity that signs the user into Twitter with OAuth 1.0a inside a WebView, then posts the text
 * of an edit box as a tweet. onCreate reads the consumer key, secret, provider name and share link
 * from the intent, and looks for a saved token in preferences named after the provider. Saved
 * credentials build the twitter4j client directly. Otherwise doOauth loads the authorization page;
 * when the WebView reaches the callback URL, readyToTweet exchanges the verifier for an access
 * token. readyToPost then saves that token and builds the client, and setPostingAsInfo shows the
 * screen name. onClick handles posting, closing, and switching accounts, which clears the saved
 * token and restarts sign-in.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.template.R;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class OAuthForTwitter extends Activity implements View.OnClickListener
{
	private WebView authWeb;
	private View webView;
	private ProgressBar webProgress;
	private CommonsHttpOAuthConsumer httpOauthConsumer;
	private CommonsHttpOAuthProvider httpOauthprovider;
	private SharedPreferences twitPreferences;

	private String consumerKey;
	private String consumerSecret;
	private EditText msgBody;
	private TextView postingAs;
	private Twitter twitter;
	private String shareLink;
	private String storeUnder;
	/**
	 * Redirect target the provider sends the browser to after approval; the WebView intercepts it
	 * instead of showing it.
	 */
	private final String CALLBACKURL = "http://www.app-maker.example/twitterdone";
	final Handler mHandler = new Handler();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tweet_view);

		consumerKey = getIntent().getStringExtra("key");
		consumerSecret = getIntent().getStringExtra("secret");
		// Each provider gets its own preferences file, e.g. provider "x" uses "twitter_share_x".
		storeUnder = "twitter_share_" + getIntent().getStringExtra("provider");

		httpOauthConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		httpOauthprovider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token",
				"https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");
		// In OAuth 1.0a the verifier from the callback must be supplied when exchanging for the
		// access token, as readyToTweet does.
		httpOauthprovider.setOAuth10a(true);

		webView = findViewById(R.id.twitterWebLayout);
		webView.setVisibility(View.INVISIBLE);
		authWeb = (WebView) findViewById(R.id.twitterWeb);
		webProgress = (ProgressBar) findViewById(R.id.tweetProgress);
		msgBody = (EditText) findViewById(R.id.messageBody);
		postingAs = (TextView) findViewById(R.id.userTwit);

		shareLink = getIntent().getStringExtra("shareLink");
		msgBody.setText(shareLink);

		authWeb.getSettings().setJavaScriptEnabled(true);
		authWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean blnLoad = true;
				if (url.toLowerCase().startsWith("market://"))
				{
					blnLoad = false;
				}
				else
				{
					view.loadUrl(url);
				}
				return blnLoad;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				webProgress.setVisibility(View.VISIBLE);
				Log.i("webview url",url);
				// Loading stops at the callback, and its query string carries the oauth_verifier.
				if (url.startsWith(CALLBACKURL))
				{
					view.stopLoading();
					readyToTweet(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				webProgress.setVisibility(View.INVISIBLE);
			}
		});

		twitPreferences = getSharedPreferences(storeUnder, 0);
		String tempToken = twitPreferences.getString("token", "");
		String tempTokenSecret = twitPreferences.getString("secret", "");

		// Stored credentials skip the browser step; otherwise the sign-in flow starts.
		if (tempToken != "" && tempTokenSecret != "")
		{
			AccessToken a = new AccessToken(tempToken, tempTokenSecret);
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(consumerKey, consumerSecret);
			twitter.setOAuthAccessToken(a);
			webView.setVisibility(View.INVISIBLE);
			setPostingAsInfo();
		}
		else
		{
			doOauth();
		}

	}

	private void doOauth()
	{
		webView.setVisibility(View.VISIBLE);
		webProgress.setVisibility(ProgressBar.VISIBLE);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params)
			{
				String tempUrl = null;
				try
				{
					// Returns the authorization page URL and records the request token on the
					// consumer, which the later access-token exchange needs.
					tempUrl = httpOauthprovider.retrieveRequestToken(httpOauthConsumer, CALLBACKURL);
				}
				catch (Exception e)
				{
					Log.e("OAuthForTwitter", "Exception while starting authentication: " + e.getMessage());
				}
				return tempUrl;
			}

			@Override
			protected void onPostExecute(String result)
			{
				webProgress.setVisibility(View.INVISIBLE);
				// Without an authorization URL there is nothing to show, so the activity closes
				// after the message.
				if (result == null)
				{
					Toast.makeText(OAuthForTwitter.this, R.string.noTwitterConnection, Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					authWeb.loadUrl(result);
					authWeb.requestFocus(View.FOCUS_DOWN);
				}
			}

		}.execute();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.twitterDone || id == R.id.butCancel)
		{
			finish();
		}
		else if (id == R.id.butPost)
		{
			// Texts over 140 characters only get a dialog; nothing is sent.
			if (msgBody.getText().length() > 140)
			{
				new AlertDialog.Builder(OAuthForTwitter.this).setMessage(R.string.twitterTooLong)
						.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}).create().show();
			}
			else
			{
				webProgress.setVisibility(ProgressBar.VISIBLE);
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params)
					{
						boolean blnSent = true;
						try
						{
							twitter.updateStatus(msgBody.getText().toString());
						}
						catch (TwitterException twitterException)
						{
							Log.e("OAuthForTwitter", "Twitter Exception while posting: " + twitterException.getMessage());
							blnSent = false;
						}
						return blnSent;
					}

					@Override
					protected void onPostExecute(Boolean result)
					{
						webProgress.setVisibility(View.INVISIBLE);
						// On failure the activity stays open with its text so the user can retry;
						// only success closes it.
						if (!result)
						{
							Toast.makeText(OAuthForTwitter.this, R.string.noTwitterConnection, Toast.LENGTH_LONG)
									.show();
						}
						else
						{
							Toast toast = Toast.makeText(OAuthForTwitter.this, R.string.tweetSent, Toast.LENGTH_SHORT);
							toast.show();
							finish();
						}
					}

				}.execute();
			}
		}
		else if (id == R.id.switchUser)
		{
			SharedPreferences.Editor editor = twitPreferences.edit();
			// Removes the saved token and secret, so the next sign-in result replaces them.
			editor.clear();
			editor.commit();
			doOauth();
		}
	}

	private void readyToTweet(String data)
	{
		Uri uri = Uri.parse(data);
		// Checks the prefix again because this only acts on the callback URL.
		if (uri != null && uri.toString().startsWith(CALLBACKURL))
		{
			final String verifier = uri.getQueryParameter("oauth_verifier");
			webProgress.setVisibility(ProgressBar.VISIBLE);

			new AsyncTask<String, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params)
				{
					boolean blnOk = true;
					try
					{
						// On success signpost puts the access token and secret on
						// httpOauthConsumer, where readyToPost reads them.
						httpOauthprovider.retrieveAccessToken(httpOauthConsumer, params[0]);
					}
					catch (Exception e)
					{
						blnOk = false;
					}

					return blnOk;
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					webProgress.setVisibility(View.INVISIBLE);
					if (!result)
					{
						Toast.makeText(OAuthForTwitter.this, R.string.noTwitterConnection, Toast.LENGTH_LONG).show();
						finish();
					}
					else
					{
						// Runs only after a successful exchange; before it, the consumer holds no
						// access token to save.
						readyToPost();
					}
				}

			}.execute(verifier);
		}
	}

	private void readyToPost()
	{
		// Saves the token so the next launch with this provider skips sign-in.
		SharedPreferences.Editor editor = twitPreferences.edit();
		editor.putString("token", httpOauthConsumer.getToken());
		editor.putString("secret", httpOauthConsumer.getTokenSecret());
		editor.commit();

		AccessToken a = new AccessToken(httpOauthConsumer.getToken(), httpOauthConsumer.getTokenSecret());
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey, consumerSecret);
		twitter.setOAuthAccessToken(a);

		webView.setVisibility(View.INVISIBLE);

		setPostingAsInfo();
	}

	private void setPostingAsInfo()
	{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params)
			{
				String userName = null;
				try
				{
					userName = twitter.getScreenName();
				}
				catch (Exception exception)
				{
					Log.e("OAuthForTwitter", "Twitter Exception: " + exception.getMessage());
				}

				return userName;
			}

			@Override
			protected void onPostExecute(String result)
			{
				// A failed lookup hides the label rather than showing an empty name.
				if (result == null)
				{
					postingAs.setVisibility(View.INVISIBLE);
				}
				else
				{
					postingAs.setText(getString(R.string.postingAs) + " " + result);
				}
			}

		}.execute();
	}
}
