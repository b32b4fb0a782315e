/*
 * Runs the Twitter share screen against the local TLS server that starts with the backend. The
 * tests cover signing in through the web view's redirect, reusing the token kept in shared
 * preferences named after the provider, posting, refusing an overlong message, switching accounts
 * and a service that can't be reached. Within one test the token outlives the activity, so a
 * second launch skips the web sign-in.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talvetix.template.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.talvetix.backend.BackendServer;
import com.talvetix.backend.TwitterServer;
import com.talvetix.template.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OAuthForTwitterTest {

	static final String PROVIDER = "WITF Radio";

	@Before
	public void setUp() {
		BackendServer.start();
	}

	/** Opens the tweet screen as Main's share does. */
	static OAuthForTwitter launch(String message) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OAuthForTwitter.class).putExtra("key", "witfTwitterKey")
				.putExtra("secret", "witfTwitterSecret").putExtra("provider", PROVIDER).putExtra("shareLink", message);
		return Robolectric.buildActivity(OAuthForTwitter.class, i).setup().get();
	}

	static SharedPreferences tokens() {
		// The file name is "twitter_share_" plus the provider extra, so launch and this helper
		// must both use PROVIDER.
		return RuntimeEnvironment.getApplication().getSharedPreferences("twitter_share_" + PROVIDER, 0);
	}

	static String postingAs(OAuthForTwitter tweet) {
		return ((TextView) tweet.findViewById(R.id.userTwit)).getText().toString();
	}

	/** The user signs in on the page the web view opens; it goes back to the app's callback. */
	static void signIn(OAuthForTwitter tweet, String lastPage) throws Exception {
		WebView web = (WebView) tweet.findViewById(R.id.twitterWeb);
		// lastPage is the sign-in page loaded earlier, or null; waiting for a different URL keeps
		// a second sign-in from acting on the old page.
		idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null && !shadowOf(web).getLastLoadedUrl().equals(lastPage));
		assertEquals(View.VISIBLE, tweet.findViewById(R.id.twitterWebLayout).getVisibility());
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// With redirects off, the 302 and its Location header can be read; that Location is the
		// app's callback carrying the token and verifier, and it is passed to onPageStarted as the
		// WebView would report it.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
		idleUntil(() -> postingAs(tweet).equals("Posting as witf_listener"));
		assertEquals(View.INVISIBLE, tweet.findViewById(R.id.twitterWebLayout).getVisibility());
		// The server builds access tokens as user id 1001, a dash and a random part.
		assertTrue(tokens().getString("token", "").startsWith("1001-"));
	}

	@Test
	public void signInIsStoredAndAPostIsSent() throws Exception {
		signIn(launch("Listening to WITF"), null);
		String token = tokens().getString("token", "");

		OAuthForTwitter tweet = launch("Listening to WITF");
		idleUntil(() -> postingAs(tweet).equals("Posting as witf_listener"));
		// No URL was loaded, which shows the stored token let this launch skip the sign-in page.
		assertNull(shadowOf((WebView) tweet.findViewById(R.id.twitterWeb)).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, tweet.findViewById(R.id.twitterWebLayout).getVisibility());
		tweet.findViewById(R.id.butPost).performClick();
		idleUntil(() -> tweet.isFinishing());
		assertTrue(ShadowToast.showedToast(tweet.getString(R.string.tweetSent)));
		// Posting keeps the stored token unchanged.
		assertEquals(token, tokens().getString("token", ""));
	}

	@Test
	public void aMessageOver140CharactersGetsTheDialog() {
		OAuthForTwitter tweet = launch("x");
		((EditText) tweet.findViewById(R.id.messageBody)).setText(new String(new char[141]).replace('\0', 'x'));
		tweet.findViewById(R.id.butPost).performClick();
		// 141 characters is one over the 140 limit: the dialog shows and the screen stays open.
		assertEquals(tweet.getString(R.string.twitterTooLong), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!tweet.isFinishing());
	}

	@Test
	public void switchUserSignsInAgain() throws Exception {
		OAuthForTwitter tweet = launch("Listening to WITF");
		signIn(tweet, null);
		String token = tokens().getString("token", "");
		// Kept so the second signIn waits for a fresh sign-in page instead of accepting this one.
		String page = shadowOf((WebView) tweet.findViewById(R.id.twitterWeb)).getLastLoadedUrl();
		((TextView) tweet.findViewById(R.id.userTwit)).setText("");

		tweet.findViewById(R.id.switchUser).performClick();
		// Switching user empties the whole preferences file, not just the token.
		assertTrue(tokens().getAll().isEmpty());
		signIn(tweet, page);
		assertNotEquals(token, tokens().getString("token", ""));
	}

	@Test
	public void anUnreachableServiceShowsNoConnection() {
		// The server reads this property on each connection, so it must be set before launch; the
		// finally block clears it so later tests in the same JVM reach the service.
		System.setProperty(TwitterServer.DOWN, "true");
		try {
			OAuthForTwitter tweet = launch("Listening to WITF");
			idleUntil(() -> tweet.isFinishing());
			assertTrue(ShadowToast.showedToast(tweet.getString(R.string.noTwitterConnection)));
		} finally {
			System.clearProperty(TwitterServer.DOWN);
		}
	}
}
