/*
 * A VideoView that adds only the constructor used when a layout inflates it.
 */
package com.bellazo.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Kept as its own type so layouts and code can name it, while all playback behaviour comes from
 * VideoView.
 */
public class WeVideoView extends VideoView {

	public WeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
