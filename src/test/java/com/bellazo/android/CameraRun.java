package com.bellazo.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stub.CameraStub;

/**
 * The start command: runs the camera stand-in and MainActivity, in Robolectric, pointed at it, for
 * -Dcamera.seconds (20 by default), with the app's log on standard output.
 * Not a test by name, so a plain mvn test skips it: mvn -B -q test -Dtest=CameraRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLiveSurfaceView.class)
public class CameraRun {

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("camera.seconds", 20);
		ShadowLog.stream = System.out;
		CameraStub camera = new CameraStub(0, 0, 15, AppSupport.frames());
		camera.start();
		System.out.println("camera: stream port " + camera.streamPort() + ", control port " + camera.ctrlPort());
		ActivityController<MainActivity> controller = AppSupport.launch(camera.streamPort(), camera.ctrlPort());
		try {
			AppSupport.pass(seconds * 1000);
		} finally {
			AppSupport.close(controller);
			camera.stop();
			ShadowLog.stream = null;
			System.out.println("camera: stopped after " + seconds + " s; files in " + AppSupport.storage);
		}
	}
}
