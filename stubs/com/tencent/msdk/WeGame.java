package com.tencent.msdk;

import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.tools.Logger;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: the app ids that the game configures, the platform ids, and the feedback
 * call, which only logs what it is handed.
 */
public class WeGame {
	public static final int QQPLATID = EPlatform.ePlatform_QQ.val();
	public static final int WXPLATID = EPlatform.ePlatform_Weixin.val();

	private static final WeGame sInstance = new WeGame();

	public String qq_appid = "";
	public String wx_appid = "";

	public static WeGame getInstance() {
		return sInstance;
	}

	public void Feedback(String platform, String text) {
		Logger.d("Feedback platform=" + platform + " text=" + text);
	}
}
