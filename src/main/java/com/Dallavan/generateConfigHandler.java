/*
 * Handles the reply to a config-file request. On HTTP 200 with a zero ret code, it tags the JSON
 * with the request's type and test flag, converts it with StrBinaryTurn, and prepends it to the
 * file kept by generateConfigFile. The old content is read before the combined text is written
 * back, so entries are separated by newlines with the newest first. Other status codes get only
 * the debug line.
 */
package com.Dallavan;

import android.content.Context;

import com.Dallavan.Utils.StrBinaryTurn;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.EvvaNo.ScheSdkCallException;
import com.EvvaNo.ScheSdkHandler;

import org.json.JSONObject;

/**
 * 请求及获取配置文件接结果处理器
 */
public class generateConfigHandler implements ScheSdkHandler {

    private String TAG = "wegame generateConfigHandler";

    private Context mContext;
    private String jsonType;
    private boolean isTestStatus;
    public generateConfigHandler(Context context,String jsonType,boolean isTestStatus){
        this.mContext = context;
        this.jsonType = jsonType;
        this.isTestStatus = isTestStatus;
    }

    @Override
    public void onSuccess(String rspContent, int statusCode) {
        LOG.d(TAG, "rspContent = [" + rspContent + "]  statusCode = [" + statusCode + "]");
        if (200 == statusCode) {
            try {
                JSONObject obj = new JSONObject(rspContent);
                // A missing ret key throws into the catch below, so nothing is written.
                int ret = obj.getInt(SchedulingConfig.getParamRet());
                    if (ret != 0) {
                        LOG.e("","ERR_CODE = " + ret + " ERR_MSG = " + ScheSdkCallException.getErrMessageByErrCode(ret));
                    } else {
                        obj.put(SchedulingConfig.getParamJsonType(),jsonType);
                        obj.put(SchedulingConfig.getParamStatus(),isTestStatus);
                        /**准备写到本地文件**/
                        String ip_obj =  obj.toString();
                        String binStr = StrBinaryTurn.StrToBinstr(ip_obj);

                        String filestr = generateConfigFile.readIpFileData();
                        String finalStr = null;
                        // Null means readIpFileData found no file or failed, so the new entry
                        // becomes the whole file. For example, old content "A" and new entry "B"
                        // give "B\nA".
                        if(filestr != null){
                            finalStr = new StringBuilder().append(binStr).append("\n").append(filestr).toString();
                        }else{
                            finalStr = binStr;
                        }
                        generateConfigFile.writeIpFileData(finalStr);
                    }
            } catch (Exception e) {
                LOG.e(TAG, e.getMessage());
            }

        }
    }

    @Override
    public void onFailure(ScheSdkCallException scee) {
        // Failures are only logged, so the stored file keeps its prior content.
        LOG.e(TAG, "ErrRet = " + "[" + scee.getErrorCode() + "] ErrMsg = [" + scee.getErrorMessage() + "]");
        String messageInfo = " 刷新ip列表失败  错误码：" + scee.getInternalErrorCode();
        LOG.e(TAG, messageInfo);
    }

}
