/*
 * Sorts the device's active connection into APN categories and reads the preferred APN's proxy
 * settings. getMProxyType is the root: it inspects the active NetworkInfo's type name and extra
 * info. getJceApnType, getApnName, getApnType and hasProxy all translate its result. Of the three
 * numbering schemes, the sequential APNTYPE codes differ from the JCE and MPROXYTYPE bit values,
 * which match each other one for one. Proxy host and port are read from the telephony preferapn
 * content URI, queried anew on each call, with the context from EvvaNo.getContext().
 */
package com.Dallavan.communication;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.Dallavan.common.LOG;
import com.EvvaNo.EvvaNo;

public class ScheAPNUtil {
	/**
	 * Sequential codes 0 to 12; getApnType stores them in a byte, which works because each is a
	 * compile-time constant that fits.
	 */
	public static final int APNTYPE_UNKNOWN = 0;
	public static final int APNTYPE_DEFAULT = 1;
	public static final int APNTYPE_CMNET = 2;
	public static final int APNTYPE_CMWAP = 3;
	public static final int APNTYPE_WIFI = 4;

	public static final int APNTYPE_UNINET = 5;
	public static final int APNTYPE_UNIWAP = 6;
	public static final int APNTYPE_NET = 7;
	public static final int APNTYPE_WAP = 8;

	public static final int APNTYPE_CTNET = 9;
	public static final int APNTYPE_CTWAP = 10;
	public static final int APNTYPE_3GWAP = 11;
	public static final int APNTYPE_3GNET = 12;
	/**
	 * UNKNOWN is 0 and each other code is a distinct power of two; 3GNET takes 1024 and 3GWAP
	 * 2048, the reverse of their order among the sequential codes.
	 */
	public static final int JCE_APNTYPE_UNKNOWN = 0;
	public static final int JCE_APNTYPE_DEFAULT = 1;
	public static final int JCE_APNTYPE_CMNET = 2;
	public static final int JCE_APNTYPE_CMWAP = 4;
	public static final int JCE_APNTYPE_WIFI = 8;
	public static final int JCE_APNTYPE_UNINET = 16;

	public static final int JCE_APNTYPE_UNIWAP = 32;
	public static final int JCE_APNTYPE_NET = 64;
	public static final int JCE_APNTYPE_WAP = 128;
	public static final int JCE_APNTYPE_CTNET = 256;

	public static final int JCE_APNTYPE_CTWAP = 512;
	public static final int JCE_APNTYPE_3GWAP = 2048;
	public static final int JCE_APNTYPE_3GNET = 1024;

	/**
	 * Same values as the JCE codes, so getJceApnType returns the same number it receives for every
	 * listed type.
	 */
	public static final int MPROXYTYPE_UNKNOWN = 0;
	public static final int MPROXYTYPE_DEFAULT = 1;
	public static final int MPROXYTYPE_CMNET = 2;
	public static final int MPROXYTYPE_CMWAP = 4;
	public static final int MPROXYTYPE_WIFI = 8;
	public static final int MPROXYTYPE_UNINET = 16;
	public static final int MPROXYTYPE_UNIWAP = 32;
	public static final int MPROXYTYPE_NET = 64;
	public static final int MPROXYTYPE_WAP = 128;
	public static final int MPROXYTYPE_CTNET = 256;
	public static final int MPROXYTYPE_CTWAP = 512;
	public static final int MPROXYTYPE_3GWAP = 2048;
	public static final int MPROXYTYPE_3GNET = 1024;

	/**
	 * Lower-case prefixes matched against the network's extra info; they are also the names
	 * getApnName returns.
	 */
	public static final String APN_NAME_UNKNOWN = "unknown";
	public static final String APN_NAME_DEFAULT = "default";
	public static final String APN_NAME_CMNET = "cmnet";
	public static final String APN_NAME_CMWAP = "cmwap";
	public static final String APN_NAME_WIFI = "wifi";
	public static final String APN_NAME_UNINET = "uninet";
	public static final String APN_NAME_UNIWAP = "uniwap";
	public static final String APN_NAME_NET = "net";
	public static final String APN_NAME_WAP = "wap";
	public static final String APN_NAME_CTNET = "ctnet";
	public static final String APN_NAME_CTWAP = "ctwap";
	public static final String APN_NAME_3GNET = "3gnet";
	public static final String APN_NAME_3GWAP = "3gwap";
	/**
	 * Column names in the carriers table read by getApn, getApnProxy, getApnPort and
	 * getApnPortInt.
	 */
	public static final String APN_PROP_APN = "apn";

