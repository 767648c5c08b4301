/*
 * Part of the content-server stand-in (see ContentServer): what both of its WebSockets share. Each
 * sends "NOOP\r\n" every 15 s and polls the folder every second while it is open, and logs what it
 * sends under its path's name.
 */
package contentserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

abstract class KeptAliveSocket extends NanoWSD.WebSocket {
    static final String CRLF = "\r\n";

    final ContentServer server;
    final String usn;
    private final String name;
    private ScheduledFuture<?> noop;
    private ScheduledFuture<?> poll;

    KeptAliveSocket(ContentServer server, NanoHTTPD.IHTTPSession session, String name) {
        super(session);
        this.server = server;
        this.usn = ContentServer.param(session, "usn");
        this.name = name;
    }

    /** A name a file may take, from what a player sent. */
    static String fileName(String s) {
        return s == null ? "unknown" : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Runs every second while the socket is open. */
    abstract void poll();

    /** Runs once the socket is closed or broken. */
    void closed() {
    }

    @Override
    protected void onOpen() {
        noop = server.timer.scheduleWithFixedDelay(() -> say("NOOP" + CRLF), 15, 15, TimeUnit.SECONDS);
        poll = server.timer.scheduleWithFixedDelay(this::poll, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        cancel();
        closed();
        ContentServer.log(name + " closed, usn=" + usn);
    }

    @Override
    protected void onException(IOException e) {
        cancel();
        closed();
        ContentServer.log(name + " socket error: " + e);
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame frame) {
    }

    void say(String text) {
        try {
            if (isOpen()) {
                send(text);
                if (!text.startsWith("NOOP")) {
                    ContentServer.log(name + " -> " + text.trim().replace(CRLF, " | "));
                }
            }
        } catch (IOException e) {
            ContentServer.log(name + ": send failed: " + e);
            cancel();
        }
    }

    private void cancel() {
        if (noop != null) {
            noop.cancel(false);
        }
        if (poll != null) {
            poll.cancel(false);
        }
    }
}
