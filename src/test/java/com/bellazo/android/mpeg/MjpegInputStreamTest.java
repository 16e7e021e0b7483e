/*
 * Builds a two-part multipart MJPEG stream from plain-colour bitmaps, then reads it back frame by
 * frame, once without Content-Length headers and once in chunks of at most 100 bytes.
 */
package com.bellazo.android.mpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/** Frames as recorded playback reads them (readMjpegBitmapReusingBuffers), one after another. */
@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

	/**
	 * Each part is a boundary line, a Content-Type, an optional Content-Length, a blank line, the
	 * JPEG bytes and a CRLF; the widths 64 and 80 differ so a reader that skips or repeats a frame
	 * fails.
	 */
	static byte[] frames(boolean withLength) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int w : new int[] {64, 80}) {
			Bitmap bmp = Bitmap.createBitmap(w, 48, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0xff336699);
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
			String length = withLength ? "Content-Length: " + jpg.size() + "\r\n" : "";
			out.writeBytes(("--boundary\r\nContent-Type: image/jpeg\r\n" + length + "\r\n").getBytes());
			jpg.writeTo(out);
			out.writeBytes("\r\n".getBytes());
		}
		return out.toByteArray();
	}

	static void readsBothFrames(MjpegInputStream in) throws IOException {
		for (int w : new int[] {64, 80}) {
			Bitmap bmp = in.readMjpegBitmapReusingBuffers(false);
			assertNotNull(bmp);
			// Checking the width in order proves the second frame was not merged into or mistaken
			// for the first.
			assertEquals(w, bmp.getWidth());
		}
	}

	@Test
	public void framesWithoutLengthAreFoundByTheirEndMarker() throws IOException {
		// With no length given, the reader must find where each JPEG ends from its own bytes.
		readsBothFrames(new MjpegInputStream(new ByteArrayInputStream(frames(false))));
	}

	@Test
	public void framesArrivingInSmallPiecesAreReadWhole() throws IOException {
		// Reads capped at 100 bytes and an available() of 0 mean a frame never comes in one read,
		// so the reader must keep reading until the frame is whole.
		readsBothFrames(new MjpegInputStream(new FilterInputStream(new ByteArrayInputStream(frames(true))) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}

			@Override
			public int available() {
				return 0;
			}
		}));
	}
}
