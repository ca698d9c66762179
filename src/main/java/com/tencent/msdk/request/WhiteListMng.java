/*
 * Checks whether the last logged-in user is on the server whitelist and drives the next login step
 * from the answer. sendQQReq and sendWXReq post a JSON query asynchronously, tagged with request
 * id 2014 for QQ or 2015 for Weixin. onSuccess and onFailure branch on that id. A ret of 0
 * continues the login: QQ asks for the pf key, and Weixin notifies login success. Any other ret,
 * and any network failure, deletes all stored login records and tells the game.
 */
package com.tencent.msdk.request;

import com.tencent.msdk.Singleton;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.WeGameNotifyGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.communicator.HttpRequestManager;
import com.tencent.msdk.communicator.IHttpRequestListener;
import com.tencent.msdk.communicator.UrlManager;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.db.LoginInfoManager;
import com.tencent.msdk.handle.MsdkThreadManager;
import com.tencent.msdk.tools.Logger;

import org.json.JSONObject;

public class WhiteListMng implements IHttpRequestListener {
	public static final Singleton<WhiteListMng> gDefault = new Singleton<WhiteListMng>() {
		@Override
		protected WhiteListMng create() {
			return new WhiteListMng();
		}
	};
	
	private final String PATH = "/whitename/query/";

    public void sendQQReq() {
        sendReq(2014);
    }

    public void sendWXReq()
    {
    	sendReq(2015);
    }
    
	/**
	 * no is the request id handed back to onSuccess and onFailure, which only act on 2014 and
	 * 2015.
	 */
	private void sendReq(int no)
	{
		LoginRet loginRet = LoginInfoManager.getInstance().getLastLoginUserInfo();

		String appid = "";
		// The appid comes from the stored platform, and QQHall uses the QQ appid. Any other
		// platform returns with no request, so neither callback runs.
		if(loginRet.platform == EPlatform.ePlatform_None.val()){
			Logger.d("platform None");
			return;
		}
		else if(loginRet.platform == EPlatform.ePlatform_QQ.val() || loginRet.platform == EPlatform.ePlatform_QQHall.val()){
			appid = WeGame.getInstance().qq_appid;
		}
		else if(loginRet.platform == EPlatform.ePlatform_Weixin.val()){
			appid = WeGame.getInstance().wx_appid;
		}
		else {
			Logger.d("error platform");
			return;
		}

		JSONObject reqJson = new WhiteListReq(appid, loginRet.open_id).getReqJson();
		String url = UrlManager.getUrl(PATH, loginRet.platform);
		
		Logger.d(url);
		Logger.d(reqJson);
		
		// The request runs asynchronously, and this object receives the result with the same id.
		HttpRequestManager.getInstance().postJsonAsync(url, reqJson, no, this);
	}

	@Override
	public void onSuccess(byte[] response, int statusCode, int id) {
		// A null body only logs and returns, so neither continuation nor failure is signalled for
		// it.
		if (null == response) {
			Logger.d("onSuccess: server return empty body,  statusCode :" + statusCode);
			return;
		}else if(id == 2014){
			// ret stays -1 when the body is empty or not parsable JSON, so such replies take the
			// not-in-whitelist branch below.
			WhiteListRsp rsp = new WhiteListRsp(response);
			//拉手q
			if(rsp.ret == 0)
				PfKeyRequestMng.getInstance().getPfKeyReq(1);
			else{
				LoginRet loginRet = LoginInfoManager.getInstance().getLastLoginUserInfo();
				
				Logger.d("openid: " + loginRet.open_id);

				// The open_id is read before deleteAllLoginRecord, since that call removes the
				// stored login.
				MsdkThreadManager.getInstance().sendNotInWhiteList(WeGame.QQPLATID, WeGame.getInstance().qq_appid,
						loginRet.open_id);
				LoginInfoManager.getInstance().deleteAllLoginRecord();
			}
		}else if(id == 2015){
			WhiteListRsp rsp = new WhiteListRsp(response);

			if(rsp.ret == 0)
				WxRequestMng.getInstance().notifyLogin(true);
			else{
				LoginRet loginRet = LoginInfoManager.getInstance().getLastLoginUserInfo();
				
				Logger.d("openid: " + loginRet.open_id);

				MsdkThreadManager.getInstance().sendNotInWhiteList(WeGame.WXPLATID, WeGame.getInstance().wx_appid,
						loginRet.open_id);
				LoginInfoManager.getInstance().deleteAllLoginRecord();
			}
		}else{
			Logger.d("msg not MSG_NO_QUERY_WHITE_LIST");
		}
	}

	@Override
	public void onFailure(String error_content, int statusCode, int id) {
		Logger.d("whitelist fail errorContent:" + error_content + " statusCode: " + statusCode);
		
		// A fresh LoginRet carries only flag -1, desc and platform to the game. It has no open_id.
		LoginRet loginRet = new LoginRet();
		loginRet.flag = -1;
		loginRet.desc = "white list req network fail";
		Logger.d("notifyLogin flag = " + loginRet.flag + " desc = " + loginRet.desc);
		if (id == 2014) {
			LoginInfoManager.getInstance().deleteAllLoginRecord();
			loginRet.platform = WeGame.QQPLATID;
			//sdk出错
			WeGameNotifyGame.getInstance().OnPlatformLoginNotify(loginRet);
		}else if(id == 2015){
			LoginInfoManager.getInstance().deleteAllLoginRecord();
			loginRet.platform = WeGame.WXPLATID;
			WeGameNotifyGame.getInstance().OnPlatformLoginNotify(loginRet);
		}else{
			// Unknown ids are logged only: login records are kept and the game is not notified.
			Logger.d("Error MsgNo(what) : " + id);
		}
	}
}