	public static final String APN_PROP_PROXY = "proxy";
	public static final String APN_PROP_PORT = "port";
	private static final String TAG = "ScheAPNUtil";
	public static final int APN_SIZE = 12;
	/**
	 * Each getApn* method queries this URI again and reads only its first row.
	 */
	private static Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	/**
	 * Maps the detected MPROXYTYPE to the JCE code with the same value. Any type not listed, in
	 * practice MPROXYTYPE_DEFAULT, becomes JCE_APNTYPE_DEFAULT, so the result is never
	 * JCE_APNTYPE_UNKNOWN.
	 */
	public static int getJceApnType() {
		int jceApnType = JCE_APNTYPE_UNKNOWN;
		int MproxyType = getMProxyType();
		if (MproxyType == MPROXYTYPE_CMNET) {
			jceApnType = JCE_APNTYPE_CMNET;
		} else if (MproxyType == MPROXYTYPE_CMWAP) {
			jceApnType = JCE_APNTYPE_CMWAP;
		} else if (MproxyType == MPROXYTYPE_WIFI) {
			jceApnType = JCE_APNTYPE_WIFI;
		} else if (MproxyType == MPROXYTYPE_UNINET) {
			jceApnType = JCE_APNTYPE_UNINET;
		} else if (MproxyType == MPROXYTYPE_UNIWAP) {
			jceApnType = JCE_APNTYPE_UNIWAP;
		} else if (MproxyType == MPROXYTYPE_NET) {
			jceApnType = JCE_APNTYPE_NET;
		} else if (MproxyType == MPROXYTYPE_WAP) {
			jceApnType = JCE_APNTYPE_WAP;
		} else if (MproxyType == MPROXYTYPE_CTNET) {
			jceApnType = JCE_APNTYPE_CTNET;
		} else if (MproxyType == MPROXYTYPE_CTWAP) {
			jceApnType = JCE_APNTYPE_CTWAP;
		} else if (MproxyType == MPROXYTYPE_3GNET) {
			jceApnType = JCE_APNTYPE_3GNET;
		} else if (MproxyType == MPROXYTYPE_3GWAP) {
			jceApnType = JCE_APNTYPE_3GWAP;
		} else {
			jceApnType = JCE_APNTYPE_DEFAULT;
		}

		return jceApnType;
	}

	/**
	 * Sequential code to bit code: APNTYPE_CMWAP 3 gives 4 and APNTYPE_3GNET 12 gives 1024. Codes
	 * outside 0..12 keep JCE_APNTYPE_UNKNOWN.
	 */
	public static int NormalapnTypeTojceApnType(int apnType) {
		int jceApnType = JCE_APNTYPE_UNKNOWN;
		if (apnType == APNTYPE_CMNET) {
			jceApnType = JCE_APNTYPE_CMNET;
		} else if (apnType == APNTYPE_CMWAP) {
			jceApnType = JCE_APNTYPE_CMWAP;
		} else if (apnType == APNTYPE_WIFI) {
			jceApnType = JCE_APNTYPE_WIFI;
		} else if (apnType == APNTYPE_UNINET) {
			jceApnType = JCE_APNTYPE_UNINET;
		} else if (apnType == APNTYPE_UNIWAP) {
			jceApnType = JCE_APNTYPE_UNIWAP;
		} else if (apnType == APNTYPE_NET) {
			jceApnType = JCE_APNTYPE_NET;
		} else if (apnType == APNTYPE_WAP) {
			jceApnType = JCE_APNTYPE_WAP;
		} else if (apnType == APNTYPE_CTNET) {
			jceApnType = JCE_APNTYPE_CTNET;
		} else if (apnType == APNTYPE_CTWAP) {
			jceApnType = JCE_APNTYPE_CTWAP;
		} else if (apnType == APNTYPE_3GNET) {
			jceApnType = JCE_APNTYPE_3GNET;
		} else if (apnType == APNTYPE_3GWAP) {
			jceApnType = JCE_APNTYPE_3GWAP;
		} else if (apnType == APNTYPE_DEFAULT) {
			jceApnType = JCE_APNTYPE_DEFAULT;
		} else if (apnType == APNTYPE_UNKNOWN) {
			jceApnType = JCE_APNTYPE_UNKNOWN;
		}
		return jceApnType;
	}

