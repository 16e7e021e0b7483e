package com.bellazo.android;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLiveSurfaceView.class)
public class LaunchTest {

	@Test
	public void launchImageThenPagesAndTabsThenDisconnect() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		ActivityController<MainActivity> c = AppSupport.launch(closed, closed);
		MainActivity a = c.get();
		assertEquals("launch", a.statusView.getTag());
		assertEquals(View.VISIBLE, a.statusView.getVisibility());
		assertEquals(View.INVISIBLE, a.tabsView.getVisibility());
		AppSupport.idle(2800);
		assertEquals(View.VISIBLE, a.tabsView.getVisibility());
		assertEquals(View.VISIBLE, a.pagesView.getVisibility());
		assertEquals("disconnect", a.statusView.getTag());
		AppSupport.await("start tried", () -> a.client == null || a.exit == 0);
		AppSupport.idle(2000);
		assertEquals(View.VISIBLE, a.statusView.getVisibility());
		AppSupport.close(c);
	}
}
