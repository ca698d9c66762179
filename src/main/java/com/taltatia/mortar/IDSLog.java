/*
 * Logs strings at info level under the "IDSLog" tag, but only after setIsOpened(true) turns output
 * on.
 */
package com.taltatia.mortar;

import android.util.Log;

public class IDSLog {
	private static boolean isOpened = false;
	public static void setIsOpened(boolean isOpened) {
		IDSLog.isOpened = isOpened;
	}
	
	public static void writeLog(String logString) {
		if (isOpened) {
			Log.i("IDSLog", logString);
		}
	}
}
