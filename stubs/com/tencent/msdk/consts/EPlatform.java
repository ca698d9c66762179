package com.tencent.msdk.consts;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: the login platforms.
 */
public enum EPlatform {
	ePlatform_None(0), ePlatform_Weixin(1), ePlatform_QQ(2), ePlatform_QQHall(3);

	private final int value;

	EPlatform(int value) {
		this.value = value;
	}

	public int val() {
		return value;
	}
}
