/*
 * Part of the content-server stand-in (see ContentServer): the config_me WebSocket, pairing a display
 * by the line protocol GenTokenActivity speaks.
 *
 * Client lines: "NEW", "STATUS <secret> <gen_token>", "OK". Server: "NOOP\r\n" keep-alives and JSON
 * {status: new|pending, secret, gen_token}, then {status: "complete", token, cunique, timezone,
 * orientation, agent_profile?}. A tester approves the code shown on the screen by creating
 * <folder>/approve/<CODE>; its optional JSON content overrides "timezone" and "orientation" of
 * <folder>/settings.json. Pairings live in <folder>/state/pairing/<secret>.json, paired displays in
 * <folder>/state/devices/<usn>.json.
 */
package contentserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.TimeZone;

class PairingSocket extends KeptAliveSocket {
    /** Codes are read off a screen: no 0/O or 1/I. */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String type;
    private final String bv;
    private JSONObject pairing;

    PairingSocket(ContentServer server, NanoHTTPD.IHTTPSession session) {
        super(server, session, "config_me");
        this.type = ContentServer.param(session, "type");
        this.bv = ContentServer.param(session, "bv");
    }

    @Override
    void poll() {
        checkApproval();
    }

    @Override
    protected synchronized void onMessage(NanoWSD.WebSocketFrame frame) {
        for (String line : frame.getTextPayload().split(CRLF)) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            ContentServer.log("config_me <- " + line);
            try {
                handle(line.split(" "));
            } catch (IOException | JSONException e) {
                ContentServer.log("config_me: cannot handle " + line + ": " + e);
            }
        }
    }

    private void handle(String[] words) throws IOException, JSONException {
        switch (words[0]) {
            case "NEW":
                startNew();
                break;
            case "STATUS": {
                JSONObject known = words.length == 3 ? load(words[1]) : null;
                if (known == null || !known.getString("gen_token").equals(words[2])) {
                    // An unknown secret or code starts over, as for NEW.
                    startNew();
                } else {
                    pairing = known;
                    if (pairing.has("token")) {
                        sendComplete();
                    } else if (!checkApproval()) {
                        sendStatus("pending");
                    }
                }
                break;
            }
            case "OK":
                if (pairing != null && pairing.has("token")) {
                    JSONObject device = new JSONObject().put("usn", usn).put("token", pairing.getString("token"))
                            .put("cunique", pairing.getString("cunique")).put("code", pairing.getString("gen_token"))
                            .put("type", type).put("bv", bv).put("paired_at", System.currentTimeMillis());
                    ContentServer.writeString(new File(server.stateDir(), "devices/" + fileName(usn) + ".json"),
                            device.toString(2));
                    ContentServer.log("display paired: usn=" + usn + " code=" + pairing.getString("gen_token"));
                }
                break;
            default:
                ContentServer.log("config_me: unknown line " + String.join(" ", words));
        }
    }

    private void startNew() throws IOException, JSONException {
        byte[] secret = new byte[16];
        RANDOM.nextBytes(secret);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        }
        pairing = new JSONObject().put("secret", ContentServer.hex(secret)).put("gen_token", code.toString())
                .put("usn", usn).put("type", type).put("bv", bv).put("created", System.currentTimeMillis());
        save();
        sendStatus("new");
        ContentServer.log("pairing code " + code + " for usn=" + usn + " (approve: touch "
                + new File(server.folder, "approve/" + code) + ")");
    }

    /** True when the shown code was approved, and the completion was then sent. */
    private synchronized boolean checkApproval() {
        if (pairing == null || pairing.has("token")) {
            return false;
        }
        try {
            File approve = ContentServer.safeFile(server.folder, "approve/" + pairing.getString("gen_token"));
            if (approve == null || !approve.isFile()) {
                return false;
            }
            String content = new String(Files.readAllBytes(approve.toPath()), StandardCharsets.UTF_8).trim();
            JSONObject override = content.isEmpty() ? new JSONObject() : new JSONObject(content);
            JSONObject settings = ContentServer.readJson(new File(server.folder, "settings.json"));
            if (settings == null) {
                settings = new JSONObject();
            }
            byte[] token = new byte[16];
            RANDOM.nextBytes(token);
            pairing.put("token", ContentServer.hex(token));
            pairing.put("cunique", orgId(settings));
            pairing.put("timezone", timezoneLabel(override.optString("timezone",
                    settings.optString("timezone", TimeZone.getDefault().getID()))));
            pairing.put("orientation", override.optInt("orientation", settings.optInt("orientation", 0)));
            save();
            sendComplete();
            return true;
        } catch (IOException | JSONException e) {
            ContentServer.log("config_me: approval of " + pairing + " failed: " + e);
            return false;
        }
    }

    private void sendComplete() throws IOException, JSONException {
        JSONObject reply = new JSONObject().put("status", "complete")
                .put("token", pairing.getString("token")).put("cunique", pairing.getString("cunique"))
                .put("timezone", pairing.getString("timezone")).put("orientation", pairing.getInt("orientation"));
        JSONObject profile = ContentServer.readJson(new File(server.folder, "agent_profile.json"));
        if (profile != null) {
            reply.put("agent_profile", profile);
        }
        say(reply.toString() + CRLF);
    }

    private void sendStatus(String status) throws JSONException {
        say(new JSONObject().put("status", status).put("secret", pairing.getString("secret"))
                .put("gen_token", pairing.getString("gen_token")).toString() + CRLF);
    }

    /** settings.json "cunique", else one org id generated for this folder and kept in state/cunique. */
    private String orgId(JSONObject settings) throws IOException {
        if (settings.has("cunique")) {
            return settings.optString("cunique");
        }
        synchronized (server) {
            File f = new File(server.stateDir(), "cunique");
            if (!f.isFile()) {
                byte[] id = new byte[8];
                RANDOM.nextBytes(id);
                ContentServer.writeString(f, "org-" + ContentServer.hex(id));
            }
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        }
    }

    /** The player wants "<zone id> <label>" (Display.computeTz cuts at the space); a bare id gets its offset. */
    static String timezoneLabel(String tz) {
        if (tz.contains(" ")) {
            return tz;
        }
        int mins = TimeZone.getTimeZone(tz).getOffset(System.currentTimeMillis()) / 60000;
        return String.format("%s UTC%s%02d:%02d", tz, mins < 0 ? "-" : "+", Math.abs(mins) / 60, Math.abs(mins) % 60);
    }

    private JSONObject load(String secret) throws IOException, JSONException {
        return ContentServer.readJson(new File(server.stateDir(), "pairing/" + fileName(secret) + ".json"));
    }

    private void save() throws IOException, JSONException {
        ContentServer.writeString(new File(server.stateDir(), "pairing/" + fileName(pairing.getString("secret")) + ".json"),
                pairing.toString(2));
    }
}
