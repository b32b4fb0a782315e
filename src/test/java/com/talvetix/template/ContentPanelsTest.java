/*
 * Robolectric tests drive Main's content panels against the local test feeds. They cover blogs,
 * podcasts, videos and YouTube, the schedule, the info and landing pages, the voice recorder, and
 * the push-notification menu toggle. Each test starts Main through TestSupport.startBehindCheck,
 * with UTC as the default zone and the static navigation and stream state reset. It clicks a nav
 * id, waits for the panel's list adapter to be replaced, then checks the rows, the taps and the
 * intents Main starts. Email intents arrive wrapped in a chooser, which chosen() unwraps.
 */
package com.talvetix.template;

import static com.talvetix.template.TestSupport.FEEDS;
import static com.talvetix.template.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.talvetix.view.BrowserLarge;
import com.talvetix.view.VideoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ContentPanelsTest {

	static final String SITE = "http://www.station.example/";
	Main main;

	@Before
	public void start() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// lastSelectedNav is static, so without this reset one test's panel choice would carry
		// into the next.
		Main.lastSelectedNav = 0;
		MediaService.curr_MP_Stream = "";
		main = TestSupport.startBehindCheck("");
	}

	View row(int listId, int position) {
		ListView list = (ListView) main.findViewById(listId);
		// Passing a null convertView makes the adapter build a fresh row from its current data,
		// not reuse a recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	String text(int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	void click(int id) {
		main.findViewById(id).performClick();
	}

	static void tap(View row) {
		// Only an ACTION_UP is sent, so the row must act on the up event alone.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Waits for a list adapter other than the one it had, holding count items. */
	void awaitList(int listId, int count) {
		ListView list = (ListView) main.findViewById(listId);
		// Comparing with the old adapter means a refresh that returns the same count still waits
		// for the new adapter.
		Object old = list.getAdapter();
		idleUntil(() -> list.getAdapter() != null && list.getAdapter() != old && list.getAdapter().getCount() == count);
	}

	/** Runs the looper with its clock moving, so the media player's delayed callbacks come. */
	static void playUntil(BooleanSupplier done) {
		idleUntil(() -> { TestSupport.idleFor(20); return done.getAsBoolean(); });
	}

	Intent next() {
		return shadowOf(main).getNextStartedActivity();
	}

	/** Picks "Email" in the latest share dialog and returns the intent inside the chooser. */
	Intent shareByEmail() {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return chosen();
	}

	Intent browses(String link) {
		Intent open = next();
		assertEquals(BrowserLarge.class.getName(), open.getComponent().getClassName());
		assertEquals(link, open.getStringExtra("link"));
		return open;
	}

	/** The intent inside the chooser that was started last. */
	Intent chosen() {
		// Chooser intents carry the real intent in EXTRA_INTENT.
		return next().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void blogs() {
		// Nav ids are plain integers. These tests use 5 for blogs, 6 for podcasts, 7 for videos,
		// 14 for YouTube, 11 for the schedule, 4 for info, 16 for the landing page and 13 for the
		// recorder.
		click(5);
		assertEquals(2, main.flipperNav.getDisplayedChild());
		awaitList(R.id.blogList, 2);
		View first = row(R.id.blogList, 0);
		assertEquals("Fall Membership Drive Begins", text(first, R.id.title));
		// The date is shown in the default format under UTC. The author shows the feed's value as
		// it stands.
		assertEquals("Mon, 7 Dec 2026 10:00 AM", text(first, R.id.date));
		assertEquals("news@station.example (Ada Brenner)", text(first, R.id.author));
		assertEquals("Tomas Reyes", text(row(R.id.blogList, 1), R.id.author));

		tap(first);
		assertEquals("Fall Membership Drive Begins", browses(SITE + "news/membership-drive")
				.getStringExtra("title"));

		first.findViewById(R.id.butBlogShare).performClick();
		// The shared text is the title, a newline, then the link.
		assertEquals("Fall Membership Drive Begins\nhttp://www.station.example/news/membership-drive",
				shareByEmail().getStringExtra(Intent.EXTRA_TEXT));

		// Refresh loads the feed again. awaitList needs a new adapter, so reusing the old one
		// would time out.
		click(R.id.refreshBlog);
		awaitList(R.id.blogList, 2);
	}

	@Test
	public void podcasts() {
		click(6);
		assertEquals(3, main.flipperNav.getDisplayedChild());
		awaitList(R.id.pod_list, 2);
		assertEquals("Valley Voices 11", text(row(R.id.pod_list, 1), R.id.title));

		tap(row(R.id.pod_list, 0));
		// Tapping a row makes the episode's URL the service's stream and plays it as TYPE_POD.
		playUntil(() -> MediaService.mPlayer.isPlaying());
		assertEquals(FEEDS + "audio/episode1.mp3", MediaService.curr_MP_Stream);
		assertEquals(MediaService.TYPE_POD, MediaService.streamType);
		assertEquals("Valley Voices 12", text(R.id.pod_Title));
		View toggle = main.findViewById(R.id.pod_PlayToggle);
		assertTrue(toggle.isSelected());
		// After 5000 ms the current time reads about five seconds, and the pattern allows 4 to 6
		// for looper timing. The maximum shows the player's 60 s duration in H:MM:SS.
		TestSupport.idleFor(5000);
		assertTrue(text(R.id.pod_CurrTime).matches("0:00:0[4-6]"));
		assertEquals("0:01:00", text(R.id.pod_MaxTime));

		SeekBar seek = (SeekBar) main.findViewById(R.id.pod_seekBar);
		SeekBar.OnSeekBarChangeListener seeker = shadowOf(seek).getOnSeekBarChangeListener();
		seeker.onStartTrackingTouch(seek);
		// The time reads 30 to 32 s after one more second, so progress 50 means halfway through
		// the 60 s track.
		seek.setProgress(50);
		seeker.onStopTrackingTouch(seek);
		TestSupport.idleFor(1000);
		assertTrue(text(R.id.pod_CurrTime).matches("0:00:3[0-2]"));

		toggle.performClick();
		// The toggle pauses and then resumes, and its selected state follows whether the player is
		// playing.
		playUntil(() -> !MediaService.mPlayer.isPlaying() && !toggle.isSelected());
		toggle.performClick();
		playUntil(() -> MediaService.mPlayer.isPlaying() && toggle.isSelected());

		// Row 0 (episode1) comes first, so Prev is disabled there. Next moves to episode2, the
		// last of the two, and disables Next.
		click(R.id.pod_Prev);
		assertFalse(main.findViewById(R.id.pod_Prev).isEnabled());
		click(R.id.pod_Next);
		playUntil(() -> MediaService.curr_MP_Stream.endsWith("episode2.mp3") && MediaService.mPlayer.isPlaying());
		assertEquals("Valley Voices 11", text(R.id.pod_Title));
		assertFalse(main.findViewById(R.id.pod_Next).isEnabled());

		click(R.id.butPodShare);
		// The first share option opens the podShare panel. There, tapping a row shares that
		// episode and hides the panel again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.podShare).getVisibility());
		tap(row(R.id.pod_list, 0));
		assertEquals("Valley Voices 12\n" + FEEDS + "audio/episode1.mp3", chosen().getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.podShare).getVisibility());
	}

	@Test
	public void videos() {
		click(7);
		assertEquals(1, main.flipperNav.getDisplayedChild());
		awaitList(R.id.videoList, 2);
		assertEquals(FEEDS + "img/thumb1.png", main.mVideoHandler.items.get(0).get(Main.TAG_ICON_LINK));
		// Thumbnails load in the background, so the row is rebuilt until its icon has a drawable.
		idleUntil(() -> ((ImageView) row(R.id.videoList, 0).findViewById(R.id.vIcon)).getDrawable() != null);
		View first = row(R.id.videoList, 0);
		assertEquals("Live in Studio A", text(first, R.id.vTitle));

		tap(first);
		Intent play = next();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		// Feed videos open in the app's VideoPlayer. YouTube entries open an ACTION_VIEW intent
		// instead.
		assertEquals(FEEDS + "video/studio-a.mp4", play.getStringExtra(VideoPlayer.VIDEO_URL));

		first.findViewById(R.id.butVideoShare).performClick();
		assertEquals("Live in Studio A\n" + FEEDS + "video/studio-a.mp4", shareByEmail().getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.refreshVideo);
		awaitList(R.id.videoList, 2);

		// The YouTube feed fills the same video list. The first item keeps its feed icon, while
		// the second's icon is built from its video id.
		click(14);
		awaitList(R.id.videoList, 2);
		assertEquals(FEEDS + "img/yt1.png", main.mYouTubeHandler.items.get(0).get(Main.TAG_ICON_LINK));
		assertEquals("http://i.ytimg.com/vi/St4t10nT0ur/default.jpg", main.mYouTubeHandler.items.get(1).get(Main.TAG_ICON_LINK));
		tap(row(R.id.videoList, 1));
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view URL is built from the id as watch?v=<id>&feature=youtube_gdata.
		assertEquals("http://www.youtube.com/watch?v=St4t10nT0ur&feature=youtube_gdata", view.getDataString());
	}

	@Test
	public void youTubeIds() throws Exception {
		// Four URL shapes are tested: watch?v= with and without more parameters, and /v/ paths
		// followed by ? or &. Each id must end at the first ? or &, giving aaa, bbb, ccc and ddd.
		// Inside XML, &amp; is read as &.
		String feed = "<feed>";
		for (String url : new String[] { "watch?v=aaa", "watch?v=bbb&amp;x=1", "v/ccc?x=1", "v/ddd&amp;x=1" })
			feed += "<item><url>http://www.youtube.com/" + url + "</url></item>";
		File file = File.createTempFile("ytfeed", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), (feed + "</feed>").getBytes("UTF-8"));
		// Loading from a file: URI tests the id rules without the backend.
		main.parseYTVideos(file.toURI().toString(), "YouTube", null, false);
		awaitList(R.id.videoList, 4);
		// Repeating charAt three times gives the expected ids aaa, bbb, ccc and ddd.
		for (int i = 0; i < 4; i++)
			assertEquals("http://i.ytimg.com/vi/" + "abcd".charAt(i) + "abcd".charAt(i) + "abcd".charAt(i) + "/default.jpg",
					main.mYouTubeHandler.items.get(i).get(Main.TAG_ICON_LINK));
	}

	@Test
	public void schedule() {
		click(11);
		assertEquals(4, main.flipperNav.getDisplayedChild());
		awaitList(R.id.schedList, 2);
		View first = row(R.id.schedList, 0);
		assertEquals("Morning Edition", text(first, R.id.title));
		// The schedule row's date is the formatted date followed by a second value from the feed,
		// here 6am.
		assertEquals("Mon, 7 Dec 2026 12:00 AM 6am", text(first, R.id.date));
		tap(first);
		browses(SITE + "shows/morning");

		first.findViewById(R.id.butSchedShare).performClick();
		assertEquals("Morning Edition\nhttp://www.station.example/shows/morning", shareByEmail().getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.refreshsched);
		awaitList(R.id.schedList, 2);
	}

	@Test
	public void infoPage() throws Exception {
		click(4);
		ViewGroup buttons = (ViewGroup) main.findViewById(R.id.infoButtonsLayout);
		// The info buttons are built from config after the panel opens, so the test waits until
		// there are six.
		idleUntil(() -> buttons.getChildCount() == 6);
		assertEquals(1, main.flipperNavInfo.getDisplayedChild());

		buttons.getChildAt(0).performClick();
		browses(SITE);
		buttons.getChildAt(1).performClick();
		assertEquals("mailto:info@station.example", chosen().getDataString());
		buttons.getChildAt(2).performClick();
		assertEquals(Intent.ACTION_DIAL, next().getAction());
		buttons.getChildAt(3).performClick();
		// The SMS button puts the number in the address extra.
		assertEquals("5550101", next().getStringExtra("address"));
		// Once checkActivities is on, startActivity fails when nothing can handle the intent. The
		// SMS button then falls back to a dialog that shows the number.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		buttons.getChildAt(3).performClick();
		assertEquals("Text the studio: 5550101", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		buttons.getChildAt(4).performClick();
		// This button starts no activity. Instead it logs an event, which is read from the private
		// session below.
		assertNull(next());
		List<String> events = ((LocalyticsSession) field(main, "localyticsSession")).events;
		assertEquals("MSG_Thanks for listening!", events.get(events.size() - 1));
		buttons.getChildAt(5).performClick();
		assertEquals(SITE + "listen", next().getDataString());

		click(R.id.butJacEmail);
		assertEquals("mailto:apps@app-maker.example", chosen().getDataString());
		click(R.id.butJacWebsite);
		assertEquals("http://www.app-maker.example", next().getDataString());
		click(R.id.butInfoShare);
		assertEquals("Radio Station\n" + FEEDS + "img/share.png", shareByEmail().getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * getDeclaredField searches only the object's own class, so a field declared in a superclass
	 * would not be found.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void landingPage() {
		click(16);
		ViewGroup buttons = (ViewGroup) main.findViewById(R.id.landingButtonsLayout);
		// The landing page builds seven buttons from config. The last four open the blog, podcast,
		// video and schedule panels with their own one-item or two-item feeds.
		idleUntil(() -> buttons.getChildCount() == 7);
		assertEquals(1, main.flipperNavLanding.getDisplayedChild());
		assertEquals("More", text(R.id.landingTitle));

		buttons.getChildAt(0).performClick();
		browses(SITE + "about");
		buttons.getChildAt(1).performClick();
		assertEquals("mailto:dj@station.example", chosen().getDataString());
		buttons.getChildAt(2).performClick();
		assertEquals("tel:5550102", next().getDataString());

		buttons.getChildAt(3).performClick();
		awaitList(R.id.blogList, 2);
		View post = row(R.id.blogList, 0);
		assertEquals("Behind the Board: Morning Show", text(post, R.id.title));
		assertEquals("Lena Ortiz", text(post, R.id.author));
		assertEquals("Tue, 8 Dec 2026 07:15 AM", text(post, R.id.date));
		tap(post);
		browses(SITE + "blog/morning-show");

		buttons.getChildAt(4).performClick();
		awaitList(R.id.pod_list, 1);
		assertEquals(3, main.flipperNav.getDisplayedChild());
		tap(row(R.id.pod_list, 0));
		playUntil(() -> MediaService.curr_MP_Stream.equals(FEEDS + "audio/episode2.mp3") && MediaService.mPlayer.isPlaying());

		buttons.getChildAt(5).performClick();
		awaitList(R.id.videoList, 1);
		tap(row(R.id.videoList, 0));
		assertEquals(FEEDS + "video/ode-session.mp4", next().getStringExtra(VideoPlayer.VIDEO_URL));

		buttons.getChildAt(6).performClick();
		awaitList(R.id.schedList, 1);
		View slot = row(R.id.schedList, 0);
		assertEquals("Saturday Folk", text(slot, R.id.title));
		assertEquals("Songs from the valley", text(slot, R.id.topic));
		tap(slot);
		browses(SITE + "shows/folk");

		// Going back to the podcasts nav must reload the full two-episode feed, not keep the
		// landing page's one-item list.
		click(6);
		awaitList(R.id.pod_list, 2);
	}

	@Test
	public void recorder() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every player created is recorded, so the one made for the preview can be picked out
		// afterwards.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		File file = new File(Environment.getExternalStorageDirectory(), "VoiceMessage.3gp");
		// Any earlier recording is deleted, so the first Send fails with Attachment Error.
		file.delete();
		click(13);
		assertEquals(1, main.flipperNavReco.getDisplayedChild());
		click(R.id.recoSend);
		assertEquals("Attachment Error", ShadowToast.getTextOfLatestToast());

		click(R.id.recoRecord);
		TextView status = (TextView) main.findViewById(R.id.reco_status_text);
		// The status counts down from 10, one step per second. After 1 s it shows 9, and after 8 s
		// more it shows 1. Audio is ready only when the countdown ends and the status clears.
		idleUntil(() -> status.getText().toString().endsWith(" 10"));
		TestSupport.idleFor(1000);
		assertTrue(status.getText().toString().endsWith(" 9"));
		TestSupport.idleFor(8000);
		assertTrue(status.getText().toString().endsWith(" 1"));
		assertFalse(main.isAudioReady);
		idleUntil(() -> { TestSupport.idleFor(1000); return main.isAudioReady; });
		assertEquals("", status.getText().toString());
		assertFalse(main.findViewById(R.id.recoRecord).isSelected());

		// This creates the file that the recording would produce, so preview and send can find it.
		new FileOutputStream(file).close();
		click(R.id.recoPreview);
		ShadowMediaPlayer preview = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), preview.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());

		click(R.id.recoSend);
		Intent send = chosen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("voice@station.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The attachment is the recording's file: URI.
		assertEquals("file://" + file.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	/** A recorder that can't prepare, as when external storage is unavailable. */
	@Implements(MediaRecorder.class)
	public static class NoStorageRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			// T is RuntimeException here, so the checked IOException leaves prepare without a
			// throws clause, as a real prepare failure would.
			NoStorageRecorder.<RuntimeException>raise(new IOException("no storage"));
		}

		/**
		 * The unchecked cast to T lets the compiler accept throwing any Throwable. At run time the
		 * cast is erased, and the original exception is thrown unchanged.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> void raise(Throwable e) throws T {
			throw (T) e;
		}
	}

	@Test
	@Config(shadows = NoStorageRecorder.class)
	public void recorderThatCannotPrepareEndsWithNoRecording() {
		click(13);
		click(R.id.recoRecord);
		// A failed prepare must leave the record button unselected, with no audio ready and an
		// empty status.
		idleUntil(() -> !main.findViewById(R.id.recoRecord).isSelected());
		assertFalse(main.isAudioReady);
		assertEquals("", text(R.id.reco_status_text));
	}

	@Test
	public void pushToggle() {
		// A RoboMenu stands in for the options menu. Item id 2 is the push toggle, whose title
		// changes after the dialog's positive button is pressed.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertEquals(main.getString(R.string.turnNotificationsOn), menu.findItem(2).getTitle().toString());
		main.onOptionsItemSelected(menu.findItem(2));
		assertEquals("Turn Push Notifications On?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// idleFor(0) runs the tasks already queued, so the push setting is stored before it is
		// read.
		TestSupport.idleFor(0);
		assertTrue(main.prefs.isPushEnabled());
		main.onPrepareOptionsMenu(menu);
		assertEquals(main.getString(R.string.turnNotificationsOff), menu.findItem(2).getTitle().toString());
	}
}
