/*
 * Immutable pair that RestConnection.get fills with the HTTP status, 4xx and 5xx included, and the
 * whole body decoded as UTF-8.
 */
package org.netbeans.saas;

/**
 * Answer of a REST Web Service: its status code and its body as text.
 */
public class RestResponse {

    private final int responseCode;
    private final String data;

    public RestResponse(int responseCode, String data) {
        this.responseCode = responseCode;
        this.data = data;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDataAsString() {
        return data;
    }
}
