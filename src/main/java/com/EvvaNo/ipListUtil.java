/*
 * Holds the entries parsed from the IP file in a static list and answers lookups by JSON type
 * (sorted or disordered), by status flag and by APN. Every getInstance call clears the list and
 * reads the file again, so each lookup that goes through getInstance sees the current file
 * contents. A sorted entry keeps its IPs in an object keyed by APN number, while a disordered
 * entry keeps one flat array. When the wanted entry is missing, the list getters call
 * EvvaNo.refreshIpList asynchronously if credentials have been stored, and return -1 for the
 * caller to try again later.
 */
package com.EvvaNo;

import android.util.Log;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.Utils.Pair;
import com.Dallavan.Utils.StrBinaryTurn;
import com.Dallavan.common.FileService;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ipListUtil {
	private static String TAG = "ipListUtil";
	private static ipListUtil ipListUtilInstance = null;
	/**
	 * Shared by every instance method; created with the first instance and refilled on each
	 * getInstance call.
	 */
	private static List<JSONObject> jsonObj;
	/**
	 * A line that fails to parse is logged and skipped, so the other lines are still loaded.
	 */
	private static void reloadIpFile() {
		List<String> ipListStr = FileService.readIpFile();
		for(String str: ipListStr) {
			JSONObject tempJsonObj;
			try {
				tempJsonObj = new JSONObject(str);
				jsonObj.add(tempJsonObj);
			} catch (JSONException e) {
				LOG.e(TAG, e.getMessage());
			}
		}
	}
	public static ipListUtil getInstance() {
		if(ipListUtilInstance == null) {
			ipListUtilInstance = new ipListUtil();
			// The list is created only together with a new instance; after reset() the next call
			// creates both again.
			jsonObj = new ArrayList<JSONObject>();
		}
		// The list is cleared before reloading, so entries are not added twice across calls.
		jsonObj.clear();
		reloadIpFile();
		// An empty result is only logged; the instance is still returned and lookups on it find
		// nothing.
		if(jsonObj.size() == 0) {
			LOG.e(TAG, "ip配置文件错误");
		}
		return ipListUtilInstance;
	}
	
	/**
	 * 系统两次执行测试或者应用程序需要强制刷新数据时，需要调用本函数
	 */
	public static void reset()
	{
		ipListUtilInstance = null;
	}
	
	/**
	 * Returns the version of the first entry matching type and status. A JSON error on any entry
	 * stops the search and returns null, whereas getJsonObjByTypeAndStatus skips bad entries.
	 */
	public String getVersionByTypeAndStatus(String strType, boolean status) {
		String ret = null;
		for(JSONObject jsonObjInstance:jsonObj) {
			try {
				String tempType = jsonObjInstance.getString(SchedulingConfig.getParamJsonType());
				if(tempType.equals(strType) &&
						jsonObjInstance.getBoolean(SchedulingConfig.getParamStatus()) == status) {
					return jsonObjInstance.getString(SchedulingConfig.getParamVersion());
				}
			} catch (JSONException e) {
				LOG.e(TAG, e.getMessage());
				ret = null;
				break;
			}
		}
		return ret;
	}
	
	//按类型和状态查找读取出来的IP json对象
	public JSONObject getJsonObjByTypeAndStatus(String strType, boolean status) {
		
		// The first match wins; entries that lack the type or status field are logged and skipped.
		JSONObject ret = null;
		
		for(JSONObject jsonObjInstance:jsonObj) {
			try {
				String tempType = jsonObjInstance.getString(SchedulingConfig.getParamJsonType());
				if(tempType.equals(strType) &&
						jsonObjInstance.getBoolean(SchedulingConfig.getParamStatus()) == status) {
					ret = jsonObjInstance;
					break;
				}
			} catch (JSONException e) {
				LOG.e(TAG, e.toString());
			}
		}
		return ret;
	}
	
	public int getIpListSort(StringBuffer ipList, boolean status) {
		int nRet;
		JSONObject jsonObjSort;
		jsonObjSort = getInstance().getJsonObjByTypeAndStatus(SchedulingConfig.getJsonTypeSort(), status);

		
		// Without a sorted entry, a refresh is sent only if refreshIpList has already stored all
		// three credentials; the method returns -1 either way, without waiting.
		if(jsonObjSort == null) {
			
			if(EvvaNo.getAppType() != null
					&& EvvaNo.getAppId() != null
					&& EvvaNo.getAppKey() != null) {
				//主动去拉取一次IP接口，异步调用，拉取完成后，可以重新调用getIpListSort
				EvvaNo.getInstance().refreshIpList(EvvaNo.getAppType(), 
											EvvaNo.getAppId(),
											EvvaNo.getAppKey(),
											SchedulingConfig.getJsonTypeSort(), null);
			}
			nRet = -1;
		}else {
			try {
				// Sorted IP lists are an object, so its string form is appended.
				ipList.append(jsonObjSort.getJSONObject(SchedulingConfig.getParamIPLists()).toString());
				nRet = 0;
			} catch (JSONException e) {
				LOG.e(TAG, e.toString());
				nRet = -1;
			}
		}
		
		return nRet;
	}
	
	/**
	 * 取得无序ip列表的实现函数
	 */
	public int getIpListDisort(StringBuffer ipList, boolean status) {
		int nRet;
		JSONObject jsonObjDisort;
		
		jsonObjDisort = getInstance().getJsonObjByTypeAndStatus(SchedulingConfig.getJsonTypeDisort(), status);

		
		if(jsonObjDisort == null) {
			
			if(EvvaNo.getAppType() != null
					&& EvvaNo.getAppId() != null
					&& EvvaNo.getAppKey() != null) {
				//主动去拉取一次IP接口，异步调用，拉取完成后，可以重新调用getIpListDisort
				EvvaNo.getInstance().refreshIpList(EvvaNo.getAppType(), 
											EvvaNo.getAppId(),
											EvvaNo.getAppKey(),
											SchedulingConfig.getJsonTypeDisort(), null);
			}
			
			nRet = -1;
		}else {
			try {
				// Disordered IP lists are a flat array, so the array's string form is appended.
				ipList.append(jsonObjDisort.getJSONArray(SchedulingConfig.getParamIPLists()).toString());
				nRet = 0;
			} catch (JSONException e) {
				LOG.e(TAG, e.toString());
				nRet = -1;
			}
		}
		return nRet;
	}
	
	/**
	 * 从获取到的无序ip列表中选出第一个匹配的ip
	 */
	public int getIpPortByDisortType(Pair<String, String> retIpPort, List<String> ipList, int apn, boolean status) {
		int nRet = 0;
		JSONObject jsonType;
		JSONArray jsonObjIpList;
		
		jsonType = getInstance().getJsonObjByTypeAndStatus(SchedulingConfig.getJsonTypeDisort(), status);
		if(jsonType != null) {
			try {
				jsonObjIpList = jsonType.getJSONArray(SchedulingConfig.getParamIPLists());
				JSONObject tempJson;
				for(int i = 0; i < jsonObjIpList.length(); i++) {
					tempJson = jsonObjIpList.getJSONObject(i);
					// An entry matches only if its ip passes strIsInList against ipList and its
					// apn field equals apn; the first match fills retIpPort.
					if(CommonUtil.strIsInList(tempJson.getString(SchedulingConfig.getParamIp()), ipList) && 
							tempJson.getInt(SchedulingConfig.getParamAPN()) == (apn)) {
						retIpPort.first = tempJson.getString(SchedulingConfig.getParamIp());
						retIpPort.second = String.valueOf(tempJson.getInt(SchedulingConfig.getParamPort()));
						return nRet;
					}
				}
			} catch (JSONException e) {
				LOG.e("", e.getMessage());
				return -1;
			}
		}else {
			Log.i(TAG, "jsonObjDisort is null");
		}
		
		return -1;
	}
	
	/**
	 * 从获取到的有序ip列表中选出第一个匹配的ip
	 */
	public int getIpPortBySortType(Pair<String, String> retIpPort, List<String> ipList, int apn, boolean status) {
		int nRet = 0;
		JSONObject jsonType;
		JSONArray jsonObjIpList;
		
		jsonType = getInstance().getJsonObjByTypeAndStatus(SchedulingConfig.getJsonTypeSort(), status);
		if(jsonType != null) {
			try {
				// The array is chosen by the APN as a string key, so apn 3 reads key "3"; a
				// missing key throws and gives -1.
				jsonObjIpList = jsonType.getJSONObject(SchedulingConfig.getParamIPLists()).
										getJSONArray(String.valueOf(apn));
				JSONObject tempJson;
				for(int i = 0; i < jsonObjIpList.length(); i++) {
					tempJson = jsonObjIpList.getJSONObject(i);
					if(CommonUtil.strIsInList(tempJson.getString(SchedulingConfig.getParamIp()), ipList) &&
							tempJson.getInt(SchedulingConfig.getParamAPN()) == (apn)) {
						retIpPort.first = tempJson.getString(SchedulingConfig.getParamIp());
						retIpPort.second = String.valueOf(tempJson.getInt(SchedulingConfig.getParamPort()));
						return nRet;
					}
				}
			} catch (JSONException e) {
				LOG.e("", e.getMessage());
				return -1;
			}
		}else {
			Log.i(TAG, "jsonObjSort is null");
		}
		
		return -1;
	}
	
	/**
	 * 取得有序（无序）ip列表的入口函数
	 * @param ipList
	 * @param strType -- 取有序无序的标志字符（根据常量来赋值）
	 * @return
	 */
	public int getIpListByType(StringBuffer ipList, String strType, boolean status) {
		int ret = 0;
		
		// The sorted lookup throws before anything is appended, so when it fails the buffer ends
		// up holding only the disordered list, if that one is found.
		if(strType != null) {
			if(strType.equals(SchedulingConfig.getJsonTypeSort())) {
				LOG.d(TAG, "getJsonTypeSort");
				return getIpListSort(ipList, status);
			} else if(strType.equals(SchedulingConfig.getJsonTypeDisort())) {
				LOG.d(TAG, "getJsonTypeDisort");
				return getIpListDisort(ipList, status);
			} else {
				ret = -2;  //输入参数错误
			}
		} else {
			// The disordered list is read only when the sorted one fails, because ||
			// short-circuits.
			if(getIpListSort(ipList, status) == 0 || getIpListDisort(ipList, status) == 0) {
				ret = 0;  //有一个获取到即可
			} else {
				ret = -1;  //最终失败状态
			}
		}
		
		return ret;
	}
	
	public List<String> getIpListByAPN(int apn, boolean status, List<String> ipList) {
		List<String> lstIP = new ArrayList<String>();
		// No sorted entry for this status gives an empty list.
		JSONObject jsonType = getInstance().getJsonObjByTypeAndStatus(SchedulingConfig.getJsonTypeSort(), status);
		if(jsonType == null) {
			return lstIP;
		}
		// A JSON error stops the loop and returns the IPs collected before it.
		try {
			JSONArray jsonObjIpList = jsonType.getJSONObject(SchedulingConfig.getParamIPLists()).
												getJSONArray(String.valueOf(apn));
			JSONObject tempJson;
			for(int i = 0; i < jsonObjIpList.length(); i++) {
				tempJson = jsonObjIpList.getJSONObject(i);
				if(CommonUtil.strIsInList(tempJson.getString(SchedulingConfig.getParamIp()), ipList) && tempJson.getInt(SchedulingConfig.getParamAPN()) == apn) {
					lstIP.add(tempJson.getString(SchedulingConfig.getParamIp()));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return lstIP;
	}
	
	/*
	 * 另外几类的ip列表
	 */
	public String getOtherIpList(JSONObject jsonInstantType) {
		// Starts with the given entry passed through StrBinaryTurn.StrToBinstr, then adds every
		// stored entry whose type or status differs, one per line. It reads jsonObj as it stands,
		// without reloading, and returns null on any JSON error.
		String ipInfo = StrBinaryTurn.StrToBinstr(jsonInstantType.toString());
				
		for(JSONObject jsonObjInstance: jsonObj) {
			try {
				if((!jsonObjInstance.getString(SchedulingConfig.getParamJsonType()).equals(jsonInstantType.getString(SchedulingConfig.getParamJsonType())) ||
					(jsonObjInstance.getBoolean(SchedulingConfig.getParamStatus()) != jsonInstantType.getBoolean(SchedulingConfig.getParamStatus())))) {
					ipInfo += "\n" + StrBinaryTurn.StrToBinstr(jsonObjInstance.toString());
				}
			} catch (JSONException e) {
				LOG.e(TAG, e.toString());
				ipInfo = null;
				break;
			}
		}
		return ipInfo;
	}
	
}
