/*
 * A Gallery that adds only the constructor used when a layout inflates it.
 */
package com.bellazo.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Kept as its own type so the picture viewer's layout can name it, while scrolling and selection
 * come from Gallery.
 */
public class WeGallery extends Gallery {

	public WeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
