package com.tencent.msdk.handle;

import com.tencent.msdk.WeGameNotifyGame;
import com.tencent.msdk.api.LoginRet;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: tells the game that a login is not on the white list.
 */
public class MsdkThreadManager {
	public static final int FLAG_NOT_IN_WHITE_LIST = 2002;

	private static final MsdkThreadManager sInstance = new MsdkThreadManager();

	public static MsdkThreadManager getInstance() {
		return sInstance;
	}

	public void sendNotInWhiteList(int platId, String appid, String openid) {
		LoginRet ret = new LoginRet();
		ret.platform = platId;
		ret.open_id = openid;
		ret.flag = FLAG_NOT_IN_WHITE_LIST;
		ret.desc = "not in white list, appid " + appid;
		WeGameNotifyGame.getInstance().OnPlatformLoginNotify(ret);
	}
}
