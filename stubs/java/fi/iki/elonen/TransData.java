/*
 * Stand-in for fi.iki.elonen.TransData (not served): an addition to NanoHTTPD (which is served as
 * org.nanohttpd:nanohttpd 2.3.1, without it), the result of a URLTransformer. Only the members
 * com.bravaro.dev.android.URLMapper uses; it keeps the URL, the kind of target and the target it
 * is given.
 */
package fi.iki.elonen;

public class TransData {
    public enum Type {
        FILE
    }

    public final String url;
    public final Type type;
    public final String data;

    public TransData(String url, Type type, String data) {
        this.url = url;
        this.type = type;
        this.data = data;
    }
}
