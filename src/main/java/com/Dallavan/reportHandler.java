/*
 * Handles the server reply to a statistics report by parsing the JSON and checking its ret code.
 * Nothing is stored or retried. A zero code logs success and a non-zero code logs its mapped
 * message. Non-200 statuses get only the debug line, and transport failures are just logged.
 */
package com.Dallavan;

import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.EvvaNo.ScheSdkCallException;
import com.EvvaNo.ScheSdkHandler;

import org.json.JSONObject;

/**
 * 上报统计结果处理器
 */
public class reportHandler implements ScheSdkHandler {

    private String TAG = this.getClass().getName();


    //http请求返回内容
    @Override
    public void onSuccess(String rspContent, int statusCode) {
        LOG.d(TAG, "rspContent = [" + rspContent + "]  statusCode = [" + statusCode + "]");
        if (statusCode == 200) {
            try {
                // A body that is not JSON, or lacks the ret key, throws into the catch below.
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
