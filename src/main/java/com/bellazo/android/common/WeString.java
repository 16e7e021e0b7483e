/*
 * String helpers: reading an asset or a stream into one string, the current epoch time as text, an
 * MD5 hex digest built through toHexString, and two time formats. Read errors are printed; the
 * stream reader keeps what it gathered so far, and getAssetsText returns "" for an asset it cannot
 * open.
 */
package com.bellazo.android.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeString {
	
	static public String getAssetsText(Context context, String file_name) {
		String ret_str = "";
		try {
	      InputStream is = context.getAssets().open(file_name);
	      ret_str = convertStreamToString(is);
	   } catch (IOException e) {
		   e.printStackTrace();
	   }
		return ret_str;
	}
	
	static public String convertStreamToString(InputStream is) {
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    try {
		        while ((line = reader.readLine()) != null) {
		            // Each line gets a trailing space in place of its break: "a\nb" becomes "a b
		            // ".
		            sb.append(line + " ");
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    } finally {
		        try {
		            is.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		    return sb.toString();
	}	
	
	static public String getNowDateTimeLongStr() {
		return "" + new Date().getTime();
	}
	
	/*
	 * md5
	 */
	static public String md5(String str) {
		try {
			byte[] bytes = str.getBytes();
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(bytes);
			return toHexString(algorithm.digest(), "");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toHexString(byte[] bytes, String separator) {
		StringBuilder hexString = new StringBuilder();
		for (byte b : bytes) {
			// 0xFF & b keeps a negative byte from sign-extending, so -1 gives "ff"; MD5's 16 bytes
			// give 32 lowercase hex characters.
			hexString.append(String.format("%02x", 0xFF & b)).append(separator);
		}
		return hexString.toString();
	}
	
	/**
	 * 把输入毫秒值转换为00:00:00.0格式
	 */
	static public String getTimeMillisStr(long millis) {
		// Example: 3723456 gives tenths 4, hours 1, minutes 2 and seconds 3, so "01:02:03.4";
		// hours are not capped at 24.
		long mSecond = (millis / 100) % 10;
		long second = millis / 1000;
		long tSecond = second % 60;
		long tMinute = (second / 60) % 60;
		long tHour = (second / 60) / 60;

		String sSecond = "" + tSecond;
		if (tSecond < 10) {
			sSecond = "0" + tSecond;
		}
		String sMinute = "" + tMinute;
		if (tMinute < 10) {
			sMinute = "0" + tMinute;
		}

		String sHour = "" + tHour;
		if (tHour < 10) {
			sHour = "0" + tHour;
		}

		return "" + sHour + ":" + sMinute + ":" + sSecond + "." + mSecond;
	}
	
	/**
	 * 把Date时间格式化为yyyy-MM-dd HH:mm:ss字符串
	 */
	static public String formatDateTime(Date date) {
		// A new SimpleDateFormat on each call avoids sharing that non-thread-safe class; the
		// default time zone applies.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return simpleDateFormat.format(date);
	}

}
