/*
 * Shows a dialog-styled screen whose title comes from the static contentTypeId, which must be set
 * before launch; only the storage-location id changes the title, and any other value keeps the
 * layout's default.
 */
package com.bellazo.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DialogActivity extends Activity {

	public static int contentTypeId = 0;

	TextView dialog_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		dialog_title = (TextView) findViewById(R.id.dialog_title);

		if (contentTypeId == R.id.line_storage_location) {
			dialog_title.setText(getString(R.string.setting_storage_location));
		}
	}

	@Override
	protected void onDestroy() {
		
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
		super.onDestroy();
	}

}
