package com.bellazo.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The test host's part: Robolectric's SurfaceView has no surface. This holder draws on a Canvas
 * over a Bitmap and, like a device whose surface is up, tells a callback at once that it exists.
 */
@Implements(SurfaceView.class)
public class ShadowLiveSurfaceView extends ShadowSurfaceView {

	private final LiveHolder holder = new LiveHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class LiveHolder extends FakeSurfaceHolder {
		private Bitmap screen;
		public volatile int posted = 0;

		@Override
		public void addCallback(Callback callback) {
			super.addCallback(callback);
			callback.surfaceCreated(this);
		}

		@Override
		public synchronized Canvas lockCanvas() {
			if (screen == null) {
				screen = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted++;
		}

		/** Ends the surface, as a device does when the view goes away: MjpegView's threads stop. */
		public void destroy() {
			for (Callback callback : getCallbacks()) {
				callback.surfaceDestroyed(this);
			}
		}
	}
}
