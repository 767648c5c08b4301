package com.bravaro.dev.android.util;

import android.net.Uri;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.HTTPJsonException;
import com.bravaro.dev.android.net.CreateClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP, file and stream helpers. Every HTTP call goes through one shared OkHttp client built by
 * CreateClient. A reply with status 400 or above becomes an HTTPException, or an HTTPJsonException
 * when its body is JSON.
 */
public final class ZMIOUtil {

    private static final MediaType JSON_TYPE = MediaType.get(HTTPJsonException.JSON_MIME + "; charset=utf-8");

    /**
     * Oldest first.
     */
    public static final Comparator<File> LAST_MODIFIED_COMP = Comparator.comparingLong(File::lastModified);

    private ZMIOUtil() {
    }

    private static final class ClientHolder {
        private static final OkHttpClient CLIENT = CreateClient.createSecureClient(ContextHolder.getInstance().getContext());
    }

    private static OkHttpClient getClient() {
        return ClientHolder.CLIENT;
    }

    /**
     * Progress of a transfer, in percent.
     */
    public interface UploadProgress {
        void post(int progress);
    }

    /**
     * Turns a reply body into an object.
     */
    public interface StreamDecoder<T> {
        T decode(InputStream in) throws Exception;
    }

    public static class Holder<A, B> {
        public A t1;
        public B t2;

        public Holder(A t1, B t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        public void clear() {
            this.t1 = null;
            this.t2 = null;
        }
    }

    public static class Tuple<A, B> {
        public final A t1;
        public final B t2;

        public Tuple(A t1, B t2) {
            this.t1 = t1;
            this.t2 = t2;
        }
    }

    public static class Tuple3<A, B, C> {
        public final A t1;
        public final B t2;
        public final C t3;

        public Tuple3(A t1, B t2, C t3) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
        }
    }

    /**
     * Runs the request on the shared client. With checkStatus, a status of 400 or above closes the
     * reply and throws it as an HTTPException; without it the caller gets every reply and must
     * close it.
     */
    public static Response sendRequest(Request request, boolean checkStatus)
            throws IOException, HTTPException, JSONException {
        Response response = getClient().newCall(request).execute();
        if (checkStatus && response.code() >= 400) {
            try {
                throw HTTPJsonException.cacHTTPException(response);
            } finally {
                close(response);
            }
        }
        return response;
    }

    private static Request.Builder get(Uri uri) {
        return new Request.Builder().url(uri.toString());
    }

    public static String getString(Uri uri) throws IOException, HTTPException, JSONException {
        try (Response response = sendRequest(get(uri).build(), true)) {
            return response.body().string();
        }
    }

    public static JSONObject getJson(Uri uri) throws IOException, HTTPException, JSONException {
        return new JSONObject(getString(uri));
    }

    /**
     * POSTs the object as JSON. An empty reply body gives an empty object.
     */
    public static JSONObject postJson(Uri uri, JSONObject json) throws IOException, HTTPException, JSONException {
        Request request = get(uri).post(RequestBody.create(json.toString(), JSON_TYPE)).build();
        try (Response response = sendRequest(request, true)) {
            String body = response.body().string();
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    /**
     * GETs the uri and decodes the reply body. header, when given, is sent as one request header
     * (name, value).
     */
    public static <T> T getObj(Uri uri, StreamDecoder<T> decoder, Tuple<String, String> header, boolean checkStatus)
            throws Exception {
        Request.Builder builder = get(uri);
        if (header != null) {
            builder.header(header.t1, header.t2);
        }
        try (Response response = sendRequest(builder.build(), checkStatus)) {
            return decoder.decode(response.body().byteStream());
        }
    }

    /**
     * Content-Length of a HEAD reply, -1 when the server does not tell.
     */
    public static long getContentLength(Uri uri) throws IOException, HTTPException, JSONException {
        try (Response response = sendRequest(get(uri).head().build(), true)) {
            String length = response.header("Content-Length");
            return length == null ? -1 : Long.parseLong(length.trim());
        }
    }

    public static void writeToFile(Uri uri, File file) throws IOException, HTTPException, JSONException {
        writeToFile(uri, file, null, null);
    }

    /**
     * Downloads the uri into file. progress, when given, gets the percent done, counted against
     * contentLength or, when that is null, the reply's length. A failed download deletes the file.
     */
    public static void writeToFile(Uri uri, File file, UploadProgress progress, Long contentLength)
            throws IOException, HTTPException, JSONException {
        try (Response response = sendRequest(get(uri).build(), true);
             InputStream in = response.body().byteStream();
             OutputStream out = FileUtils.openOutputStream(file)) {
            final long total = contentLength != null ? contentLength : response.body().contentLength();
            final byte[] buffer = new byte[1024 * 40];
            long written = 0;
            int lastPercent = -1;
            for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                out.write(buffer, 0, len);
                written += len;
                if (progress != null && total > 0) {
                    int percent = (int) Math.min(100, written * 100 / total);
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        progress.post(percent);
                    }
                }
            }
        } catch (IOException | HTTPException | JSONException | RuntimeException e) {
            FileUtils.deleteQuietly(file);
            throw e;
        }
    }

