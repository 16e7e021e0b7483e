/*
 * Before each test, a CameraStub is started on free ports serving the three 160x120 frames, the
 * app is launched at it, and the test waits until frames are drawn and the stub has received "
 * /5/". After each test, the app is closed first and the stub stopped in finally. The tests count
 * drawn frames through the surface holder's posted counter and stall the stream with holdFrames.
 * They push camera codes with send and check that commands such as "25" and "26" reach the stub.
 * Saved files are read back from AppSupport.storage.
 */
package com.bellazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellazo.android.common.Const;
import com.bellazo.android.mpeg.MjpegInputStream;
import com.bellazo.android.mpeg.MjpegView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.CameraStub;

/**
 * Live view, snaps, recording and the camera keys, driven through MainActivity against the camera
 * stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLiveSurfaceView.class)
public class LiveViewTest {

	/**
	 * The message code the test looks for in mHandler to see that quitting was scheduled; it must
	 * match the value the app posts.
	 */
	private static final int MSG_EXIT = 99;
	private CameraStub camera;
	private ActivityController<MainActivity> controller;
	private MainActivity a;

	@Before
	public void startCameraAndApp() throws Exception {
		// Port 0 for both lets the stub choose free ports, which are read back with streamPort and
		// ctrlPort.
		camera = new CameraStub(0, 0, 15, AppSupport.frames());
		camera.start();
		controller = AppSupport.launch(camera.streamPort(), camera.ctrlPort());
		a = controller.get();
		AppSupport.idle(2800); // the camera starts at 2 s, the launch image goes at 2.8 s
		// Frames arrive on the app's threads in real time, so this uses passUntil, not idle alone.
		AppSupport.passUntil("frames drawn and shown", () -> MjpegView.isLive() && a.isCameraRunning);
		assertTrue(camera.awaitReceived(" /5/", 5000));
	}

	@After
	public void stopAppAndCamera() throws Exception {
		try {
			if (controller != null) {
				AppSupport.close(controller);
			}
		} finally {
			camera.stop();
		}
	}

	@Test
	public void liveViewDrawsFramesThenShowsDisconnectWhenCameraStops() throws Exception {
		ShadowLiveSurfaceView.LiveHolder holder = (ShadowLiveSurfaceView.LiveHolder) a.mpegView.getHolder();
		int posted = holder.posted;
		AppSupport.pass(2100); // one status check
		// At least 5 frames drawn in 2.1 s shows the stream keeps flowing, not just that the first
		// frame arrived.
		assertTrue("frames posted: " + (holder.posted - posted), holder.posted - posted >= 5);
		assertEquals(View.VISIBLE, a.mpegView.getVisibility());
		assertNotEquals(View.VISIBLE, a.statusView.getVisibility());

		camera.stop();
		AppSupport.await("frames stop", () -> !MjpegView.isLive());
		// Right after frames stop, the status view stays hidden. It only shows disconnect after
		// the next 2 s of looper time.
		assertNotEquals(View.VISIBLE, a.statusView.getVisibility());
		AppSupport.idle(2000);
		assertEquals(View.VISIBLE, a.statusView.getVisibility());
		assertEquals("disconnect", a.statusView.getTag());
		assertEquals(R.drawable.launch_disconnect, AppSupport.drawableId(a.statusView));
	}

	@Test
	public void returningToTheAppDrawsLiveViewAgainWithTheScreenKeptOn() throws Exception {
		ShadowLiveSurfaceView.LiveHolder holder = (ShadowLiveSurfaceView.LiveHolder) a.mpegView.getHolder();
		// Pausing must release the wake lock. Resuming must take it again and draw at least 5 new
		// frames.
		controller.pause();
		AppSupport.pass(500);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		int posted = holder.posted;
		AppSupport.passUntil("frames again", () -> holder.posted - posted >= 5 && a.isCameraRunning);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void liveViewStoppedAndGivenANewStreamDrawsAgain() throws Exception {
		ShadowLiveSurfaceView.LiveHolder holder = (ShadowLiveSurfaceView.LiveHolder) a.mpegView.getHolder();
		// The old stream is stopped and a new one opened to the stub's stream port on the same
		// view. Drawing must start again from that.
		a.mpegView.stopPlayback();
		a.mpegView.setSource(MjpegInputStream.read("http://127.0.0.1:" + camera.streamPort() + "/?action=stream"));
		int posted = holder.posted;
		AppSupport.passUntil("frames again", () -> holder.posted - posted >= 5);
	}

	@Test
	public void surfaceEndsWhileTheStreamStalls() throws Exception {
		// With frames held, the render thread blocks on the stream. Destroying the surface on
		// another thread must still return within 3 s.
		camera.holdFrames(true);
		Thread.sleep(500);
		Thread destroy = new Thread(((ShadowLiveSurfaceView.LiveHolder) a.mpegView.getHolder())::destroy);
		destroy.start();
		destroy.join(3000);
		assertFalse("surfaceDestroyed still waits for the render thread", destroy.isAlive());
	}

	@Test
	public void snapTabAndCameraKeyEachSaveTheFrameShownOnPreviewTab() throws Exception {
		// Nothing is on the preview tab before the first snap.
		assertNull(a.tabs[0].picView.getDrawable());
		a.tabs[1].selfView.performClick();
		// savedPictures counts only files that decode at full frame size, so a picture still being
		// written is not counted yet.
		AppSupport.passUntil("snap tab saved a picture", () -> savedPictures() == 1);
		// The code "e" pushed by the camera counts as a snap, just like the snap tab.
		camera.send("e");
		AppSupport.passUntil("camera key saved a picture", () -> savedPictures() == 2);
		AppSupport.pass(600);
		Bitmap shown = ((BitmapDrawable) a.tabs[0].picView.getDrawable()).getBitmap();
		assertEquals(160, shown.getWidth());
		assertEquals(120, shown.getHeight());

		// With a 1 MB limit and 2 MB of filler in a subfolder, the next snap is refused with a
		// toast. Still only two pictures exist 1.2 s later.
		Const.setting_size_limits = 1;
		filler("old/filler.bin", 2); // a subfolder counts too
		a.tabs[1].selfView.performClick();
		assertEquals(a.getString(R.string.out_of_size_pic), ShadowToast.getTextOfLatestToast());
		AppSupport.pass(1200);
		assertEquals(2, files(".jpg").length);
	}

	@Test
	public void snapRequestExpiresAfterOneSecondWithoutFrames() throws Exception {
		ShadowLiveSurfaceView.LiveHolder holder = (ShadowLiveSurfaceView.LiveHolder) a.mpegView.getHolder();
		// Frames are held before the snap, and released only after 1.2 s. The pending snap must
		// have lapsed by then, so no picture is saved from later frames.
		camera.holdFrames(true);
		Thread.sleep(200);
		assertTrue(a.isCameraRunning);
		a.tabs[1].selfView.performClick();
		Thread.sleep(1200);
		int posted = holder.posted;
		camera.holdFrames(false);
		AppSupport.passUntil("frames again", () -> holder.posted - posted >= 5);
		AppSupport.pass(600);
		assertEquals(0, files(".jpg").length);
		assertNull(a.tabs[0].picView.getDrawable());
	}

	@Test
	public void recordStartPauseResumeStopWritesOneMjpegWithItsDuration() throws Exception {
		a.tabs[2].selfView.performClick();
		ImageView start = a.pageRecord.findViewById(R.id.start);
		ImageView stop = a.pageRecord.findViewById(R.id.stop);
		TextView time = a.pageRecord.findViewById(R.id.time);
		start.performClick();
		AppSupport.pass(1000);
		assertEquals(R.drawable.record_button_pause, AppSupport.drawableId(start));
		assertEquals(View.VISIBLE, stop.getVisibility());
		long recorded = millis(time);
		// After 1 s of recording, the timer must show at least 500 ms.
		assertTrue(time.getText().toString(), recorded >= 500);

		start.performClick(); // pause
		assertEquals(R.drawable.record_button_start, AppSupport.drawableId(start));
		String paused = time.getText().toString();
		AppSupport.pass(1500);
		// While paused, the timer text stays the same for 1.5 s.
		assertEquals(paused, time.getText().toString());

		long resumed = System.currentTimeMillis();
		start.performClick(); // resume
		AppSupport.pass(1000);
		long elapsed = System.currentTimeMillis() - resumed;
		long shown = millis(time);
		// The timer grows after resume by no more than the real time since resume, plus 150 ms, so
		// the paused time is not counted. For example, if it paused at 00:01.0 and 1000 ms have
		// passed, it must show more than 1.0 s and at most 2.15 s.
		assertTrue(shown + " after " + paused, shown > millis(paused) && shown - millis(paused) <= elapsed + 150);

		stop.performClick();
		AppSupport.pass(100);
		assertEquals("", time.getText().toString());
		assertEquals(View.INVISIBLE, stop.getVisibility());
		File[] videos = files(".mjpeg");
		assertEquals(1, videos.length);
		byte[] data = Files.readAllBytes(videos[0].toPath());
		long marked = marker(data);
		// The duration marker must be at least the last shown time, and less than 1 s over it.
		assertTrue(marked + " vs " + shown, marked >= shown && marked < shown + 1000);
		String text = new String(data, StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so the JPEG start bytes FF D8 FF can be found as
		// a string, and their index is a byte offset.
		int first = text.indexOf("\u00ff\u00d8\u00ff");
		assertTrue(countOf(text, "\u00ff\u00d8\u00ff") >= 10);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The first frame in the file must decode at the stub's 160x120 size.
		BitmapFactory.decodeByteArray(data, first, data.length - first, o);
		assertEquals(160, o.outWidth);
		assertEquals(120, o.outHeight);
	}

	@Test
	public void recordPausesWhileStreamStallsAndResumesWhenFramesReturn() throws Exception {
		a.tabs[2].selfView.performClick();
		TextView time = a.pageRecord.findViewById(R.id.time);
		long started = System.currentTimeMillis();
		a.pageRecord.findViewById(R.id.start).performClick();
		AppSupport.pass(500);
		camera.holdFrames(true);
		// The stream is stalled for 3 s, and the timer text must then stay frozen for a further
		// 700 ms.
		AppSupport.pass(3000);
		String stalled = time.getText().toString();
		AppSupport.pass(700);
		assertEquals(stalled, time.getText().toString());
		camera.holdFrames(false);
		AppSupport.passUntil("timer runs again", () -> !time.getText().toString().equals(stalled));
		AppSupport.pass(500);
		a.pageRecord.findViewById(R.id.stop).performClick();
		long total = System.currentTimeMillis() - started;
		long marked = marker(Files.readAllBytes(files(".mjpeg")[0].toPath()));
		// The marker must exceed the frozen time and fall at least 1.5 s short of the real time.
		// This shows the stall was not counted as recorded time.
		assertTrue(marked + " of " + total, marked > millis(stalled) && marked < total - 1500);
	}

	@Test
	public void recordRefusedWithToastWithinHalfMegabyteOfLimit() throws Exception {
		// With a 1 MB limit, 0.6 MB of filler leaves 0.4 MB free, under half a megabyte, so
		// starting is refused with a toast and no file is made.
		Const.setting_size_limits = 1;
		filler("filler.bin", 0.6);
		a.tabs[2].selfView.performClick();
		ImageView start = a.pageRecord.findViewById(R.id.start);
		start.performClick();
		AppSupport.pass(300);
		assertEquals(a.getString(R.string.out_of_size_video), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.record_button_start, AppSupport.drawableId(start));
		assertEquals(0, files(".mjpeg").length);
	}

	@Test
	public void restoreDefaultsSends25AndResetsSettings() throws Exception {
		a.tabs[3].selfView.performClick();
		View s = a.pageSetting;
		// Changes the switch, the size limit (to 123) and the full-screen mode, so the restore can
		// be seen resetting each of them.
		s.findViewById(R.id.turn_off_slide_button).performClick();
		s.findViewById(R.id.line_size_limits).performClick();
		((EditText) s.findViewById(R.id.setting_second_edit)).setText("123");
		s.findViewById(R.id.button_ok).performClick();
		s.findViewById(R.id.line_full_screen).performClick();
		s.findViewById(R.id.radio_fix_xy).performClick();
		s.findViewById(R.id.button_ok).performClick();
		TextView limits = s.findViewById(R.id.text_size_limits);
		assertTrue(limits.getText().toString(), limits.getText().toString().endsWith("/ 123M"));

		s.findViewById(R.id.line_restore).performClick();
		s.findViewById(R.id.button_ok).performClick();
		AppSupport.idle(0);
		// Restoring sends "25" to the camera and resets the limit, switch, mode and storage folder
		// on the page. The saved preference is also back to 500.
		assertTrue(camera.awaitReceived("25", 5000));
		assertTrue(limits.getText().toString(), limits.getText().toString().endsWith("/ 500M"));
		assertEquals(R.drawable.slide_button_off, AppSupport.drawableId(s.findViewById(R.id.turn_off_slide_button)));
		assertEquals(a.getString(R.string.setting_radio_center_crop),
				((TextView) s.findViewById(R.id.text_full_screen)).getText().toString());
		String storage = Environment.getExternalStorageDirectory() + "/bellazo/";
		assertEquals(storage, ((TextView) s.findViewById(R.id.text_storage_location)).getText().toString());
		assertEquals(500, a.getSharedPreferences("setting_params", Context.MODE_PRIVATE).getInt("setting_size_limits", 0));
	}

	@Test
	public void backTwiceOnMainViewWithTurnOffOnExitSends26() throws Exception {
		a.tabs[3].selfView.performClick();
		// Turns on the switch that makes quitting send "26" to the camera.
		a.pageSetting.findViewById(R.id.turn_off_slide_button).performClick();
		back(); // closes the settings page
		assertEquals(View.GONE, a.pageSetting.getVisibility());
		back();
		// The first back on the main view only shows the press-again toast. The second one
		// schedules MSG_EXIT.
		assertEquals(a.getString(R.string.press_to_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.mHandler.hasMessages(MSG_EXIT));
		back();
		assertTrue(a.mHandler.hasMessages(MSG_EXIT));
		// The exit message is removed so the activity does not finish while the test is still
		// running.
		a.mHandler.removeMessages(MSG_EXIT);
		assertTrue(camera.awaitReceived("26", 5000));
	}

	@Test
	public void backTwiceWithTurnOffOnExitOffQuitsWithoutSending26() throws Exception {
		back();
		back();
		assertTrue(a.mHandler.hasMessages(MSG_EXIT));
		a.mHandler.removeMessages(MSG_EXIT);
		// With the switch left at its default (off), quitting must not send "26". The stub is
		// given 500 ms to receive it.
		assertFalse(camera.awaitReceived("26", 500));
	}

	@Test
	public void batteryLowFromCameraBlinksStatusImage() throws Exception {
		// The code "f" pushed by the camera means battery low. The status image must then appear
		// with the low-power picture.
		camera.send("f");
		AppSupport.passUntil("battery low shown", () -> a.statusView.getVisibility() == View.VISIBLE
				&& AppSupport.drawableId(a.statusView) == R.drawable.launch_power_low);
		boolean low2 = false;
		boolean lowAgain = false;
		// Over 1.6 s in 100 ms steps, the image stays visible and shows only the two low-power
		// pictures. It must show low2 and then low again, which proves it blinks.
		for (int t = 0; t < 1600; t += 100) {
			AppSupport.idle(100);
			assertEquals(View.VISIBLE, a.statusView.getVisibility());
			int id = AppSupport.drawableId(a.statusView);
			assertTrue(id == R.drawable.launch_power_low || id == R.drawable.launch_power_low2);
			low2 |= id == R.drawable.launch_power_low2;
			lowAgain |= low2 && id == R.drawable.launch_power_low;
		}
		assertTrue(low2 && lowAgain);
	}

	private void back() {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static File[] files(String suffix) {
		// listFiles returns null when the folder can't be read, and this turns that into an empty
		// array.
		File[] found = AppSupport.storage.listFiles((d, n) -> n.endsWith(suffix));
		return found == null ? new File[0] : found;
	}

	/** Pictures that are complete: they decode to the frame's size. */
	private static int savedPictures() {
		int n = 0;
		for (File f : files(".jpg")) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), o);
			n += (o.outWidth == 160 && o.outHeight == 120) ? 1 : 0;
		}
		return n;
	}

	private static void filler(String name, double mb) throws Exception {
		File file = new File(AppSupport.storage, name);
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// setLength makes a file of mb MiB without writing any data. For example, 0.6 gives
			// 629,145 bytes.
			f.setLength((long) (mb * 1024 * 1024));
		}
	}

	private static long millis(TextView time) {
		return millis(time.getText().toString());
	}

	/** "mm:ss.t" as the timer shows it, in ms. */
	private static long millis(String t) {
		// Parses "mm:ss.t". For example, "01:02.3" gives 60000 + 2000 + 300 = 62300 ms. Any other
		// format fails the test.
		Matcher m = Pattern.compile("(\\d\\d):(\\d\\d)\\.(\\d)").matcher(t);
		assertTrue("timer text " + t, m.matches());
		return Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + Long.parseLong(m.group(3)) * 100;
	}

	/** N of the "millis:N@\n" a recording begins with. */
	private static long marker(byte[] video) {
		// Only the first 40 bytes are read, and lookingAt requires the marker to begin at byte 0.
		Matcher m = Pattern.compile("millis:(\\d+)@\n").matcher(new String(video, 0, 40, StandardCharsets.ISO_8859_1));
		assertTrue(m.lookingAt());
		return Long.parseLong(m.group(1));
	}

	private static int countOf(String text, String part) {
		int n = 0;
		// Moves on by one character after each hit, so overlapping matches are counted too.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
