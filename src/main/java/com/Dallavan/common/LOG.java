/*
 * Wraps android.util.Log: each tag is "Scheduling SDK " plus the caller's name, and messages are
 * dropped when logging is off. Every level flag copies SchedulingConfig.getSDebug() once, when
 * this class initializes. So setSDebug has to be called before LOG is first used; later changes
 * have no effect.
 */
package com.Dallavan.common;

import android.util.Log;

public class LOG {

	private final static String TAG = "Scheduling SDK ";
	public final static boolean ENABLE_LOG = SchedulingConfig.getSDebug();

	private static final boolean DEBUG = ENABLE_LOG;

	private static final boolean VERBOSE = ENABLE_LOG;

	private static final boolean TEMP = ENABLE_LOG;
	private static final boolean WARNING = ENABLE_LOG;

	private static final boolean INFO = ENABLE_LOG;

	private static final boolean ERROR = ENABLE_LOG;

	/**
	 * Frames the message between two rows of asterisks so it stands out in debug output.
	 */
	public static void obvious(String name, String msg) {
		if (DEBUG) {
			String wall = "*********************************\n";
			msg = wall + msg + "\n*********************************";
			Log.d(TAG + name, msg);
		}
	}

	public static void d(String msg) {
		d("", msg);
	}

	public static void d(String name, String msg) {
		if (DEBUG) {
			Log.d(TAG + name, msg);

		}
	}

	/**
	 * Logs only when both the global flag and the caller's enable flag are true; the
	 * non-short-circuit & evaluates both but gives the same outcome.
	 */
	private static void d(boolean enable, String name, String msg) {
		if (TEMP & enable) {
			Log.d(TAG + name, msg);
		}
	}

	public static void i(String msg) {
		i("", msg);
	}

	public static void i(String name, String msg) {
		if (INFO) {
			Log.i(TAG + name, msg);
		}
	}

	public static void e(String msg) {
		e("", msg);
	}

	public static void e(String name, String msg) {
		if (ERROR) {
			Log.e(TAG + name, msg);
		}
	}

	/**
	 * Public counterpart of the private d overload: the error is written only if logging is on and
	 * enable is true.
	 */
	public static void e(boolean enable, String name, String msg) {
		if (TEMP & enable) {
			Log.e(TAG + name, msg);
		}
	}

	public static void v(String msg) {
		v("", msg);
	}
	
	public static void v(String name, String msg) {
		if (VERBOSE) {
			Log.v(TAG + name, msg);
		}
	}

	public static void w(String name, String msg) {
		if (WARNING) {
			Log.w(TAG + name, msg);
		}
	}

	public static String getStackTraceString(Exception e) {
		return Log.getStackTraceString(e);
	}

	public static void w(String name, String msg, Exception e) {
		if (WARNING) {
			Log.w(TAG + name, msg, e);
		}
	}

}
