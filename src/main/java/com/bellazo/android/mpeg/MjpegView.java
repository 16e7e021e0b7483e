/*
 * Shows a live MJPEG stream on a SurfaceView, using a background thread that reads frames, draws
 * them scaled to the screen and counts frames per second. The same loop can also write each
 * frame's raw bytes to a video file, save a single frame as a JPEG, and pace playback of a
 * recorded file by comparing how far it has read with how much time has passed. init must run
 * first because it creates the thread; setSource then starts it. surfaceCreated and
 * surfaceDestroyed switch drawing on and off, and the last one ends the thread. Shared state such
 * as fps, tmLive and the video counters is static, so all views share it.
 */
package com.bellazo.android.mpeg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bellazo.android.common.Const;
import com.bellazo.android.common.WeFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

	public static String IPAddress1 = null;
	public static int fps = 0;
	/**
	 * The draw code reads these sizes, but this class never assigns them.
	 */
	public static int viewWidth = 0;
	public static int viewHeight = 0;
	public static boolean isRecording = false;
	public static boolean isVideoCtrl = false;
	public static boolean isPlayingVideo = false;

	public static boolean isPlayingVideoPaused = false;
	/**
	 * These hold the clock time when playback began, the paused time already used up, the file's
	 * length in milliseconds, and how far the file position runs ahead (positive) or behind
	 * (negative) the clock.
	 */
	public static long video_start_millis = 0, video_skip_ms = 0, video_long_ms = 0, video_ctrl_ms = 0;
	public static long countBytesTotal = 0, countBytesCurrent = 0;

	private MjpegViewThread thread;
	public MjpegInputStream mIn = null;
	public volatile boolean mRun = false;
	public volatile boolean GlobalRun = false;
	private boolean surfaceDone = false;
	public boolean firstStart = true;
	public static long fpsStart = 0;
	static long tmLive = 0;
	public static int ErrorCount = 0;
	public static int ErrorFlag = 0;

	/**
	 * Returns true while a frame was drawn less than 3000 ms ago; run() stamps tmLive after each
	 * drawn frame.
	 */
	public static boolean isLive() {
		return System.currentTimeMillis() - tmLive < 3000;
	}

	public static void videoCtrl() {
		// Zero means playback is paused or has not drawn its first frame, so there is no elapsed
		// time to compare against.
		if (MjpegView.video_start_millis <= 0) {
			Log.e("", "videoCtrl() video_start_millis error");
			return;
		}
		// The file position in time is the share of bytes read times the file length. Example:
		// 500000 of 1000000 bytes of a 60000 ms file gives 30000; with 28000 ms elapsed and no
		// skip, video_ctrl_ms is 2000.
		long currentFileMs = (long) ((double) countBytesCurrent / countBytesTotal * video_long_ms);
		long currentTimeMs = System.currentTimeMillis() - MjpegView.video_start_millis + video_skip_ms;
		video_ctrl_ms = currentFileMs - currentTimeMs;
	}

	// slow down
	public static boolean isNeedSlowdown() {
		// Pacing only acts when the file leads by more than 1000 and less than 2000 ms; outside
		// that window nothing is corrected.
		boolean needed = (isVideoCtrl && isPlayingVideo && video_ctrl_ms > 1000 && video_ctrl_ms < 2000);
		if (needed) {
			Log.d("", "isNeedSlowdown() true, video_ctrl_ms " + video_ctrl_ms);
		}
		return needed;
	}

	// speed up
	public static boolean isNeedSpeedup() {
		boolean needed = (isVideoCtrl && isPlayingVideo && video_ctrl_ms < -1000 && video_ctrl_ms > -2000);
		if (needed) {
			Log.d("", "isNeedSpeedup() true, video_ctrl_ms " + video_ctrl_ms);
		}
		return needed;
	}

	// record and take picture
	BufferedOutputStream recordOutputStream;
	public static long recordCurrentLength = 0;
	long tmTakePicture;
	boolean isNeedTakePicture = false, isRecordPause = false;

	public interface CameraCallback {
		public void onCameraTookPicture();
	}

	/**
	 * This field is static, so the callback set last is the one used by every view.
	 */
	public static CameraCallback mCallback;

	public void setCallback(CameraCallback callback) {
		mCallback = callback;
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MjpegView(Context context) {
		super(context);
	}

	public void init(Context context) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		thread = new MjpegViewThread(holder, context);
		firstStart = true;
		setFocusable(true);
	}

	public void takePicture() {
		tmTakePicture = System.currentTimeMillis();
		isNeedTakePicture = true;
	}

	/**
	 * If a recording is already running, a paused one is only resumed and no new file is opened.
	 * If the file cannot be opened, false is returned.
	 */
	public boolean recordStart() {
		if (isRecording) {
			if (isRecordPause) {
				isRecordPause = false;
			}
		} else {
			isRecording = false;
			isRecordPause = false;
			try {
				String file = Const.new_video_file();
				Log.i("", "mira-> record start " + file);
				File f = new File(file);
				recordOutputStream = new BufferedOutputStream(new FileOutputStream(f));
				isRecording = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isRecording;
	}

	public void recordStop() {
		try {
			Log.i("", "mira-> record stop");
			// Cleared before the file closes, so the render thread stops taking the recording
			// branch, and a failing flush still ends the recording and closes the file.
			isRecording = false;
			try {
				recordOutputStream.flush();
			} finally {
				recordOutputStream.close();
			}
			WeFile.writeVideoTimeMillis(Const.record_file, Const.record_millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void recordPause() {
		if (isRecording) {
			isRecordPause = true;
		}
	}

	int recordWriteCount = 0;

	@SuppressLint("NewApi")
	private void recordBytes(byte[] bytes) {
		try {
			// Logs once every 100 writes; the counter resets so it stays small.
			recordWriteCount++;
			if (recordWriteCount % 100 == 0) {
				recordWriteCount = 0;
				Log.i("", "mira-> record ing");
			}
			// Only bytes that were written are counted.
			recordOutputStream.write(bytes, 0, bytes.length);
			// This count is cumulative, and nothing in this class resets it between recordings.
			recordCurrentLength += bytes.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Once the thread has been started, later calls only set mRun, because a Java thread cannot be
	 * started twice.
	 */
	public void startPlayback() {
		if (mIn != null) {
			mRun = true;
			if (firstStart) {
				GlobalRun = true;
				thread.start();
				firstStart = false;
			}
		}

	}

	/**
	 * Closing the stream and interrupting the thread ends a blocked read or sleep. With mIn null,
	 * the loop skips reading until setSource supplies a new stream, while GlobalRun keeps the
	 * thread alive.
	 */
	public void stopPlayback() {
		mRun = false;
		try {
			if (mIn != null) {
				mIn.HttpClose();
				mIn.close();
			}
			if (thread != null) {
				thread.interrupt();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mIn = null;
	}

	public class MjpegViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		private int frameCounter = 0;
		/**
		 * Guards the draw block so that one frame is handled at a time; the finally below always
		 * clears it.
		 */
		boolean isDoing = false;

		private int nop;

		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
		}

		private Rect srcRect(int bmw, int bmh) {
			return new Rect(0, 0, bmh, bmw);
		}

		private Rect dstRect(int bmw, int bmh) {
			return new Rect(0, 0, bmw, bmh);
		}

		private Bitmap makeFpsOverlay(Paint p, String text) {
			return null;
		}

		@Override
		public void run() {
			Bitmap bm;
			Paint p = new Paint();
			fpsStart = System.currentTimeMillis();
			Canvas c = null;
			Matrix[] mtxs = new Matrix[3];

			// The outer loop keeps the thread alive while mRun is false, so stopPlayback pauses
			// drawing and startPlayback can resume it without a new thread.
			while (GlobalRun) {
				nop = 0;
				while (mRun) {
					if (surfaceDone) {
						try {
							if (isPlayingVideoPaused) {
								Thread.sleep(50);
								if (video_start_millis != 0) {
									// Pause time is kept out of the pacing. Example: started at
									// 10000 and paused at 15000 adds 5000 to video_skip_ms; the
									// next played frame sets a new start time.
									video_skip_ms += (System.currentTimeMillis() - video_start_millis);
									video_start_millis = 0;
								}
								continue;
							}
						} catch (Exception e) {
							Log.e("Streaming", "error " + e.toString());
						}
						try {
							c = mSurfaceHolder.lockCanvas();
							synchronized (mSurfaceHolder) {
								try {
									bm = null;
									if (mIn != null) {
										// Both byte arrays returned by the stream are written to
										// the file, and the second one is decoded for display.
										if (isRecording && !isRecordPause) {
											byte[][] bytes = mIn.readMjpegBytes();
											recordBytes(bytes[0]);
											recordBytes(bytes[1]);
											bm = mIn.readMjpegFrame(bytes[1]);
										} else if (!isPlayingVideo) {
											bm = mIn.readMjpegBitmap(false);
										} else { // recorded video playback

											if (video_start_millis == 0) {
												video_start_millis = System.currentTimeMillis();
											}
											bm = mIn.readMjpegBitmapReusingBuffers(false);
											// Toggling the flag runs the pacing check on every
											// other frame, and isNeedSlowdown also needs the flag
											// set.
											isVideoCtrl = !isVideoCtrl;
											if (isVideoCtrl) {
												videoCtrl(); // video
																// ctrl
												if (isNeedSlowdown()) {
													Thread.sleep(50);
												}
											}
										}
										try {
											if ((bm != null) && !isDoing) {
												isDoing = true;
												if (isNeedTakePicture) {
													isNeedTakePicture = false;
													// A picture request is kept for only 1000 ms. If no
													// frame arrives in that time, the request is dropped
													// without saving, because the flag was already
													// cleared.
													if (System.currentTimeMillis() - tmTakePicture < 1000) {
														WeFile.saveBitmap(Const.new_jpg_file(), bm);
														if (mCallback != null) {
															mCallback.onCameraTookPicture();
														}
													}
												}
												// A frame that draws successfully resets the error
												// counters shared by the three catch blocks.
												ErrorCount = 0;
												ErrorFlag = 0;
												c.drawColor(Color.BLACK);
												if (Const.setting_fullscreen_model == 1) {
													// The matrix is built once from the first frame and
													// the screen size, then cached; it scales, rotates
													// 90 degrees about the centre and shifts by a fixed
													// fraction.
													if (mtxs[1] == null) {
														mtxs[1] = new Matrix();
														float height_screen = Const.screen_width;
														float width_screen = Const.screen_height;
														float height = bm.getHeight();
														float width = bm.getWidth();
														float y = height_screen / height;
														float x = width_screen / width;
														mtxs[1].postScale(x, y, 0, 0);
														mtxs[1].postRotate(90, height_screen / 2, width_screen / 2);
														mtxs[1].postTranslate(-height_screen / 4.5f, -width_screen / 4.5f);
													}
													// Stretches the frame so its width becomes viewWidth
													// and its height viewHeight. Example: 640x480 with
													// viewWidth 1920 and viewHeight 1080 draws 1920x1080.
													float scale2x = (float) viewWidth / bm.getWidth();
													float scale2y = (float) viewHeight / bm.getHeight();
													c.drawBitmap(
															bm,
															null,
															dstRect((int) (bm.getWidth() * scale2x),
																	(int) (bm.getHeight() * scale2y)), p);
												} else if (Const.setting_fullscreen_model == 2) {
													if (mtxs[2] == null) {
														mtxs[2] = new Matrix();

														float scale = (float) Const.screen_width / bm.getHeight();
														mtxs[2].postScale(scale, scale, 0, 0);

														float scaledWidth = bm.getWidth() * scale;
														float scaledHeight = bm.getHeight() * scale;
														mtxs[2].postRotate(90, scaledWidth / 2, scaledHeight / 2);

														mtxs[2].postTranslate(0,
																(int) ((Const.screen_height - scaledHeight) / 2.2));

													}

													// One uniform scale from viewWidth. Example: 640x480
													// with viewWidth 1920 gives scale 3 and a 1920x1440
													// target.
													float scale2y = (float) viewWidth / bm.getWidth();
													float scale2x = scale2y;
													c.drawBitmap(
															bm,
															null,
															dstRect((int) (bm.getWidth() * scale2x),
																	(int) (bm.getHeight() * scale2y)), p);

												} else {
													if (mtxs[0] == null) {
														mtxs[0] = new Matrix();
														float scale2x = (float) viewHeight / bm.getWidth();
														float scale2y = scale2x;
														mtxs[0].postScale(scale2x, scale2y, 0, 0);
														mtxs[0].postRotate(90, 0, 0);
														mtxs[0].postTranslate(viewWidth, 0);
													}

													// The frame is scaled by one factor so its height
													// fills screen_height. Example: 640x480 with
													// screen_height 1080 gives 2.25 and a 1440x1080
													// target.
													float scale = (float) Const.screen_height / bm.getHeight();
													c.drawBitmap(
															bm,
															null,
															dstRect((int) (bm.getWidth() * scale),
																	(int) (bm.getHeight() * scale)), p);
												}
												frameCounter++;
												// fps is the number of frames drawn in the last
												// window of at least 1000 ms, not an average over
												// the whole run.
												if (System.currentTimeMillis() - fpsStart >= 1000) {
													fps = frameCounter;
													frameCounter = 0;
													fpsStart = System.currentTimeMillis();
												}
												tmLive = System.currentTimeMillis();
											}
										} catch (Exception e0) {
											ErrorCount++;
											Log.e("Streaming", "error0 " + e0.toString());
											// After more than 20 counted errors the stack trace is
											// printed and the counter starts again, so a steady
											// failure does not print on every frame.
											if (ErrorCount > 20) {
												ErrorCount = 0;
												e0.printStackTrace();
											}
										} finally {
											isDoing = false;
										}
									}
								} catch (Exception e1) {
									ErrorCount++;
									Log.e("Streaming", "error1 " + e1.toString());
									if (ErrorCount > 20) {
										ErrorCount = 0;
										e1.printStackTrace();
										// Only this outer handler raises ErrorFlag, and the next
										// good frame clears it.
										ErrorFlag = 1;
									}
								}
							}
						} catch (Exception e2) {
							ErrorCount++;
							Log.e("Streaming", "error2 " + e2.toString());
							if (ErrorCount > 20) {
								ErrorCount = 0;
								e2.printStackTrace();
							}
						} finally {
							// lockCanvas can return null when the surface is not ready, and
							// posting a null canvas is skipped.
							if (c != null)
								mSurfaceHolder.unlockCanvasAndPost(c);
						}
					}
				}
			}
		}

		public void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
			}
		}
	}

	public void setSource(MjpegInputStream source) {
		// Because playback starts right away, init must already have created the thread.
		mIn = source;
		startPlayback();
	}

	public void setOverlayPaint(Paint p) {
	}

	public void setOverlayTextColor(int c) {
	}

	public void setOverlayBackgroundColor(int c) {
	}

	public void setOverlayPosition(int p) {
	}

	public void setDisplayMode(int s) {
	}

	public void showFps(int bmw, int bmh) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The size is handed to the thread.
		thread.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDone = false;
		// Both flags are cleared before join so run() can leave its loops. The stream is closed
		// before the join, so a read blocked on a stalled stream ends. The join is retried until
		// it completes without interruption.
		GlobalRun = false;
		mRun = false;
		try {
			if (mIn != null) {
				mIn.HttpClose();
				mIn.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mIn = null;
		boolean retry = true;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}

		Log.e("Surface", "end");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The run loop draws only while this flag is set.
		surfaceDone = true;
	}

}
