/*
 * Turns an OkHttp response with an error code into an exception: JSON bodies become an
 * HTTPJsonException holding the parsed error object, XML bodies are kept as text in an
 * HTTPException, and all other types give a bare HTTPException. Each carries the request URL, with
 * its token query value masked when the host check matches.
 */
package com.bravaro.dev.android;

import android.net.Uri;

import com.bravaro.dev.android.util.HTTPException;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPJsonException extends HTTPException {
    public static final String JSON_MIME = "application/json";
    public static final String XML_MIME = "application/xml";
    private final JSONObject errJson;

    public HTTPJsonException(int statusCode, String url, JSONObject jsonObject) {
        super(statusCode, url);
        this.errJson = jsonObject;
    }

    public JSONObject getErrJson() {
        return errJson;
    }

    @Override
    public String getMessage() {
        // Message and toString both give the status code, URL and error JSON.
        return toString();
    }

    @Override
    public String toString() {
        return "HTTPJsonException{" +
                "statusCode=" + getStatusCode() +
                ", url='" + getUrl() + '\'' +
                ", errJson=" + getErrJson() +
                '}';
    }


    private static String getMaskedUrl(String urlStr) {
        String newUrl = urlStr;
        // Both substrings must appear; otherwise the URL is returned unchanged.
        if (urlStr.contains("vendor.example") && urlStr.contains("token")) {
            Uri uri = Uri.parse(urlStr);
            if (uri.getQueryParameter("token") != null) {
                Uri.Builder builder = uri.buildUpon();
                // The query is rebuilt name by name, so "?token=abc&x=1" becomes
                // "?token=****&x=1"; a repeated name keeps only its first value.
                builder.clearQuery();
                for (String key : uri.getQueryParameterNames()) {
                    if (key.equals("token")) {
                        builder.appendQueryParameter(key, "****");
                    } else {
                        builder.appendQueryParameter(key, uri.getQueryParameter(key));
                    }
                }
                newUrl = builder.build().toString();
            }
        }
        return newUrl;
    }

    public static HTTPException cacHTTPException(Response response) throws IOException, JSONException {
        int statusCode = response.code();
        // Success and redirect codes return null, so callers must check for it.
        if (statusCode < 400) {
            return null;
        }
        String url = response.request().url().toString();
        String maskedUrl = getMaskedUrl(url);
        // A missing header defaults to an empty string, which falls through to the plain
        // HTTPException.
        String contentType = response.header("Content-Type", "");
        if (contentType.startsWith(JSON_MIME)) {
            // An absent body parses as an empty object; a body that is not valid JSON throws
            // JSONException to the caller.
            String json = "{}";
            if (response.body() != null) {
                json = response.body().string();
            }
            JSONObject jsonObject = new JSONObject(json);
            return new HTTPJsonException(statusCode, maskedUrl, jsonObject);
        }

        if (contentType.startsWith(XML_MIME)){
            String xml = "";
            if (response.body() != null) {
                xml = response.body().string();
            }
            return new HTTPException(statusCode,maskedUrl,xml);
        }
        return new HTTPException(statusCode, maskedUrl);
    }
}
