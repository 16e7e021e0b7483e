/*
 * Settings screen with two panels in one container: a list of setting rows and a shared edit panel
 * that shows either a text field or radio buttons. Tapping a row records it in iCurrDialog and
 * swaps to the edit panel; OK applies the value to Const according to iCurrDialog, then loadData
 * refreshes the labels and Const.saveConfig persists them, and OK, Cancel or Back swap back to the
 * list. The storage row uses a folder chooser that feeds its result through the same OK path, and
 * About and restore are sent to the activity through mainHandler.
 */
package com.bellazo.android.baseview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.bellazo.android.MainActivity;
import com.bellazo.android.R;
import com.bellazo.android.common.Const;
import com.bellazo.android.common.WeFile;
import com.bellazo.android.common.WeMath;
import com.bellazo.android.common.WeView;

import java.io.File;

public class SettingView extends WeBaseView {

	ImageView turn_off_slide_button = null;
	ViewGroup settingContentView = null;
	ViewGroup settingViewList = null;
	ViewGroup settingViewEdit = null;

	TextView text_storage_location;
	TextView text_size_limits;
	TextView text_full_screen;
	
	/**
	 * Id of the row whose edit is open, 0 when none; button_ok uses it to decide what to apply.
	 */
	int   iCurrDialog;
	TextView setting_second_title;
	EditText setting_second_edit;
	RadioGroup setting_second_radios = null;

	Button button_ok;
	Button button_cancel;
	
	/**
	 * Parallel arrays indexed by the full-screen model: 0 center crop, 1 fit XY, 2 center inside.
	 */
	int    radioIds[] = new int[3];
	String radioStrs[] = new String[3];
	
	public SettingView(Activity context, Handler handler) {
		super(context, R.layout.view_setting);
		mainHandler = handler;
		// loadData reads the views, so loadViews has to run first.
		loadViews();
		loadData();
	}
	Handler mainHandler = null;

	@Override
	protected void loadViews() {

		settingContentView = (ViewGroup) viewParent.findViewById(R.id.setting_content);
		// Both panels are inflated once and kept in the container; the edit panel starts hidden.
		settingViewList    = (ViewGroup) WeView.Inflater(mContext, R.layout.setting_list);
		settingViewEdit    = (ViewGroup) WeView.Inflater(mContext, R.layout.setting_edit);
		settingViewEdit.setVisibility(View.GONE);
		settingContentView.addView(settingViewList);
		settingContentView.addView(settingViewEdit);

		turn_off_slide_button = (ImageView) settingViewList.findViewById(R.id.turn_off_slide_button);
		turn_off_slide_button.setOnClickListener(this);

		text_storage_location = (TextView) settingViewList.findViewById(R.id.text_storage_location);
		settingViewList.findViewById(R.id.line_storage_location).setOnClickListener(this);

		text_size_limits      = (TextView) settingViewList.findViewById(R.id.text_size_limits);
		settingViewList.findViewById(R.id.line_size_limits).setOnClickListener(this);

		text_full_screen      = (TextView) settingViewList.findViewById(R.id.text_full_screen);
		settingViewList.findViewById(R.id.line_full_screen).setOnClickListener(this);

		settingViewList.findViewById(R.id.line_about).setOnClickListener(this);
		settingViewList.findViewById(R.id.line_restore).setOnClickListener(this);

		setting_second_title  = (TextView) settingViewEdit.findViewById(R.id.setting_second_title);
		setting_second_edit   = (EditText) settingViewEdit.findViewById(R.id.setting_second_edit);
		setting_second_radios = (RadioGroup) settingViewEdit.findViewById(R.id.setting_second_radios);
		
		radioIds[0] = R.id.radio_center_crop;
		radioIds[1] = R.id.radio_fix_xy;
		radioIds[2] = R.id.radio_center_inside;

		radioStrs[0] = mContext.getString(R.string.setting_radio_center_crop);
		radioStrs[1] = mContext.getString(R.string.setting_radio_fit_xy);
		radioStrs[2] = mContext.getString(R.string.setting_radio_center_inside);
		
		button_ok = (Button) settingViewEdit.findViewById(R.id.button_ok);
		button_ok.setOnClickListener(this);
		button_cancel = (Button) settingViewEdit.findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(this);
	}

	public void loadData() {

		// Only picks the slide image from the flag; each branch leaves the flag as it was.
		if (Const.setting_turn_off_on_exit == true) {
			Const.setting_turn_off_on_exit = true;
			turn_off_slide_button.setImageResource(R.drawable.slide_button_on);
		} else {
			Const.setting_turn_off_on_exit = false;
			turn_off_slide_button.setImageResource(R.drawable.slide_button_off);
		}
		text_storage_location.setText(Const.settingPathStorage());
		
		// The folder size is recomputed on each load, so the label shows current usage, a slash,
		// the limit and "M".
		Const.setting_size_current = WeFile.getFolderSize(Const.settingPathStorage());
		String currSize = WeMath.FormatDouble(Const.setting_size_current);
        text_size_limits.setText(currSize + " / " + Const.setting_size_limits + "M");
        
		// Model values other than 1 and 2 show as center crop, matching the radio preselected in
		// doOnClick.
		if (Const.setting_fullscreen_model == 1) {
			text_full_screen.setText(radioStrs[1]);
		} else if (Const.setting_fullscreen_model == 2) {
			text_full_screen.setText(radioStrs[2]);
		} else {
			text_full_screen.setText(radioStrs[0]);
		}
	}
	
