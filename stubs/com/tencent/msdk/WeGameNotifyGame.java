package com.tencent.msdk;

import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.tools.Logger;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: the game's login callback, which logs and keeps what it was told.
 */
public class WeGameNotifyGame {
	private static final WeGameNotifyGame sInstance = new WeGameNotifyGame();

	public volatile LoginRet lastLoginRet = null;

	public static WeGameNotifyGame getInstance() {
		return sInstance;
	}

	public void OnPlatformLoginNotify(LoginRet ret) {
		Logger.d("OnPlatformLoginNotify platform=" + ret.platform + " flag=" + ret.flag
				+ " open_id=" + ret.open_id + " desc=" + ret.desc);
		lastLoginRet = ret;
	}
}
