/*
 * Handles the reply to an IP-list refresh. On HTTP 200 with a zero ret code, it checks that the
 * returned lists are not empty and tags the JSON with its type and test flag. It then passes the
 * JSON through ipListUtil's getOtherIpList to FileService for writing. A failed check returns
 * before the write, so the stored list is kept rather than replaced by an empty one. Non-zero
 * codes and network failures are only logged.
 */
package com.Dallavan;

import android.content.Context;
import android.util.Log;

import com.Dallavan.common.FileService;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.Dallavan.communication.ScheAPNUtil;
import com.EvvaNo.ScheSdkCallException;
import com.EvvaNo.ScheSdkHandler;
import com.EvvaNo.ipListUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络请求结果处理器
 */

public class refreshIpHandler implements ScheSdkHandler {

    private String TAG = this.getClass().getName();

    private Context mContext;
    private String jsonType;
    private boolean isTestStatus;

    public refreshIpHandler(Context context, String jsonType, boolean isTestStatus) {
        this.mContext = context;
        this.jsonType = jsonType;
        this.isTestStatus = isTestStatus;

    }


    @Override
    public void onSuccess(String rspContent, int statusCode) {
        if (200 == statusCode) {
            try {
                JSONObject obj = new JSONObject(rspContent);
                int ret = obj.getInt(SchedulingConfig.getParamRet());
                if (ret != 0) {
                    LOG.e("","ERR_CODE = " + ret + " ERR_MSG = " + ScheSdkCallException.getErrMessageByErrCode(ret));
                } else {
                    // For the sort type, IPLists is an object keyed by the converted APN type.
                    // Every type from APNTYPE_DEFAULT up to and including APN_SIZE needs a
                    // non-empty array, and the first empty one stops the update.
                    if(jsonType.equals(SchedulingConfig.getJsonTypeSort())){
                        JSONObject ipList = obj.getJSONObject(SchedulingConfig.getParamIPLists());
                        for(int i = ScheAPNUtil.APNTYPE_DEFAULT; i <= ScheAPNUtil.APN_SIZE; i++){
                            // org.json's getJSONArray throws on a missing key rather than
                            // returning null, so an absent APN entry lands in the catch and also
                            // skips the write.
                            JSONArray jsonArray = ipList.getJSONArray(String.valueOf(ScheAPNUtil.NormalapnTypeTojceApnType(i)));
                            if(jsonArray == null|| jsonArray.length() == 0){
                                Log.e(TAG,"获取的ipList为空，不更新");
                                return;
                            }
                        }
                    }else if(jsonType.equals(SchedulingConfig.getJsonTypeDisort())){
                        JSONArray jsonArray = obj.getJSONArray(SchedulingConfig.getParamIPLists());
                        if(jsonArray == null|| jsonArray.length() == 0){
                            Log.e(TAG,"获取的ipList为空，不更新");
                            return;
                        }
                    }
                    obj.put(SchedulingConfig.getParamJsonType(),jsonType);
                    obj.put(SchedulingConfig.getParamStatus(),isTestStatus);
                    FileService.writeIpFileData(ipListUtil.getInstance().getOtherIpList(obj));
                }
            } catch (Exception e) {
                LOG.e(TAG,e.getMessage());
            }

        }
    }

    @Override
    public void onFailure(ScheSdkCallException scee) {
        LOG.e(TAG, "ErrRet = " + "[" + scee.getErrorCode() + "] ErrMsg = [" + scee.getErrorMessage() + "]");
        String messageInfo = " 刷新ip列表失败  错误码：" + scee.getInternalErrorCode();
        LOG.e(TAG, messageInfo);
    }
}
