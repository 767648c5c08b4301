/*
 * Part of the content-server stand-in (see ContentServer): the disp_events WebSocket, the command
 * channel of notification/NotificationClient.
 *
 * Client lines (Command.createCommand): "<id> SUBSCRIBE|UNSUBSCRIBE|RESOURCE FEED|A_SYNC|HTML_APP
 * <service> [<after>|<resource>]\r\n", and "NOOP\r\n". Each reply is one WebSocket message: data
 * lines, then "<id> OK\r\n" (or "<id> ERR ...\r\n"), as CommandParser reads it. A subscription gets a
 * reply whenever its file in the folder holds something newer than what the player has (the files'
 * modification times are polled every second):
 *   FEED <feedId> <pointer>      feeds/<feedId>.json {"meta": {...}, "data": [{"pointer": n, ...}]}:
 *                                {"event":"NEW_FEED","data":[items above the pointer]} and
 *                                {"event":"FEED_META","data":meta} when meta differs from the last sent
 *   HTML_APP <appId> <version>   app/html/<appId>.json: {"version": v} when its "version" differs
 *   A_SYNC display <version>     see SyncChannel (SYNC when displays/media_info change, and commands/)
 * While a file named "busy" is in the folder, SUBSCRIBE is answered with the busy reply the player
 * retries on ("PLEASE TRY AFTER SOME TIME").
 */
package contentserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class EventsSocket extends KeptAliveSocket {
    static final String BUSY = "PLEASE TRY AFTER SOME TIME";

    /** Subscriptions of this connection, by "<SERVICE_TYPE>.<service>" as NotificationClient keys them. */
    private final Map<String, Sub> subs = new ConcurrentHashMap<>();

    /** One subscription: the command id to answer with and what the player was last sent. */
    static final class Sub {
        final int id;
        final String type;
        final String service;
        final String after;
        long mtime = -1;
        long pointer;
        String meta;
        String version;

        Sub(int id, String type, String service, String after) {
            this.id = id;
            this.type = type;
            this.service = service;
            this.after = after;
        }
    }

    EventsSocket(ContentServer server, NanoHTTPD.IHTTPSession session) {
        super(server, session, "disp_events");
    }

    @Override
    void poll() {
        pollAll();
    }

    @Override
    void closed() {
        server.syncSubs.remove(this);
    }

    @Override
    protected synchronized void onMessage(NanoWSD.WebSocketFrame frame) {
        for (String line : frame.getTextPayload().split(CRLF)) {
            line = line.trim();
            if (line.isEmpty() || line.equals("NOOP")) {
                continue;
            }
            ContentServer.log("disp_events <- " + line);
            String[] w = line.split(" ");
            int id;
            try {
                id = Integer.parseInt(w[0]);
            } catch (NumberFormatException e) {
                ContentServer.log("disp_events: no command id in " + line);
                continue;
            }
            try {
                command(id, w);
            } catch (IOException | JSONException | RuntimeException e) {
                ContentServer.log("disp_events: " + line + " failed: " + e);
                reply(id, null, "ERR " + e.getClass().getSimpleName());
            }
        }
    }

    private void command(int id, String[] w) throws IOException, JSONException {
        if (w.length < 4 || !(w[2].equals("FEED") || w[2].equals("HTML_APP") || w[2].equals("A_SYNC"))) {
            reply(id, null, "ERR unknown command");
            return;
        }
        String type = w[2], service = w[3], key = type + "." + service;
        String arg = w.length > 4 ? w[4] : null;
        switch (w[1]) {
            case "SUBSCRIBE":
                if (new File(server.folder, "busy").exists()) {
                    reply(id, BUSY, "ERR busy");
                    return;
                }
                Sub sub = new Sub(id, type, service, arg);
                subs.put(key, sub);
                if (type.equals("A_SYNC")) {
                    server.syncSubs.put(this, sub);
                }
                check(sub);
                break;
            case "UNSUBSCRIBE":
                if (subs.remove(key) != null && type.equals("A_SYNC")) {
                    server.syncSubs.remove(this);
                }
                reply(id, null, "OK");
                break;
            case "RESOURCE":
                if (type.equals("A_SYNC")) {
                    SyncChannel.resource(this, id, service, arg);
                } else {
                    reply(id, null, "ERR no resources for " + type);
                }
                break;
            default:
                reply(id, null, "ERR unknown command " + w[1]);
        }
    }

    private synchronized void pollAll() {
        for (Sub sub : subs.values()) {
            try {
                check(sub);
            } catch (IOException | JSONException | RuntimeException e) {
                ContentServer.log("disp_events: " + sub.type + " " + sub.service + ": " + e);
            }
        }
    }

    /** Sends what the subscription's file holds beyond what the player has, when the file changed. */
    private void check(Sub sub) throws IOException, JSONException {
        if (sub.type.equals("A_SYNC")) {
            SyncChannel.check(this, sub);
            return;
        }
        File f = ContentServer.safeFile(server.folder,
                (sub.type.equals("FEED") ? "feeds/" : "app/html/") + sub.service + ".json");
        long mtime = f != null && f.isFile() ? f.lastModified() : 0;
        if (sub.mtime == -1) {
            sub.pointer = parseLong(sub.after);
            sub.version = sub.after;
        } else if (mtime == sub.mtime) {
            return;
        }
        // Read before the time is taken, so a half-written file is read again on the next poll.
        JSONObject o = ContentServer.readJson(f);
        sub.mtime = mtime;
        if (o == null) {
            return;
        }
        if (sub.type.equals("HTML_APP")) {
            String v = Long.toString(o.optLong("version", 0));
            if (!v.equals(sub.version)) {
                sub.version = v;
                reply(sub.id, new JSONObject().put("version", o.optLong("version", 0)).toString(), "OK");
            }
            return;
        }
        JSONArray data = o.optJSONArray("data");
        JSONArray fresh = new JSONArray();
        long max = sub.pointer;
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            if (item.getLong("pointer") > sub.pointer) {
                fresh.put(item);
                max = Math.max(max, item.getLong("pointer"));
            }
        }
        if (fresh.length() > 0) {
            sub.pointer = max;
            reply(sub.id, new JSONObject().put("event", "NEW_FEED").put("data", fresh).toString(), "OK");
        }
        JSONObject meta = o.optJSONObject("meta");
        if (meta != null && !meta.toString().equals(sub.meta)) {
            sub.meta = meta.toString();
            reply(sub.id, new JSONObject().put("event", "FEED_META").put("data", meta).toString(), "OK");
        }
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** One reply message: the data (if any) as lines, then "<id> <status>". */
    void reply(int id, String data, String status) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            sb.append(data.replace("\r\n", "\n").replace('\r', '\n').replace("\n", CRLF)).append(CRLF);
        }
        sb.append(id).append(' ').append(status).append(CRLF);
        say(sb.toString());
    }
}
