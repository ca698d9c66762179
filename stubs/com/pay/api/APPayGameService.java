package com.pay.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the billing service's recharge screen, which can't be had here. It records each
 * request and answers unpaid: no currency is ever added here. Only a test's own call may set
 * sSavedCurrency otherwise.
 */
public class APPayGameService
{
    public static final int RESULT_UNPAID = -1;
    
    public static final List<String> sRequests = new ArrayList<String>();
    public static int sSavedCurrency = 0;
    
    public static int LaunchSaveCurrencyView(String openId, String openKey, String sessionId,
            String sessionType, String zoneId, String pf, String pfKey, String acctType, int resId)
    {
        String request = "openId=" + openId + " sessionType=" + sessionType + " zoneId=" + zoneId
                + " pf=" + pf + " acctType=" + acctType + " resId=" + resId;
        Log.i("APPayGameService", "LaunchSaveCurrencyView " + request + ": unpaid");
        sRequests.add(request);
        return RESULT_UNPAID;
    }
}
