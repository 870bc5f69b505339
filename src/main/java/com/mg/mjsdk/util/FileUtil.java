package com.mg.mjsdk.util;

import J.c_2;

import M.a_2;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class FileUtil {
    public static final FileUtil INSTANCE = new FileUtil();

    private FileUtil() {
    }

    public final String getExternalStoragePath() {
        return getSDPath();
    }

    /**
     * Returns "" for a missing file or any read error, so an empty file and a failure look the
     * same.
     */
    public final String readFile(String filePath) {
        String res = "";
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return res;
            }
            FileInputStream fInputStream = new FileInputStream(file);
            StringBuilder stringBuffer = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fInputStream, a_2.a));
            String line = bufferedReader.readLine();
            // readLine strips line terminators and the lines are joined with no separator, so
            // "a\nb" comes back as "ab".
            while (line != null) {
                stringBuffer.append(line);
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            fInputStream.close();
            String sb = stringBuffer.toString();
            return sb;
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
    }

    /**
     * Returns "" rather than null whenever no storage directory is obtained.
     */
    public final String getSDPath() {
        String str;
        boolean sdCardExist = c_2.a(Environment.getExternalStorageState(), "mounted");
        File sdDir = null;
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        if (sdDir == null) {
            str = null;
        } else {
            str = sdDir.toString();
        }
        if (str == null) {
            return "";
        }
        return str;
    }
}
