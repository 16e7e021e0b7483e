/*
 * Times named tasks: timeBegin stores the current millisecond time as text under the name, and
 * timeEnd logs the elapsed seconds at warn above 5, info above 1, and debug otherwise. Entries
 * stay in the map after timeEnd, and a timeEnd with no matching start logs nothing.
 */
package com.bellazo.android.common;

import android.util.Log;

import java.util.TreeMap;

public class WeUseTime {

	static final String TAG = "WeTime";

	static TreeMap<String, String> map = new TreeMap<String, String>();

	public static void timeBegin(String task_name) {
		try {
			String time1 = "" + System.currentTimeMillis();
			
			if (map.containsKey(task_name)) {
				map.remove(task_name);
			}
			map.put(task_name, time1);
		} catch (Exception ex) {
			Log.e("", "WeBox-> WeUseTime " + ex.getMessage());
		}
	}

	public static void timeEnd(String task_name) {
		try {
			if (map.containsKey(task_name)) {
				String time1 = map.get(task_name);

				long t1 = Long.parseLong(time1);
				long t2 = System.currentTimeMillis();
				long t = t2 - t1;
				// Example: 2500 ms gives "2.50000" seconds, logged at info.
				double time = (double) t / 1000;

				String str = "Sepg-> " + task_name + " 运行耗时  "
						+ String.format("%.5f", time) + " 秒";

				if (time > 5) {
					Log.w(TAG, str);
				} else if (time > 1) {
					Log.i(TAG, str);
				} else {
					Log.d(TAG, str);
				}
			}
		} catch (Exception ex) {
			Log.e("", "WeBox-> WeUseTime " + ex.getMessage());
		}
	}

}
