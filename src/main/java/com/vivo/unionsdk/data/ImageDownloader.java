/*
 * Fetches an image with a blocking HTTP GET and decodes it into a Bitmap. Returns null for an
 * empty URL, a non-200 response, an undecodable body or any exception. The stream and connection
 * are released in the finally block whatever the outcome.
 */
package com.vivo.unionsdk.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.vivo.unionsdk.utils.LOG;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The class of image downloading task.
 */

public class ImageDownloader {

    public Bitmap downloadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Start time for the cost log that is written after a decode.
        long beginTime = System.currentTimeMillis();
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        try {
            URL target = new URL(url);
            urlConnection = (HttpURLConnection) target.openConnection();
            urlConnection.setRequestMethod("GET");
            // Only the connect timeout is set, so reads use the connection's default read timeout.
            urlConnection.setConnectTimeout(5000);

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, and that
                // null passes through as the result.
                bitmap = BitmapFactory.decodeStream(inputStream);

                LOG.d("ImageDownloadTask", "getImage cost time " + (System.currentTimeMillis() - beginTime));
            }

        } catch (Exception e) {
            // Errors are logged and swallowed, leaving bitmap null.
            LOG.e("ImageDownloadTask", "getImage exception", e);
        } finally {
            // Closes the stream before disconnecting. A close failure is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.e("ImageDownloadTask", "close exception", e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

}
