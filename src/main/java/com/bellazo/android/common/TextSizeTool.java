/*
 * Computes a font scale from the screen size and density, and when given a root layout it
 * multiplies the text size of every TextView below it by that factor. It reads the screen metrics
 * in Const, so Const.setConstData must have run first.
 */
package com.bellazo.android.common;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TextSizeTool
{
	private static final String TAG = "TextSizeTool";
	public static float scale = 1.0f;

	public static void fixAllTextSize(Context context) {
		fixAllTextSize(context, null);
	}

	public static void fixAllTextSize(Context context, ViewGroup rootLayout) {
		scale = 1.0f;
		// Example at 1080x1920 with density 3: 3000/1320 = 2.273, times 1/3 gives 0.758. That
		// differs from 1 by more than 0.1 and is below 1, so it becomes 1 - 0.242² × 1.95 ≈ 0.885.
		double wh = Const.screen_width + Const.screen_height;
		double scale_wh = wh / 1320.0;
		if (scale_wh > 0.0){
			scale *= scale_wh;
		}
		double scale_dpi = 1.0 / Const.screen_density;
		if (scale_dpi > 0.0) {
			scale *= scale_dpi;
		}
		// Within 10% of 1, nothing is resized, but the static scale keeps the computed value
		// rather than 1.
		if (scale <= 0.0f || Math.abs(scale - 1.0) <= 0.1) return;
		if(scale < 1.0){
			// A shrink by d becomes a shrink by 1.95·d², so mild reductions are softened: d = 0.2
			// gives 0.078.
			scale = 1.0f - (1.0f - scale) * (1.0f - scale) * 1.95f;
		}
		Log.d(TAG, "devlog-> scale font : " + scale);
		if (rootLayout != null) {
			findTextViews(rootLayout);
		}
	}

	/**
	 * Recurses into every nested ViewGroup. Each TextView, including subclasses, is resized in
	 * pixels from its current size, so running this twice on one layout compounds the scale.
	 */
	private static void findTextViews(ViewGroup layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof ViewGroup)
				findTextViews((ViewGroup) v);
			else if (v instanceof TextView) {
				((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) v).getTextSize()*scale);
			}
			else if (v instanceof EditText) {
				((EditText) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((EditText) v).getTextSize()*scale);
			}
			else if (v instanceof Button) {
				((Button) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Button) v).getTextSize()*scale);
			}
		}
	}
}
