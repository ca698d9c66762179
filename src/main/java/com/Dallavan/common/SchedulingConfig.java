/*
 * Holds the SDK's fixed names and two runtime flags in static fields: the test and formal root
 * domains, the IP file name, the JSON key names for the IP list and its entries, and the two
 * list-type values. sDebug and isTestStatus are plain static fields shared by the whole process.
 * LOG reads sDebug only once, when it loads.
 */
package com.Dallavan.common;

public class SchedulingConfig {
	private static final String testRootDomain = "dispatch-test.example";
	private static final String formalRootDomain = "dispatch.example";
	private static final String ipFileName = "ip.data";
	private static boolean sDebug = false;
	private static boolean isTestStatus = false;


	/**
	 * Toggles between the two list types: "sortByApn" gives "disort", and any other value,
	 * including unknown ones, gives "sortByApn". A null currentType throws NullPointerException.
	 */
	public static String getOtherJsonType(String currentType) {
		if (currentType.equals(JSON_TYPE_SORT)) {
			return JSON_TYPE_DISORT;
		} else {
			return JSON_TYPE_SORT;
		}
	}

	public static String getJsonTypeSort() {
		return JSON_TYPE_SORT;
	}

	public static String getJsonTypeDisort() {
		return JSON_TYPE_DISORT;
	}

	private final static String PARAM_RET = "ret";
	private final static String PARAM_VERSION = "version";
	private final static String PARAM_JSON_TYPE = "type";
	private final static String PARAM_IP_LIST = "iplist";

	private final static String PARAM_IP = "ip";
	private final static String PARAM_PORT = "port";
	private final static String PARAM_APN = "apn";

	private final static String PARAM_IS_TEST_STATUS = "isTestStatus";

	private final static String JSON_TYPE_DISORT = "disort";
	private final static String JSON_TYPE_SORT = "sortByApn";

	public static final String getParamStatus() {
		return PARAM_IS_TEST_STATUS;
	}

	public static final String getParamRet() {
		return PARAM_RET;
	}

	public static final String getParamVersion() {
		return PARAM_VERSION;
	}

	public static final String getParamJsonType() {
		return PARAM_JSON_TYPE;
	}

	public static final String getParamIPLists() {
		return PARAM_IP_LIST;
	}

	public static final String getParamIp() {
		return PARAM_IP;
	}

	public static final String getParamPort() {
		return PARAM_PORT;
	}

	public static final String getParamAPN() {
		return PARAM_APN;
	}

	public static boolean getSDebug() {
		return sDebug;
	}

	/**
	 * Affects LOG only if called before LOG is first loaded, because LOG copies this value into
	 * final fields.
	 */
	public static void setSDebug(boolean sDebug) {
		SchedulingConfig.sDebug = sDebug;
	}

	public static String getIpFileName() {
		return ipFileName;
	}

	/**
	 * Chooses which root domain getApiEndpoint appends after the https scheme when no override is
	 * set.
	 */
	public static String getRootDomain(boolean isTryingTest) {
		return isTryingTest ? getTestRootDomain() : getFormalRootDomain();
	}

	private static String getTestRootDomain() {
		return testRootDomain;
	}

	private static String getFormalRootDomain() {
		return formalRootDomain;
	}

	public static boolean getIsTestStatus() {
		return isTestStatus;
	}

	public static void setIsTestStatus(boolean isTestStatus) {
		SchedulingConfig.isTestStatus = isTestStatus;
	}
}
