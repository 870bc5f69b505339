/*
 * Turns response content into text: it inflates gzip byte arrays when the encoding says gzip, and
 * otherwise decodes streams, byte arrays or strings; readAllBytes drains a stream into memory.
 */
package com.vivo.unionsdk.sec.core.stream;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class StreamUtils {

    public static boolean isGzip(byte[] data) {
        // Checks for the two gzip magic bytes 0x1f 0x8b and requires more than two bytes in total.
        return data != null && data.length > 2 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b;
    }

    // A truncated or corrupt body throws; closing the stream releases the inflater.
    public static byte[] gunzip(byte[] compressedData) throws IOException {
        InputStream is = new ByteArrayInputStream(compressedData);
        try (GZIPInputStream gis = new GZIPInputStream(is)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while (((len = gis.read(buffer)) > 0)) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        }
    }

    public static String readAsString(Object content, String encoding) throws IOException {
        // Decompression needs all three of these: an encoding that mentions gzip, byte[] content
        // and the gzip header; otherwise the byte[] branch below decodes the raw bytes.
        if (!TextUtils.isEmpty(encoding) && encoding.contains("gzip") && (content instanceof byte[])) {
            byte[] data = (byte[]) content;
            // Decoded with the platform default charset, unlike the UTF-8 stream branch.
            if (isGzip(data)) return new String(gunzip(data));
        }
        if (content instanceof InputStream) {
            BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) content, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, is followed by "\r\n", so line endings are
                // normalized and a trailing one is always added.
                sb.append(line).append("\r\n");
            }
            return sb.toString();
        }
        if (content instanceof byte[]) {
            return new String((byte[]) content);
        }
        if (content instanceof String) {
            return content.toString();
        }
        // Null and unsupported types give an empty string.
        return "";
    }

    public static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads to end of stream and leaves the stream open for the caller to close.
        while ((n = is.read(buffer)) != -1) {
            baos.write(buffer, 0, n);
        }
        return baos.toByteArray();
    }
}
