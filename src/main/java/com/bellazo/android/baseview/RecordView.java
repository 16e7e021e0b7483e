/*
 * Records the MJPEG stream with a start/pause button, a stop button and a running clock. Clicks
 * move iCurrStatus and call recordStart, recordPause or recordStop on mpegView; timed work runs as
 * mHandler messages: a 100 ms clock tick, a view-load retry and a 500 ms check that pauses on the
 * size limit or a stalled stream and resumes when frames return.
 */
package com.bellazo.android.baseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellazo.android.R;
import com.bellazo.android.common.Const;
import com.bellazo.android.common.WeFile;
import com.bellazo.android.mpeg.MjpegView;

public class RecordView extends WeBaseView {

	ImageView startView = null;
	ImageView stopView  = null;
	TextView  timeView  = null;
	
	public MjpegView  mpegView = null;
	
	/**
	 * The start button acts only in Waiting or Recording; ForcePausing is left only by the
	 * periodic check, and a handled stop returns every state to Waiting.
	 */
	enum RecordStatus {Waiting,Recording,Pausing,ForcePausing};
	RecordStatus iCurrStatus = RecordStatus.Waiting;

	long mStartTimeMillis;
	long mWaitingTimeMillis;

	private static final int MSG_LOAD_VIEW    = 0;
	private static final int MSG_TIME_TEXT    = 1;
	private static final int MSG_SET_START    = 2;
	private static final int MSG_SET_STOP     = 3;
	private static final int MSG_CHECK_FORCE_PAUSING     = 4;
	
	public RecordView(Activity context) {
		super(context, R.layout.view_record);
		loadViews();
	}

	@Override
	protected void loadViews() {
		
		View v = viewParent.findViewById(R.id.start);
		if (v == null) {
			Log.d("", "robin-> load view null"+ this.getClass().getSimpleName());
			// The start button may not be found yet, so loading is retried through MSG_LOAD_VIEW
			// every 500 ms until it is.
			mHandler.sendEmptyMessageDelayed(MSG_LOAD_VIEW, 500);
			return;
		} else if (startView == null) {
			Log.d("", "robin-> load view ok"+ this.getClass().getSimpleName());
			startView = (ImageView) v;
			startView.setOnClickListener(this);
			stopView  = (ImageView) viewParent.findViewById(R.id.stop);
			stopView.setOnClickListener(this);
			stopView.setVisibility(View.INVISIBLE);
			timeView  = (TextView) viewParent.findViewById(R.id.time);
			timeView.setText("");
		}
	}
	
	@Override
	protected void onClick(View v, int r_id) {
		if (r_id == R.id.start) {
			if (iCurrStatus == RecordStatus.Waiting && MjpegView.isLive()) {
				MjpegView.recordCurrentLength = 0;
				loadFolderSize();
				// Sizes are in MB; for example 99.6 used against a limit of 100 gives -0.4, above
				// -0.5, so the start is refused.
				if(Const.setting_size_current - Const.setting_size_limits > -0.5) {
					Toast.makeText(mContext, R.string.out_of_size_video,Toast.LENGTH_SHORT).show();
				} else {
					((ImageView) v).setImageResource(R.drawable.record_button_pause);
					iCurrStatus = RecordStatus.Recording;
					setTimerStart();	
				}
			} else if (iCurrStatus == RecordStatus.Recording) {
				((ImageView) v).setImageResource(R.drawable.record_button_start);
				iCurrStatus = RecordStatus.Waiting;
				setTimerPause();
			}
		} else if (r_id == R.id.stop) {
			tryRecordStop();
		}
	}

	void loadFolderSize() {
		Const.setting_size_current = WeFile.getFolderSize(Const.settingPathStorage());
	}
	
	void setTimerStart() {
		// Resuming shifts the start forward by the pause length: start at 10,000 ms, pause at
		// 15,000, resume at 20,000 gives 15,000, so at 21,000 the clock reads 6.0 s.
		if (mStartTimeMillis == 0) {
			mStartTimeMillis = System.currentTimeMillis();
		}
		if (mWaitingTimeMillis != 0) {
			mStartTimeMillis += (System.currentTimeMillis() - mWaitingTimeMillis);
			mWaitingTimeMillis = 0;
		}
		mHandler.sendEmptyMessage(MSG_SET_START);
		mpegView.recordStart();
	}
	
