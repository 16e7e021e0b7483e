/*
 * Shows pictures in a swipeable gallery and lets two fingers pinch-zoom the selected one. The
 * static iCurrIndex carries the starting picture in and is rewritten on each selection. Touch
 * events build a scale in currentScale and apply it by resizing the selected view's layout params.
 * Selecting another picture resets all zoom state.
 */
package com.bellazo.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;

import com.bellazo.android.common.view.WeGallery;
import com.bellazo.android.common.view.WeGalleryAdapter;

public class PictureActivity extends Activity implements OnTouchListener {

	/**
	 * Read once in onCreate for the first selection and written by GalleryChangeListener, so it
	 * carries over to the next launch of this activity.
	 */
	public static int iCurrIndex = 0;

	private float beforeLength = 0.0f;
	private float afterLength = 0.0f;
	private boolean isScale = false;
	private float currentScale = 1.0f;

	private WeGallery mGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture);

		mGallery = (WeGallery) findViewById(R.id.gallery);
		mGallery.setVerticalFadingEdgeEnabled(false);
		mGallery.setHorizontalFadingEdgeEnabled(false);
		mGallery.setAdapter(new WeGalleryAdapter(this));
		mGallery.setSelection(iCurrIndex);
		mGallery.setOnTouchListener(this);
		mGallery.setOnItemSelectedListener(new GalleryChangeListener());
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Masking strips the pointer index, so second-finger down and up events match the
		// ACTION_POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_UP:
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			beforeLength = spacing(event);
			// A finger gap of 5 pixels or less is not treated as a pinch.
			if (beforeLength > 5f) {
				isScale = true;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			isScale = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if (isScale) {
				afterLength = spacing(event);
				if (afterLength < 5f) {
					return false;
				}

				float gapLength = afterLength - beforeLength;
				if (gapLength == 0)
					return false;

				if (Math.abs(gapLength) > 5f) {
					// The change in distance is divided by 854, the base picture height. Spreading
					// the fingers 100 pixels further adds about 0.117, so scale 1.0 becomes 1.117
					// and the view is laid out at 536 by 954.
					float scaleRate = gapLength / 854F;

					Animation myAnimation_Scale = new ScaleAnimation(currentScale, currentScale + scaleRate, currentScale,
							currentScale + scaleRate, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					myAnimation_Scale.setDuration(100);
					myAnimation_Scale.setFillAfter(true);
					myAnimation_Scale.setFillEnabled(true);

					// Never below a tenth, so pinching in again and again leaves the picture in sight.
					currentScale = Math.max(currentScale + scaleRate, 0.1f);

					mGallery.getSelectedView().setLayoutParams(new Gallery.LayoutParams((int) (480 * currentScale), (int) (854 * currentScale)));

					// Moving the baseline makes the next step measure only the new movement, not
					// the total since the pinch began.
					beforeLength = afterLength;

				}
				return true;
			}
			break;
		}
		return false;
	}

	private class GalleryChangeListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			currentScale = 1.0f;
			isScale = false;
			beforeLength = 0.0f;
			afterLength = 0.0f;
			iCurrIndex = position;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
}
