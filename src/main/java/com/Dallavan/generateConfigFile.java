/*
 * Keeps one config text file in the app's private files directory. GetConfigFilePath builds the
 * file's path and creates its folder. writeIpFileData replaces the file's whole content, and
 * readIpFileData returns that content. Both I/O methods log failures instead of throwing. Both use
 * the platform default charset, so text written here reads back unchanged.
 */
package com.Dallavan;

import com.Dallavan.common.FileService;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.EvvaNo.EvvaNo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class generateConfigFile {


    public static void writeIpFileData(String jsonData){
        FileOutputStream fOut = null;
        try{
            File file = new File(GetConfigFilePath(SchedulingConfig.getIpFileName()));
            // The stream opens without append, so each call overwrites what the file held before.
            fOut =new FileOutputStream(file);
            fOut.write(jsonData.getBytes());
        }catch(Exception e){
            LOG.e("","" + e.getMessage());
        }finally{
            try{ if(fOut != null) fOut.close(); }catch(Exception e){}
        }
    }



    public static String readIpFileData(){
        String rsString = null;
        FileInputStream fIn = null;
        try{
            File file = new File(GetConfigFilePath(SchedulingConfig.getIpFileName()));
            fIn = new FileInputStream(file);
            byte[] binData = new byte[fIn.available()];
            fIn.read(binData);
            rsString =  new String(binData);
        }catch(Exception e){
            LOG.e("", "" + e.getMessage());
        }finally{
            try{ if(fIn != null) fIn.close(); }catch(Exception e){}
        }
        // Stays null when the file is absent or any read step fails; generateConfigHandler treats
        // null as "no earlier data".
        return rsString;
    }




    public static String GetConfigFilePath(String fileName){
        String internalPath = EvvaNo.getContext().getFilesDir().getAbsolutePath();

        String configPath = internalPath + "/com.tencent.Scheluding";    // 不用sd卡：别的应用可改那里的列表
        FileService.makeFileDir(configPath);
        String ipListFile = configPath + "/" + fileName;
        LOG.d("",ipListFile);
        return ipListFile;
    }


}
