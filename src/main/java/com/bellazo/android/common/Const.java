/*
 * Holds process-wide static state: connection ports, screen metrics, shared bitmap decode options
 * and the storage settings kept in the "setting_params" SharedPreferences. setConstData must run
 * with an Activity before the screen fields or options are read; it fills them and then calls
 * loadConfig. The file-name builders make timestamped paths inside setting_storage_location,
 * create that directory first, and record the newest name in last_jpg or record_file.
 */
package com.bellazo.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Const {
	public static boolean isAudioEnable = false;
	public static String ip = "192.168.5.1";
	public static int port_stream = 8080;
	public static int port_ctrl_5 = 5000;
	public static int port_ctrl_3 = 3000;
	/**
	 * Set by new_video_file to the newest recording path.
	 */
	public static String record_file;
	public static long record_millis = 0;
	
	public static int screen_width = 0;
	public static int screen_height = 0;
	public static double screen_density = 0.0;
	
	public static BitmapFactory.Options bmpThumbOption =  null;
	public static BitmapFactory.Options bmpColorOption =  null;
	public static String last_jpg = "";//final preview picture

	public static void setConstData(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		screen_density = dm.density;
		Const.bmpThumbOption =  new BitmapFactory.Options();
		// A sample size of 4 decodes at a quarter of the width and height, a sixteenth of the
		// pixels; RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
		bmpThumbOption.inSampleSize = 4;
		bmpThumbOption.inPreferredConfig = Bitmap.Config.RGB_565;
		Const.bmpColorOption =  new BitmapFactory.Options();
		bmpColorOption.inPreferredConfig = Bitmap.Config.RGB_565;
		bmpColorOption.inPurgeable = true;
		bmpColorOption.inInputShareable = true;
		Const.loadConfig(activity);
	}
	
	/**
	 * Compares the folder total with setting_size_limits, which stays 0 until loadConfig or
	 * restoreConfig runs, so any non-empty folder counts as over the limit before then.
	 */
	public static boolean isOutOfSize(){
		double currSize = WeFile.getFolderSize(settingPathStorage());
		return (currSize > setting_size_limits);
	}
	/**
	 * Names the file after the current second. If that name exists, it tries "-1" through "-19"
	 * suffixes; when all of them exist, the "-19" name is returned anyway.
	 */
	public static String new_jpg_file(){
		WeFile.mkdir(setting_storage_location);
		String temp_path = setting_storage_location;
		if(!setting_storage_location.endsWith("/")){
			temp_path += "/";
		}
		String path_jpg = temp_path + getTimeStr() + ".jpg";
		int i = 1;
		while(i<20 && WeFile.isFileExists(path_jpg)){
			path_jpg = temp_path + getTimeStr() + "-" + i +".jpg";
			i++;
		}
		last_jpg = path_jpg;
		Log.d("", "devlog-> create jpg " + path_jpg);
		return path_jpg;
	}
	
	/**
	 * There is no collision check here: two recordings started in the same second get the same
	 * path.
	 */
	public static String new_video_file(){
		WeFile.mkdir(setting_storage_location);
		String path_video = setting_storage_location;
		if(!setting_storage_location.endsWith("/")){
			path_video += "/";
		}
		path_video += getTimeStr() + ".mjpeg";
		Log.d("", "devlog-> create video " + path_video);
		record_file = path_video;
		return path_video;
	}
	
	/**
	 * Produces 8 date digits, a dash and 6 time digits. The fixed locale keeps the digits ASCII,
	 * and a new formatter per call avoids sharing a SimpleDateFormat across threads.
	 */
	static String getTimeStr() {
		Date nowTime = new Date(); 
		System.out.println(nowTime);
		SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA); 
		return time.format(nowTime); 
	}
	
	public static String settingPathStorage(){
		WeFile.mkdir(setting_storage_location);
		return setting_storage_location;
	}
	
	//----------------------------------------------------------------------------------------------------------------------
	private static String TAG_STORAGE_LOCATION = "setting_storage_location_";
	/**
	 * This is the default; loadConfig keeps it only when no stored location exists.
	 */
	public static String setting_storage_location = Environment.getExternalStorageDirectory() + "/bellazo/";
	private static String TAG_SIZE_LIMITS = "setting_size_limits";
	public static int setting_size_limits = 0;
	public static double setting_size_current = 0;
	private static String TAG_TURN_OFF_ON_EXIT = "turn_off_on_exit";
	public static boolean setting_turn_off_on_exit = false;
	private static String TAG_FULLSCREEN_MODEL = "fullscreen_model";
	public static int setting_fullscreen_model = 0;
	
	/**
	 * Resets the in-memory values only; saveConfig must follow for the defaults to persist.
	 */
	public static void restoreConfig(){
		setting_storage_location = Environment.getExternalStorageDirectory() + "/bellazo/";
		setting_size_limits = 500;
		setting_turn_off_on_exit = false;
		setting_fullscreen_model = 0;
	}
	public static void loadConfig(Activity activity){
		SharedPreferences sp = activity.getSharedPreferences("setting_params", Context.MODE_PRIVATE);
		setting_storage_location = sp.getString(TAG_STORAGE_LOCATION, setting_storage_location);
		setting_size_limits = sp.getInt(TAG_SIZE_LIMITS, 500);
		setting_turn_off_on_exit = sp.getBoolean(TAG_TURN_OFF_ON_EXIT, false);
		setting_fullscreen_model = sp.getInt(TAG_FULLSCREEN_MODEL, 0);
	}
	public static void saveConfig(Activity activity){
		SharedPreferences sp = activity.getSharedPreferences("setting_params", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(TAG_STORAGE_LOCATION, setting_storage_location);
		editor.putInt(TAG_SIZE_LIMITS, setting_size_limits);
		editor.putBoolean(TAG_TURN_OFF_ON_EXIT, setting_turn_off_on_exit);
		editor.putInt(TAG_FULLSCREEN_MODEL, setting_fullscreen_model);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		editor.commit();
	}
	
}
