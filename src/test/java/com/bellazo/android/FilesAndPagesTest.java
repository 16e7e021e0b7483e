/*
 * Drives MainActivity's preview, picture viewer, delete, settings and about pages with no camera
 * listening, and also runs VideoActivity and DialogActivity on their own. open launches the app at
 * a closed port, can write three pictures and one recording into the storage folder with fixed
 * modified times, and waits until the live start has been tried. Every controller it makes goes
 * into opened, so the @After method pauses all of them, including a second launch within one test.
 * Pages are reached by clicking tab views. until mixes real sleeps with main-looper time, so the
 * app's worker threads can list and decode files while its handlers fall due.
 */
package com.bellazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellazo.android.baseview.PreviewView;
import com.bellazo.android.common.Const;
import com.bellazo.android.common.WeFile;
import com.bellazo.android.common.WeVideoView;
import com.bellazo.android.common.view.WeGallery;
import com.bellazo.android.mpeg.MjpegView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FilesAndPagesTest {

	/**
	 * Base modified time in ms: oldPic gets T0, midPic T0+60 s, newPic T0+120 s and the recording
	 * T0+180 s, so newest-first order is newPic, midPic, oldPic.
	 */
	static final long T0 = 1_700_000_000_000L;
	/**
	 * Every controller launched in the current test, so close() can pause each one, even when a
	 * test launches the app twice.
	 */
	final List<ActivityController<MainActivity>> opened = new ArrayList<>();
	/**
	 * The activity from the latest open call; tests read its pages and fields directly.
	 */
	MainActivity a;
	/**
	 * Set only by open(true). They stay null or keep an earlier test's values otherwise.
	 */
	File oldPic, midPic, newPic, video;

	/** Launches MainActivity with nothing listening, makes pictures and a recording if asked, waits for the tabs. */
	void open(boolean files) throws Exception {
		// One port with nothing listening serves as both the stream port and the control port, so
		// the app finds no camera and tests only its own pages.
		int closed = AppSupport.closedPort();
		ActivityController<MainActivity> c = AppSupport.launch(closed, closed);
		opened.add(c);
		a = c.get();
		if (files) {
			File d = AppSupport.storage;
			// Each picture has a different width (96, 80, 64), so a test can tell which file a
			// view shows from its bitmap's width alone.
			oldPic = made(AppSupport.jpeg(new File(d, "20231114-100000.jpg"), 96, 72, 0xff0000ff), T0);
			midPic = made(AppSupport.jpeg(new File(d, "20231114-110000.jpg"), 80, 60, 0xff00ff00), T0 + 60_000);
			newPic = made(AppSupport.jpeg(new File(d, "20231114-120000.jpg"), 64, 48, 0xffff0000), T0 + 120_000);
			// 300 frames marked as 6000 ms, so the video row reads 00:00:06.0 whatever the real
			// frame count would give.
			video = made(recording(new File(d, "20231114-130000.mjpeg"), 300, 6000), T0 + 180_000);
		}
		// Moves the main clock past 2.8 s, when the launch image goes and the tabs are shown; page
		// clicks before this could hit hidden views.
		AppSupport.idle(2800);
		// Real time is needed here, because mpegThread is set as part of the app's live start
		// rather than by a main-looper message alone.
		AppSupport.await("live start tried", () -> a.mpegThread != null);
	}

	/**
	 * Pausing each controller stops its camera work and ends its surface, so no thread from one
	 * test runs on into the next.
	 */
	@After
	public void close() throws Exception {
		for (ActivityController<MainActivity> c : opened) {
			AppSupport.close(c);
		}
	}

	/**
	 * The assert matters because both list order and the time labels come from lastModified; a
	 * silent failure would leave the write time in place and make the order unpredictable.
	 */
	static File made(File f, long time) {
		assertTrue(f.setLastModified(time));
		return f;
	}

	/** A recording as the app writes it: multipart JPEG frames, then the duration marker over its first bytes. */
	static File recording(File f, int frames, long millis) throws Exception {
		// One 160x120 frame is encoded once and written over and over, so Content-Length always
		// equals jpg.size().
		Bitmap bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff336699);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < frames; i++) {
				out.write(("--boundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.size() + "\r\n\r\n").getBytes());
				jpg.writeTo(out);
				out.write("\r\n".getBytes());
			}
		}
		// Must come after the stream is closed: new FileOutputStream truncates the file on open,
		// so a marker written first would be erased.
		WeFile.writeVideoTimeMillis(f.getPath(), millis);
		return f;
	}

	/** Runs the app: real time for its threads, the main looper's clock for its handlers. */
	static void until(String what, BooleanSupplier ok) throws InterruptedException {
		// 20 s in nanoseconds, measured with System.nanoTime so that shifting the looper's clock
		// does not affect it.
		long end = System.nanoTime() + 20_000_000_000L;
		while (!ok.getAsBoolean() && System.nanoTime() < end) {
			AppSupport.idle(50);
			Thread.sleep(25);
		}
		assertTrue(what, ok.getAsBoolean());
	}

	/**
	 * tabs[0] is the preview tab. The 600 ms of looper time lets the page's show messages run
	 * before the caller reads pagePreview.
	 */
	PreviewView preview() throws InterruptedException {
		a.tabs[0].selfView.performClick();
		AppSupport.idle(600);
		return a.pagePreview;
	}

	/**
	 * Waits until the list has more than pos children and the child at pos is titled title. For
	 * example, row(list, 2, oldPic name) needs three children, with oldPic's name on the third. It
	 * returns that child view for the caller to check.
	 */
	static View row(ListView list, int pos, String title) throws InterruptedException {
		until("row " + pos + " " + title, () -> list.getChildCount() > pos && title.equals(text(list.getChildAt(pos), R.id.content_title)));
		return list.getChildAt(pos);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null both when there is no drawable and when the drawable is not a BitmapDrawable,
	 * because instanceof is false for null. This lets until poll it while a thumbnail is still
	 * loading.
	 */
	static Bitmap bitmap(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/**
	 * Gives the size text the app is expected to show: length in MiB with three decimals. For
	 * example, 2,621,440 bytes gives "2.500 MB".
	 */
	static String mb(File f) {
		return new DecimalFormat("0.000").format((double) f.length() / 1048576) + " MB";
	}

	/**
	 * Calls ListView's performLongPress through reflection with the child, its position and id 0.
	 * This runs the list's item long-click handling without a timed touch.
	 */
	static void longPress(ListView list, int pos) {
		ReflectionHelpers.callInstanceMethod(list, "performLongPress", ClassParameter.from(View.class, list.getChildAt(pos)),
				ClassParameter.from(int.class, pos), ClassParameter.from(long.class, 0L));
	}

	/**
	 * Depth-first search from v for a TextView whose text equals s. It returns the first match in
	 * child order, or null if none is found. It is used to click entries in the folder chooser
	 * dialog by their text.
	 */
	static TextView find(View v, String s) {
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), s);
			if (t != null) return t;
		}
		return null;
	}

	@Test
	@Config(shadows = ShadowLiveSurfaceView.class)
	public void previewListsPicturesThenVideosNewestFirst() throws Exception {
		open(true);
		// Added after open, so only this test has a second recording. It is 60 s older than video
		// and marked 1500 ms, so it sorts second and its label ends in 00:00:01.5.
		File older = made(recording(new File(AppSupport.storage, "20231114-090000.mjpeg"), 30, 1500), T0 - 60_000);
		PreviewView p = preview();
		assertEquals(View.VISIBLE, p.getVisibility());
		// The expected time label's format. It has only digits and separators, so the locale only
		// needs to match the one the app formats with.
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		File[] pics = {newPic, midPic, oldPic};
		for (int i = 0; i < 3; i++) {
			View r = row(p.picture_listview, i, pics[i].getName());
			assertEquals(time.format(new Date(pics[i].lastModified())), text(r, R.id.content_time));
			assertEquals(mb(pics[i]), text(r, R.id.content_size));
		}
		// Row 0 is newPic. Its thumbnail comes 64 pixels wide, the same as the file's own width.
		ImageView thumb = p.picture_listview.getChildAt(0).findViewById(R.id.content_pic);
		until("thumbnail", () -> bitmap(thumb) != null);
		assertEquals(64, bitmap(thumb).getWidth());

		// The view tagged prv_2 switches the page from the picture list to the video list.
		p.findViewWithTag("prv_2").performClick();
		assertEquals(View.GONE, p.picture_listview.getVisibility());
		assertEquals(View.VISIBLE, p.video_listview.getVisibility());
		View r = row(p.video_listview, 0, video.getName());
		// The regex removes everything up to "MB" and the spaces after it, leaving only the
		// duration read from the recording's marker.
		assertEquals("00:00:01.5", text(row(p.video_listview, 1, older.getName()), R.id.content_size).replaceAll(".*MB +", ""));
		assertEquals(time.format(new Date(T0 + 180_000)), text(r, R.id.content_time));
		// A video's size label is the size in MB, three spaces, then the marked duration.
		assertEquals(mb(video) + "   00:00:06.0", text(r, R.id.content_size));
		ImageView frame = r.findViewById(R.id.content_pic);
		until("first frame as thumbnail", () -> bitmap(frame) != null);
	}

	/** Plays the video row: its start has ended (exit back to 0) and the main view draws new frames. */
	void play(PreviewView p) throws InterruptedException {
		ShadowLiveSurfaceView.LiveHolder h = (ShadowLiveSurfaceView.LiveHolder) a.mpegView.getHolder();
		int drawn = h.posted;
		p.video_listview.performItemClick(row(p.video_listview, 0, video.getName()), 0, 0);
		// Checks `posted` rather than a fixed wait, because the frames are drawn by the app's
		// thread in real time.
		until("playing", () -> h.posted > drawn + 3 && a.exit == 0 && a.mVideoCtrl == MainActivity.VideoCtrl.StartVideo);
		assertEquals(View.GONE, p.getVisibility());
		assertEquals(View.VISIBLE, a.video_ctrl_layout.getVisibility());
	}

	/** The list is back and the live start that follows has ended. */
	void backToList(String what, PreviewView p) throws InterruptedException {
		// Returning means the preview page is visible again, the mode is back to StartLive and
		// exit is 0, meaning the following live start has ended. The controls row must then be
		// invisible.
		until(what, () -> p.getVisibility() == View.VISIBLE && a.mVideoCtrl == MainActivity.VideoCtrl.StartLive && a.exit == 0);
		assertEquals(View.INVISIBLE, a.video_ctrl_layout.getVisibility());
	}

	@Test
	@Config(shadows = ShadowLiveSurfaceView.class)
	public void videoRowPlaysInMainViewWithControlsThenBackToList() throws Exception {
		open(true);
		PreviewView p = preview();
		p.findViewWithTag("prv_2").performClick();
		play(p);
		// isLive is true during file playback too, since it follows frames drawn by MjpegView.
		assertTrue(MjpegView.isLive());
		// Progress above 50 shows the seek bar follows playback; 50 is 5% if the bar runs to 1000.
		until("seek bar follows", () -> a.video_ctrl_seek.getProgress() > 50);
		assertEquals("00:00:06.0", a.video_ctrl_end.getText().toString());
		String at = a.video_ctrl_start.getText().toString();
		// Both labels have the fixed "00:00:00.0" format, so string comparison orders them the
		// same as their times.
		until("time label follows", () -> at.compareTo(a.video_ctrl_start.getText().toString()) < 0);

		// Pause swaps the button to the play image. countBytesCurrent is read after 200 ms so that
		// reading can settle, and then must stay the same for another 300 ms.
		a.video_ctrl_pause.performClick();
		assertEquals(R.drawable.record_button_play, AppSupport.drawableId(a.video_ctrl_pause));
		Thread.sleep(200);
		long paused = MjpegView.countBytesCurrent;
		Thread.sleep(300);
		assertEquals(paused, MjpegView.countBytesCurrent);
		a.video_ctrl_pause.performClick();
		assertEquals(R.drawable.record_button_pause, AppSupport.drawableId(a.video_ctrl_pause));
		until("resumed", () -> MjpegView.countBytesCurrent > paused);

		SeekBar seek = a.video_ctrl_seek;
		// setProgress does not count as a user drag, so the test calls the listener's
		// stop-tracking callback as a finished drag would.
		seek.setProgress(600);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		// Progress 600 is checked against 6/10 of the file's bytes and 3.6 s of the 6.0 s, so the
		// bar is taken to run to 1000. After the seek, playback runs on from there to the end of
		// the file.
		until("seeked", () -> MjpegView.countBytesCurrent >= video.length() * 6 / 10 && a.video_ctrl_seek.getProgress() >= 600
				&& "00:00:03.6".compareTo(a.video_ctrl_start.getText().toString()) <= 0);
		// With no further input, playback reaches the end of the file and must go back to the list
		// by itself.
		backToList("end of file: back to the list", p);

		// The same row is played again twice, to check that the stop button and the back key each
		// end playback the same way the end of the file does.
		play(p);
		a.video_ctrl_stop.performClick();
		backToList("stop: back to the list", p);

		play(p);
		// onKeyDown must return true, meaning the back key was handled as leaving playback rather
		// than passed on.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		backToList("back: back to the list", p);
	}

	/**
	 * Builds a touch event with one pointer per x, all at y 200, with pointer ids 0, 1 and so on,
	 * and the given down time. It lets tests script swipes and two-finger pinches on the gallery.
	 */
	static MotionEvent touch(long down, int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	@Config(shadows = ShadowLiveSurfaceView.class)
	public void pictureRowOpensViewerThatSwipesAndPinches() throws Exception {
		open(true);
		PreviewView p = preview();
		// Row 1 is midPic. The click must start PictureActivity, and the test then builds that
		// activity itself from the intent.
		p.picture_listview.performItemClick(row(p.picture_listview, 1, midPic.getName()), 1, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PictureActivity.class.getName(), intent.getComponent().getClassName());
		PictureActivity pa = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
		AppSupport.idle(100);
		WeGallery g = pa.findViewById(R.id.gallery);
		// The viewer holds all three pictures and opens on the one clicked, which is 80 wide.
		assertEquals(3, g.getCount());
		assertEquals(1, g.getSelectedItemPosition());
		assertEquals(80, bitmap((ImageView) g.getSelectedView()).getWidth());

		long down = SystemClock.uptimeMillis();
		// Finger down at x 300, then moved left in 40-pixel steps with 100 ms between them, down
		// to 40: a leftward drag of 260 pixels.
		g.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 300));
		for (int x = 280; x >= 40; x -= 40) {
			AppSupport.idle(100);
			g.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x));
		}
		g.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 40));
		// the gallery's scroller re-posts itself at once: run it frame by frame
		for (int i = 0; i < 200; i++) {
			SystemClock.sleep(16);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		AppSupport.idle(100);
		// The drag moves the selection one picture on, to oldPic (96 wide). The static
		// PictureActivity.iCurrIndex follows it.
		assertEquals(2, g.getSelectedItemPosition());
		assertEquals(2, PictureActivity.iCurrIndex);
		assertEquals(96, bitmap((ImageView) g.getSelectedView()).getWidth());

		down = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100));
		// A second pointer goes down: the pointer index 1 is shifted into the action's index bits.
		g.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		// The distance between the fingers grows from 100 to 200 pixels, 100 more. The expected
		// scale is 1 + 100/854, about 1.117, which puts the picture's layout at about 536 by 954,
		// scaled from 480 by 854.
		g.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 50, 250));
		float scale = 1f + 100f / 854F;
		assertEquals((int) (480 * scale), g.getSelectedView().getLayoutParams().width);
		assertEquals((int) (854 * scale), g.getSelectedView().getLayoutParams().height);

		for (int i = 0; i < 3; i++) { // pinching in again and again leaves the picture in sight
			// Each round starts the fingers 800 apart and brings them to 10 apart, pinching hard
			// inward three times in a row.
			g.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 800));
			g.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 395, 405));
		}
		// Repeated pinching in must never shrink the picture's layout to zero or below.
		assertTrue(g.getSelectedView().getLayoutParams().width > 0 && g.getSelectedView().getLayoutParams().height > 0);
	}

	/**
	 * The long press must show an alert dialog titled "Delete". It is returned so the caller can
	 * press one of its buttons.
	 */
	AlertDialog confirmDeleteOf(ListView list, int pos) {
		longPress(list, pos);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Delete", shadowOf(d).getTitle().toString());
		return d;
	}

	@Test
	@Config(shadows = ShadowLiveSurfaceView.class)
	public void longPressDeleteRemovesFileAndRow() throws Exception {
		open(true);
		PreviewView p = preview();
		row(p.picture_listview, 2, oldPic.getName());
		AlertDialog d = confirmDeleteOf(p.picture_listview, 0);
		// The asserts below show that the negative button is the one that deletes here.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppSupport.idle(600);
		assertFalse(d.isShowing());
		assertFalse(newPic.exists());
		assertTrue(midPic.exists() && oldPic.exists());
		row(p.picture_listview, 0, midPic.getName());
		assertEquals(2, p.picture_listview.getCount());
		Bitmap tab = bitmap(a.tabs[0].picView);
		// After newPic is deleted, the preview tab switches to the newest picture left, midPic,
		// which is 80 wide.
		assertTrue("the preview tab shows the next picture", tab != null && tab.getWidth() == 80);

		p.findViewWithTag("prv_2").performClick();
		row(p.video_listview, 0, video.getName());
		d = confirmDeleteOf(p.video_listview, 0);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppSupport.idle(600);
		assertFalse(video.exists());
		// Deleting the only recording leaves the video list empty, and the pictures are untouched.
		assertEquals(0, p.video_listview.getCount());
		assertTrue(midPic.exists() && oldPic.exists());

		// A second launch into a fresh folder. The delete below must act on the new activity's
		// list, not the first one's. Both controllers are closed after the test.
		open(false); // the app opened again: its own list gets the delete
		File again = made(AppSupport.jpeg(new File(AppSupport.storage, "20231115-100000.jpg"), 64, 48, 0xffff0000), T0);
		p = preview();
		row(p.picture_listview, 0, again.getName());
		confirmDeleteOf(p.picture_listview, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// idle(0) runs only messages already due, so the file must be gone with no waiting.
		AppSupport.idle(0);
		assertFalse(again.exists());
	}

	/**
	 * Clicking a settings line opens the edit box. The value is typed and confirmed with OK, and
	 * the line must be shown again afterwards.
	 */
	void edit(View s, int line, String value) {
		s.findViewById(line).performClick();
		assertTrue(s.findViewById(R.id.setting_second_edit).isShown());
		((EditText) s.findViewById(R.id.setting_second_edit)).setText(value);
		s.findViewById(R.id.button_ok).performClick();
		assertTrue(s.findViewById(line).isShown());
	}

	/** In the folder chooser SettingView opens: enters a subfolder, runs before, selects it. */
	void choose(View s, File folder, Runnable before) {
		s.findViewById(R.id.line_storage_location).performClick();
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// folder's parent is external storage, so the chooser is expected to start there.
		assertTrue(find(root, folder.getParent()) != null);
		find(root, folder.getName()).performClick();
		assertTrue(find(root, folder.getPath()) != null);
		before.run();
		find(root, "Select").performClick();
	}

	/**
	 * Covers the turn-off switch, the size limit, the full-screen mode and the storage folder.
	 * Each change is checked on the page, then again after a fresh launch reads the saved
	 * settings.
	 */
	@Test
	@Config(shadows = ShadowLiveSurfaceView.class)
	public void settingsChangeThePageAreSavedAndLoadedAgain() throws Exception {
		open(false);
		File ext = Environment.getExternalStorageDirectory();
		File photos = new File(ext, "photos"), gone = new File(ext, "gone");
		photos.mkdirs();
		gone.mkdirs();
		a.tabs[3].selfView.performClick();
		View s = a.pageSetting;
		assertEquals(View.VISIBLE, s.getVisibility());
		ImageView sw = s.findViewById(R.id.turn_off_slide_button);
		TextView limits = s.findViewById(R.id.text_size_limits), mode = s.findViewById(R.id.text_full_screen);
		TextView where = s.findViewById(R.id.text_storage_location);
		assertEquals(R.drawable.slide_button_off, AppSupport.drawableId(sw));
		// Defaults: a 500M limit with nothing stored yet, center crop, and the storage folder set
		// by launch.
		assertEquals("0.00 / 500M", limits.getText().toString());
		assertEquals("Center crop", mode.getText().toString());
		assertEquals(Const.setting_storage_location, where.getText().toString());

		sw.performClick();
		assertEquals(R.drawable.slide_button_on, AppSupport.drawableId(sw));
		// Input 0 shows as 1M, 123456789 shows as 99999999M, and empty input shows as 1M, so the
		// limit is kept between 1 and 99999999.
		edit(s, R.id.line_size_limits, "0");
		assertEquals("0.00 / 1M", limits.getText().toString());
		edit(s, R.id.line_size_limits, "123456789");
		assertEquals("0.00 / 99999999M", limits.getText().toString());
		edit(s, R.id.line_size_limits, "");
		assertEquals("0.00 / 1M", limits.getText().toString());
		s.findViewById(R.id.line_full_screen).performClick();
		s.findViewById(R.id.radio_center_inside).performClick();
		s.findViewById(R.id.button_ok).performClick();
		assertEquals("Center inside", mode.getText().toString());

		String before = where.getText().toString();
		// gone is deleted after it was entered but before Select. Choosing it must fail with the
		// toast and leave the shown path as it was.
		choose(s, gone, () -> assertTrue(gone.delete()));
		assertEquals("Set storage location failed, illegal path!", ShadowToast.getTextOfLatestToast());
		assertEquals(before, where.getText().toString());
		choose(s, photos, () -> { });
		assertEquals(photos.getPath(), where.getText().toString());

		// The first launch is closed and removed from opened so it is not paused twice. The new
		// launch must show every changed value.
		AppSupport.close(opened.remove(0));
		open(false);
		a.tabs[3].selfView.performClick();
		s = a.pageSetting;
		assertEquals(R.drawable.slide_button_on, AppSupport.drawableId(s.findViewById(R.id.turn_off_slide_button)));
		assertEquals("0.00 / 1M", text(s, R.id.text_size_limits));
		assertEquals("Center inside", text(s, R.id.text_full_screen));
		assertEquals(photos.getPath(), text(s, R.id.text_storage_location));
	}

	@Test
	@Config(shadows = ShadowLiveSurfaceView.class)
	public void aboutShowsManifestVersion() throws Exception {
		open(false);
		a.tabs[3].selfView.performClick();
		a.pageSetting.findViewById(R.id.line_about).performClick();
		AppSupport.idle(10);
		assertEquals(View.VISIBLE, a.pageAbout.getVisibility());
		assertEquals(View.GONE, a.pageSetting.getVisibility());
		// The version shown on the about page is the one from the manifest.
		assertEquals("v1.0", text(a.pageAbout, R.id.version));
	}

	/**
	 * filePath is static, so it must be set before the activity is built. The asserts check that
	 * the video view was given that path, is playing, and is attached to the activity's media
	 * controller.
	 */
	@Test
	public void videoActivityPlaysFileWithControllerAndLoops() throws Exception {
		File f = recording(File.createTempFile("clip", ".mjpeg"), 30, 1000);
		VideoActivity.filePath = f.getPath();
		VideoActivity va = Robolectric.buildActivity(VideoActivity.class).setup().get();
		WeVideoView v = va.findViewById(R.id.video);
		assertEquals(f.getPath(), shadowOf(v).getVideoURIString());
		assertTrue(v.isPlaying());
		assertSame(va.mediaController, ReflectionHelpers.getField(v, "mMediaController"));
		v.seekTo(900);
		v.pause();
		assertFalse(v.isPlaying());
		// Completing playback must start it again from position 0, which is what makes the clip
		// loop.
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		assertTrue(v.isPlaying());
		assertEquals(0, v.getCurrentPosition());
	}

	@Test
	public void dialogActivityTitledStorageLocation() {
		// contentTypeId is static and picks which title the dialog shows, so it must be set before
		// the activity is built.
		DialogActivity.contentTypeId = R.id.line_storage_location;
		DialogActivity da = Robolectric.buildActivity(DialogActivity.class).setup().get();
		TextView title = da.findViewById(R.id.dialog_title);
		assertEquals("Storage location", title.getText().toString());
	}
}
