/*
 * Measures latency to one server IP with the system ping command and reports it from its own
 * thread. run times the ping, prepares a Looper, and posts a signed parameter map asynchronously
 * to the report endpoint. The inner reportHandler logs the reply. A failed or unparsable ping is
 * sent as stat -1 with costtime -1.
 */
package com.Dallavan;

import android.os.Looper;
import android.util.Log;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.common.Domain;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.Dallavan.communication.ScheAPNUtil;
import com.EvvaNo.ScheSdkCallException;
import com.EvvaNo.ScheSdkHandler;
import com.EvvaNo.EvvaNo;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class reportSpeedThread extends Thread{

    private static final String TAG = "reportSpeedThread";

    private  String sAppType;
    private  String sAppId;
    private  String sAppKey;
    private  String sUin;
    private  String sIP;
    private  String sPort;
    public reportSpeedThread(String appType,String appId, String appKey,String uin,String ip,String port){
        sAppType = appType;
        sAppId = appId;
        sAppKey = appKey;
        sUin = uin;
        sIP = ip;
        sPort = port;
    }

    @Override
    public void run() {
        long costTime = getCallIpTime(sIP);
        // Gives this worker thread a Looper before the asynchronous send; Looper.prepare throws if
        // the thread already has one.
        Looper.prepare();
        doReport(costTime);
    }

    public void doReport(long costTime){
        int apn = ScheAPNUtil.getJceApnType();
        String tsc = CommonUtil.generateNonce();
        HashMap<String, String> urlparams = new HashMap<String, String>();
        urlparams.put("apptype", sAppType);
        urlparams.put("appid", sAppId);
        urlparams.put("appkey", sAppKey);
        urlparams.put("uid", sUin);
        urlparams.put("type", "0");//预留
        urlparams.put("apn", String.valueOf(apn));
        urlparams.put("version", EvvaNo.getSDKVersion());
        urlparams.put("svrip", sIP);
        urlparams.put("svrport", sPort);
        // Any negative time, including the -1 from a failed ping, marks the report failed.
        if(costTime < 0){
            urlparams.put("stat", "-1");
        }else 	urlparams.put("stat", "0");
        urlparams.put("costtime", String.valueOf(costTime));
        urlparams.put("tsc", tsc);

        //按照传入参数的顺序生成sig
        List<String> paramKeyList = new ArrayList<String>();
        paramKeyList.add("apptype");
        paramKeyList.add("appid");
        paramKeyList.add("appkey");
        paramKeyList.add("uid");
        paramKeyList.add("type");
        paramKeyList.add("apn");
        paramKeyList.add("version");
        paramKeyList.add("svrip");
        paramKeyList.add("svrport");
        paramKeyList.add("stat");
        paramKeyList.add("costtime");
        paramKeyList.add("tsc");
        // The key list fixes the order of the twelve signed fields. sig is put into the map only
        // after it is computed, so it is not part of its own input.
        String sig = CommonUtil.generateSigFromParamsByListMap(urlparams, paramKeyList,null ,"appkey", true );
        urlparams.put("sig", sig);
        //上报
        EvvaNo.getInstance().httpAsynSend(Domain.getReportClientStat(), "post", urlparams, true, new reportHandler(),
                SchedulingConfig.getIsTestStatus());
    }



    ///**
    // * 检测模块
    // */
    public static long getCallIpTime(String ip) {
        String tempStr = null;
        Process p = null;
        try {
            String host = ip.trim();
            // An empty host, or one starting with "-", is refused so it cannot be read as a ping
            // option. The array form of exec passes the host as one argument with no shell.
            if (host.isEmpty() || host.startsWith("-")) {
                return -1;
            }
            // Sends three echo requests (-c) with a ten-second overall deadline (-w).
            p = Runtime.getRuntime().exec(new String[] {"ping", "-c", sPackTimes, "-w", sPackTimeOut, host});
            int status = p.waitFor();
            // A non-zero exit, as when no reply came within the deadline, returns -1 without
            // reading output.
            if (status != 0) {
                return -1;
            }
            BufferedInputStream in = new BufferedInputStream(p.getInputStream());
            int count = in.available();
            if (count > 0) {
                byte[] buffer = new byte[count];
                in.read(buffer);
                tempStr = new String(buffer);
                Log.i("", "tempStr = " + tempStr);
            }
        } catch (Exception e) {
            Log.e("", e.toString());
            return -1;
        } finally {
            // Ends the process and closes its pipes.
            if (p != null) p.destroy();
        }

        return splitTimesFromStr(tempStr);
    }

    /**
     * Averages per-reply times from ping's text. Splitting on "time" leaves a piece before the
     * first match and a piece after the summary's "time", so only the middle pieces count. Each
     * middle piece is read from its second character up to its first space. For example, "a
     * time=10 ms b time=21 ms c time 2003ms" gives 10 + 21 over 2 replies.
     */
    public static long splitTimesFromStr(String str){
        String[] strs = str.split(sParamTime);
        int times = 0;
        double callipTime = 0;
        // Fewer than three pieces means no reply time was found, and -1 is returned.
        if(strs.length > 2) {
            for(int i = 1; i<=strs.length - 2; i++){
                String temp = strs[i];
                callipTime+= Double.valueOf(temp.substring(1,temp.indexOf(" ")));
                times ++;
            }
            // The cast applies to callipTime before dividing, so the division is on longs: 31 / 2
            // gives 15.
            return (long) callipTime/times;
        }else return -1;
    }

    /**
     * doReport's reportHandler resolves to this inner class rather than the same-named class in
     * the package; it only logs the reply.
     */
    public class reportHandler implements ScheSdkHandler {

        private String TAG = this.getClass().getName();


        //http请求返回内容
        @Override
        public void onSuccess(String rspContent, int statusCode) {
            LOG.d(TAG, "rspContent = [" + rspContent + "]  statusCode = [" + statusCode + "]");
            if (statusCode == 200) {
                try {
                    JSONObject obj = new JSONObject(rspContent);
                    // 通信数据包返回值
                    int ret = obj.getInt(SchedulingConfig.getParamRet());

                    if (ret != 0) {
                        LOG.e("","ERR_CODE = " + ret + " ERR_MSG = " + ScheSdkCallException.getErrMessageByErrCode(ret));
                    } else {
                        LOG.d(TAG, "上报数据成功");

                    }
                } catch (Exception e) {
                    LOG.e(TAG, e.toString());
                }
            }
        }

        @Override
        public void onFailure(ScheSdkCallException scee) {
            LOG.e(TAG, "ErrRet = " + "[" + scee.getErrorCode() + "] ErrMsg = [" + scee.getErrorMessage() + "]");

        }
    }
    private static final String sPackTimeOut = "10";
    private static final String sPackTimes = "3";
    private static final String sParamTime = "time";
}
