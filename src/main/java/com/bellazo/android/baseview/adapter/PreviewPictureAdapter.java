/*
 * Lists the .jpg files of the storage directory, newest first, and shows each as a row with its
 * name, modification time, size and a thumbnail. genPictureList fills a static list that every
 * instance shares, so it must run before the list is shown, and a rebuild changes what all
 * instances display. getView needs mContext, mListView and mThreadPool to be set first. Each
 * thumbnail is decoded on the thread pool, and setBitmap then applies it on the UI thread to
 * whichever visible row still holds the same file path.
 */
package com.bellazo.android.baseview.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.R;
import com.bellazo.android.common.Const;
import com.bellazo.android.common.WeBitmap;
import com.bellazo.android.common.WeString;
import com.bellazo.android.common.WeView;
import com.bellazo.android.mpeg.MjpegView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class PreviewPictureAdapter extends BaseAdapter {
	public Activity mContext = null;
	public ListView mListView = null;
	public ExecutorService mThreadPool = null;
	public static List<File> mFiles = new ArrayList<File>();
	/**
	 * Deletes the file from disk and from the shared list, then refreshes the rows; an index out
	 * of range does nothing. The result of File.delete is not checked, so the entry leaves the
	 * list even if the file stays on disk.
	 */
	public void deleteFileAtIndex(int index){
		try {
			if(index >= 0 && index < mFiles.size()){
				File file = mFiles.get(index);
				file.delete();
				mFiles.remove(index);
				// Position 0 holds the newest picture, so deleting it makes the next file the
				// latest one; Const.last_jpg and the camera callback are updated to match.
				// Deleting the only picture leaves last_jpg unchanged.
				if(index == 0 && mFiles.size() > 0){
					Const.last_jpg = mFiles.get(0).getAbsolutePath();
					if(MjpegView.mCallback != null) MjpegView.mCallback.onCameraTookPicture();
				}
				this.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return mFiles != null ? mFiles.size() : 0;
	}

	public String getName(int index){
		return (index >= 0 && mFiles != null && mFiles.size() > index) ? mFiles.get(index).getPath() : "";
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Clears and rebuilds the shared list from the storage directory, which
	 * Const.settingPathStorage creates if it is missing.
	 */
	public static void genPictureList(Context context) {
		try {
			mFiles.clear();
			File destDir = new File(Const.settingPathStorage());// 目标目录
			File[] files = destDir.listFiles();
			// Sorts by modification time, newest first. If the directory cannot be listed,
			// listFiles returns null, Arrays.sort throws, and the catch leaves mFiles empty.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File o1, File o2) {
					return o1.lastModified() > o2.lastModified() ? -1
							: (o1.lastModified() < o2.lastModified() ? 1 : 0);
				}
			});
			if(destDir.listFiles().length > 0){
				for(int i=0; i<files.length; i++){
					// The suffix test ignores case, so "A.JPG" is kept; filtering after the sort
					// keeps mFiles newest-first.
					if(files[i].getPath().toLowerCase().endsWith(".jpg")){
						mFiles.add(files[i]);
					}
				}
			}
			Log.d("", "devlog-> picture size " + files.length);
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					 Log.d("", "devlog-> picture " + files[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public View getView(final int pos, View convertView, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = WeView.Inflater(mContext, R.layout.preview_picture_item);
			holder = new ViewHolder();
			holder.picView = (ImageView) convertView.findViewById(R.id.content_pic);
			ViewGroup.LayoutParams params = holder.picView.getLayoutParams();
			// The thumbnail height is a seventh of the screen width: 1080 px gives (int)154.28 =
			// 154 px. This needs Const.setConstData to have run, or the height becomes 0.
			params.height = (int)(Const.screen_width / 7.0);
			holder.titleView = (TextView) convertView.findViewById(R.id.content_title);
			holder.timeView = (TextView) convertView.findViewById(R.id.content_time);
			holder.sizeView = (TextView) convertView.findViewById(R.id.content_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		File file = mFiles.get(pos);
		try {
			String time = WeString.formatDateTime(new Date(file.lastModified()));
			holder.timeView.setText(time);
			// Converts bytes to MiB with three decimals: 2,621,440 bytes / 1,048,576 gives
			// "2.500".
			String size = new DecimalFormat("0.000").format((double)file.length() / 1048576);
			holder.sizeView.setText(size + " MB");
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.titleView.setText(file.getName());
		final String filePath = file.getAbsolutePath();
		// Stored in the holder so that setBitmap can tell which visible row now shows this file.
		holder.filePath = filePath;
		// Decodes the 200x150 thumbnail off the UI thread; a null result clears the row's previous
		// image.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = WeBitmap.getBitmap(filePath, 200,150);
				setBitmap(filePath, bmp);
			}
		});
		return convertView;
	}
	
	/**
	 * Views may only be changed on the UI thread, so the result is posted there from the pool
	 * thread.
	 */
	public void setBitmap(final String filePath, final Bitmap bmp){
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only attached rows are scanned. A row recycled for another file has a
					// different filePath and is skipped, so a late thumbnail never lands on the
					// wrong row; if the file's row has scrolled away, the bitmap is dropped.
					for (int i=0; i<mListView.getChildCount(); i++) {
						View view = mListView.getChildAt(i);
						if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
							ViewHolder holder = (ViewHolder)(view.getTag());
							if (holder.filePath.equals(filePath)) {
								if(bmp != null) holder.picView.setImageBitmap(bmp);
								else holder.picView.setImageResource(R.drawable.transparent);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Decodes a larger 640x480 image on the calling thread, not the pool; a position out of range
	 * returns null.
	 */
	static public Bitmap getBitmap(int pos) {
		Bitmap bmp = null;
		if(pos >= 0 && pos < mFiles.size()){
			File file = mFiles.get(pos);
			bmp = WeBitmap.getBitmap(file.getPath(), 640, 480);
		}
		return bmp;
	}

	/**
	 * Kept in each row's tag so recycled rows skip findViewById; filePath links the row to its
	 * pending decode.
	 */
	class ViewHolder {
		ImageView picView = null;
		TextView titleView = null;
		TextView timeView = null;
		TextView sizeView = null;
		String filePath = "";
	}
	
}