	void setTimerPause() {
		mWaitingTimeMillis = System.currentTimeMillis();
		// Removing the pending tick freezes the clock; the force-pausing check keeps running until
		// stop.
		mHandler.removeMessages(MSG_TIME_TEXT);
		mpegView.recordPause();
	}

	public void tryRecordStop() {
		if (MjpegView.isRecording) {
			// The UI reset is posted to the handler, which also cancels the periodic check and
			// clears both timestamps.
			mHandler.sendEmptyMessage(MSG_SET_STOP);
			mpegView.recordStop();
		}
	}

	final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TIME_TEXT) {
				setTimeText();
			} else if (msg.what == MSG_SET_START) {
				// The check loop starts 1.5 s after recording begins; each check removes
				// duplicates and reposts itself every 500 ms.
				mHandler.sendEmptyMessageDelayed(MSG_CHECK_FORCE_PAUSING, 1500);
				setTimeText();
				if (stopView != null)
					stopView.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_SET_STOP) {
				mHandler.removeMessages(MSG_CHECK_FORCE_PAUSING);
				mHandler.removeMessages(MSG_TIME_TEXT);
				if (stopView != null)
					stopView.setVisibility(View.INVISIBLE);
				timeView.setText("");
				mStartTimeMillis   = 0;
				mWaitingTimeMillis = 0;
				startView.setImageResource(R.drawable.record_button_start);
				iCurrStatus = RecordStatus.Waiting;
			} else if (msg.what == MSG_LOAD_VIEW) {
				loadViews();
			} else if (msg.what == MSG_CHECK_FORCE_PAUSING) {
				mHandler.removeMessages(MSG_CHECK_FORCE_PAUSING);
				Log.v("","force_pausing "+MjpegView.fps + " " + iCurrStatus);
				// No fps update for 1.5 s counts as zero frames, which forces a pause below.
				if (System.currentTimeMillis() - MjpegView.fpsStart >= 1500) {
					MjpegView.fps = 0;
				}
				// pause when the size limit is reached or the stream stalls, resume when frames come back
				if (iCurrStatus == RecordStatus.Recording ) {
					// Example: 99.2 MB in the folder plus 0.4 MB recorded against a 100 MB limit
					// gives -0.4, so recording pauses.
					if( ((Const.setting_size_current + MjpegView.recordCurrentLength/1024.0/1024.0) - Const.setting_size_limits) > -.5) {
						Toast.makeText(mContext, R.string.out_of_size_limits,Toast.LENGTH_SHORT).show();
						iCurrStatus = RecordStatus.Pausing;
						setTimerPause();
					} else if (MjpegView.fps < 2) {
					    iCurrStatus = RecordStatus.ForcePausing;
						setTimerPause();
					}
				} else if (iCurrStatus == RecordStatus.ForcePausing ) {
					// Resume needs more than 2 fps while pause needs fewer than 2, so exactly 2
					// leaves the state as it is.
					if (MjpegView.fps > 2 ) {
					    iCurrStatus = RecordStatus.Recording;
						setTimerStart();
					}
				}
				mHandler.sendEmptyMessageDelayed(MSG_CHECK_FORCE_PAUSING, 500);
			}
			super.handleMessage(msg);
		}
	};

	private void setTimeText() {
		// Elapsed time without paused spans, also stored in Const.record_millis; e.g. 3,725,400 ms
		// gives 37254 tenths, so 4 tenths, 5 s, 62 min, shown as "01:02:05.4".
		long time = System.currentTimeMillis() - mStartTimeMillis;
		Const.record_millis = time;
		time /= 100;
		long mSecond  = time % 10; time /= 10; 
		long second  = time % 60; time /= 60; 
		long minute  = time;
		long hour    = minute / 60; minute = minute % 60;

		String time_str = String.format("%02d", minute) + ":"
				             + String.format("%02d", second) + "." + mSecond;
		if (hour > 0) {
			time_str = String.format("%02d", hour) + ":" + time_str;
		}			
		if (timeView != null) {
			timeView.setText(time_str);
		}
		mHandler.removeMessages(MSG_TIME_TEXT);
		mHandler.sendEmptyMessageDelayed(MSG_TIME_TEXT, 100);
	}
}
