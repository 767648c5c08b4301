/*
 * Maps request paths to local file paths for an HTTP server's URL transformer hook. transform
 * trims whitespace and one trailing slash, cuts off arguments, and picks the first Route whose
 * regex matches the whole path. It then asks that route for a target path. Routes resolve paths
 * against their base folder and reject anything that lands outside it, so unmatched or escaping
 * URLs give null. One shared instance is created lazily through a holder class.
 */
package com.bravaro.dev.android;

import fi.iki.elonen.TransData;
import fi.iki.elonen.URLTransformer;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

public final class URLMapper implements URLTransformer {
    private static final String TAG = URLMapper.class.getCanonicalName();

    private URLMapper() {
    }

    public static URLMapper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private final Route[] routes = Route.values();

    /**
     * Removes only one trailing slash: "/media/a/" becomes "/media/a"; expects a non-empty string
     * after trimming.
     */
    private String trimSlash(String url) {
        url = url.trim();
        return url.charAt(url.length() - 1) == '/' ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Cuts at the first '?', or at the first '&' when there is no '?': "/media/a.mp4?x=1&y=2"
     * gives "/media/a.mp4", and "/a&b?c" gives "/a&b".
     */
    protected static String removeArgs(String url) {
        int qI = url.indexOf('?');
        int aI = url.indexOf('&');
        if (qI == -1 && aI == -1) return url;
        int val = qI == -1 ? aI : qI;
        return url.substring(0, val);
    }

    /**
     * String.matches needs the whole path to match, so "/media" alone fails "/media/.+"; the first
     * route in declaration order wins.
     */
    private Route getMatchingRoute(String url) {
        for (Route route : routes) {
            if (url.matches(route.url_pattern)) {
                return route;
            }
        }
        return null;
    }

    /**
     * Trailing slashes are cleaned first, because the route patterns are built for URLs without a trailing slash.
     *
     * @param url url
     */
    @Override
    public TransData transform(String url) {
        url = trimSlash(url);
        //arguments should be ignored. No difference!
        url = removeArgs(url);
        Route route = getMatchingRoute(url);
        if (route == null) return null;
        String trans = route.getData(url);
        if (trans == null) {
            LogHandler.e(TAG, "transform", String.format("No data for url %s with route %s", url, route));
            return null;
        }
        return new TransData(url, route.type, trans);
    }

    public enum Transformer {
        ALIAS,
        ROOT
    }

    public enum Route {
        /**
         * Only route: paths under "/media" are served as files from the media folder by alias.
         */
        MEDIA("/media", "/media/.+", TransData.Type.FILE, Transformer.ALIAS, StoragePaths.mediaFolder());
        private final String url;
        private final String url_pattern;
        private final TransData.Type type;
        private final String transValue;
        private final Transformer transformer;

        Route(String url, String url_pattern, TransData.Type type, Transformer transformer, String transValue) {
            this.url = url;
            this.url_pattern = url_pattern;
            this.type = type;
            this.transformer = transformer;
            this.transValue = transValue;
        }

        private String getData(String urlData) {
            switch (transformer) {
                case ALIAS:
                    // Only the leading route url is swapped for the base folder.
                    // For example, "/media/a.mp4" becomes mediaFolder() + "/a.mp4".
                    return withinBase(transValue + urlData.substring(url.length()));
                case ROOT:
                    // Strips one leading slash and joins the whole path under the base; a null
                    // from concat passes through withinBase as null.
                    return withinBase(FilenameUtils.concat(transValue, urlData.charAt(0) == '/' ? urlData.substring(1) : urlData));
                default:
                    return null;
            }
        }

        /**
         * normalize resolves "." and ".." and yields null if ".." climbs past the root. With base
         * "/data/media", "/data/media/../x" becomes "/data/x", which lacks the prefix
         * "/data/media/" and is rejected. The added separator also stops "/data/mediaX" passing,
         * and an empty base accepts any normalized path.
         */
        private String withinBase(String path) {
            if (path == null) return null;
            String norm = FilenameUtils.normalize(path);
            String base = FilenameUtils.normalizeNoEndSeparator(transValue);
            if (norm == null || base == null) return null;
            if (base.isEmpty()) return norm;
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return norm.equals(base) || norm.startsWith(prefix) ? norm : null;
        }
    }

    /**
     * The instance is created when getInstance first loads this holder class.
     */
    private static final class InstanceHolder {
        private static final URLMapper INSTANCE = new URLMapper();
    }
}
