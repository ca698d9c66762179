package com.tencent.msdk.api;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: what a login reports.
 */
public class LoginRet {
	public int platform = 0;
	public String open_id = "";
	public int flag = 0;
	public String desc = "";
}
