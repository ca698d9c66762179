/*
 * Reads and writes an IP list file kept in the app's internal files directory, and falls back to a
 * copy bundled in assets. The IP-file helpers build their path through GetFilePath with
 * SchedulingConfig.getIpFileName, which also creates the directory. copyAssetToFile seeds the file
 * from assets, isFirstInit tells whether it exists yet, and readIpFile and getJarIpdata pass each
 * stored line through StrBinaryTurn.BinstrToStr. Failures are logged and show up as null, empty
 * values or -1 instead of exceptions.
 */
package com.Dallavan.common;

import android.content.Context;

import com.Dallavan.Utils.StrBinaryTurn;
import com.EvvaNo.EvvaNo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class FileService {
    public static final String TAG = "FileService";

    /**
     * Builds <filesDir>/<fileName> and creates the files directory first, so later writes to the
     * path do not fail on a missing parent; the file itself is not created here.
     */
    public static String GetFilePath(Context context, String fileName) {
        String file_dir = context.getFilesDir().getAbsolutePath();
        makeFileDir(file_dir);
        String file_path_and_name = file_dir + "/" + fileName;

        LOG.d(TAG, file_path_and_name);

        return file_path_and_name;
    }

    public static String getFromAssets(String fileName) {
        String Result = null;
        InputStream in = null;
        try {
            in = EvvaNo.getContext().getResources()
                    .getAssets().open(fileName);
            // available() sizes the buffer and one read fills it, so the whole asset is decoded as
            // UTF-8 at once. Any exception leaves Result null, which copyAssetToFile treats as a
            // missing asset.
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            Result = EncodingUtils.getString(buffer, "utf-8");
        } catch (Exception e) {
            LOG.e(TAG, e.getMessage());
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
        return Result;
    }

    /**
     * True while the IP file is not yet a regular file, that is, before copyAssetToFile or
     * writeIpFileData has created it.
     */
    public static boolean isFirstInit(Context context) {
        String path_name = GetFilePath(context, SchedulingConfig.getIpFileName());
        boolean firstInit = false;
        File f = new File(path_name);
        if (f.isFile()) {
            LOG.d("", "accountSDK init " + path_name + " is Exist");
            firstInit = false;
        } else {
            firstInit = true;
        }
        return firstInit;
    }

    public static boolean isThisDataExisted(Context context) {
        boolean isExisted = false;


        return isExisted;
    }


    public static String getJarIpdata() {
        String jarIpPort = getFromAssets(SchedulingConfig.getIpFileName());
        // Each asset line goes through StrBinaryTurn.BinstrToStr and is joined back with a
        // trailing newline, so two lines give "a\nb\n". Empty lines are not skipped here, unlike
        // in readIpFile.
        String[] str = jarIpPort.split("\n");
        jarIpPort = "";
        for (int i = 0; i < str.length; i++) {
            jarIpPort = jarIpPort + StrBinaryTurn.BinstrToStr(str[i]) + "\n";
        }

        return jarIpPort;
    }

    /**
     * Copies the named asset verbatim, with no line conversion, to the IP file path rather than to
     * a path named after assetFileName. Returns 0 on success, or -1 if the asset could not be read
     * or the write failed.
     */
    public static int copyAssetToFile(String assetFileName) {
        int result = -1;
        String path_name = GetFilePath(EvvaNo.getContext(), SchedulingConfig.getIpFileName());
        String jarIpPort = getFromAssets(assetFileName);
        if (jarIpPort == null) {
            LOG.e(TAG, "缺少ASSETS 中 " + SchedulingConfig.getIpFileName() + "文件");
        } else {
            if (FileService.writeFileData(path_name, jarIpPort) == 0) {
                result = 0;
            }
        }
        return result;
    }

    public static void makeFileDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    public static List<String> readIpFile() {
        List<String> ips = new ArrayList<String>();

        try {
            BufferedReader br = new BufferedReader(new FileReader(GetFilePath(EvvaNo.getContext(),
                    SchedulingConfig.getIpFileName())));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Lines equal to "0" or empty are dropped before conversion. On a missing file or
                // a read error, the entries collected so far are returned, which may be an empty
                // list.
                if (line.equals("0") || line.equals("")) continue;
                line = StrBinaryTurn.BinstrToStr(line);
                ips.add(line);
            }
            br.close();
        } catch (Exception e) {
            LOG.e("", e.getMessage());
        }

        return ips;

    }

    /**
     * Reads the whole file at the given path as UTF-8; on any failure it prints the stack trace
     * and returns an empty string.
     */
    public static String readFile(String file) {
        String res = "";
        try {
            File fin = new File(file);

            FileInputStream fis = new FileInputStream(fin);

            int length = fis.available();

            byte[] buffer = new byte[length];
            fis.read(buffer);

            res = EncodingUtils.getString(buffer, "UTF-8");

            fis.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return res;
    }

    public static void writeIpFileData(String content) {
        try {

            File dstFile = new File(GetFilePath(EvvaNo
                    .getContext(), SchedulingConfig.getIpFileName()));
            FileOutputStream out = new FileOutputStream(dstFile);
            // Overwrites the IP file with content as given, in the platform default charset. No
            // line conversion is applied, so the caller supplies the stored form that readIpFile
            // later converts.
            out.write(content.getBytes());
            out.close();
        } catch (Exception e) {
            LOG.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * Overwrites fileName with message in the platform default charset; returns 0 on success, or
     * -1 after logging the exception.
     */
    public static int writeFileData(String fileName, String message) {
        int result = 0;
        try {
            File dstFile = new File(fileName);
            FileOutputStream out = new FileOutputStream(dstFile);
            out.write(message.getBytes());
            out.close();
        } catch (Exception e) {
            LOG.e(TAG, "" + e.toString());
            result = -1;
        }
        return result;
    }

    /**
     * Same whole-file UTF-8 read as readFile, but it also logs the content at info level when
     * logging is on.
     */
    public static String readFileData(String path) {
        String res = "";
        try {
            File fin = new File(path);

            FileInputStream fis = new FileInputStream(fin);

            int length = fis.available();

            byte[] buffer = new byte[length];
            fis.read(buffer);

            res = EncodingUtils.getString(buffer, "UTF-8");

            fis.close();

            LOG.i(TAG, "res = [" + res + "]");
        } catch (Exception e) {

            e.printStackTrace();
        }
        return res;
    }

}
