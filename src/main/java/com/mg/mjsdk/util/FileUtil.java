/*
 * Gives the external storage root path and reads a whole text file as UTF-8. Both return an empty
 * string instead of null when storage is not mounted, the file is missing or reading fails.
 */
package com.mg.mjsdk.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import kotlin.text.Charsets;

public final class FileUtil {
    public static final FileUtil INSTANCE = new FileUtil();

    private FileUtil() {
    }

    public static String getExternalStoragePath() {
        return INSTANCE.getSDPath();
    }

    public static String readFile(String filePath) {
        String res = "";
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return res;
            }
            // try-with-resources closes the reader and the stream on both the return and the
            // exception paths.
            try (FileInputStream fInputStream = new FileInputStream(file);
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fInputStream, Charsets.UTF_8))) {
                StringBuilder content = new StringBuilder();
                String line = bufferedReader.readLine();
                while (line != null) {
                    // readLine strips line terminators and nothing is added back, so a file
                    // containing "a\nb" is returned as "ab".
                    content.append(line);
                    line = bufferedReader.readLine();
                }
                return content.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
    }

    public final String getSDPath() {
        // Only the fully mounted state counts; read-only or absent storage makes this return an
        // empty string.
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        File sdDir = null;
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        if (sdDir == null) {
            return "";
        }
        return sdDir.toString();
    }
}
