/*
 * Builds the whitelist query body from the constructor's appid and openid. uin and commonid are
 * always sent as empty strings.
 */
package com.tencent.msdk.request;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteListReq {
	private String appId = "";
	private String openId = "";
	
	public WhiteListReq(String app_id, String open_id)
	{
		appId = app_id;
		openId = open_id;
	}
	
	public JSONObject getReqJson() {
		JSONObject reqJson = new JSONObject();
		try {
			reqJson.put("appid",appId);
			reqJson.put("uin","");
			reqJson.put("commonid","");
			reqJson.put("openid",openId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reqJson;
	}
}
