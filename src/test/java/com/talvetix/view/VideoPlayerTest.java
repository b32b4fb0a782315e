/*
 * Starts VideoPlayer with a video URL, then calls the VideoView's prepared, error and completion
 * listeners by hand and checks the progress bar, playback, the error toast and that the activity
 * finishes.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.talvetix.template.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	static final String URL = "http://feeds.example/video/studio-a.mp4";

	@Test
	public void playsTheUrlToastsErrorsAndClosesAtTheEnd() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra(VideoPlayer.VIDEO_URL, URL);
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.surface_view));
		View progress = player.findViewById(R.id.pB);
		assertEquals(URL, video.getVideoPath());
		assertEquals(View.VISIBLE, progress.getVisibility());

		// The URL is registered with a 60000 ms duration and no preparation delay so that
		// setDataSource and prepare below accept it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(URL);
		mp.prepare();
		// The shadow VideoView plays nothing itself, so the test passes its own prepared player;
		// the listener starting that player is what makes isPlaying true.
		video.getOnPreparedListener().onPrepared(mp);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertTrue(mp.isPlaying());

		// An unknown error with extra 0 should bring up the generic playback-error toast.
		video.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("Error during playback", ShadowToast.getTextOfLatestToast());

		video.getOnCompletionListener().onCompletion(mp);
		assertTrue(player.isFinishing());
	}
}
