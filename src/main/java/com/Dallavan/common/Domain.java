/*
 * Builds the request paths and the API base address for the IP-list and client-stat calls.
 * getIPPortInterUrl picks the APN-sorted list path when the configured JSON list type equals
 * SchedulingConfig's sort type. getApiEndpoint prefers the API_BASE_ENDPOINT override over the
 * https root domain.
 */
package com.Dallavan.common;

import com.EvvaNo.EvvaNo;

public class Domain {

	private final static String IP_LIST_URL = "/v4/getAppIPList.q";
	private final static String IP_LIST_URL_BY_APN = "/v4/getAppIPListByAPN.q";
	private final static String REPORT_CLIENT_STAT = "/v4/reportClientStat.q";

	/**
	 * Public and mutable: once it is non-null, getApiEndpoint returns it as is and ignores the
	 * test flag.
	 */
	public static String API_BASE_ENDPOINT = null;
	
	public final static String SCHEME_HTTPS = "https://";

	public static String getIPPortInterUrl() {
		if (EvvaNo.getInstance().getIPJsonListType()
				.equals(SchedulingConfig.getJsonTypeSort())) {
			return getIPListUrlByApn();
		} else {
			return getIPListUrl();
		}
	}

	public static String getIPListUrl() {
		return IP_LIST_URL;
	}

	public static String getIPListUrlByApn() {
		return IP_LIST_URL_BY_APN;
	}

	public static String getReportClientStat() {
		return REPORT_CLIENT_STAT;
	}
	
	/**
	 * API_BASE_ENDPOINT when it is set; otherwise https, where true selects the test root domain
	 * and false the formal one.
	 */
	public static String getApiEndpoint(boolean isTryingTest) {
		if (API_BASE_ENDPOINT != null) {
			return API_BASE_ENDPOINT;
		}
		return SCHEME_HTTPS + SchedulingConfig.getRootDomain(isTryingTest); 
	}

}
