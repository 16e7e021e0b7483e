package com.bellazo.android.common.view;

import android.content.Context;
import android.widget.ImageView;

public class WeImageViewTouchBase extends ImageView {

	/**
	 * width and height are the bitmap's own size; it is shown whole and centred, never cropped.
	 */
	public WeImageViewTouchBase(Context context, int width, int height) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
