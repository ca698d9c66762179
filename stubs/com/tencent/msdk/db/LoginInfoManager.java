package com.tencent.msdk.db;

import com.tencent.msdk.api.LoginRet;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: the stored login records, kept in memory, newest last.
 */
public class LoginInfoManager {
	private static final LoginInfoManager sInstance = new LoginInfoManager();

	private final List<LoginRet> records = new ArrayList<LoginRet>();

	public static LoginInfoManager getInstance() {
		return sInstance;
	}

	public synchronized void insertLoginRecord(LoginRet ret) {
		records.add(ret);
	}

	/**
	 * With no stored login, a LoginRet for ePlatform_None.
	 */
	public synchronized LoginRet getLastLoginUserInfo() {
		return records.isEmpty() ? new LoginRet() : records.get(records.size() - 1);
	}

	public synchronized void deleteAllLoginRecord() {
		records.clear();
	}
}
