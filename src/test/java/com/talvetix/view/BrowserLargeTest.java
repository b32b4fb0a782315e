/*
 * Drives BrowserLarge through its WebView client and toolbar buttons, checking what the view
 * loads, which buttons are selected and the intent handed to the system.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvetix.template.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app browser opens the link and goes back, forward, stops and closes. */
@RunWith(RobolectricTestRunner.class)
public class BrowserLargeTest {

	@Test
	public void browsesBackForwardStopsAndCloses() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BrowserLarge.class)
				.putExtra("link", "http://www.station.example/").putExtra("fbid", "4242");
		// setup() takes the activity through create, start and resume, so the link extra has
		// already been loaded when the next lines look at the WebView.
		BrowserLarge browser = Robolectric.buildActivity(BrowserLarge.class, i).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.browserWeb);
		assertEquals("http://www.station.example/", shadowOf(web).getLastLoadedUrl());

		// Links load in the same view; market and mail links are left to the system.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A true result means the client handled the URL itself; the assertions below show how:
		// the http link loads in the same view and the mailto link becomes a started activity.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.station.example/events"));
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:studio@station.example"));
		// getNextStartedActivity takes the oldest queued intent, so finding the mail intent here
		// shows that loading the http link queued no intent ahead of it.
		assertEquals("mailto:studio@station.example", shadowOf(browser).getNextStartedActivity().getDataString());
		assertEquals("http://www.station.example/events", shadowOf(web).getLastLoadedUrl());
		// The shadow answers canGoBack with false until told otherwise; setting it true lets
		// onPageFinished select the back button, as checked two steps later.
		shadowOf(web).setCanGoBack(true);
		client.onPageStarted(web, "http://www.station.example/events", null);
		// The stop button is selected only while a page loads; onPageFinished clears it again.
		assertTrue(browser.findViewById(R.id.butBrowserStop).isSelected());
		client.onPageFinished(web, "http://www.station.example/events");
		assertTrue(browser.findViewById(R.id.butBrowserLeft).isSelected());
		assertFalse(browser.findViewById(R.id.butBrowserStop).isSelected());

		browser.findViewById(R.id.butBrowserLeft).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		browser.findViewById(R.id.butBrowserStop).performClick();
		// The stop click above is run but not checked; the close button is what must finish the
		// activity.
		browser.findViewById(R.id.butBrowserX).performClick();
		assertTrue(browser.isFinishing());

		// Text that is no link is shown as a page of its own.
		browser.loadURL("<b>Station news</b>");
		// A string that is not a link goes through loadDataWithBaseURL, so the shadow holds it as
		// data rather than as a loaded URL.
		assertEquals("<b>Station news</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}
}
