/*
 * Parses a whitelist reply into ret. ret stays -1 if the body is null, empty, not JSON or has no
 * integer ret.
 */
package com.tencent.msdk.request;

import com.tencent.msdk.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteListRsp {
	int ret = -1;

	public WhiteListRsp(byte[] data) {
		if (null == data || data.length == 0) {
			Logger.w("null data");
			return;
		}

		// Decodes the body with the platform default charset.
		String str = new String(data);

		try {
			JSONObject jsonobj = new JSONObject(str);
			ret = jsonobj.getInt("ret");
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.w("data json exeption");
		}
	}
}