    /**
     * POSTs the file as multipart/form-data (field "file") and returns the reply body.
     */
    public static String upload(Uri uri, File file, UploadProgress progress)
            throws IOException, HTTPException, JSONException {
        HttpURLConnection con = openConnection(uri);
        try {
            new MultipartEntity(con, progress).addFilePart("file", file).finish();
            checkStatus(con);
            if (progress != null) {
                progress.post(100);
            }
            try (InputStream in = con.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } finally {
            disconnect(con);
        }
    }

    /**
     * An open GET connection whose status is below 400. The caller reads it and disconnects it.
     */
    public static HttpURLConnection getURLConnection(Uri uri) throws IOException, HTTPException, JSONException {
        HttpURLConnection con = openConnection(uri);
        checkStatus(con);
        return con;
    }

    private static HttpURLConnection openConnection(Uri uri) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (con instanceof HttpsURLConnection) {
            ((HttpsURLConnection) con).setSSLSocketFactory(getClient().sslSocketFactory());
        }
        con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(CreateClient.CONNECTION_TIMEOUT));
        con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(CreateClient.READ_TIMEOUT));
        return con;
    }

    /**
     * A status of 400 or above disconnects and is thrown the same way as for OkHttp replies.
     */
    private static void checkStatus(HttpURLConnection con) throws IOException, HTTPException, JSONException {
        int code = con.getResponseCode();
        if (code < 400) {
            return;
        }
        try {
            InputStream err = con.getErrorStream();
            byte[] body = err == null ? new byte[0] : IOUtils.toByteArray(err);
            String contentType = con.getContentType();
            String message = con.getResponseMessage();
            Response.Builder builder = new Response.Builder()
                    .request(new Request.Builder().url(con.getURL().toString()).build())
                    .protocol(Protocol.HTTP_1_1)
                    .code(code)
                    .message(message == null ? "" : message)
                    .body(ResponseBody.create(body, null));
            if (contentType != null) {
                builder.header("Content-Type", contentType);
            }
            throw HTTPJsonException.cacHTTPException(builder.build());
        } finally {
            disconnect(con);
        }
    }

    public static void disconnect(HttpURLConnection con) {
        if (con != null) {
            con.disconnect();
        }
    }

    public static WebSocket createWebsocket(Request request, WebSocketListener listener) {
        return getClient().newWebSocket(request, listener);
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the files, by name, into the archive. Failures go to onError.
     */
    public static void zip(File[] files, File archive, Consumer<Exception> onError) {
        if (files == null) {
            return;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            onError.accept(e);
        }
    }

    /**
     * Standard reason phrase of an HTTP status code, "Unknown" for others.
     */
    public static String getReasonPhrase(int code) {
        switch (code) {
            case 100: return "Continue";
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 203: return "Non-Authoritative Information";
            case 204: return "No Content";
            case 205: return "Reset Content";
            case 206: return "Partial Content";
            case 300: return "Multiple Choices";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Payload Too Large";
            case 414: return "URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Range Not Satisfiable";
            case 417: return "Expectation Failed";
            case 426: return "Upgrade Required";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            case 505: return "HTTP Version Not Supported";
            default: return "Unknown";
        }
    }
}
