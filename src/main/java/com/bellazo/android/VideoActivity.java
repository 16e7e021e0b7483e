/*
 * Plays the video at the static filePath with standard media controls, keeps the screen on, and
 * restarts from the beginning each time playback ends.
 */
package com.bellazo.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;

import com.bellazo.android.common.WeVideoView;

public class VideoActivity extends Activity implements OnPreparedListener, OnCompletionListener {

	/**
	 * Must be set before the activity starts, because onCreate parses it once as a URI and plays
	 * it.
	 */
	public static String filePath = "";

	MediaController mediaController;
	WeVideoView mVideoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		mVideoView = (WeVideoView) findViewById(R.id.video);

		mVideoView.setOnCompletionListener(this);

		mediaController = new MediaController(this);
		mediaController.setAnchorView(mVideoView);
		mVideoView.setMediaController(mediaController);
		mVideoView.setKeepScreenOn(true);
		
		playVideo();
	}

	private void playVideo() {
		try {
			mVideoView.setVideoURI(Uri.parse(filePath));
			mVideoView.start();

		} catch (Exception e) {
			// Any exception here is only printed to the log, and the activity stays open.
			e.printStackTrace();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// loop playback from the beginning
		mVideoView.seekTo(0);
		mVideoView.start();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

}
