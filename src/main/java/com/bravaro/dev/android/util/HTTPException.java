/*
 * Checked exception carrying an HTTP status code, the requested URL and an optional message.
 */
package com.bravaro.dev.android.util;

public class HTTPException extends Exception {
    private final int statusCode;
    private final String url;
    private final String msg;
    public HTTPException(int statusCode, String url) {
        this(statusCode, url, null);
    }

    /**
     * msg is not passed to Exception, so getMessage() returns null; the text shows only in
     * toString.
     */
    public HTTPException(int statusCode, String url,
                         String msg) {
        this.statusCode = statusCode;
        this.url = url;
        this.msg = msg;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "HTTPException{" +
                "statusCode=" + statusCode +
                ", url='" + url + '\'' +
                ", msg=" + msg +
                '}';
    }
}
