package com.Dallavan;

import android.os.Environment;

import com.Dallavan.common.FileService;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.EvvaNo.EvvaNo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class generateConfigFile {


    public static void writeIpFileData(String jsonData){
        try{
            File file = new File(GetConfigFilePath(SchedulingConfig.getIpFileName()));
            FileOutputStream fOut =new FileOutputStream(file);
            fOut.write(jsonData.getBytes());
            fOut.close();
        }catch(Exception e){
            LOG.e("","" + e.getMessage());
        }
    }



    public static String readIpFileData(){
        String rsString = null;
        try{
            File file = new File(GetConfigFilePath(SchedulingConfig.getIpFileName()));
            FileInputStream fIn = new FileInputStream(file);
            byte[] binData = new byte[fIn.available()];
            fIn.read(binData);
            fIn.close();
            rsString =  new String(binData);
        }catch(Exception e){
            LOG.e("", "" + e.getMessage());
        }
        return rsString;
    }




    public static String GetConfigFilePath(String jsonType){
        String configPath = null;

        String internalPath = EvvaNo.getContext().getFilesDir().getAbsolutePath();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            configPath = Environment.getExternalStorageDirectory() + "/com.tencent.Scheluding";    // 首选sd卡
        }else{
            configPath = Environment.getDataDirectory() + "/com.tencent.Scheluding";    // 没有则用内部内存
        }
        FileService.makeFileDir(configPath);
        String ipListFile = configPath + "/" + jsonType;
        LOG.d("",ipListFile);
        return ipListFile;
    }


}
