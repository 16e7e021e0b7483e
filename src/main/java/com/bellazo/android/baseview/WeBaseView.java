/*
 * Base for the app's screens: the constructor keeps the activity as mContext, inflates the given
 * layout into viewParent and fills this FrameLayout with it. loadViews is not called here, so each
 * subclass calls it from its own constructor once viewParent exists, and clicks reach subclasses
 * as onClick(view, id).
 */
package com.bellazo.android.baseview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bellazo.android.common.WeView;

public abstract class WeBaseView extends FrameLayout implements View.OnClickListener {
    
	public Activity mContext = null;
	public ViewGroup viewParent = null;
	public WeBaseView(Activity context, int r_layout) {
		super(context);
		mContext = context;
		createView(r_layout);
	}

	protected void createView (int r_layout) {
		viewParent = (ViewGroup) WeView.Inflater(mContext, r_layout);
		addView(viewParent);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		viewParent.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
       // Forwards each click with the view's id, so subclasses can switch on layout ids.
       onClick(v,v.getId());
	}

	protected abstract void loadViews();
	protected abstract void onClick(View v,int r_id);

	/**
	 * Each view builds its own dialog on its first long press; its OK listener calls onClick on
	 * that view.
	 */
	AlertDialog confirmDialog = null;
	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		// confirm the delete, then forward it as the pseudo click id 123
		if (confirmDialog == null) {
			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(mContext);
			confirmBuilder.setTitle("Delete");   
			confirmBuilder.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					       confirmDialog.dismiss();
					       WeBaseView.this.onClick(null,123);
				    }
			});
			confirmBuilder.setPositiveButton("Cancel",
					new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					       confirmDialog.dismiss();
				    }
			});
			confirmDialog = confirmBuilder.create();
		}
		confirmDialog.show();
		
	}
	
}
