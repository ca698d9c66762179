/*
 * Shows login-platform and feedback dialogs on the UI thread, opens the currency purchase view,
 * and reports whether external storage is mounted. setActivity must run first, because every
 * dialog method posts to the stored activity. The static platformName is set from the type code
 * before each dialog, and confirming a switch calls the native returnToLoginScreen.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.pay.api.APPayGameService;

public class IDSPlatform {
	private static Activity activity = null;
	static String platformName = "";
	
	public static void setActivity(Activity activity) {
		IDSPlatform.activity = activity;
	}
	
	//切换平台
	public static void showDiffPlatformDialog(final int type) {
	
		// Type 1 and 2 each pick a platform name; any other value leaves the name from the
		// previous call.
		if(type == 1) {
			IDSPlatform.platformName = "微信";
		} else if(type == 2) {
			IDSPlatform.platformName = "QQ";
		}
		
		activity.runOnUiThread(new Runnable() {

			public void run() {
				new AlertDialog.Builder(IDSPlatform.activity)
				.setMessage("检测到不同平台，是否切换至" + platformName + "平台？" )
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	returnToLoginScreen();
			        }
			      }
			      )
			      .setNegativeButton("取消", null)
			      .show();
			}
		});
	}
	
	//切换账号
	public static void showDiffAccountDialog(final int type) {
		
		if(type == 1) {
			IDSPlatform.platformName = "微信";
		} else if(type == 2) {
			IDSPlatform.platformName = "QQ";
		}
		
		activity.runOnUiThread(new Runnable() {

			public void run() {
				new AlertDialog.Builder(IDSPlatform.activity)
				.setMessage("检测到不同" + IDSPlatform.platformName + "帐号，是否切换帐号？" )
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	returnToLoginScreen();
			        }
			      }
			      )
			      .setNegativeButton("取消", null)
			      .show();
			}
		});
	}

	//用户反馈
	public static void showFeedback(final int type) {
		if(type == 1) {
			IDSPlatform.platformName = "微信";
		} else if(type == 2) {
			IDSPlatform.platformName = "QQ";
		}
		
		// platformName is updated first, then the feedback dialog is created on the UI thread.
		activity.runOnUiThread(new Runnable() {

			public void run() {
				new FeedbackDialog(activity).show();
			}
		});
	}

	public static boolean isHaveMountedSDCard() {
		String status = Environment.getExternalStorageState();
		boolean isExist = false;
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			isExist = true;
		} else {
			isExist = false;
		}
		return isExist;
	}

	// 充值钻石
	private static void _launchSaveCurrencyView(final String openId, final String openKey,
			final String sessionId, final String session_type,
			final String zoneId, final String pf, final String pfKey) {

		activity.runOnUiThread(new Runnable() {

			public void run() {
				// Always passes "common" and the premium drawable along with the caller's session
				// values.
				APPayGameService.LaunchSaveCurrencyView(openId, openKey, sessionId, session_type, zoneId, pf, pfKey, "common", R.drawable.premium);
			}
		});
	}

	public static void launchSaveCurrencyView(String openId, String openKey,
			String sessionId, String session_type, String zoneId, String pf,
			String pfKey) {

		_launchSaveCurrencyView(openId, openKey, sessionId, session_type,
				zoneId, pf, pfKey);
	}


	/**
	 * These bodies are native; calling one before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	static public native void init();
	static public native void checkPremiumNum();
	static public native void TssSdkAPIInit();
	static public native void SetGameStatus(int gameStatus);
	static public native void returnToLoginScreen();

}
