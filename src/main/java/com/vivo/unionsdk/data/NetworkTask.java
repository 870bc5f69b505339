/*
 * Runs one HTTP request as a SafetyTask and reports the outcome through a DataLoadListener. doTask
 * returns early when SdkConfig is disabled. Otherwise it signs the parameters, writes them as a
 * form or JSON body, and routes the response to the parser, to a StreamDataListener or to a
 * failure callback. Failures map to DataLoadError codes: 0 for request exceptions, 1 for parse
 * errors, and 2 when no parser or stream path applies or when closing the stream fails.
 */
package com.vivo.unionsdk.data;

import android.text.TextUtils;

import com.vivo.unionsdk.core.SdkConfig;
import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.utils.SafetyTask;
import com.vivo.unionsdk.utils.UrlHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The class of network task.
 */

public class NetworkTask extends SafetyTask {
    private boolean jsonBody = false;
    private DataLoadListener listener;
    private HashMap<String, String> params;
    private DataParser parser;
    private String url;
    /**
     * 1 selects GET and every other value selects POST.
     */
    private int httpMethod;

    /**
     * params may be null, in which case no body is written. The caller's own map is stored, and
     * doTask adds the signature entry to it.
     */
    public NetworkTask(HashMap<String, String> dataParams, int method, String destUrl, DataLoadListener dataLoadListener, DataParser dataParser) {
        this.params = dataParams;
        this.url = destUrl;
        this.listener = dataLoadListener;
        this.parser = dataParser;
        this.httpMethod = method;
    }

    /**
     * Builds key=value pairs, each followed by '&', in map iteration order. For example, {a=1,
     * b=null} gives "a=1&b=&", because a null value becomes empty. An UnsupportedEncodingException
     * yields an empty body.
     */
    private String encodeParams(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(stringStringEntry.getKey(), charset.name()));
                encodedParams.append('=');
                String value = stringStringEntry.getValue();
                encodedParams
                    .append(value == null ? "" : URLEncoder.encode(value, charset.name()));
                encodedParams.append('&');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public void doTask() {
        // When disabled, the listener receives no callback at all.
        if (!SdkConfig.getInstance().isEnabled()) {
            return;
        }
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader;

        try {
            URL target = new URL(url);
            urlConnection = (HttpURLConnection) target.openConnection();
            // 1 表示GET，其余为POST
            if (httpMethod == 1) {
                urlConnection.setRequestMethod("GET");
            } else {
                urlConnection.setRequestMethod("POST");
            }
            urlConnection.setConnectTimeout(5000);
            urlConnection.setDoInput(true);
            urlConnection.setInstanceFollowRedirects(true);
            if (jsonBody) {
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            }

            if (params != null) {
                String signName = null;
                String signValue = null;
                // The signature entry is added only when the helper returns at least two elements
                // and both are non-empty.
                String[] signParams = UrlHelpers.getSignParamForPostRequest(params);
                if (signParams.length > 1) {
                    signName = signParams[0];
                    signValue = signParams[1];
                }

                if (!TextUtils.isEmpty(signName) && !TextUtils.isEmpty(signValue)) {
                    params.put(signName, signValue);
                }

                // Output is enabled only when there are parameters, so requests without params
                // send no body.
                urlConnection.setDoOutput(true);
                PrintWriter printWriter = new PrintWriter(urlConnection.getOutputStream());
                if (jsonBody) {
                    // JSONObject(Map) serialises the same entries, signature included, as one JSON
                    // object.
                    JSONObject jsonObject = new JSONObject(params);
                    printWriter.write(jsonObject.toString());
                } else {
                    printWriter.write(encodeParams(params));
                }
                printWriter.flush();
                printWriter.close();
            }

            int code = urlConnection.getResponseCode();
            // A 200 with a parser reads the whole body, ending each line with CRLF, and parses it
            // as one JSON object.
            if ((code == HttpURLConnection.HTTP_OK) && (parser != null)) {
                inputStream = urlConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
                StringBuilder result = new StringBuilder();
                String inputLine;
                while ((inputLine = bufferedReader.readLine()) != null) {
                    result.append(inputLine).append("\r\n");
                }
                // Any exception from building the JSON, from parseData or from the success
                // callback itself is reported as code 1.
                try {
                    DataResult data = parser.parseData(new JSONObject(result.toString()));
                    if (listener != null) {
                        listener.onDataLoadSucceeded(data);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onDataLoadFailed(new DataLoadError(1));
                    }
                    LOG.e("NetworkTask", "parse exception", e);
                }
            } else if (listener instanceof StreamDataListener) {
                // Reached for a non-200 response or a missing parser when the listener wants the
                // raw stream. For HTTP error statuses getInputStream throws an IOException, so the
                // outer catch reports code 0.
                inputStream = urlConnection.getInputStream();
                // The stream is closed in finally once onStreamReceived returns, so the listener
                // must read it within that call.
                if (inputStream == null) {
                    listener.onDataLoadFailed(new DataLoadError(2));
                } else {
                    ((StreamDataListener) listener).onStreamReceived(inputStream);
                }
            } else {
                if (listener != null) {
                    listener.onDataLoadFailed(new DataLoadError(2));
                }
            }
        } catch (Exception e) {
            // Malformed URLs and connection or write errors all land here as code 0, whose default
            // message asks the user to check the network.
            if (listener != null) {
                listener.onDataLoadFailed(new DataLoadError(0));
            }
            LOG.e("NetworkTask", "req exception", e);
        } finally {
            // A close failure sends a further code 2 failure, even after a success callback has
            // already fired.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.e("NetworkTask", "close exception", e);
                    if (listener != null) {
                        listener.onDataLoadFailed(new DataLoadError(2));
                    }
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Used both to encode parameters and to read the response.
     */
    private static final Charset charset = StandardCharsets.UTF_8;
}
