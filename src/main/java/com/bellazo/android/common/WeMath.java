package com.bellazo.android.common;

import java.util.Random;

public class WeMath {
	
	/*
	 * 随机
	 */
	static private Random rand = new java.util.Random();
	static public int Random(int from, int stop) {
		// Both ends are inclusive: Random(1, 6) gives 1 to 6. One generator serves every call,
		// so calls in quick succession still differ.
		return rand.nextInt(stop-from+1) + from;
	}
	
	/*
	 * 布尔型
	 */
	static public boolean BooleanValue(String str) {
		boolean value = false;
		
		if (str != null) {
			str = str.trim().toLowerCase();
			if (str.equals("true") || str.equals("1")) {
				value = true;
			}
		}
		
		return value;
	}
	
	static public String BooleanStr(boolean b) {
		return b ? "true" : "false";
	}
	
	/*
	 * 整型
	 */
	static public int IntegerValue(String str) {
		int value = 0;
		if (str != null) {
			// "true" gives 1. Otherwise keeps only digits and '-': "a-5b" gives -5 and "12.7" gives
			// 127. Any other leftover that is not a valid integer makes parseInt throw.
			if (str.trim().toLowerCase().equals("true")) {
				str = "1";
			}
			str = str.replaceAll("[^\\d\\-]", "");
			if (str.equals("")) {
				str = "0";
			}
			
			value = Integer.parseInt(str);
		}
		
		return value;
	}
	
	/*
	 * 浮点型
	 */
	static public double DoubleValue(String str) {
		double value = 0;
		if (str != null) {
			// Keeps digits, '.' and '-': "1.5kg" gives 1.5.
			str = str.replaceAll("[^\\d\\.\\-]", "");
			if (str.equals("")) {
				str = "0.0";
			}
			value = Double.parseDouble(str);
		}
		
		return value;
	}
	
	/*
	 * 格式化浮点型
	 */
	static public String FormatDouble(double d) {
		return String.format("%.2f", d);
	}
}
