/*
 * Resolves web-based media to the URL to load and, for EURL media, to optional request headers. A
 * single instance is created lazily through a holder class; creating it starts the local web
 * server once. HTML and HTML_APP media are served from the local server under their media id, with
 * the display language added as a query parameter. EURL media use the wrapper's URI. Their headers
 * come from resource.meta.headers.
 */
package com.bravaro.dev.android.media;

import com.bravaro.dev.android.LocalWebServer;
import com.bravaro.dev.android.schedule.MediaWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHandler {
    /**
     * Base of the local server's media path; the media id and "/index.html" are appended to it.
     */
    private final static String HTML_SERVER_BASE = "http://localhost:8989/media/";
    /**
     * Runs once, when the holder class is initialized, so the server start happens on first
     * getInstance.
     */
    private WebHandler() {
        LocalWebServer.startOnce();
    }

    public static WebHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void stop() {
    }

    /**
     * Example: HTML media with id "abc" and display language "en" give the base plus
     * "abc/index.html?language=en". Any other type leaves the switch and throws.
     */
    public String getURL(MediaWrapper mediaWrapper) {
        Structure.MediaType type = mediaWrapper.getMedia().getType();
        switch (type) {
            case HTML, HTML_APP -> {
                return HTML_SERVER_BASE + mediaWrapper.getMedia().getId() + "/index.html?language=" + Display.getDisplay().getLanguage();
            }
            case EURL -> {
                return mediaWrapper.getUri();
            }
        }
        throw new RuntimeException("Unknown MediaType to WebHandler " + type);
    }

    /**
     * Returns null when the media is not EURL, when meta or headers is absent, or when headers is
     * empty. Otherwise each header key is copied with its string value.
     */
    public Map<String, String> getHeaders(MediaWrapper mediaWrapper) throws JSONException {
        if (mediaWrapper.getMedia().getType() != Structure.MediaType.EURL) {
            return null;
        }
        JSONObject json = mediaWrapper.getMedia().getResource();
        if (!json.has("meta")) {
            return null;
        }
        json = json.getJSONObject("meta");
        if (!json.has("headers")) {
            return null;
        }
        json = json.getJSONObject("headers");
        Iterator<String> keys = json.keys();
        if (!keys.hasNext()) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            headers.put(key, json.getString(key));
        }
        return headers;
    }

    /**
     * The JVM initializes this class lazily and only once, even when several threads call
     * getInstance.
     */
    private final static class InstanceHolder {
        private final static WebHandler INSTANCE = new WebHandler();
    }
}
