package com.tencent.msdk.tools;

import android.util.Log;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: its log calls, under the tag "MSDK".
 */
public class Logger {
	public static void d(Object msg) {
		Log.d("MSDK", String.valueOf(msg));
	}

	public static void w(Object msg) {
		Log.w("MSDK", String.valueOf(msg));
	}
}
