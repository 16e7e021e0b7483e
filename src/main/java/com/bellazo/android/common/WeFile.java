/*
 * Static helpers for file work on Android: serializing objects to a path, saving bitmaps as JPEG,
 * copying bytes between files, assets and app-private storage, totalling folder sizes and keeping
 * a small timestamp record at the head of a file. Each method catches its own exceptions, so
 * callers learn of failure only from a return value (false, null or 0) or not at all.
 * writeVideoTimeMillis and readVideoTimeMillis share the text format "millis:<n>@" plus a newline.
 */
package com.bellazo.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.util.EncodingUtils;

public class WeFile {
	
	static public void deleteFile(String file_path) {
		File f = new File(file_path);
		f.delete();
	}
	
	static public Object readObject(String file_path) {
		// Boolean false, not null, marks a failed read, so callers must check the type before
		// casting; a stored Boolean.FALSE looks the same as a failure.
		Object o = false;
		try (FileInputStream fi = new FileInputStream(file_path)) {
			ObjectInputStream oi = new ObjectInputStream(fi);
			o = oi.readObject();
			oi.close();
		} catch (Exception ex) {
			Log.e("", "david-> read obj cache error " + ex.getMessage());
			ex.printStackTrace();
			o = false;
		}
		
		return o;
	}
	