	void doOnClick(int r_id) {
		boolean needSave = false;
		if (r_id == R.id.turn_off_slide_button) {
			// The toggle saves at once without opening the edit panel.
			Const.setting_turn_off_on_exit = !Const.setting_turn_off_on_exit;
			needSave = true;
		} else if (r_id == R.id.line_storage_location) {

			iCurrDialog = r_id;

			FileChooserDialog dialog = new FileChooserDialog(mContext);
			dialog.loadFolder(Environment.getExternalStorageDirectory().getPath());
			dialog.setFolderMode(true);

			dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
				public void onFileSelected(Dialog source, File file) {
					source.hide();
					// The chosen path travels through the edit field and a synthetic OK with
					// iCurrDialog still on the storage row, so it gets the same validation.
					setting_second_edit.setText(file.getPath());
					doOnClick(R.id.button_ok);
				}
				// This overload only reports a created file in a toast and changes no setting.
				public void onFileSelected(Dialog source, File folder, String name) {
					source.hide();
					Toast toast = Toast.makeText(source.getContext(), "File created: " + folder.getName() + "/" + name,Toast.LENGTH_LONG);
					toast.show();
				}
			});
			dialog.show();
		} else if (r_id == R.id.line_size_limits) {
			iCurrDialog = r_id;
			setting_second_title.setText(mContext.getString(R.string.setting_size_limits));
			setting_second_edit.setText(Integer.toString(Const.setting_size_limits));
			setting_second_edit.setVisibility(View.VISIBLE);
			setting_second_radios.setVisibility(View.GONE);
			settingViewList.setVisibility(View.GONE);
			settingViewEdit.setVisibility(View.VISIBLE);
		} else if (r_id == R.id.line_restore) {
			iCurrDialog = r_id;
			setting_second_title.setText(mContext.getString(R.string.setting_confirm_restore_defaults));
			setting_second_edit.setVisibility(View.GONE);
			setting_second_radios.setVisibility(View.GONE);
			settingViewList.setVisibility(View.GONE);
			settingViewEdit.setVisibility(View.VISIBLE);
		} else if (r_id == R.id.line_full_screen) {
			iCurrDialog = r_id;
			setting_second_title.setText(mContext.getString(R.string.setting_full_screen_video));
			if (Const.setting_fullscreen_model == 1) {
				setting_second_radios.check(radioIds[1]);
			} else if (Const.setting_fullscreen_model == 2) {
				setting_second_radios.check(radioIds[2]);
			} else {
				setting_second_radios.check(radioIds[0]);
			}
			setting_second_edit.setVisibility(View.GONE);
			setting_second_radios.setVisibility(View.VISIBLE);
			settingViewList.setVisibility(View.GONE);
			settingViewEdit.setVisibility(View.VISIBLE);
		} else if (r_id == R.id.line_about) {
			// Navigation to the about page is left to the activity, which receives MSG_GOTO_ABOUT.
			mainHandler.sendEmptyMessage(MainActivity.MSG_GOTO_ABOUT);
		} else if (r_id == R.id.button_ok) {
			if (iCurrDialog == R.id.line_restore) {
					// The camera's restore is handed to mainHandler as MSG_HARDWARE_RESTORE; the app's own
					// settings go back to their defaults here and are saved below.
					mainHandler.sendEmptyMessage(MainActivity.MSG_HARDWARE_RESTORE);		
					Const.restoreConfig();
			} 
			else if (iCurrDialog ==  R.id.line_full_screen) {
				 // If no radio id matches, such as -1 when none is checked, the model keeps its
				 // old value.
				 final int checkedId = setting_second_radios.getCheckedRadioButtonId();
				 for (int i=0; i<radioIds.length; i++) {
					 if (radioIds[i] == checkedId) {
						 Log.i("","robin-> check i "+i);
						 Const.setting_fullscreen_model = i;
						 break;
					 }
				 }
			} else if (iCurrDialog ==  R.id. line_size_limits) {
				 // Clamped to 1..99,999,999; for example an entry of 0 becomes 1.
				 int size_limits = WeMath.IntegerValue(setting_second_edit.getText().toString());
				 if (size_limits < 1) {
					 size_limits = 1;
				 } else if (size_limits > 99999999) {
					 size_limits = 99999999;
				 }
				 Const.setting_size_limits = size_limits;
			} else if (iCurrDialog ==  R.id. line_storage_location) {
				 String path = setting_second_edit.getText().toString();
				 File file = new File(path);
				 // A missing path or a plain file is rejected with a toast and the old location
				 // kept.
				 if (!file.exists() || !file.isDirectory()) {
						Toast.makeText(mContext, "Set storage location failed, illegal path!", Toast.LENGTH_SHORT).show();
				 } else {
					 Const.setting_storage_location = path;
				 }
			}
			// Set for every OK, including a rejected path, so the labels reload and the config is
			// saved either way.
			needSave = true;
			iCurrDialog = 0;
			// Back with a null event swaps to the list when the edit panel is open; after the
			// folder chooser the list is already showing, so nothing swaps.
			onKeyDown(KeyEvent.KEYCODE_BACK,null);	
		} else if (r_id == R.id.button_cancel) {
			iCurrDialog = 0;
			onKeyDown(KeyEvent.KEYCODE_BACK,null);
		}
		if (needSave) {
			loadData();
			Const.saveConfig(mContext);
		}
	}
	
	@Override
	protected void onClick(View v, int r_id) {
       doOnClick(r_id);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is consumed only while the edit panel is showing; otherwise it returns false so the
		// caller handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && settingViewList.getVisibility() != View.VISIBLE) {
			settingViewEdit.setVisibility(View.GONE);
			settingViewList.setVisibility(View.VISIBLE);
			handled = true;
		} else {
			iCurrDialog = 0;
		}
		return handled;
    }
}
