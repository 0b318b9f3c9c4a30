/*
 * Builds the request URL once, in the constructor, and sends GET requests to it. Each request
 * returns its status code and body as a RestResponse, error codes included. The Authorization
 * header comes from a per-thread value, which setAuthorization must fill on the same thread before
 * get runs.
 */
package org.netbeans.saas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Connection to a REST Web Service: the url with its path and query params filled in.
 */
public class RestConnection {

    /**
     * Held per thread, so requests running at the same time on different threads keep separate
     * identities; a value stays on its thread until setAuthorization replaces or removes it.
     */
    private static final ThreadLocal<String> AUTHORIZATION = new ThreadLocal<String>();

    private final String url;

    public RestConnection(String url, String[][] pathParams, String[][] queryParams) throws IOException {
        for (String[] param : pathParams) {
            url = url.replace(param[0], URLEncoder.encode(param[1], "UTF-8"));
        }
        String separator = "?";
        for (String[] param : queryParams) {
            if (param[1] != null) {
                url += separator + param[0] + "=" + URLEncoder.encode(param[1], "UTF-8");
                separator = "&";
            }
        }
        this.url = url;
    }

    /**
     * Sets the Authorization header of the requests that this thread sends next; null for none.
     */
    public static void setAuthorization(String authorization) {
        if (authorization == null) {
            AUTHORIZATION.remove();
        } else {
            AUTHORIZATION.set(authorization);
        }
    }

    public RestResponse get(String[][] headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (AUTHORIZATION.get() != null) {
            connection.setRequestProperty("Authorization", AUTHORIZATION.get());
        }
        if (headers != null) {
            for (String[] header : headers) {
                connection.setRequestProperty(header[0], header[1]);
            }
        }
        int code = connection.getResponseCode();
        // getInputStream throws for codes of 400 and above, so the error body is read instead;
        // getErrorStream may be null, which gives an empty body.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            in.close();
        }
        return new RestResponse(code, data.toString("UTF-8"));
    }
}
