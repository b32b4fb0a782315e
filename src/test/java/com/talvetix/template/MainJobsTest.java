/*
 * Drives Main through Robolectric, one user-facing job per test: launch, play with a pre-roll,
 * switching streams, stream titles, panels, the navigation bar, contact and share items, saving
 * state, and ads. Each test gets its activity from TestSupport, mostly through startBehindCheck.
 * It then idles the looper until background downloads or player work have landed. Main and
 * MediaService keep much of their state in static fields that creating a new activity does not
 * clear, so reset puts those fields back before every test. The helpers read private fields by
 * reflection and inspect views, notifications and started intents through Robolectric shadows.
 */
package com.talvetix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.talvetix.view.ArrowScrollView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** One test per job, through Main as the program joins it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	@Before
	public void reset() {
		// Restores every static that the tests below read or change: the spinner position, the nav
		// and first-load flags, and the service's player, stream and pre-roll fields. A leftover
		// mPlayer or isPreroll from an earlier test would otherwise change what play does and what
		// waitPlaying sees.
		Main.lastPosition = -1;
		Main.firstTimeNav = true;
		Main.imageIds.clear();
		Main.textIds.clear();
		Main.columnIds.clear();
		Main.lastSelectedNav = 0;
		Main.init = false;
		Main.hasPreRollRun = false;
		Main.lastMeta = "";
		Main.isFirstLoad = true;
		MediaService.mPlayer = null;
		MediaService.curr_MP_Stream = "";
		MediaService.afterPrerollStream = "";
		MediaService.isPreroll = false;
		MediaService.isCreate = false;
		MediaService.streamType = MediaService.TYPE_STREAM;
	}

	static Object field(Object o, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the object's own class, not its superclasses, so the
		// named field must be declared there or NoSuchFieldException is thrown.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static String status(Main main) {
		return main.statusText.getText().toString();
	}

	/** Lets the player's preparation time pass until it has started and posted its notification. */
	static void waitPlaying() {
		// Each round advances the clock by 10 ms so the player's preparation can finish; the
		// condition holds once exactly one notification is posted.
		TestSupport.idleUntil(() -> {
			TestSupport.idleFor(10);
			return shadowOf(notifications()).size() == 1;
		});
	}

	static Intent tap(Main main, int id) {
		// Returns the next activity the click started, or null if it started none. Nav items are
		// reached by small numeric view ids, for example 3 for the web page and 17 for quit.
		main.findViewById(id).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	static List<String> events(Main main) throws ReflectiveOperationException {
		// The names of the analytics events Main has tagged so far, read from the session object's
		// events list.
		return ((LocalyticsSession) field(main, "localyticsSession")).events;
	}

	static int resId(View v, boolean background) {
		// With background true this reads the view's background; otherwise it reads the image of
		// an ImageView. It returns the resource id that Robolectric recorded for the drawable.
		return shadowOf(background ? v.getBackground() : ((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Displayed child of the info, nav, landing and recorder flippers. */
	static String layers(Main m) {
		// The leading "" makes + join the four ints as digits instead of adding them, so info on 1
		// and the rest on 0 gives "1000".
		return "" + m.flipperNavInfo.getDisplayedChild() + m.flipperNav.getDisplayedChild() + m.flipperNavLanding.getDisplayedChild()
				+ m.flipperNavReco.getDisplayedChild();
	}

	/** Nav column i is highlighted: background and text colour. */
	static boolean lit(Main m, int i) {
		// A nav column's background has id 10000 plus the zero-based index and its label has id
		// 5000 plus the index, while the clickable item is index + 1. So lit(m, 3) checks the item
		// clicked through id 4.
		return resId(m.findViewById(10000 + i), true) == R.drawable.img_navbutback
				&& ((TextView) m.findViewById(5000 + i)).getCurrentTextColor() == m.getResources().getColor(R.color.navTextSelected);
	}

	/** One record holding one field, named as by a parser that does not intern its names. */
	static void feed(DefaultHandler h, String record, String field, String text) throws SAXException {
		// Fresh String copies of the element names are passed, so a handler that compared names
		// with == rather than equals would not recognise them. The characters call delivers the
		// whole text in one chunk.
		h.startDocument();
		h.startElement("", new String(record), record, null);
		h.startElement("", new String(field), field, null);
		h.characters(text.toCharArray(), 0, text.length());
		h.endElement("", new String(field), field);
		h.endElement("", new String(record), record);
		h.endDocument();
	}

	@Test
	public void parsersMatchElementNamesByText() throws Exception {
		// Each handler gets one record with one field, and the first value of its first item must
		// equal that field's text.
		XmlMenuHandler menu = new XmlMenuHandler();
		XmlStreamHandler stream = new XmlStreamHandler("1");
		XmlInfoItemsHandler info = new XmlInfoItemsHandler();
		feed(menu, "navigation", "nName", "News");
		feed(stream, "stream", "sName", "Live");
		feed(info, "item", "iName", "Call");
		assertEquals("News", menu.mnuitems.get(0)[0]);
		assertEquals("Live", stream.streams.get(0)[0]);
		assertEquals("Call", info.infitems.get(0)[0]);
	}

	@Test
	public void startShowsSplashThenDeactivation() {
		// A plain launch shows the splash dialog with the drawable named splash, and on top of it
		// an alert carrying the app-deactivated message.
		Main main = TestSupport.launch();
		assertTrue(main.dialog.isShowing());
		assertEquals(main.getResources().getIdentifier("splash", "drawable", main.getPackageName()), resId(main.dialog.findViewById(R.id.splash), false));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.appDeactivated), shadowOf(exit).getMessage().toString());
	}

	@Test
	public void playRunsPreRollThenThePlsAndStops() {
		Main main = TestSupport.startBehindCheck("");
		// The test waits until the pre-roll list holds two entries before tapping play, so the
		// pre-roll is in place when the tap is handled.
		TestSupport.idleUntil(() -> main.preRollArr != null && main.preRollArr.length == 2);
		main.findViewById(R.id.butPlayStop).performClick();
		// Right after the tap the status reads buffering and the service is in pre-roll mode. A
		// clip from the feeds' audio folder is the current stream, and the .pls waits in
		// afterPrerollStream.
		assertEquals(main.getString(R.string.statusBuffering), status(main));
		assertTrue(MediaService.isPreroll);
		assertEquals("http://stream.example/playlists/witf.pls", MediaService.afterPrerollStream);
		assertTrue(MediaService.curr_MP_Stream.startsWith(TestSupport.FEEDS + "audio/"));
		waitPlaying();
		// Once playing, the notification filed under the main layout id is ongoing, and the status
		// starts with the active label and the stream name.
		assertTrue((shadowOf(notifications()).getNotification(R.layout.main).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(status(main).startsWith(main.getString(R.string.statusActive) + " WITF Live"));

		// the pre-roll ends: the .pls is resolved, its File1 plays and File2 comes after it
		shadowOf(MediaService.mPlayer).invokeCompletionListener();
		// Completing the pre-roll resolves the .pls in the background, so the test idles until
		// afterPrerollStream holds the live entry.
		TestSupport.idleUntil(() -> MediaService.afterPrerollStream.equals("http://stream.example/live"));
		assertEquals(TestSupport.FEEDS + "audio/clip.mp3", MediaService.curr_MP_Stream);

		// A second tap on the same button stops playback: the status returns to idle and the
		// notification is removed.
		main.findViewById(R.id.butPlayStop).performClick();
		assertEquals(main.getString(R.string.statusIdle), status(main));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void spinnerSwitchesStreamAndItsBackground() {
		Main main = TestSupport.startBehindCheck("");
		// The second stream's background image arrives after start, so the test waits for it
		// before comparing the drawable below.
		TestSupport.idleUntil(() -> main.xmlStream.images.get(1) != null);
		assertEquals(View.VISIBLE, main.butStream.getVisibility());
		Spinner spinner = (Spinner) main.findViewById(R.id.streamSpinner);
		assertEquals(2, spinner.getAdapter().getCount());
		// The selection listener runs within setSelection. It stores 1 in the static lastPosition,
		// takes that stream's entry and art flag, and puts its image behind the gallery.
		spinner.setSelection(1);
		assertEquals(1, Main.lastPosition);
		assertEquals("WITF Two", main.arrayCurStream[0]);
		assertTrue(main.showArt);
		assertEquals(main.xmlStream.images.get(1), ((ImageView) main.findViewById(R.id.sp_gallery_bck)).getDrawable());
		// no pre-roll on stream 2: it starts at once, its .m3u resolved
		assertEquals(main.getString(R.string.statusBuffering), status(main));
		// The .m3u resolves in the background, so the test idles until the current stream becomes
		// its entry.
		TestSupport.idleUntil(() -> MediaService.curr_MP_Stream.equals("http://stream.example/live2"));
	}

	@Test
	public void icyMetadataReachesNowPlayingWithAlbumArt() throws Exception {
		Main main = TestSupport.startBehindCheck("");
		((Spinner) main.findViewById(R.id.streamSpinner)).setSelection(1);
		waitPlaying();
		// The proxy sits two private fields deep: Main's mMediaService, then that service's proxy.
		StreamProxy proxy = (StreamProxy) field(field(main, "mMediaService"), "proxy");
		// the device's player reads the proxy
		try (Socket s = new Socket("127.0.0.1", proxy.getPort())) {
			s.setSoTimeout(10000);
			// The path is the whole stream URL after the leading slash.
			s.getOutputStream().write(("GET /" + MediaService.curr_MP_Stream + " HTTP/1.0\r\nUser-Agent: player\r\n\r\n").getBytes("ISO-8859-1"));
			InputStream in = s.getInputStream();
			int total = 0;
			// At least three 8192-byte reads' worth passes through the proxy so the titles carried
			// in the stream get parsed. The loop stops early only at end of stream, which the
			// assert then reports.
			for (int r; total < 3 * 8192 && (r = in.read(new byte[4096])) != -1; )
				total += r;
			assertTrue(total >= 3 * 8192);
		}
		TextView artist = (TextView) main.findViewById(R.id.lblArtist);
		// Titles reach the labels through the main thread, so the test idles until the artist
		// label fills. Either of two titles is accepted because the test does not fix how far the
		// stream had got.
		TestSupport.idleUntil(() -> artist.getText().length() > 0);
		String shown = artist.getText() + " - " + ((TextView) main.findViewById(R.id.lblSong)).getText();
		assertTrue(shown, shown.equals("The Copper Tides - Field Song") || shown.equals("Nila Voss - Northern Line"));
		assertEquals(View.VISIBLE, main.nowPlayingView.getVisibility());
		assertTrue(status(main).startsWith(main.getString(R.string.statusActive) + " WITF Two"));
		// art is on for stream 2: the first title's cover (20 px) comes from the search
		ImageView art = (ImageView) main.findViewById(R.id.npAlbum);
		// The cover shows only after its search has answered; its intrinsic width of 20 identifies
		// that image.
		TestSupport.idleUntil(() -> art.getVisibility() == View.VISIBLE);
		assertEquals(20, art.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void panelsShowWithDotsAdvanceAndOpenTheirLink() throws Exception {
		Main main = TestSupport.startBehindCheck("");
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.sp_pages_ll);
		// Three panels give three page dots. Each nextPanel moves the gallery selection on by one
		// and marks the matching dot as selected.
		assertEquals(3, main.scrollPanelsView.getPanelCount());
		assertEquals(3, dots.getChildCount());
		AdapterView<?> gallery = (AdapterView<?>) main.findViewById(R.id.sp_gallery);
		main.scrollPanelsView.nextPanel();
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(R.drawable.img_dot_sel, resId(dots.getChildAt(1), false));
		main.scrollPanelsView.nextPanel();
		// From the last panel nextPanel wraps to the first, so three steps from 0 land back on 0.
		main.scrollPanelsView.nextPanel();
		assertEquals(0, gallery.getSelectedItemPosition());

		// Clicking position 1 opens the second panel's link in an external viewer. It also tags an
		// event numbered from 1, here PANEL_2.
		gallery.performItemClick(null, 1, 1);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.station.example/members", view.getDataString());
		assertTrue(events(main).contains("PANEL_2"));
	}

	@Test
	public void navBarHighlightBackAndQuit() throws Exception {
		Main main = TestSupport.startBehindCheck("");
		// The bar holds 17 children. Item ids start at 1, so id 17, clicked further down, is the
		// last item.
		assertEquals(17, ((LinearLayout) main.findViewById(R.id.menuButtonsLayout)).getChildCount());
		assertEquals(main.getResources().getIdentifier("nav_hom", "drawable", main.getPackageName()), resId(main.findViewById(1), false));
		// nav 3 uses the downloaded icon
		TestSupport.idleUntil(() -> ((ImageView) main.findViewById(3)).getDrawable() != null);
		assertTrue(lit(main, 0));
		// the bar is wider than the screen: its arrows show where it can still scroll
		ArrowScrollView bar = (ArrowScrollView) main.findViewById(R.id.scrollView);
		// Scrolling to the far end (child width minus bar width) leaves only the left arrow
		// showing; back at 0 only the right arrow shows.
		bar.scrollTo(bar.getChildAt(0).getWidth() - bar.getWidth(), 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.navArrowLeft).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.navArrowRight).getVisibility());
		bar.scrollTo(0, 0);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.navArrowLeft).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.navArrowRight).getVisibility());
		// Clicking item 4 moves the highlight to column 3 and shows the info layer, leaving the
		// other flippers at 0.
		main.findViewById(4).performClick();
		assertTrue(lit(main, 3));
		assertFalse(lit(main, 0));
		assertEquals("1000", layers(main));

		// back closes info, nav, landing, recorder in this order; the first item is lit again
		main.flip(main.flipperNav, 2);
		main.flip(main.flipperNavLanding, 1);
		main.flip(main.flipperNavReco, 1);
		for (String left : new String[] { "0211", "0011", "0001", "0000" }) {
			main.onBackPressed();
			assertEquals(left, layers(main));
		}
		// The four presses only close layers; none of them finishes the activity.
		assertFalse(main.isFinishing());
		assertTrue(lit(main, 0));
		assertFalse(lit(main, 3));

		// The last nav item finishes the activity.
		main.findViewById(17).performClick();
		assertTrue(main.isFinishing());
		// lastPosition is set to 0 first so the options-menu item at index 1 can be seen resetting
		// it to -1. The nav quit and this menu item between them tag QUIT_Quit and QUIT.
		Main.lastPosition = 0;
		assertTrue(shadowOf(main).clickMenuItem(1));
		assertEquals(-1, Main.lastPosition);
		assertTrue(events(main).contains("QUIT_Quit"));
		assertTrue(events(main).contains("QUIT"));
	}

	@Test
	public void webAndContactItems() {
		Main main = TestSupport.startBehindCheck("");
		// Item 3 opens the in-app browser with a link extra, while item 12 hands its link to an
		// external viewer.
		Intent browser = tap(main, 3);
		assertEquals("com.talvetix.view.BrowserLarge", browser.getComponent().getClassName());
		assertEquals("http://www.station.example/", browser.getStringExtra("link"));
		Intent ext = tap(main, 12);
		assertEquals(Intent.ACTION_VIEW, ext.getAction());
		assertEquals("http://www.station.example/community", ext.getDataString());
		// Item 8 dials. Item 9's email arrives wrapped inside another intent, so the SENDTO intent
		// is read from EXTRA_INTENT. Item 10 opens SMS by MIME type, with the number as the
		// address extra.
		Intent dial = tap(main, 8);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		Intent mail = tap(main, 9).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:studio@station.example", mail.getDataString());
		Intent sms = tap(main, 10);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("5550101", sms.getStringExtra("address"));

		// no messaging app on the device
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.findViewById(10).performClick();
		AlertDialog noSms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.noTextMessaging), shadowOf(noSms).getMessage().toString());
		assertEquals("Text: 5550101", shadowOf(noSms).getTitle().toString());
	}

	@Test
	public void shareCurrentSong() throws Exception {
		Main main = TestSupport.startBehindCheck("");
		// Item 15 shares the current song; before any title has arrived it only shows a toast.
		main.findViewById(15).performClick();
		assertEquals(main.getString(R.string.noTrackInfoToShare), ShadowToast.getTextOfLatestToast());

		main.showArt = true;
		((MediaService) field(main, "mMediaService")).metadataReceived("Nila Voss~Harbor Lights", null);
		TestSupport.idleUntil(() -> main.nowPlayingView.getMetaData().startsWith("Nila Voss - Harbor Lights"));
		main.findViewById(15).performClick();
		assertTrue(main.songActions.isShowing());
		// Song action 0 is email, again wrapped in another intent. Its text ends with the stream
		// name followed by the store link, formatted with the package name.
		shadowOf(main.songActions).clickOnItem(0);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Nila Voss - Harbor Lights") && text.endsWith("on WITF Live\n"
				+ main.getString(R.string.storeUrlFormat, main.getPackageName())));

		// With the podcast share view made visible, action 1 starts no activity and hides that
		// view again.
		main.findViewById(R.id.podShare).setVisibility(View.VISIBLE);
		main.findViewById(15).performClick();
		shadowOf(main.songActions).clickOnItem(1);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.podShare).getVisibility());

		main.findViewById(15).performClick();
		// Action 2 starts the OAuth activity with a key extra and a share link that begins with
		// the app name and the song.
		shadowOf(main.songActions).clickOnItem(2);
		Intent tweet = shadowOf(main).getNextStartedActivity();
		assertEquals("com.talvetix.view.OAuthForTwitter", tweet.getComponent().getClassName());
		assertEquals("ckey", tweet.getStringExtra("key"));
		assertTrue(tweet.getStringExtra("shareLink").startsWith("From " + main.appName + ": Nila Voss - Harbor Lights"));
	}

	@Test
	public void leavingSavesStateAndComingBackRestoresIt() throws Exception {
		Main main = TestSupport.startBehindCheck("");
		main.findViewById(R.id.butPlayStop).performClick();
		waitPlaying();
		((MediaService) field(main, "mMediaService")).metadataReceived("Marten Ode~Paper Moon", null);
		TestSupport.idleUntil(() -> status(main).startsWith("Marten Ode - Paper Moon"));
		String shown = status(main);

		// Pausing writes the current stream, the status, the spinner position and the last
		// metadata to preferences named after the app.
		new Instrumentation().callActivityOnPause(main);
		SharedPreferences prefs = main.getSharedPreferences(main.appName, Context.MODE_PRIVATE);
		assertEquals(MediaService.curr_MP_Stream, prefs.getString("CURR_STREAM", null));
		assertEquals(shown, prefs.getString("LAST_STATUS", null));
		assertEquals(0, prefs.getInt("CURR_POSITION", -1));
		assertTrue(prefs.contains("LAST_META"));

		// The status and position are cleared before the new intent, so the asserts show that
		// onNewIntent brings both back and reselects the play button.
		main.statusText.setText("");
		Main.lastPosition = -1;
		new Instrumentation().callActivityOnNewIntent(main, new Intent(main, Main.class));
		assertEquals(shown, status(main));
		assertEquals(0, Main.lastPosition);
		assertTrue(main.butCurrPlayStop.isSelected());
	}

	@Test
	public void adsAndAnalyticsThroughStandIns() throws Exception {
		// With a non-empty argument the ad drawer is shown. The top banner is a WebView whose
		// loaded HTML must start with an html tag.
		Main main = TestSupport.startBehindCheck("dalvonia-zone");
		assertEquals(View.VISIBLE, main.findViewById(R.id.tritonDrawer).getVisibility());
		ShadowWebView banner = shadowOf(main.topBanner);
		TestSupport.idleUntil(() -> banner.getLastLoadDataWithBaseURL() != null);
		String html = banner.getLastLoadDataWithBaseURL().data;
		assertTrue(html.startsWith("<html>"));
		// The banner is overwritten with other data and the clock is then moved on 30 s. The
		// original HTML must come back, which shows the banner reloads within that time.
		main.topBanner.loadDataWithBaseURL(null, "old", "text/html", "UTF-8", null);
		TestSupport.idleFor(30000);
		TestSupport.idleUntil(() -> html.equals(banner.getLastLoadDataWithBaseURL().data));

		// Verve was asked within those 30 s and had no ad
		assertTrue(main.hasVerveAds);
		assertTrue(ShadowLog.getLogsForTag("Verve").stream().anyMatch(l -> l.msg.equals("No Ad returned")));
		assertTrue(main.findViewById(R.id.adView).getVisibility() != View.VISIBLE);

		// DalvoNia has no ad, so its listener starts the stream
		main.findViewById(R.id.butPlayStop).performClick();
		waitPlaying();
		// Both flags are set after the click, and the targeted-ad step ended without an ad.
		assertTrue(main.bPlayFromClick && main.hasTargetAdPlayed);
		// The play event carries the stream name; both events are checked after tapping item 1.
		main.findViewById(1).performClick();
		assertTrue(events(main).contains("STREAM_PLAY_WITF Live"));
		assertTrue(events(main).contains("MAIN_Listen"));
	}
}
