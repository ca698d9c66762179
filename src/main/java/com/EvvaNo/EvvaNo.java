/*
 * Entry point of the SDK: it keeps the app type, id, key and context in static fields, sends a
 * signed request for the IP list, and picks an IP and port from the locally stored list. init sets
 * the test and debug flags, then refreshes, either through the synchronous path on first init or
 * the asynchronous one afterwards. refreshIpList stores the credentials that getBestIp later sends
 * with each speed report, and that ipListUtil checks before it triggers a refresh of its own.
 * Asynchronous requests go from httpAsynSend through requestActionAsync, and an InternalHandler
 * turns connection messages into onSuccess or onFailure calls on the caller's ScheSdkHandler.
 */
package com.EvvaNo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.Utils.Pair;
import com.Dallavan.common.Domain;
import com.Dallavan.common.FileService;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.Dallavan.communication.ScheAPNUtil;
import com.Dallavan.communication.ScheAsyncHttpConnection;
import com.Dallavan.refreshIpHandler;
import com.Dallavan.reportSpeedThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public class EvvaNo {
	/**
	 * Created lazily by getInstance and dropped by reset; the static fields below are not touched
	 * by reset.
	 */
	private static EvvaNo evvaNoInstance = null;
	/**
	 * Set by init; refreshIpList reads it through getContext when it must build a default
	 * refreshIpHandler, so init has to run before a refresh without a handler.
	 */
	public static Context mContext;
	/**
	 * sAppId, sAppType and sAppKey stay null until the first refreshIpList call, and each later
	 * call overwrites them.
	 */
	private static String sAppId;
	private static String sAppKey;
	private static String sAppType;
	/**
	 * Written only by refreshIpList, always as either the disordered or the sorted type name; null
	 * before the first refresh.
	 */
	public static String strJsonType;
	/**
	 * Sent to the backend as the "version" parameter of every refresh.
	 */
	private static final String sVersion = "andriod1.05";
	
	public static EvvaNo getInstance()
    {
        if (evvaNoInstance == null)
        {
        	evvaNoInstance = new EvvaNo();
        }
        return evvaNoInstance;
    }
	
	public static boolean isFirstInit(Context context) {
		return FileService.isFirstInit(context);
	}
	
	/**
	 * 系统两次执行测试或者应用程序需要强制刷新数据时，需要调用本函数
	 */
	public static void reset()
	{
		// The next getInstance call builds a new instance, while the context and credentials kept
		// in static fields remain.
		evvaNoInstance = null;
	}
	
	/**
	 * The test flag is stored before the refresh, because refreshIpList and the request endpoint
	 * read it back from SchedulingConfig.
	 */
	public static void init(Context context, boolean isTestStatus, String appType,String appId, String appKey) {
		mContext = context;
		
		/**
		 * 设置sdk的状态
		 */
		SchedulingConfig.setIsTestStatus(isTestStatus);
		SchedulingConfig.setSDebug(isTestStatus);
		
		if(FileService.isFirstInit(context)) {
			LOG.i("", " Scheduling first init ");
			// On first init the IP file is copied from assets before the refresh, and the refresh
			// goes through the synchronous path (isSync true) with the sorted type.
			FileService.copyAssetToFile(SchedulingConfig.getIpFileName());
			EvvaNo.getInstance().refreshIpList(appType, appId, appKey, SchedulingConfig.getJsonTypeSort(), 
					new refreshIpHandler(mContext, SchedulingConfig.getJsonTypeSort(), isTestStatus), true);
			LOG.i("", "endof  Scheduling first init ");
		}else {
			// Later inits use the asynchronous path with the sorted type and a default handler.
			EvvaNo.getInstance().refreshIpList(appType, appId, appKey);
		}
	}
	
	public static Context getContext() {
		return mContext;
	}
	
	public static String getSDKVersion() {
		return sVersion;
	}
	
	public static String getAppType() {
		return sAppType;
	}
	
	public static String getAppKey() {
		return sAppKey;
	}
	
	public static String getAppId() {
		return sAppId;
	}
	
	/**
	 * These public overloads default the JSON type to sorted and the handler to null, and all
	 * reach the private method with isSync false.
	 */
	public int refreshIpList(String appType, String appId, String appKey) {
		return refreshIpList(appType, appId, appKey, SchedulingConfig.getJsonTypeSort(), null);
	}

	
	public int refreshIpList(String appType, String appId, String appKey, ScheSdkHandler sdkHandler) {
		
		return refreshIpList(appType, appId, appKey, SchedulingConfig.getJsonTypeSort(), sdkHandler);
	}
	
	public int refreshIpList(String appType, String appId, String appKey, String strJsonTypeParam, ScheSdkHandler sdkHandler) {
		return refreshIpList(appType, appId, appKey, strJsonTypeParam, sdkHandler, false);
	}
	
	/**
	 * Returns 0 as soon as the request has been handed off, not when it succeeds; the response
	 * reaches sdkHandler later. It returns -1 only if an exception is thrown while the request is
	 * built or sent.
	 */
	private int refreshIpList(String appType, String appId, String appKey, String strJsonTypeParam, ScheSdkHandler sdkHandler, boolean isSync) {
		try {
			if(sdkHandler == null) {
				sdkHandler = new refreshIpHandler(getContext(), strJsonTypeParam, SchedulingConfig.getIsTestStatus());
			}
			// The credentials are stored before sending, so they stay set even when the request
			// fails.
			sAppType = appType;
			sAppId = appId;//传给后台所用
			sAppKey = appKey;
			// Only the disordered type's name selects it; every other value falls back to the
			// sorted type.
			if(SchedulingConfig.getJsonTypeDisort().equals(strJsonTypeParam)) {
				strJsonType = SchedulingConfig.getJsonTypeDisort();
			}else {
				strJsonType = SchedulingConfig.getJsonTypeSort();
			}
			
			int apn = ScheAPNUtil.getJceApnType();
			
			String nonce = CommonUtil.generateNonce();//获得随机数
	        HashMap<String, String> paramMapPost = new HashMap<String, String>();
	        paramMapPost.put("apptype", appType);//传给后台
	        paramMapPost.put("appid", appId);//传给后台
	        paramMapPost.put("appkey", appKey);
	        paramMapPost.put("apn", String.valueOf(apn));//传给后台，当前的接入点
	        paramMapPost.put("version", EvvaNo.getSDKVersion());//传给后台，当前的sdk版本
	        paramMapPost.put("tsc", nonce);
	        
	        // This list fixes which keys enter the signature and in what order; "sig" is added to
	        // the map only after it is computed, so it is never signed itself.
	        List<String> paramList = new ArrayList<String>();
			paramList.add("apptype");
			paramList.add("appid");
			paramList.add("appkey");
			paramList.add("apn");
			paramList.add("version");
			paramList.add("tsc");
	        String sig = CommonUtil.generateSigFromParamsByListMap(paramMapPost, paramList, null, "appkey", true);

			paramMapPost.put("sig", sig);  //根据其他各个参数计算出来的
			// Both paths send a JSON body: httpSynSend always builds JSON, and the asynchronous
			// call passes bJsonPara true.
			if(isSync) {
				httpSynSend(Domain.getIPPortInterUrl(), paramMapPost, SchedulingConfig.getIsTestStatus(), sdkHandler);
			}else {
				getInstance().httpAsynSend(Domain.getIPPortInterUrl(), "post", paramMapPost, 
						true, sdkHandler, SchedulingConfig.getIsTestStatus());
			}
			return 0;
		}catch(Exception ex) {
			LOG.e("", ex.getMessage());
			return -1;
		}
	}
	
	public int getBestIp(Pair<String, String> retIpPort) {
		// An empty uid is sent with the speed report.
		return getBestIp(retIpPort, "");
	}
	
	public int getBestIp(Pair<String, String> retIpPort, String uid) {
		Log.i("dev_user", "uid = " + uid);
		// With a null ipList and a size of -1, the current APN is kept, because the size check in
		// the full method cannot match.
		return getBestIp(retIpPort, null, -1, uid);
	}
	
	public int getBestIp(Pair<String, String> retIpPort, List<String> ipList, String uid) {
		return getBestIp(retIpPort, ipList, -1, uid);
	}
	
	/**
	 * Only maxIpListSize 0 is accepted without a list, and it makes the full method use the
	 * default APN; any other value returns -1 without a lookup.
	 */
	public int getBestIp(Pair<String, String> retIpPort, int maxIpListSize) {
		int ret;
		if(maxIpListSize == 0) {
			ret = getBestIp(retIpPort, null, maxIpListSize, "");
		}else {
			LOG.e("", "不能只传maxIpListSize而不传ipList ");
			ret = -1;
		}
		return ret;
	}
	
	public int getBestIp(Pair<String, String> retIpPort, int maxIpListSize, String uid) {
		int ret;
		if(maxIpListSize == 0) {
			ret = getBestIp(retIpPort, null, maxIpListSize, uid);
		}else {
			LOG.e("", "不能只传maxIpListSize而不传ipList ");
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Tries up to three lookups and stops at the first success: the chosen APN with the caller's
	 * list, then the default APN with that list, then the default APN with a null list; when the
	 * chosen APN is already the default, the second lookup is skipped. Each success starts a
	 * reportSpeedThread with the picked IP and port and returns 0 without waiting for it. Example:
	 * the current APN is 3 and the given IP appears only under the default APN, so the first
	 * lookup fails and the second succeeds.
	 */
	public int getBestIp(Pair<String, String> retIpPort, List<String> ipList, int maxIpListSize, String uid) {
		int apn = ScheAPNUtil.getJceApnType();
		LOG.i("", "当前接入点为： " + apn);
		
		// A list of three IPs with maxIpListSize 3 forces the default APN; the same list with size
		// 2 keeps the current APN.
		if((maxIpListSize == 0) || (ipList != null && ipList.size() == maxIpListSize)) {
			apn = ScheAPNUtil.JCE_APNTYPE_DEFAULT;
		}
		// A null uid becomes an empty string in the report.
		String tempUid = "";
		if(uid != null) {
			tempUid = uid;
		}
		
		//1:优先获取相同APN的IP
		int bRet = ipListUtil.getInstance().getIpPortBySortType(retIpPort, ipList, apn, SchedulingConfig.getIsTestStatus());
		if(bRet == 0) {
			new reportSpeedThread(sAppType, sAppId, sAppKey, tempUid,
											retIpPort.first,
											retIpPort.second).start();
			LOG.i("", "上报完成");
			return 0;
		}else {
			// When apn is already 1 the lookup is repeated with a null ipList; -1 when that finds
			// nothing either.
			if(apn == ScheAPNUtil.JCE_APNTYPE_DEFAULT) {
				if(ipListUtil.getInstance().getIpPortBySortType(retIpPort, null, apn, SchedulingConfig.getIsTestStatus()) != 0) {
					return -1;
				}
				new reportSpeedThread(sAppType, 
						   sAppId, 
						   sAppKey, 
						   tempUid,
						   retIpPort.first,
						   retIpPort.second).start();
				LOG.i("", "上报完成");
				return 0;
			}
			//2:相同APN的IP都被拒绝，查找白名单ip
			else {
				LOG.i("", "查找白名单ip");
				// Same caller list, now checked against the default APN.
				bRet = ipListUtil.getInstance().getIpPortBySortType(retIpPort, 
													ipList, 
													ScheAPNUtil.JCE_APNTYPE_DEFAULT, 
													SchedulingConfig.getIsTestStatus());
				if(bRet == 0) {
					new reportSpeedThread(sAppType, 
											   sAppId, 
											   sAppKey, 
											   tempUid,
											   retIpPort.first,
											   retIpPort.second).start();
					LOG.i("", "上报完成");
					return 0;
				}
				//3:全部ip都被拒绝，返回白名单的第一个
				else {
					LOG.i("", "全部ip都被拒绝， 返回白名单的第一个");
					// Last attempt: the default APN with a null list.
					bRet = ipListUtil.getInstance().getIpPortBySortType(retIpPort, null, ScheAPNUtil.JCE_APNTYPE_DEFAULT, SchedulingConfig.getIsTestStatus());
					if(bRet == 0) {
						new reportSpeedThread(sAppType, 
								   sAppId, 
								   sAppKey, 
								   tempUid,
								   retIpPort.first,
								   retIpPort.second).start();
						LOG.i("", "上报完成");
						return 0;
					}else {
						return -1;
					}
				}
			}
		}
	}
	
	/**
	 * A null type makes getIpListByType try the sorted list first and fall back to the disordered
	 * one.
	 */
	public int getIpList(StringBuffer ipList) {
		return getIpList(ipList, null);
	}
	
	//返回后台所有的IP列表的N个文件，并合成一个，注意在解析的时候做好区分。
	public int getIpList(StringBuffer ipList, String strJsonTypeParam) {
		// Appends to the caller's buffer; returns 0 on success, -1 when nothing is found, -2 for
		// an unknown type.
		return ipListUtil.getInstance().getIpListByType(ipList, strJsonTypeParam, SchedulingConfig.getIsTestStatus());
	}
	
	/**
	 * IPs for the current APN come first, followed by those for the default APN.
	 */
	public List<String> getIpList() {
		List<String> lstIP = new ArrayList<String>();
    	int apn = ScheAPNUtil.getJceApnType();
    	lstIP.addAll(ipListUtil.getInstance().getIpListByAPN(apn, SchedulingConfig.getIsTestStatus(), lstIP));
    	lstIP.addAll(ipListUtil.getInstance().getIpListByAPN(ScheAPNUtil.JCE_APNTYPE_DEFAULT, SchedulingConfig.getIsTestStatus(), lstIP));
    	return lstIP;
	}

	public void checkProxySetting(HttpClient httpclient) {
		// The client is changed only when ScheAPNUtil reports a proxy; otherwise its parameters
		// are left as they are.
		if (ScheAPNUtil.hasProxy()) {
			LOG.d("", "need getApnPortInt = " + ScheAPNUtil.getApnPortInt());
			HttpHost httpProxy = new HttpHost(ScheAPNUtil.getApnProxy(), ScheAPNUtil.getApnPortInt());
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpProxy);
		}
	}
	
	/**
	 * Short form: form-encoded body, no file parameters.
	 */
	protected boolean requestActionAsync(String relUrl, final String reqMethod, final Map<String, String> params,
			final Handler responseHandler, final boolean isTestStatus) {
		return requestActionAsync(relUrl, reqMethod, params, false, responseHandler, null, isTestStatus);
	}
	/**
	 * 各获取数据的功能函数调用的包装函数（异步访问）
	 * @param relUrl
	 * @param reqMethod -- "get/post"
	 * @param params
	 * @param bJsonPara -- 是否是Json方式的post参数
	 * @param responseHandler
	 * @param fileParam -- 文件参数（异步实现）
	 * @param isTestStatus
	 * @return
	 */
	protected boolean requestActionAsync(String relUrl, final String reqMethod, final Map<String, String> params, 
				boolean bJsonPara, final Handler responseHandler, HashMap<String, File> fileParam, boolean isTestStatus) {
		// The method is compared case-insensitively; a method other than get or post sends nothing
		// but still returns true and clears params.
		if (reqMethod.toLowerCase().equals("get")) {
			// "?" and the query string are added only when params has entries.
			if (params != null && !params.isEmpty()) {
				String queryString = CommonUtil.generateQueryString(params);
				ScheAsyncHttpConnection ahcon = new ScheAsyncHttpConnection(responseHandler);
				
				ahcon.get(Domain.getApiEndpoint(isTestStatus) + relUrl + "?" + queryString);
			} else {
				ScheAsyncHttpConnection ahcon = new ScheAsyncHttpConnection(responseHandler);
				ahcon.get(Domain.getApiEndpoint(isTestStatus) + relUrl);
			}
		} else if (reqMethod.toLowerCase().equals("post")) {
			// The body string is built here, before params is cleared below.
			String postBody = bJsonPara ?  CommonUtil.generateQueryJson(params) : CommonUtil.generateQueryString(params);
			ScheAsyncHttpConnection ahcon = new ScheAsyncHttpConnection(responseHandler, bJsonPara);
			ahcon.post(Domain.getApiEndpoint(isTestStatus) + relUrl, postBody, fileParam);
		}
		
		// The caller's map is emptied once the request has been issued, so it cannot be reused for
		// another request.
		if (params != null) {
			params.clear();
		}
		
		return true;
	}
	
	/**
	 * 获取各个数据的包装函数(异步)
	 * @param strRequestUrl
	 * @param strMethod
	 * @param parames
	 * @param sdkHandler
	 * @param isTestStatus
	 * @return
	 */
	public boolean httpAsynSend(String strRequestUrl, String strMethod, HashMap<String, String> parames, ScheSdkHandler sdkHandler, boolean isTestStatus) {
		return httpAsynSend(strRequestUrl, strMethod, parames, false, sdkHandler, isTestStatus);
	}
	/**
	 * 请求远端接口包装函数(异步)
	 * @param strRequestUrl -- 请求地址的相对路径
	 * @param strMethod -- "get或者post"
	 * @param parames -- Map类型（参数以键值方式组装）
	 * @param bJsonPara -- make it true when use post json
	 * @param sdkHandler -- 返回结果的处理者
	 * @param isTestStatus
	 */
	public boolean httpAsynSend(String strRequestUrl, 
						String strMethod, 
						HashMap<String, String> parames,
						boolean bJsonPara,
						ScheSdkHandler sdkHandler, boolean isTestStatus) {
		return httpAsynSend(strRequestUrl, strMethod, parames, bJsonPara, sdkHandler, null, isTestStatus);
	}
	public boolean httpAsynSend(String strRequestUrl, 
			String strMethod, 
			HashMap<String, String> parames,
			boolean bJsonPara,
			ScheSdkHandler sdkHandler,
			HashMap<String, File> fileParam, boolean isTestStatus) {
		// The parent handler is null; the handler only forwards to the ScheSdkHandler set below.
		InternalHandler handler = new InternalHandler(null) {
			@Override
			public void handleMessage(Message msg) {
        		LOG.d("", "message.what:" + msg.what);
		    	
		        switch (msg.what) {
		        case ScheAsyncHttpConnection.DID_ERROR:
		        	// A connection error reports -1 for both the HTTP status and the error code.
		        	getSdkHandler().onFailure(new ScheSdkCallException(-1, -1, "请求异常"));
		            break;      
		        case ScheAsyncHttpConnection.DID_SUCCEED:
		        	String[] rspStr = (String[]) msg.obj;
		        	// msg.obj for DID_SUCCEED and DID_OAUTH_ERROR is a String array of status code and
		        	// response body; only 200 and 201 count as success.
		        	int statusCode = Integer.parseInt(rspStr[0]);
		        	// Example: status "403" with body "denied&7" is passed to parseErrRsp and
		        	// gives code 7 with message "denied".
		        	if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
		        		getSdkHandler().onFailure(parseErrRsp(statusCode, rspStr[1]));
		        	} else {
		        		getSdkHandler().onSuccess(rspStr[1], statusCode);
		        	}
		            break;
		        case ScheAsyncHttpConnection.DID_OAUTH_ERROR:
		        	// The status is parsed before the length check, so a missing array or a
		        	// non-numeric status falls into the catch block and is reported as 401.
		        	try {
		        		String[] rspStrFail = (String[]) msg.obj;
		        		int errorCode = Integer.parseInt(rspStrFail[0]);
						
			        	if(rspStrFail != null && rspStrFail.length >= 2) {
			        		getSdkHandler().onFailure(parseErrRsp(errorCode, rspStrFail[1]));
			        	} else {
			        		// An array shorter than 2 has no body, so a fixed 401 failure is
			        		// reported.
			        		getSdkHandler().onFailure(new ScheSdkCallException(
			        				HttpStatus.SC_UNAUTHORIZED, -1, "请求异常"));
			        	}
		        	} catch (Exception ex) {
		        		LOG.e("", "on httpAsynSend exception happened, msg:"+ex.getMessage());
		        		getSdkHandler().onFailure(new ScheSdkCallException(HttpStatus.SC_UNAUTHORIZED, 
		        				-1, "请求异常"));
		        	}
		            break;
		        default:
		            break;
		        }
			}
		};
		// Must be set before the request starts, because handleMessage reads it when the response
		// arrives.
		handler.setSdkHandler(sdkHandler);
		return requestActionAsync(strRequestUrl, strMethod, parames, bJsonPara, handler, fileParam, isTestStatus);
	}
	
	/**
	 * Always posts a JSON body and returns whatever httpSynSendPost returns; results reach
	 * sdkHandler through that call.
	 */
	public boolean httpSynSend(String strRequestUrl, HashMap<String, String> parames,
			boolean isTestStatus,
			ScheSdkHandler sdkHandler) {
		String postBody = CommonUtil.generateQueryJson(parames);
		return ScheAsyncHttpConnection.httpSynSendPost(Domain.getApiEndpoint(isTestStatus) + strRequestUrl, 
													postBody, sdkHandler);
	}
	
	/**
	 * The error body is split on "&": "msg&12" gives message "msg" and code 12, "msg" alone gives
	 * code -1; a non-numeric second part gives code -1 with the whole body as message.
	 */
	protected ScheSdkCallException parseErrRsp(int nErrCode, String sErrMsg) {
		ScheSdkCallException dce = null;
		
		// A null or empty body gives code -1 and an empty message.
		if (sErrMsg == null || sErrMsg.length() == 0) {
			dce = new ScheSdkCallException(nErrCode, -1, "");
		} else {
			String[] strErrInfor = sErrMsg.split("&");
			if(strErrInfor.length > 1) {
				try {
					dce = new ScheSdkCallException(nErrCode, 
							Integer.parseInt(strErrInfor[1]), strErrInfor[0]);
				} catch (NumberFormatException e) {
					dce = new ScheSdkCallException(nErrCode, -1, sErrMsg);
				}
			}
			else if(strErrInfor.length == 1) {
				dce = new ScheSdkCallException(nErrCode, -1, strErrInfor[0]);
			}
			else {
				dce = new ScheSdkCallException(nErrCode, -1, "");
			}
		}
		return dce;
	}
	
	public String getIPJsonListType() {
		// Returns the type chosen by the last refreshIpList call, or null if none has run yet.
		return strJsonType;
	}
	
	/**
	 * Holds the caller's ScheSdkHandler so that the overriding handleMessage in httpAsynSend can
	 * dispatch results to it.
	 */
	class InternalHandler extends Handler {
		private Handler mParentHandler = null;
		private ScheSdkHandler sdkHandler = null;
		
		public InternalHandler(Handler parentHandler) {
			mParentHandler = parentHandler;
		}
		
		public ScheSdkHandler getSdkHandler() {
			return sdkHandler;
		}

		public void setSdkHandler(ScheSdkHandler sdkHandler) {
			this.sdkHandler = sdkHandler;
		}
		
		public Handler getParentHandler() {
			return mParentHandler;
		}		
	}
}
