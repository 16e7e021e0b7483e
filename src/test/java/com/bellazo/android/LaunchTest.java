/*
 * Launches the app with no camera listening and two pictures in its folder. It checks the launch
 * screen, the tabs shown after 2.8 s with the newest picture on the preview tab, and the
 * disconnect image after the camera start fails.
 */
package com.bellazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLiveSurfaceView.class)
public class LaunchTest {

	@Test
	public void launchImageThenPagesTabsAndNewestPictureThenDisconnect() throws Exception {
		int closed = AppSupport.closedPort();
		File folder = Files.createTempDirectory("bellazo").toFile();
		// The second picture is 60 s newer and 64 wide, so a 64-wide bitmap on the preview tab
		// shows the newest one was picked.
		AppSupport.jpeg(new File(folder, "20231114-100000.jpg"), 96, 72, Color.BLUE).setLastModified(1_700_000_000_000L);
		AppSupport.jpeg(new File(folder, "20231114-110000.jpg"), 64, 48, Color.RED).setLastModified(1_700_000_060_000L);
		ActivityController<MainActivity> c = AppSupport.launch(closed, closed, folder);
		MainActivity a = c.get();
		assertEquals("launch", a.statusView.getTag());
		assertEquals(View.VISIBLE, a.statusView.getVisibility());
		assertEquals(View.INVISIBLE, a.tabsView.getVisibility());
		assertEquals(64, ((BitmapDrawable) a.tabs[0].picView.getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.tab_icon_preview4, AppSupport.drawableId(a.tabs[0].iconView));
		// 2.8 s of looper time: tabs and pages are shown, and the status tag changes to
		// "disconnect" before any image is shown for it.
		AppSupport.idle(2800);
		assertEquals(View.VISIBLE, a.tabsView.getVisibility());
		assertEquals(View.VISIBLE, a.pagesView.getVisibility());
		assertEquals("disconnect", a.statusView.getTag());
		// The start runs on a worker thread, so real time is needed before isCameraRunning is set.
		// The status view must be hidden at that point.
		AppSupport.await("start tried, camera view shown first", () -> a.isCameraRunning);
		assertNotEquals(View.VISIBLE, a.statusView.getVisibility());
		// Within 2 s more of looper time, the failed start makes the status view show the
		// disconnect image.
		AppSupport.idle(2000);
		assertEquals(View.VISIBLE, a.statusView.getVisibility());
		assertEquals(R.drawable.launch_disconnect, AppSupport.drawableId(a.statusView));
		AppSupport.close(c);
	}
}
