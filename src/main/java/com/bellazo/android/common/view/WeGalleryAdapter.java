/*
 * Feeds a Gallery with one zoomable image view per entry of the shared
 * PreviewPictureAdapter.mFiles list, decoding each file's bitmap only when the gallery asks for
 * that position. The count and each view both read that shared list, so it must not change while
 * the gallery is showing it.
 */
package com.bellazo.android.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.bellazo.android.baseview.adapter.PreviewPictureAdapter;
import com.bellazo.android.common.WeBitmap;

public class WeGalleryAdapter extends BaseAdapter 
{
	private Context context;
	
    public WeGalleryAdapter(Context context)
    {
    	this.context= context;
    }
    public int getCount()
    {
        return PreviewPictureAdapter.mFiles.size();
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new bitmap and view are built on every call, and convertView is never reused.
		Bitmap bmp= WeBitmap.getBitmap(PreviewPictureAdapter.mFiles.get(position).getPath(),640,480);
		// The view is sized from the decoded bitmap, so this relies on getBitmap returning one.
		WeImageViewTouchBase imageView= new WeImageViewTouchBase(this.context,bmp.getWidth(),bmp.getHeight());
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));
		imageView.setImageBitmap(bmp);
			return imageView;
	}
}
