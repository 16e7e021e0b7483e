package com.bellazo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import com.bellazo.android.common.Const;
import com.bellazo.android.mpeg.MjpegView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Launches MainActivity as the launcher does, on a fresh storage folder and with the camera's
 * address pointed at this machine, and waits for the app's worker threads. Statics live on from
 * test to test in one JVM, so each launch starts them afresh.
 */
public class AppSupport {

	public static File storage;

	public static ActivityController<MainActivity> launch(int streamPort, int ctrlPort) throws IOException {
		return launch(streamPort, ctrlPort, Files.createTempDirectory("bellazo").toFile());
	}

	public static ActivityController<MainActivity> launch(int streamPort, int ctrlPort, File folder) {
		storage = folder;
		Const.setting_storage_location = storage.getPath() + "/";
		Const.ip = "127.0.0.1";
		Const.port_stream = streamPort;
		Const.port_ctrl_5 = ctrlPort;
		Const.last_jpg = "";
		MjpegView.isRecording = false;
		MjpegView.isPlayingVideo = false;
		MjpegView.isPlayingVideoPaused = false;
		ReflectionHelpers.setStaticField(MjpegView.class, "tmLive", 0L);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** A port of this machine on which nothing listens: the app finds no camera there. */
	public static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs the main thread's messages that fall due in the next ms milliseconds. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the worker threads run until the condition holds, running main-thread messages as they come. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + 15_000_000_000L;
		while (!condition.getAsBoolean() && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(what, condition.getAsBoolean());
	}

	/** Lets ms pass on both clocks, as on a device: worker threads run while main-thread messages fall due. */
	public static void pass(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			idle(20);
		}
	}

	/** Lets time pass on both clocks until the condition holds (at most 15 s). */
	public static void passUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (int t = 0; t < 15_000 && !condition.getAsBoolean(); t += 20) {
			pass(20);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Pauses the app (it stops the camera) and ends the surface, so no worker thread outlives the test. */
	public static void close(ActivityController<MainActivity> controller) throws InterruptedException {
		controller.pause();
		Thread.sleep(300);
		idle(200);
		((ShadowLiveSurfaceView.LiveHolder) controller.get().mpegView.getHolder()).destroy();
	}

	/** The drawable resource an ImageView shows. */
	public static int drawableId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	public static File jpeg(File file, int w, int h, int color) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Three 160x120 frames, red, green and blue, in a new temp folder. */
	public static List<File> frames() throws IOException {
		File dir = Files.createTempDirectory("frames").toFile();
		return Arrays.asList(jpeg(new File(dir, "1.jpg"), 160, 120, Color.RED),
				jpeg(new File(dir, "2.jpg"), 160, 120, Color.GREEN), jpeg(new File(dir, "3.jpg"), 160, 120, Color.BLUE));
	}
}
