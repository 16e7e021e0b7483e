package com.bellazo.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WeBitmap {

	/**
	 * Decodes the file at the largest power-of-two sample size that still keeps it at least w x h,
	 * e.g. 1280x960 asked at 200x150 decodes at a quarter, 320x240. Returns null when the file
	 * can't be decoded.
	 */
	public static Bitmap getBitmap(String path, int w, int h) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
				sample *= 2;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			return BitmapFactory.decodeFile(path, opts);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
