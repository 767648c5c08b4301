package com.bravaro.dev.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.TransData;
import fi.iki.elonen.URLTransformer;

/**
 * The local web server on localhost:8989 from which the WebViews load: the files that URLMapper maps
 * (/media/<id>/index.html from the unpacked HTML bundles), otherwise the app's assets under www/
 * (welcome.html). Started once, on first use; it runs on daemon threads for the life of the process.
 */
public final class LocalWebServer extends NanoHTTPD {
    private static final String TAG = LocalWebServer.class.getName();
    private static final LocalWebServer INSTANCE = new LocalWebServer();
    private final URLTransformer transformer = URLMapper.getInstance();

    private LocalWebServer() {
        super("localhost", 8989);
    }

    public static synchronized void startOnce() {
        if (INSTANCE.isAlive())
            return;
        try {
            INSTANCE.start(SOCKET_READ_TIMEOUT, true);
            LogHandler.i(TAG, "startOnce", "Serving on localhost:" + INSTANCE.getListeningPort());
        } catch (IOException e) {
            LogHandler.e(TAG, "startOnce", "Unable to start the local web server", e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String mime = getMimeTypeForFile(uri);
        try {
            TransData data = transformer.transform(uri);
            if (data == null)
                return newChunkedResponse(Response.Status.OK, mime,
                        ContextHolder.getInstance().getContext().getAssets().open("www" + uri));
            File file = new File(data.data);
            return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
        } catch (IOException e) {
            LogHandler.e(TAG, "serve", "Not found " + uri + " " + e.getMessage());
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found " + uri);
        }
    }
}
