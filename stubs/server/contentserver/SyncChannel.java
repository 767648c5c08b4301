/*
 * Part of the content-server stand-in (see ContentServer): the A_SYNC service of the disp_events
 * channel, as service/SyncService speaks it (its class comment).
 *
 * "<id> SUBSCRIBE A_SYNC display <version>": answered at once with {"event":"SYNC"} when the
 * "version" of the display settings (displays.json, or media_info.json) differs from <version>,
 * and again each time displays.json or media_info.json is changed. Every other event is a
 * command a tester drops into <folder>/commands/ as one JSON file, e.g.
 *   {"event":"SNAP","sid":"s1","video":false}   {"event":"LOG_UPLOAD"}   {"event":"REBOOT","req_id":"r1"}
 *   {"event":"INTERRUPT","data":{"tag":"ALERT","duration":60}}
 *   {"event":"INSTALL","url":"...","pkg":"...","activity":"...","start":true}
 * which is sent to every display subscribed at that moment and then moved to commands/sent/.
 * "-<id> RESOURCE A_SYNC display <media_version>" (the player's report after a sync) is kept in
 * state/synced/<usn>.json.
 */
package contentserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

final class SyncChannel {
    private SyncChannel() {
    }

    /** Pushes SYNC when the player's version is not the folder's, or the content files changed. */
    static void check(EventsSocket socket, EventsSocket.Sub sub) throws IOException, JSONException {
        File folder = socket.server.folder;
        long stamp = new File(folder, "displays.json").lastModified() * 31 + new File(folder, "media_info.json").lastModified();
        if (sub.mtime == -1) {
            sub.mtime = stamp;
            JSONObject d = socket.server.displaysJson();
            if (d != null && !Long.toString(d.optLong("version", 0)).equals(sub.after)) {
                socket.reply(sub.id, syncEvent(), "OK");
            }
        } else if (stamp != sub.mtime) {
            sub.mtime = stamp;
            socket.reply(sub.id, syncEvent(), "OK");
        }
    }

    private static String syncEvent() throws JSONException {
        return new JSONObject().put("event", "SYNC").toString();
    }

    static void resource(EventsSocket socket, int id, String item, String resource) throws IOException, JSONException {
        JSONObject r = new JSONObject().put("usn", socket.usn).put("item", item).put("resource", resource)
                .put("at", System.currentTimeMillis());
        String name = KeptAliveSocket.fileName(socket.usn);
        ContentServer.writeString(new File(socket.server.stateDir(), "synced/" + name + ".json"), r.toString(2));
        socket.reply(id, null, "OK");
    }

    /** Sends each file of commands/ (in name order) to the subscribed displays, then moves it to commands/sent/. */
    static void deliverCommands(ContentServer server) {
        File dir = new File(server.folder, "commands");
        File[] files = dir.listFiles(File::isFile);
        if (files == null || files.length == 0 || server.syncSubs.isEmpty()) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().endsWith(".part") || f.getName().startsWith(".")) {
                continue;
            }
            try {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
                // One line: the reply's data lines are the player's JSON.
                String event = new JSONObject(text).toString();
                for (Map.Entry<EventsSocket, EventsSocket.Sub> e : server.syncSubs.entrySet()) {
                    e.getKey().reply(e.getValue().id, event, "OK");
                }
                File sent = new File(dir, "sent/" + System.currentTimeMillis() + "-" + f.getName());
                sent.getParentFile().mkdirs();
                Files.move(f.toPath(), sent.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | JSONException e) {
                // Left in place: a half-written file is read again on the next poll.
                ContentServer.log("commands/" + f.getName() + ": " + e);
            }
        }
    }
}
