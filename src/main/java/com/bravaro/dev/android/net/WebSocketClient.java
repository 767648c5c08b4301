/*
 * Wraps one OkHttp WebSocket and maps its callbacks onto the smaller Listener interface. connect
 * builds the handshake request from the URI, the platform http.agent User-Agent and any extra
 * headers, then stores the socket returned by ZMIOUtil.createWebsocket. The webSocket field
 * doubles as the connected flag: disconnect clears it, and _disconnect reports a loss only while
 * it is still set. That way at most one callback-driven onDisconnect follows each connect. Calling
 * send before connect reaches the listener as onError.
 */
package com.bravaro.dev.android.net;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.util.Objects;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketClient {
    private static final String TAG = "WebSocketClient";
    private final URI mURI;
    /**
     * Null before connect and after any disconnect; every close path clears it.
     */
    private WebSocket webSocket;
    private final Listener mListener;
    private final Map<String, String> mExtraHeaders;

    /**
     * A checked IOException thrown from onConnect or from the text onMessage closes the socket and
     * is reported through onDisconnect.
     */
    public interface Listener {
        void onConnect() throws IOException;

        void onMessage(String message) throws IOException;

        void onMessage(byte[] data);

        void onDisconnect(Throwable e);

        void onError(Exception e);
    }

    public WebSocketClient(URI uri, Listener listener, Map<String, String> extraHeaders) {
        mURI = uri;
        mListener = listener;
        mExtraHeaders = extraHeaders;
    }

    public void connect() {
        Request.Builder requestBuilder = new Request.Builder()
                .url(mURI.toString())
                .header("User-Agent", Objects.requireNonNull(System.getProperty("http.agent")));

        if (mExtraHeaders != null) {
            for (Map.Entry<String, String> header : mExtraHeaders.entrySet()) {
                // addHeader appends, so an extra User-Agent entry is sent alongside the default
                // one instead of replacing it.
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        webSocket = ZMIOUtil.createWebsocket(requestBuilder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                try {
                    mListener.onConnect();
                } catch (IOException e) {
                    LogHandler.e(TAG, "onOpen", "Invalid connection", e);
                    _disconnect(e);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String message) {
                try {
                    mListener.onMessage(message);
                } catch (IOException e) {
                    LogHandler.e(TAG, "onMessage", "failed to process message ", e);
                    _disconnect(e);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames have no checked-exception path, so a listener failure here does
                // not trigger a disconnect.
                mListener.onMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // onClosing and onClosed both route here. The first call clears webSocket, so the
                // second is ignored and the listener hears only one disconnect. The reason and
                // code form the message, e.g. "bye 1000".
                _disconnect(new IOException(reason + " " + code));
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                _disconnect(new IOException(reason + " " + code));
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                _disconnect(t);
            }
        });
    }

    private void _disconnect(Throwable throwable){
        // Skips the report when the field is already cleared, which covers duplicate close
        // callbacks and callbacks arriving after a user-initiated disconnect.
        if(webSocket == null) return;

        // The socket is closed and cleared before the listener is told, so a connect called from
        // onDisconnect keeps its new socket.
        disconnect();
        mListener.onDisconnect(throwable);
    }

    public void disconnect() {
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure status code.
            webSocket.close(1000, "Normal closure");
            webSocket = null;
        }
    }

    public void send(String message) {
        if (webSocket != null){
            // OkHttp's send returns false when the message cannot be queued, for example while
            // closing or with a full outgoing buffer. That case is reported directly as a
            // disconnect without going through _disconnect.
            if(!webSocket.send(message)) {
                disconnect();
                mListener.onDisconnect(new IOException("Failed to send message"));
            }
            return;
        }
        // When not connected, the message is dropped and reported as an error, not as a
        // disconnect.
        mListener.onError(new IllegalStateException("Socket not connected"));
    }

    public void send(byte[] data) {
        if (webSocket != null){
            if(!webSocket.send(ByteString.of(data))) {
                disconnect();
                mListener.onDisconnect(new IOException("Failed to send message"));
            }
            return;
        }
        mListener.onError(new IllegalStateException("Socket not connected"));
    }

}