	/**
	 * Inverse of NormalapnTypeTojceApnType: 512 gives APNTYPE_CTWAP 10. A value that is not one of
	 * the listed codes, including a combination of bits such as 6, returns APNTYPE_UNKNOWN.
	 */
	public static int jceApnTypeToNormalapnType(int jceApnType) {
		int apnType = APNTYPE_UNKNOWN;
		if (jceApnType == JCE_APNTYPE_CMNET) {
			apnType = APNTYPE_CMNET;
		} else if (jceApnType == JCE_APNTYPE_CMWAP) {
			apnType = APNTYPE_CMWAP;
		} else if (jceApnType == JCE_APNTYPE_WIFI) {
			apnType = APNTYPE_WIFI;
		} else if (jceApnType == JCE_APNTYPE_UNINET) {
			apnType = APNTYPE_UNINET;
		} else if (jceApnType == JCE_APNTYPE_UNIWAP) {
			apnType = APNTYPE_UNIWAP;
		} else if (jceApnType == JCE_APNTYPE_NET) {
			apnType = APNTYPE_NET;
		} else if (jceApnType == JCE_APNTYPE_WAP) {
			apnType = APNTYPE_WAP;
		} else if (jceApnType == JCE_APNTYPE_CTWAP) {
			apnType = APNTYPE_CTWAP;
		} else if (jceApnType == JCE_APNTYPE_CTNET) {
			apnType = APNTYPE_CTNET;
		} else if (jceApnType == JCE_APNTYPE_3GNET) {
			apnType = APNTYPE_3GNET;
		} else if (jceApnType == JCE_APNTYPE_3GWAP) {
			apnType = APNTYPE_3GWAP;
		} else if (jceApnType == JCE_APNTYPE_DEFAULT) {
			apnType = APNTYPE_DEFAULT;
		} else if (jceApnType == JCE_APNTYPE_UNKNOWN) {
			apnType = APNTYPE_UNKNOWN;
		}
		return apnType;
	}

	/**
	 * Recognized wifi and carrier types map to fixed names. DEFAULT, NET and WAP are not listed,
	 * so they fall back to the preferred APN's name from getApn, and to "unknown" when that is
	 * null or empty.
	 */
	public static String getApnName() {
		String apnName = "";
		int MproxyType = getMProxyType();
		if (MproxyType == MPROXYTYPE_CMNET) {
			apnName = APN_NAME_CMNET;
		} else if (MproxyType == MPROXYTYPE_CMWAP) {
			apnName = APN_NAME_CMWAP;
		} else if (MproxyType == MPROXYTYPE_WIFI) {
			apnName = APN_NAME_WIFI;
		} else if (MproxyType == MPROXYTYPE_UNINET) {
			apnName = APN_NAME_UNINET;
		} else if (MproxyType == MPROXYTYPE_UNIWAP) {
			apnName = APN_NAME_UNIWAP;
		} else if (MproxyType == MPROXYTYPE_CTNET) {
			apnName = APN_NAME_CTNET;
		} else if (MproxyType == MPROXYTYPE_CTWAP) {
			apnName = APN_NAME_CTWAP;
		} else if (MproxyType == MPROXYTYPE_3GNET) {
			apnName = APN_NAME_3GNET;
		} else if (MproxyType == MPROXYTYPE_3GWAP) {
			apnName = APN_NAME_3GWAP;
		} else {
			apnName = getApn();
			if (apnName == null || apnName.length() == 0) {
				apnName = APN_NAME_UNKNOWN;
			}
		}
		return apnName;
	}

	/**
	 * Unlike getApnName, there is no fallback: DEFAULT leaves APNTYPE_UNKNOWN. So wifi gives 4 and
	 * an unrecognized mobile connection gives 0.
	 */
	public static byte getApnType() {
		byte type = APNTYPE_UNKNOWN;
		int MproxyType = getMProxyType();
		if (MproxyType == MPROXYTYPE_WIFI) {
			type = APNTYPE_WIFI;
		} else if (MproxyType == MPROXYTYPE_CMWAP) {
			type = APNTYPE_CMWAP;
		} else if (MproxyType == MPROXYTYPE_CMNET) {
			type = APNTYPE_CMNET;
		} else if (MproxyType == MPROXYTYPE_UNIWAP) {
			type = APNTYPE_UNIWAP;
		} else if (MproxyType == MPROXYTYPE_UNINET) {
			type = APNTYPE_UNINET;
		} else if (MproxyType == MPROXYTYPE_WAP) {
			type = APNTYPE_WAP;
		} else if (MproxyType == MPROXYTYPE_NET) {
			type = APNTYPE_NET;
		} else if (MproxyType == MPROXYTYPE_CTNET) {
			type = APNTYPE_CTNET;
		} else if (MproxyType == MPROXYTYPE_CTWAP) {
			type = APNTYPE_CTWAP;
		} else if (MproxyType == MPROXYTYPE_3GNET) {
			type = APNTYPE_3GNET;
		} else if (MproxyType == MPROXYTYPE_3GWAP) {
			type = APNTYPE_3GWAP;
		}
		return type;
	}

