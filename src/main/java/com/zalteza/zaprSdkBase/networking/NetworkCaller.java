package com.zalteza.zaprSdkBase.networking;

import android.text.TextUtils;

import com.zalteza.zaprSdkBase.utils.SettingsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST. The constructor opens the request, addFormField writes a part and
 * finish sends it.
 */
public class NetworkCaller {
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final PrintWriter writer;

    /**
     * @param addViewerFields      : adds the device id and package name.
     * @param addAdvertisingFields : adds the advertising id and lmt, when the id is not empty.
     */
    public NetworkCaller(String requestURL, String charset, String deviceId, String packageName, boolean addViewerFields,
                         SettingsManager settingsManager, boolean addAdvertisingFields, String advertisingId,
                         boolean isLimitAdTrackingEnabled) throws IOException {
        this.charset = charset;
        // The boundary must not occur inside any part. The current time in milliseconds makes a
        // clash unlikely.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream connects, so the method and request properties must be set
        // above this line.
        writer = new PrintWriter(new OutputStreamWriter(httpConn.getOutputStream(), charset), true);

        if (addViewerFields) {
            addFormField("data[Viewer][device_id]", deviceId);
            addFormField("data[Viewer][package_name]", packageName);
        }
        // With a null or empty advertising id, neither field is sent, so lmt is never sent without
        // the id.
        if (addAdvertisingFields && !TextUtils.isEmpty(advertisingId)) {
            addFormField("data[Viewer][advertising_id]", advertisingId);
            // Sent as the text "true" or "false".
            addFormField("data[Viewer][lmt]", isLimitAdTrackingEnabled + "");
        }
    }

    public void addFormField(String name, String value) {
        // Each part is a delimiter line, its headers, a blank line, then the value.
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // A null value is written as the text "null".
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the body, sends the request and returns the reply's body. Throws IOException when the
     * reply is an HTTP error.
     */
    public String finish() throws IOException {
        // The closing delimiter ends with "--". No part may be added after it.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing ends the body. Reading the status below is what makes the connection send the
        // request.
        writer.close();
        try {
            int status = httpConn.getResponseCode();
            // Any status of 400 or more throws before the body is read.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
                throw new IOException("Server returned status: " + status);
            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so a reply of several lines comes back joined
                // without them.
                response.append(line);
            }
            reader.close();
            return response.toString();
        } finally {
            // Runs on the throw as well, so the connection is released after an error status too.
            httpConn.disconnect();
        }
    }
}