	static public boolean writeObject(String file_path, Object obj) {
		boolean ret = false;
		
		// The object is serialized into memory first, so a NotSerializableException is thrown
		// before the FileOutputStream is opened, and an existing file at the path is left as it
		// was.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(obj);
			
			try (FileOutputStream fout = new FileOutputStream(file_path)) {
				out.writeTo(fout);
				
				out.flush();
				fout.flush();
				out.close();
				ret = true;
			}
		} catch (Exception ex) {
			Log.e("", "david-> write obj cache error " + ex.getMessage());
			ex.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	static public void saveBitmap(String filepath, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		try {
			FileOutputStream fOut = new FileOutputStream(filepath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception ex) {
			Log.e("", "david-> saveBitmap() " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	static public void writeFileData_(Context context, String fileName, InputStream in) {		
		try {
			// reset returns the stream to its last mark, so bytes already read by another consumer
			// are written again; a stream without mark support throws here and nothing is written.
			in.reset();
			String filePath = null;
			mkdir(Environment.getExternalStorageDirectory() + "/dtv_guide");
			mkdir(Environment.getExternalStorageDirectory() + "/dtv_guide/server");
			filePath = Environment.getExternalStorageDirectory() + "/dtv_guide/server/" + fileName + ".xml";
			File file = new File(filePath);
			file.createNewFile();
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			int len = 0;
			byte buf[] = new byte[10240];
			while ((len = in.read(buf)) != -1) {
				arrayOutputStream.write(buf, 0, len);
			}
			arrayOutputStream.close();
			byte data[] = arrayOutputStream.toByteArray();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(data);
			fileOutputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}			
	}
	
	static public void mkdir(String path) {
		File destDir = new File(path);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
	}
	
	static public void writeFileData(Context context, String fileName, byte[] data) {			
		try {
			// MODE_PRIVATE replaces any existing contents in the app's internal storage;
			// readFileData opens the file again by the same name.
			FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fout.write(data);
			fout.flush();
			fout.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	static public InputStream readFileData(Context context, String fileName) {
		FileInputStream result = null;
		try {
			// Returns null when the file does not exist, so callers must null-check; the caller
			// owns the open stream and must close it.
			result = context.openFileInput(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	static public boolean isFileExists(String filename) {
		try {
			File f = new File(filename);
			// A null name makes the File constructor throw NullPointerException, which is caught
			// and gives false.
			if (f.exists()) {
				return true;
			}
		} catch (Exception ex) {
			
		}
		
		return false;
	}
	
	static public void copyFile(String src_path, String to_path) {
		try {
			File file_to = new File(to_path);
			// The target is removed before the source is opened, so if opening the source fails
			// the old target is already gone.
			if (file_to.exists()) {
				file_to.delete();
			}
			
			try (InputStream in = new FileInputStream(src_path);
					OutputStream out = new FileOutputStream(to_path)) {

	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = in.read(buffer)) != -1){
	          out.write(buffer, 0, read);
	        }
	        out.flush();
			}
	    } catch(Exception e) {
	        String error_msg = "copyFile error: " + e;
	        Log.e("WeFile", error_msg);
	    }
	}
	
	static public void copyAssets(Context context, String asset_file_name, String to_full_path) {
		try {
			File file_to = new File(to_full_path);
			if (file_to.exists()) {
				file_to.delete();
			}
			
			InputStream in = context.getAssets().open(asset_file_name);
			OutputStream out = new FileOutputStream(to_full_path);

	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = in.read(buffer)) != -1){
	          out.write(buffer, 0, read);
	        }
	        out.flush();
	        out.close();
	        in.close();
	    } catch(Exception e) {
	        String error_msg = "copyAssets error: " + e;
	        Log.e("WeFile", error_msg);
	    }
	}
	
	/**
	 * copyFile reports no failure, so the source is deleted only when the target has its length.
	 */
	static public void copyAndDeleteFile(String src_path, String to_path) {
		copyFile(src_path, to_path);
		
		File file_src = new File(src_path);
		if (file_src.exists() && new File(to_path).length() == file_src.length()) {
			file_src.delete();
		}
	}
	
	static public void writeFile(String file_path, String data)
	{
		try
		{
			File file = new File(file_path);
			if(!file.exists()) file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data.getBytes());
			fos.close();
		}catch(IOException e)
		{
			Log.e("WeFile", "write file error");
		}
	}
	
	/**
	 * Result is in megabytes: a folder holding files totalling 3,145,728 bytes, in it or in its
	 * subfolders, gives 3.0. A path that is not a listable directory makes listFiles return null,
	 * and the caught exception gives 0.
	 */
	static public double getFolderSize(String path) {
		Log.v("", "bellazo-> getFolderSize " + path);
		// Recursive calls reuse the "getFolderSize" key, so each subfolder's timeBegin replaces
		// the start time, and the outer timeEnd measures only from the last subfolder's start.
		WeUseTime.timeBegin("getFolderSize");
		double size = 0;
		try {
			File file = new File(path);
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size = size + getFolderSize(fileList[i].getPath()) * 1024 * 1024;
				} else {
					size = size + fileList[i].length();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		WeUseTime.timeEnd("getFolderSize");
		return size / 1024 / 1024;
	}
	
	static public void writeVideoTimeMillis(String filePath, long timeMillis) {
		Log.d("", "time_millis write " + timeMillis);
		// Example: 1500 gives "millis:1500@" and a newline; the "@" ends the number, so the reader
		// can ignore any bytes after it.
		String str = "millis:" + timeMillis + "@\n";
		try {
			byte[] bytes = str.getBytes();    
			RandomAccessFile raf = new RandomAccessFile(filePath,"rw");  
			// Writing at offset 0 of an existing file does not truncate it, so a shorter record
			// leaves old bytes behind; the "@" terminator keeps readVideoTimeMillis from reading
			// them.
			raf.seek(0);      
			raf.write(bytes);      
			raf.close();  
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	static public long readVideoTimeMillis(String filePath) {
		long timeMillis = 0;
		try {
			FileInputStream fin = new FileInputStream(filePath);    
			byte [] buffer = new byte[64]; 
			fin.read(buffer);
			String str = EncodingUtils.getString(buffer, "UTF-8");  
			
			if (str.contains("millis:")) {
				// Line breaks are removed first because "." does not match them; after that "@.*"
				// drops everything past the terminator, so "X millis:1500@old" reduces to "1500".
				str = str.replaceAll("[\r\n\t]", "");
				str = str.replaceAll("@.*", "");
				str = str.replaceAll(".*millis:", "");
				
				// IntegerValue parses to int, so a stored value above 2147483647 throws and the
				// catch returns 0.
				timeMillis = WeMath.IntegerValue(str);
			}
			
			Log.d("", "time_millis read " + timeMillis);
			
			fin.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return timeMillis;
	}
}
