package com.tencent.msdk.request;

import com.tencent.msdk.WeGameNotifyGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.db.LoginInfoManager;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: tells the game how the last WeChat login ended.
 */
public class WxRequestMng {
	private static final WxRequestMng sInstance = new WxRequestMng();

	public static WxRequestMng getInstance() {
		return sInstance;
	}

	public void notifyLogin(boolean success) {
		LoginRet ret = LoginInfoManager.getInstance().getLastLoginUserInfo();
		ret.flag = success ? 0 : -1;
		ret.desc = success ? "login success" : "login fail";
		WeGameNotifyGame.getInstance().OnPlatformLoginNotify(ret);
	}
}