	/**
	 * Reads the "apn" column of the preferred APN row; null when there is no row or the query gives
	 * no cursor.
	 */
	public static String getApn() {
		String result = null;
		Cursor cursor = EvvaNo
				.getContext()
				.getContentResolver()
				.query(PREFERRED_APN_URI, null, null, null, null);
		if (cursor == null) {
			return result;
		}
		// On an empty cursor, moveToFirst leaves the position past the end, which the isAfterLast
		// check catches before any column is read.
		cursor.moveToFirst();

		if (cursor.isAfterLast()) {
			cursor.close();
		} else {
			result = cursor.getString(cursor.getColumnIndex(APN_PROP_APN));
			cursor.close();
		}

		return result;
	}

	/**
	 * CMWAP, UNIWAP and 3GWAP share one fixed proxy address and CTWAP gets a second one. Every
	 * other type, wifi included, returns the preferred APN's proxy column, which may be null or
	 * empty. The initial value is overwritten on every branch.
	 */
	public static String getApnProxyIp() {
		String ip = "10.0.0.200";
		byte typeId = getApnType();
		if ((typeId == APNTYPE_CMWAP) || (typeId == APNTYPE_UNIWAP)
				|| (typeId == APNTYPE_3GWAP)) {
			ip = "10.0.0.172";
		} else if (typeId == APNTYPE_CTWAP) {
			ip = "10.0.0.200";
		} else {
			ip = getApnProxy();
		}
		return ip;
	}

	/**
	 * Returns the preferred APN's proxy column, or null when there is no cursor or no row.
	 * getMProxyType uses a non-empty result to choose CTWAP over CTNET.
	 */
	public static String getApnProxy() {
		String result = null;
		Cursor cursor = EvvaNo
				.getContext()
				.getContentResolver()
				.query(PREFERRED_APN_URI, null, null, null, null);
		if (cursor == null) {
			return result;
		}
		cursor.moveToFirst();

		if (cursor.isAfterLast()) {
			cursor.close();
		} else {
			result = cursor.getString(cursor
					.getColumnIndex(APN_PROP_PROXY));
			cursor.close();

		}

		return result;
	}

	/**
	 * Falls back to "80" when there is no preferred APN row, no cursor, or its port column is null.
	 */
	public static String getApnPort() {
		String result = "80";
		Cursor cursor = EvvaNo
				.getContext()
				.getContentResolver()
				.query(PREFERRED_APN_URI, null, null, null, null);
		if (cursor == null) {
			return result;
		}
		cursor.moveToFirst();

		if (cursor.isAfterLast()) {
			cursor.close();
		} else {
			result = cursor.getString(cursor.getColumnIndex(APN_PROP_PORT));
			if (result == null) {
				result = "80";
				cursor.close();
			}
			cursor.close();

		}

		return result;
	}

	/**
	 * Returns -1 when there is no preferred APN row or no cursor. A port that is empty or not
	 * numeric is read through getInt, so the result depends on the cursor.
	 */
	public static int getApnPortInt() {
		int result = -1;
		Cursor cursor = EvvaNo
				.getContext()
				.getContentResolver()
				.query(PREFERRED_APN_URI, null, null, null, null);
		if (cursor == null) {
			return result;
		}
		cursor.moveToFirst();

		if (cursor.isAfterLast()) {
			cursor.close();
		} else {
			result = cursor.getInt(cursor.getColumnIndex(APN_PROP_PORT));
			cursor.close();
		}

		return result;
	}

