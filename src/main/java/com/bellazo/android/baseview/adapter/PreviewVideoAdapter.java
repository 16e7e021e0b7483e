/*
 * Lists the .mjpeg recordings of the storage directory, newest first, and shows each with its
 * name, time, size, duration and first-frame thumbnail. It follows the same pattern as the picture
 * list: genVideoList fills a static list that all instances share, getView needs mContext,
 * mListView and mThreadPool set, and frames decoded on the thread pool reach rows through
 * setBitmap on the UI thread by matching file paths. Both lists read the same directory and differ
 * only in the suffix they keep.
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
import com.bellazo.android.common.WeFile;
import com.bellazo.android.common.WeString;
import com.bellazo.android.common.WeView;
import com.bellazo.android.mpeg.MjpegInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class PreviewVideoAdapter extends BaseAdapter {
	public Activity mContext = null;
	public ListView mListView = null;
	public ExecutorService mThreadPool = null;
	public static List<File> mFiles = new ArrayList<File>();
	/**
	 * Unlike the picture list, deleting a recording leaves Const.last_jpg and the camera callback
	 * alone; File.delete's result is not checked.
	 */
	public void deleteFileAtIndex(int index){
		try {
			if(index >= 0 && index < mFiles.size()){
				File file = mFiles.get(index);
				file.delete();
				mFiles.remove(index);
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
	 * Rebuilds the shared list: it clears it, sorts the directory listing newest first and keeps
	 * names ending in ".mjpeg" in any case. An unlistable directory makes listFiles return null,
	 * and the sort then throws into the catch, leaving the list empty.
	 */
	public static void genVideoList(Context context) {
		try {
			mFiles.clear();
			File destDir = new File(Const.settingPathStorage());// 目标目录
			File[] files = destDir.listFiles();
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File o1, File o2) {
					return o1.lastModified() > o2.lastModified() ? -1
							: (o1.lastModified() < o2.lastModified() ? 1 : 0);
				}
			});
			if(destDir.listFiles().length > 0){
				for(int i=0; i<files.length; i++){
					if(files[i].getPath().toLowerCase().endsWith(".mjpeg")){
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
			convertView = WeView.Inflater(mContext, R.layout.preview_video_item);
			holder = new ViewHolder();
			holder.picView = (ImageView) convertView.findViewById(R.id.content_pic);
			View content_pic_layout = convertView.findViewById(R.id.content_pic_layout);
			ViewGroup.LayoutParams params = content_pic_layout.getLayoutParams();
			// The height is set on the container around the image, not on the ImageView, and is
			// then reapplied with setLayoutParams; 1080 px of screen width gives 154 px.
			params.height = (int)(Const.screen_width / 7.0);
			content_pic_layout.setLayoutParams(params);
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
			// Converts the size to MiB with three decimals, e.g. 1,048,576 bytes gives "1.000".
			String size = new DecimalFormat("0.000").format((double)file.length() / 1048576);
			// The duration is read synchronously inside getView on the UI thread. A result of 0 is
			// treated as unknown and shows no duration text.
			long millis = WeFile.readVideoTimeMillis(file.getAbsolutePath());
			String timeStr = (millis == 0) ? "" : WeString.getTimeMillisStr(millis);
			holder.sizeView.setText(size + " MB" + "   " + timeStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.titleView.setText(file.getName());
		final String filePath = file.getAbsolutePath();
		holder.filePath = filePath;
		// Extracting a frame opens and parses the file, so it runs on the pool; a null result
		// shows the transparent placeholder.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = getBitmapFromVideo(filePath);
				setBitmap(filePath, bmp);
			}
		});
		return convertView;
	}
	
	public void setBitmap(final String filePath, final Bitmap bmp){
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Matches rows by file path so that recycled rows never receive another
					// recording's frame; results for rows no longer visible are discarded.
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
	 * Opens the recording as an MJPEG stream and decodes one frame; try-with-resources closes the
	 * stream on both success and failure. Any exception is printed and yields null.
	 */
	public Bitmap getBitmapFromVideo(String filePath) {
		Bitmap bitmap = null;
		try (MjpegInputStream mjpegStream = new MjpegInputStream(new FileInputStream(filePath))) {
			bitmap = mjpegStream.readMjpegBitmap(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Cached in each row's tag; filePath ties the row to its pending frame decode.
	 */
	class ViewHolder {
		ImageView picView = null;
		TextView titleView = null;
		TextView timeView = null;
		TextView sizeView = null;
		String filePath = "";
	}
	
}
