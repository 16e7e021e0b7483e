/*
 * Shows the about screen: on construction it inflates the about layout, keeps the website view and
 * fills the version label with "v" plus the app's versionName from PackageManager.
 */
package com.bellazo.android.baseview;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.bellazo.android.R;

public class AboutView extends WeBaseView {

	public AboutView(Activity context) {
		super(context, R.layout.view_about);
		loadViews();
	}

	@Override
	protected void onClick(View v, int r_id) {
	}

	TextView websiteView = null;

	@Override
	protected void loadViews() {
		websiteView = (TextView) viewParent.findViewById(R.id.website);

		String version = "";
		// If the package lookup throws, the trace is printed and the label falls back to "v" with
		// an empty version.
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			version = info.versionName;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) viewParent.findViewById(R.id.version)).setText("v"+version);
	}
}
