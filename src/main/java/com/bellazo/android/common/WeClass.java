/*
 * Tests whether a fully qualified class name can be loaded; a ClassNotFoundException from
 * Class.forName means it is absent.
 */
package com.bellazo.android.common;

public class WeClass {

	public static boolean classExists(String fullClassName) {
		boolean clazzExists = false;
		try {
			Class.forName(fullClassName);
			clazzExists = true;
		} catch (ClassNotFoundException e) {
			clazzExists = false;
		}
		return clazzExists;
	}
	
}
