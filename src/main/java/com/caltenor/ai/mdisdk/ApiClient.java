package com.caltenor.ai.mdisdk;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import mdi.sdk.ApiException;
import mdi.sdk.CertificatePinner;

/**
 * Posts the collected profile to the API address in the saved options.
 */
public class ApiClient {

    /**
     * Sends the map as a JSON object and hands the server's answer to the callback. An HTTPS
     * connection is pinned before anything is sent or read.
     */
    public static void submit(Map<String, String> deviceInfo,
                              MobileIntelligence.Callback<MobileIntelligence.SubmitResponse> callback) throws ApiException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(MobileIntelligence.getOptions().apiUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (connection instanceof HttpsURLConnection) {
                // getOutputStream opens the connection, so pinning must happen before it. Plain
                // http connections, such as the local example server, are not pinned.
                new CertificatePinner().verify((HttpsURLConnection) connection);
            }
            try (OutputStream out = connection.getOutputStream()) {
                // Gson writes the map as one flat JSON object of string values.
                out.write(new Gson().toJson(deviceInfo).getBytes(StandardCharsets.UTF_8));
            }
            String answer;
            // For an HTTP error status, getInputStream throws an IOException, so error answers
            // also end as an ApiException.
            try (InputStream in = connection.getInputStream()) {
                answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The callback runs on the calling thread. Exceptions it throws, other than
            // IOException, pass straight out.
            callback.onSuccess(new Gson().fromJson(answer, MobileIntelligence.SubmitResponse.class));
        } catch (IOException e) {
            throw new ApiException("Connection Failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
