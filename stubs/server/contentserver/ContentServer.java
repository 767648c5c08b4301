/*
 * Stand-in for the content server (a server that commands displays; cannot be had): serves, over
 * HTTPS and WSS on localhost, the /v9/... paths that util/RestURL builds, from a folder of JSON and
 * media files that a tester edits. Every answer is read from that folder or computed from what the
 * player sent; what the player uploads is stored into the folder. Pairing (config_me) is in
 * PairingSocket, the disp_events command channel in EventsSocket.
 *
 * Start: java contentserver.ContentServer <folder> [port]   (port defaults to 8443). The player
 * then runs with -Dsignage.host=localhost:<port> and the JVM trust store flags printed at start.
 */
package contentserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

public class ContentServer extends NanoWSD {
    static final String PREFIX = "/v9/";
    private static final String KEY_ALIAS = "signage-stand-in";

    final File folder;
    /** Shared by both socket kinds: polls the folder for approvals and changed files, sends NOOPs. */
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    /** The live A_SYNC subscription of each connected display, for commands/. */
    final Map<EventsSocket, EventsSocket.Sub> syncSubs = new java.util.concurrent.ConcurrentHashMap<>();

    ContentServer(File folder, int port) {
        super("127.0.0.1", port);
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ContentServer <folder> [port]");
            System.exit(2);
        }
        File folder = new File(args[0]).getCanonicalFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        start(folder, port);
        Thread.currentThread().join();
    }

    /** Starts serving the folder on the port (also used by the player's tests); stop() ends it. */
    public static ContentServer start(File folder, int port) throws Exception {
        ContentServer server = new ContentServer(folder, port);
        new File(folder, "approve").mkdirs();
        new File(folder, "commands").mkdirs();
        server.secure();
        // 0: no socket read timeout, so idle WebSockets stay open between keep-alives.
        server.start(0, false);
        server.timer.scheduleWithFixedDelay(() -> SyncChannel.deliverCommands(server), 1, 1, TimeUnit.SECONDS);
        log("serving " + folder + " on https://localhost:" + port + PREFIX + " and wss://localhost:" + port + PREFIX);
        log("player JVM flags: -Dsignage.host=localhost:" + port
                + " -Djavax.net.ssl.trustStore=" + new File(folder, "truststore.p12")
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
        return server;
    }

    @Override
    public void stop() {
        timer.shutdownNow();
        super.stop();
    }

    // ---------------------------------------------------------------- TLS

    /**
     * At first start keytool makes a self-signed certificate for localhost/127.0.0.1 into
     * server.p12 (its password, random, kept in state/server.pass), and truststore.p12 (the
     * certificate only, no password) is written for the player's JVM.
     */
    private void secure() throws Exception {
        File p12 = new File(folder, "server.p12");
        File passFile = new File(stateDir(), "server.pass");
        if (!p12.exists() || !passFile.exists()) {
            byte[] r = new byte[18];
            new SecureRandom().nextBytes(r);
            String pass = hex(r);
            Files.deleteIfExists(p12.toPath());
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", KEY_ALIAS,
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", p12.getPath(),
                    "-storepass", pass, "-keypass", pass)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            Files.write(passFile.toPath(), pass.getBytes(StandardCharsets.UTF_8));
            log("made self-signed certificate " + p12);
        }
        char[] pass = new String(Files.readAllBytes(passFile.toPath()), StandardCharsets.UTF_8).trim().toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, pass);
        }
        Certificate cert = ks.getCertificate(KEY_ALIAS);
        // Certificates unencrypted and no MAC, so the JVM reads the trust store without a password.
        Security.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
        Security.setProperty("keystore.pkcs12.macAlgorithm", "NONE");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(KEY_ALIAS, cert);
        try (OutputStream out = new FileOutputStream(new File(folder, "truststore.p12"))) {
            trust.store(out, null);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        makeSecure(NanoHTTPD.makeSSLSocketFactory(ks, kmf), null);
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public Response serve(IHTTPSession session) {
        if (isWebsocketRequested(session)) {
            String p = session.getUri();
            if (!p.equals(PREFIX + "config_me") && !p.equals(PREFIX + "disp_events")) {
                log("WS " + p + " -> 404");
                return json(Response.Status.NOT_FOUND, err("no WebSocket at " + p));
            }
            log("WS " + p + " usn=" + param(session, "usn"));
        }
        return super.serve(session);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        if (session.getUri().equals(PREFIX + "config_me")) {
            return new PairingSocket(this, session);
        }
        return new EventsSocket(this, session);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        Response r;
        try {
            if (uri.startsWith("/files/")) {
                r = file(safeFile(folder, "files/" + uri.substring("/files/".length())));
            } else if (!uri.startsWith(PREFIX)) {
                r = json(Response.Status.NOT_FOUND, err("not a /v9/ path: " + uri));
            } else {
                r = route(session, uri.substring(PREFIX.length()));
            }
            if (session.getMethod() == Method.HEAD) { // NanoHTTPD 2.3.1 would send the body: keep its length, send none
                r.getData().close();
                r.setData(InputStream.nullInputStream());
            }
        } catch (Exception e) {
            log("error on " + uri + ": " + e);
            r = json(Response.Status.INTERNAL_ERROR, err(e.toString()));
        }
        log(session.getMethod() + " " + uri + (session.getQueryParameterString() == null ? ""
                : "?" + maskToken(session.getQueryParameterString())) + " -> " + r.getStatus().getRequestStatus());
        return r;
    }

    private Response route(IHTTPSession s, String path) throws Exception {
        String[] seg = path.split("/");
        switch (seg[0]) {
            case "displays": {
                if (s.getMethod() == Method.POST) {
                    // The player's status (SyncService.updateStatus).
                    store(s, "displays");
                    return json(Response.Status.OK, new JSONObject().put("status", "stored"));
                }
                JSONObject d = displaysJson();
                return d == null ? missing("displays.json or media_info.json") : json(Response.Status.OK, d);
            }
            case "media_info":
                return file(new File(folder, "media_info.json"));
            case "media":
                return seg.length == 2 ? file(byBaseName(new File(folder, "media"), seg[1])) : missing(path);
            case "current_logo":
                return file(byBaseName(folder, "current_logo"));
            case "rss_logo":
                return seg.length == 2 ? file(byBaseName(new File(folder, "rss_logo"), seg[1])) : missing(path);
            case "extra_info":
                return file(new File(folder, "extra_info.json"));
            case "agent_profile":
                return agentProfile(s);
            case "app":
                if (seg.length == 3 && seg[1].equals("html")) {
                    return file(safeFile(folder, "app/html/" + seg[2] + ".json"));
                }
                return missing(path);
            case "feed_token": {
                String type = param(s, "type"), feedId = param(s, "feedId");
                File f = safeFile(folder, "feed_token/" + type + "/" + feedId + ".json");
                return file(f.isFile() ? f : safeFile(folder, "feed_token/" + type + ".json"));
            }
            case "swbuild":
                if (seg.length == 2 && seg[1].equals("new")) {
                    return swBuildNew(s);
                }
                return swBuild(s, false);
            case "swbuild_checksum":
                return swBuild(s, true);
            case "build":
                return publicBuild(s);
            case "display_settings":
                return displaySettings(s);
            case "uploadlog":
            case "upload_snap":
            case "zm_debug_upload":
            case "error":
                store(s, seg[0]);
                return json(Response.Status.OK, new JSONObject().put("status", "stored"));
            default:
                return json(Response.Status.NOT_FOUND, err("no such path " + PREFIX + path));
        }
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * The display settings: displays.json, or when the tester keeps everything in one file, the
     * top level of media_info.json without its "request".
     */
    JSONObject displaysJson() throws IOException, JSONException {
        JSONObject d = readJson(new File(folder, "displays.json"));
        if (d == null) {
            d = readJson(new File(folder, "media_info.json"));
            if (d != null) {
                d.remove("request");
            }
        }
        return d;
    }

    /**
     * The profile is answered only when its "version" is above the ver the player holds; else
     * zm-err 700, the code AgentProfileService takes for "no new agent profile".
     */
    private Response agentProfile(IHTTPSession s) throws IOException, JSONException {
        JSONObject profile = readJson(new File(folder, "agent_profile.json"));
        long ver = parseLong(param(s, "ver"), 0);
        if (profile == null || profile.optLong("version", 0) <= ver) {
            return zmErr(700, "no new agent profile");
        }
        return json(Response.Status.OK, profile);
    }

    /**
     * build/build.json: {"version": "8.5.0", "file": "player.apk"}. A version not above the
     * player's "present" gets zm-err 618, the code BuildDownloadHandler takes for "already latest".
     */
    private Response swBuildNew(IHTTPSession s) throws IOException, JSONException {
        JSONObject build = readJson(new File(folder, "build/build.json"));
        if (build == null || !newer(build.getString("version"), param(s, "present"))) {
            return zmErr(618, "already latest build");
        }
        return json(Response.Status.OK, new JSONObject().put("version", build.getString("version")));
    }

    private Response swBuild(IHTTPSession s, boolean checksum) throws Exception {
        JSONObject build = readJson(new File(folder, "build/build.json"));
        if (build == null || !newer(build.getString("version"), param(s, "present"))) {
            return zmErr(618, "already latest build");
        }
        File apk = safeFile(folder, "build/" + build.getString("file"));
        if (checksum) {
            return newFixedLengthResponse(Response.Status.OK, "text/plain", md5(apk));
        }
        return file(apk);
    }

    /** The public build check: version and checksum as JSON, or the file with alt=file. */
    private Response publicBuild(IHTTPSession s) throws Exception {
        JSONObject build = readJson(new File(folder, "build/build.json"));
        if (build == null) {
            return missing("build/build.json");
        }
        File apk = safeFile(folder, "build/" + build.getString("file"));
        if ("file".equals(param(s, "alt"))) {
            return file(apk);
        }
        JSONObject reply = new JSONObject().put("version", build.getString("version")).put("type", param(s, "type"));
        if (apk != null && apk.isFile()) {
            reply.put("chksum", md5(apk));
        }
        return json(Response.Status.OK, reply);
    }

    /** Stores the posted settings and keeps their merge in state/display_settings.json. */
    private Response displaySettings(IHTTPSession s) throws IOException, JSONException {
        byte[] body = store(s, "display_settings");
        JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
        synchronized (this) {
            File f = new File(stateDir(), "display_settings.json");
            JSONObject merged = f.isFile() ? readJson(f) : new JSONObject();
            for (java.util.Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                String k = keys.next();
                merged.put(k, posted.get(k));
            }
            merged.put("usn", param(s, "usn"));
            writeString(f, merged.toString(2));
        }
        return json(Response.Status.OK, posted);
    }

    // ---------------------------------------------------------------- storing uploads

    /**
     * Writes one request into received/<name>/<time>/: request.txt (method, path, query, headers)
     * and the body, or for multipart bodies each part under its file name (or field name).
     */
    private byte[] store(IHTTPSession s, String name) throws IOException {
        byte[] body = readBody(s);
        File dir = new File(folder, "received/" + name + "/" + stamp());
        for (int i = 2; dir.exists(); i++) {
            dir = new File(dir.getParentFile(), stamp() + "-" + i);
        }
        // Filled in a folder aside and moved into place whole, so a reader never sees half of it.
        File done = dir;
        dir = Files.createTempDirectory(Files.createDirectories(new File(folder, "received").toPath()), ".incoming").toFile();
        StringBuilder req = new StringBuilder();
        req.append(s.getMethod()).append(' ').append(s.getUri()).append('\n');
        for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) {
            req.append("param ").append(e.getKey()).append(" = ")
                    .append(e.getKey().equals("token") ? "****" : String.join(",", e.getValue())).append('\n');
        }
        for (Map.Entry<String, String> e : s.getHeaders().entrySet()) {
            req.append("header ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        writeString(new File(dir, "request.txt"), req.toString());
        String ct = s.getHeaders().getOrDefault("content-type", "");
        int b = ct.indexOf("boundary=");
        if (ct.startsWith("multipart/") && b >= 0) {
            String boundary = ct.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
            int n = 0;
            for (Part p : multipart(body, boundary)) {
                String fn = p.name == null ? "part" + (++n) : p.name.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(new File(dir, fn).toPath(), p.data);
            }
        } else if (body.length > 0) {
            Files.write(new File(dir, ct.startsWith("application/json") ? "body.json" : "body").toPath(), body);
        }
        Files.createDirectories(done.getParentFile().toPath());
        Files.move(dir.toPath(), done.toPath(), StandardCopyOption.ATOMIC_MOVE);
        log("stored " + body.length + " bytes in " + folder.toPath().relativize(done.toPath()));
        return body;
    }

    /** Reads the whole request body: Content-Length, or a chunked body. */
    private static byte[] readBody(IHTTPSession s) throws IOException {
        InputStream in = s.getInputStream();
        Map<String, String> h = s.getHeaders();
        if (h.containsKey("content-length")) {
            return readN(in, Integer.parseInt(h.get("content-length").trim()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(h.getOrDefault("transfer-encoding", ""))) {
            while (true) {
                String line = readLine(in).trim();
                int size = Integer.parseInt(line.split(";")[0], 16);
                if (size == 0) {
                    while (!readLine(in).isEmpty()) {
                        // trailers
                    }
                    break;
                }
                out.write(readN(in, size));
                readLine(in);
            }
        }
        return out.toByteArray();
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length != n) {
            throw new IOException("body ended after " + b.length + " of " + n + " bytes");
        }
        return b;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream l = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                l.write(c);
            }
        }
        return l.toString(StandardCharsets.US_ASCII);
    }

    private static final class Part {
        String name;
        byte[] data;
    }

    private static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new java.util.ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = dispositionValue(head, "filename");
            if (p.name == null) {
                p.name = dispositionValue(head, "name");
            }
            // The part ends with CRLF before the next delimiter.
            p.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static String dispositionValue(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                for (String item : line.split(";")) {
                    String t = item.trim();
                    if (t.startsWith(key + "=")) {
                        return t.substring(key.length() + 1).replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    File stateDir() {
        File d = new File(folder, "state");
        d.mkdirs();
        return d;
    }

    /** A file of the folder, or null when the name would leave the folder. */
    static File safeFile(File base, String rel) throws IOException {
        File f = new File(base, rel).getCanonicalFile();
        return f.toPath().startsWith(base.getCanonicalFile().toPath()) ? f : null;
    }

    /** dir/<name>, or the first dir/<name>.<ext>, or null. */
    static File byBaseName(File dir, String name) throws IOException {
        File exact = safeFile(dir, name);
        if (exact != null && exact.isFile()) {
            return exact;
        }
        File[] all = dir.listFiles((d, n) -> n.startsWith(name + "."));
        if (all == null || all.length == 0) {
            return null;
        }
        Arrays.sort(all);
        return all[0];
    }

    static JSONObject readJson(File f) throws IOException, JSONException {
        if (f == null || !f.isFile()) {
            return null;
        }
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    static void writeString(File f, String s) throws IOException {
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".part");
        Files.write(tmp.toPath(), s.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private Response file(File f) throws IOException {
        if (f == null || !f.isFile()) {
            return missing(f == null ? "file" : folder.toPath().relativize(f.toPath()).toString());
        }
        String mime = f.getName().endsWith(".json") ? "application/json" : getMimeTypeForFile(f.getName());
        return newFixedLengthResponse(Response.Status.OK, mime == null ? "application/octet-stream" : mime,
                new FileInputStream(f), f.length());
    }

    private Response missing(String what) {
        return json(Response.Status.NOT_FOUND, err("not in the folder: " + what));
    }

    private static Response zmErr(int code, String msg) {
        try {
            return json(Response.Status.NOT_FOUND, new JSONObject().put("zm-err", code).put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject err(String msg) {
        try {
            return new JSONObject().put("error", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Response json(Response.IStatus status, JSONObject o) {
        return newFixedLengthResponse(status, "application/json", o.toString());
    }

    static String param(IHTTPSession s, String name) {
        List<String> v = s.getParameters().get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Dotted versions, compared number by number: "8.10.0" is newer than "8.4.1". */
    static boolean newer(String available, String present) {
        if (present == null) {
            return true;
        }
        String[] a = available.split("\\."), p = present.split("\\.");
        for (int i = 0; i < Math.max(a.length, p.length); i++) {
            long x = i < a.length ? parseLong(a[i], 0) : 0, y = i < p.length ? parseLong(p[i], 0) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    static String md5(File f) throws IOException, NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                d.update(buf, 0, n);
            }
        }
        return hex(d.digest());
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String maskToken(String query) {
        return query.replaceAll("(^|&)token=[^&]*", "$1token=****");
    }

    private static String stamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static void log(String msg) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " " + msg);
    }
}