	/**
	 * True only for the CMWAP, UNIWAP, CTWAP, 3GWAP and WAP types; wifi, the NET-style types and
	 * DEFAULT report no proxy.
	 */
	public static boolean hasProxy() {
		boolean result = true;
		int netType = getMProxyType();
		LOG.d(TAG, "netType:" + netType);
		if ((netType == MPROXYTYPE_CMWAP) || (netType == MPROXYTYPE_UNIWAP)
				|| (netType == MPROXYTYPE_CTWAP) || (netType == MPROXYTYPE_3GWAP)
				|| (netType == MPROXYTYPE_WAP)) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Starts at MPROXYTYPE_DEFAULT and returns it unchanged when there is no connectivity service
	 * or no active network. Wifi is recognized by type name regardless of case. Otherwise the
	 * lower-cased extra info is matched by prefix.
	 */
	public static int getMProxyType() {
		int MproxyType = MPROXYTYPE_DEFAULT;
		String typeName = null;
		try {
			ConnectivityManager connManager = (ConnectivityManager) EvvaNo
					.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connManager == null) {
				return MproxyType;
			}

			NetworkInfo ni = connManager.getActiveNetworkInfo();
			if (ni == null) {
				return MproxyType;
			}
			typeName = ni.getTypeName();

			LOG.d(TAG, "typeName:" + typeName);
			if (typeName.toUpperCase().equals("WIFI")) {
				MproxyType = MPROXYTYPE_WIFI;
			} else {
				// For example, extra info "CMNET" lower-cases to "cmnet" and gives
				// MPROXYTYPE_CMNET 2, and "epc.tmobile.com" also counts as CMNET. A name such as
				// "internet" starts with none of the prefixes and keeps DEFAULT.
				String extraInfo = ni.getExtraInfo().toLowerCase();
				LOG.d(TAG, "extraInfo:" + extraInfo);
				if (extraInfo.startsWith(APN_NAME_CMWAP)) {
					MproxyType = MPROXYTYPE_CMWAP;
				} else if (extraInfo.startsWith(APN_NAME_CMNET)
						|| extraInfo.startsWith("epc.tmobile.com")) {
					MproxyType = MPROXYTYPE_CMNET;
				} else if (extraInfo.startsWith(APN_NAME_UNIWAP)) {
					MproxyType = MPROXYTYPE_UNIWAP;
				} else if (extraInfo.startsWith(APN_NAME_UNINET)) {
					MproxyType = MPROXYTYPE_UNINET;
				} else if (extraInfo.startsWith(APN_NAME_WAP)) {
					MproxyType = MPROXYTYPE_WAP;
				} else if (extraInfo.startsWith(APN_NAME_NET)) {
					MproxyType = MPROXYTYPE_NET;
				} else if (extraInfo.startsWith(APN_NAME_CTWAP)) {
					MproxyType = MPROXYTYPE_CTWAP;
				} else if (extraInfo.startsWith(APN_NAME_CTNET)) {
					MproxyType = MPROXYTYPE_CTNET;
				} else if (extraInfo.startsWith(APN_NAME_3GWAP)) {
					MproxyType = MPROXYTYPE_3GWAP;
				} else if (extraInfo.startsWith(APN_NAME_3GNET)) {
					MproxyType = MPROXYTYPE_3GNET;
				} else {
					// CDMA dial APN: a configured proxy means the wap variant
					if (extraInfo.startsWith("#777")) {
						// A second query of the preferred APN table. A null or empty proxy gives
						// CTNET, while other unmatched names never reach here and stay DEFAULT.
						String proxy = getApnProxy();
						if (proxy != null && proxy.length() > 0) {
							MproxyType = MPROXYTYPE_CTWAP;
						} else {
							MproxyType = MPROXYTYPE_CTNET;
						}
					}
				}
			}

		} catch (Exception e) {
			// A failure, such as getExtraInfo returning null on a non-wifi network, is logged, and
			// the type reached so far is returned, usually DEFAULT.
			LOG.e(TAG, e.getMessage());
		}

		return MproxyType;
	}

	/**
	 * Returns the active network's type name as NetworkInfo reports it, or "MOBILE" when there is
	 * no connectivity service or no active network.
	 */
	public static String getNetWorkName() {
		String netWorkName = "MOBILE";
		ConnectivityManager connMgr = (ConnectivityManager) EvvaNo
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMgr == null) {
			return netWorkName;
		}

		NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			netWorkName = activeNetInfo.getTypeName();
		}
		return netWorkName;
	}

	/**
	 * False when there is no connectivity service or no active network; otherwise
	 * NetworkInfo.isAvailable for the active network.
	 */
	public static boolean isNetworkAvailable() {

		ConnectivityManager connMgr = (ConnectivityManager) EvvaNo
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMgr == null) {
			return false;
		}
		boolean available = false;
		NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
		if (activeNetInfo != null) {

			available = activeNetInfo.isAvailable();
		}
		return available;
	}

	/**
	 * Calls EvvaNo.getInstance() and discards its result before reading the context. It then
	 * reports NetworkInfo.isAvailable for the active network, or false when there is none.
	 */
	public static boolean isActiveNetworkAvailable() {
		boolean result = false;
		EvvaNo.getInstance();
		Context con = EvvaNo.getContext();
		ConnectivityManager mConnectivityManager = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mActiveNetInfo = mConnectivityManager
				.getActiveNetworkInfo();
		if (mActiveNetInfo != null) {
			result = mActiveNetInfo.isAvailable();
		}
		return result;
	}
}
