/*
 * An activity that plays the video whose path or URL arrives in the VIDEO_URL intent extra.
 * onCreate shows a progress bar and registers the activity as the prepared, error and completion
 * listener. onPrepared hides the bar and starts playback. onError hides the bar and shows a toast.
 * onCompletion closes the activity.
 */
package com.talvetix.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.talvetix.template.R;

public class VideoPlayer extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/**
	 * Intent extra key under which callers put the video path.
	 */
	public static final String VIDEO_URL = "VIDEO_URL";

	private VideoView mVideoView;
	private ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_player);

		pb = (ProgressBar) findViewById(R.id.pB);
		pb.setVisibility(View.VISIBLE);

		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mVideoView.setVideoPath(getIntent().getStringExtra(VIDEO_URL));
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnCompletionListener(this);

	}

	public void onPrepared(MediaPlayer mp) {

		pb.setVisibility(View.INVISIBLE);

		if (mp != null) {
			try {
				// A failure to start is reported with the same toast as a playback error.
				mp.start();
			} catch (Exception e) {
				Toast.makeText(this, "Error during playback",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		pb.setVisibility(View.INVISIBLE);
		Toast.makeText(this, "Error during playback", Toast.LENGTH_SHORT).show();
		return false;
	}

	public void onCompletion(MediaPlayer mp) {
		pb.setVisibility(View.INVISIBLE);
		// Closes the activity once playback reaches the end.
		finish();
	}

}
