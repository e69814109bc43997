package com.zenberel.delivery.model.server;

/**
 * Raw result of one HTTP exchange made by SharedHTTPClient: the status code and, for 200 only,
 * the body as a string. The body stays null for any other status.
 */
public class HttpResponse {

    private int statusCode;
    private String responseString;

    public HttpResponse() {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }
}
