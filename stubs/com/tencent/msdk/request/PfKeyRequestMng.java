package com.tencent.msdk.request;

import com.tencent.msdk.WeGameNotifyGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.db.LoginInfoManager;
import com.tencent.msdk.tools.Logger;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: the pf key step that carries a QQ login on; it tells the game that the last
 * login succeeded.
 */
public class PfKeyRequestMng {
	private static final PfKeyRequestMng sInstance = new PfKeyRequestMng();

	public static PfKeyRequestMng getInstance() {
		return sInstance;
	}

	public void getPfKeyReq(int reason) {
		Logger.d("getPfKeyReq " + reason);
		LoginRet ret = LoginInfoManager.getInstance().getLastLoginUserInfo();
		ret.flag = 0;
		ret.desc = "pf key ready";
		WeGameNotifyGame.getInstance().OnPlatformLoginNotify(ret);
	}
}
