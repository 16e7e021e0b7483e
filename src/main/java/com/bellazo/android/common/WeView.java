/*
 * Layout helpers: inflating a layout, logging a view tree, finding a SurfaceView, setting bold
 * text, recycling an ImageView's bitmap, and rescaling a whole view tree by a fixed 480/720
 * factor. to720p walks the tree depth-first from the activity's content view, shrinking padding,
 * positive layout sizes and text sizes through to720, which uses the shared static rate. Each pass
 * multiplies again, so running it twice on one tree scales by about 0.444.
 */
package com.bellazo.android.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WeView {
	/**
	 * The float cast gives about 0.667; integer division would give 0.
	 */
	static float rate = (float) 480 / 720;
	static float rate_font = rate;
			
	public static View Inflater(Context mActivity, int r_layout) {
		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        // With a null root, the XML root's layout_ attributes produce no layout params, and the
        // view is not attached to any parent.
        return mInflater.inflate(r_layout, null);
	}
	
	static public void testViews(ViewGroup layout) {
		Log.d("", "david-> test views count " + layout.getChildCount());
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			Log.d("", "david-> test views " + layout.getClass().getSimpleName() + " " + 
					view.getClass().getSimpleName());
			if (view instanceof ViewGroup) {
				testViews((ViewGroup)view);
			}
		}
	}
	
	static int to720(int from) {
		// The cast truncates: 300 gives 200, and 100 gives 66 (66.67 with the fraction dropped).
		return (int)(from * rate);
	}
	
	static int to720(float from) {
		return (int)(from * rate);
	}
	
	static public void to720p(Activity activity) {
		ViewGroup content_layout = (ViewGroup)activity.findViewById(android.R.id.content);
		to720p(content_layout);
	}
	
	static public void to720p(View view) {
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		// Padding is rescaled on every view; a zero padding stays 0.
		view.setPadding(to720(left), to720(top), to720(right), to720(bottom));
		
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			// Only positive sizes are scaled, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass
			// through unchanged; setLayoutParams, which requests a new layout, runs only when
			// something was scaled.
			if (params.width > 0) {
				params.width = to720(params.width);
			}
			if (params.height > 0) {
				params.height = to720(params.height);
			}
			
			if (params.width > 0 || params.height > 0) {
				view.setLayoutParams(params);
			}			
		} else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			if (params.width > 0) {
				params.width = to720(params.width);
			}
			if (params.height > 0) {
				params.height = to720(params.height);
			}
			
			if (params.width > 0 || params.height > 0) {
				view.setLayoutParams(params);
			}			
		} else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			if (params.width > 0) {
				params.width = to720(params.width);
			}
			if (params.height > 0) {
				params.height = to720(params.height);
			}
			
			if (params.width > 0 || params.height > 0) {
				view.setLayoutParams(params);
			}					
		} else if (view.getLayoutParams() instanceof Gallery.LayoutParams) {
			Gallery.LayoutParams params = (Gallery.LayoutParams) view.getLayoutParams();
			if (params.width > 0) {
				params.width = to720(params.width);
			}
			if (params.height > 0) {
				params.height = to720(params.height);
			}
			
			if (params.width > 0 || params.height > 0) {
				view.setLayoutParams(params);
			}				
		} else if (view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			// x and y are scaled too, because this layout places children by absolute coordinates.
			if (params.x > 0) {
				params.x = to720(params.x);
			}
			if (params.y > 0) {
				params.y = to720(params.y);
			}
			if (params.width > 0) {
				params.width = to720(params.width);
			}
			if (params.height > 0) {
				params.height = to720(params.height);
			}
			
			if (params.width > 0 || params.height > 0  || params.x > 0  || params.y > 0) {
				view.setLayoutParams(params);
			}		
		}
		
		if (view instanceof TextView) {
			TextView tv = (TextView)view;
			// getTextSize returns pixels, so the scaled size is set back in COMPLEX_UNIT_PX.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * rate_font);
		} else if (view instanceof EditText) {
			EditText et = (EditText)view;
			et.setTextSize(TypedValue.COMPLEX_UNIT_PX, et.getTextSize() * rate_font);
		} else if (view instanceof Button) {
			Button bt = (Button)view;
			bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, bt.getTextSize() * rate_font);
		}
		
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			// Children are rescaled after their parent, depth-first.
			for (int i = 0; i < group.getChildCount(); i++) {
				View child_view = group.getChildAt(i);
				to720p(child_view);
			}
		} else {
			return;
		}
	}
	
	static public SurfaceView getSurfaceView(ViewGroup layout) {
		SurfaceView view = null;
		
		for (int i = 0; i < layout.getChildCount(); i++) {
			View temp = layout.getChildAt(i);
			// Only direct children are matched, and the first match ends the loop; a nested
			// ViewGroup is only logged through testViews, so a SurfaceView deeper than one level
			// gives null.
			if (temp instanceof SurfaceView) {
				view = (SurfaceView)temp;
				break;
			}
			if (temp instanceof ViewGroup) {
				testViews((ViewGroup)temp);
			}
		}
		
		return view;
	}
	
	static public void setTextBold(TextView textView, boolean isBold) {
		if (isBold) { 
			// The typeface style and the paint's fake-bold flag are set together and cleared
			// together, so switching back to normal leaves no bold behind.
			textView.setTypeface(null, Typeface.BOLD);
			textView.getPaint().setFakeBoldText(true);
		} else { 
			textView.setTypeface(null, Typeface.NORMAL);	
			textView.getPaint().setFakeBoldText(false);
		} 
	}
	
	static public void recycleImageViewBitmap_(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			// After recycle the bitmap must not be drawn, yet it stays on the ImageView, so the
			// caller must replace or clear the drawable before the view draws again; a null
			// drawable fails the instanceof test and is skipped.
			bitmap.recycle();
		}
	}
}
