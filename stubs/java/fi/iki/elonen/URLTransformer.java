/*
 * Stand-in for fi.iki.elonen.URLTransformer (not served): an addition to NanoHTTPD (which is
 * served as org.nanohttpd:nanohttpd 2.3.1, without it) through which a server maps a request URL
 * to what it serves. Only the member com.bravaro.dev.android.URLMapper implements.
 */
package fi.iki.elonen;

public interface URLTransformer {
    /**
     * Returns what the URL maps to, or null when it maps to nothing.
     */
    TransData transform(String url);
}
