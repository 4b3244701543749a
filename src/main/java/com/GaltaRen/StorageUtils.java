package com.GaltaRen;

import android.os.Environment;

public class StorageUtils {

	// true when external storage is mounted for reading and writing
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
