/*
 * Two-tab gallery of saved pictures and videos. loadViews wires each ListView to its adapter and
 * gives both adapters the activity and one shared thread pool, and onClick switches tabs by hiding
 * one list and showing the other. Tapping a picture opens PictureActivity at that position, and
 * tapping a video hands its name to the PlayingVideoCallback. A long press stores the position,
 * and a delete confirmed in the WeBaseView dialog arrives as click id 123 and removes that index
 * from whichever list is visible.
 */
package com.bellazo.android.baseview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bellazo.android.PictureActivity;
import com.bellazo.android.R;
import com.bellazo.android.baseview.adapter.PreviewPictureAdapter;
import com.bellazo.android.baseview.adapter.PreviewVideoAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewView extends WeBaseView {

	ImageView previewTab1, previewTab2;

	public PreviewPictureAdapter picture_adapter;
	public ListView picture_listview;
	public PreviewVideoAdapter  video_adapter;
	public ListView video_listview;
	/**
	 * Last long-pressed position in either list; starts at -1 and is read by doDeleteOneItem.
	 */
	public int	iNeedDeleteIndex = -1;
	/**
	 * One fixed pool of two threads, handed to both adapters in loadViews.
	 */
	public ExecutorService mThreadPool = Executors.newFixedThreadPool(2);
	public PlayingVideoCallback mCallback ;
	
	public PreviewView(Activity context, PlayingVideoCallback callback) {
		super(context, R.layout.view_preview);
		mCallback = callback;
		loadViews();
	}

	@Override
	protected void loadViews() {

		previewTab1 = (ImageView) viewParent.findViewById(R.id.preview_tab_1);
		previewTab2 = (ImageView) viewParent.findViewById(R.id.preview_tab_2);
		previewTab1.setOnClickListener(this);
		previewTab2.setOnClickListener(this);
		
		picture_listview = (ListView) viewParent.findViewById(R.id.picture_listview);		
		picture_adapter = new PreviewPictureAdapter();
		picture_adapter.mThreadPool = mThreadPool;
		picture_adapter.mContext = mContext;
		picture_adapter.mListView = picture_listview;
		picture_listview.setAdapter(picture_adapter);
		picture_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// PictureActivity reads the static iCurrIndex, so it is set before the activity
            	// starts; the result comes back to mContext under request code 0.
            	Intent intent = new Intent(mContext, PictureActivity.class);
            	PictureActivity.iCurrIndex = position;
            	mContext.startActivityForResult(intent, 0 );
            }
		 });		
		picture_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	iNeedDeleteIndex = position;
            	// Returning false leaves the long press unconsumed, so the list can go on to its
            	// context-menu handling after the index is recorded.
            	return false;
            }
		});
		
		video_listview = (ListView) viewParent.findViewById(R.id.video_listview);		
		video_adapter = new PreviewVideoAdapter ();
		video_adapter.mThreadPool = mThreadPool;
		video_adapter.mContext = mContext;
		video_adapter.mListView = video_listview;
	
		// Builds the video list from mContext before the adapter is attached to its ListView.
		PreviewVideoAdapter.genVideoList(mContext);
		
		video_listview.setAdapter(video_adapter);
	    video_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	   String path = video_adapter.getName(position);
        	   mCallback.playingVideo(path);
           }
        });
		video_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	iNeedDeleteIndex = position;
            	return false;
            }
		});
		// Registers the video list with the activity for a context menu, whose long press leads to
		// the delete confirmation.
		mContext.registerForContextMenu(video_listview);
		
	}
	
	public void doDeleteOneItem() {
		// The adapter is chosen by which list is visible, so the index applies to the tab the user
		// is looking at.
		if (picture_listview.getVisibility() == View.VISIBLE) {			
			picture_adapter.deleteFileAtIndex(iNeedDeleteIndex);
		} else if (video_listview.getVisibility() == View.VISIBLE) {
			video_adapter.deleteFileAtIndex(iNeedDeleteIndex);
		}
	}
	
	private int iCurrTab;

	@Override
	protected void onClick(View v, int r_id) {
		// The pseudo id 123 comes with a null view from the delete dialog, so it must be checked
		// before v.getTag() is read.
		if (r_id == 123) {
			// delete the long-pressed item
			 doDeleteOneItem();
		} else if (v.getTag() != null) {
				String tag = v.getTag().toString();
				
			if (tag.startsWith("prv_")) {
				if (tag.equals("prv_1")) {
					// iCurrTab tells refreshList which adapter to notify; it starts at 0, the
					// picture tab.
					iCurrTab = 0;
					previewTab1.setImageResource(R.drawable.preview_picture_on);
					previewTab2.setImageResource(R.drawable.preview_video_off);
					video_listview.setVisibility(View.GONE);
					picture_listview.setVisibility(View.VISIBLE);
					refreshList();
				}
				else if(tag.equals("prv_2")) {
					iCurrTab = 1;
					previewTab1.setImageResource(R.drawable.preview_picture_off);
					previewTab2.setImageResource(R.drawable.preview_video_on);		
					picture_listview.setVisibility(View.GONE);
					video_listview.setVisibility(View.VISIBLE);
					refreshList();
				}
			}
		}
	}

	public void refreshList() {
		if (iCurrTab == 0) {
			picture_adapter.notifyDataSetChanged();
		} else {
			video_adapter.notifyDataSetChanged();
		}
	}
	
	public  interface PlayingVideoCallback {	
		public void playingVideo(String name);	
	}
}
