package com.tencent.msdk.communicator;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: request URLs, made from the BASE_URL setting and a path. Runs point
 * BASE_URL at the stand-in server on this machine.
 */
public class UrlManager {
	public static String BASE_URL = "http://msdk.example";

	public static String getUrl(String path, int platform) {
		return BASE_URL + path;
	}
}
