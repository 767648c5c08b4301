/*
 * Builds the server URIs from one host, an API version segment and query values read from
 * Preference on each call. Most methods go through getBase. For the signage host it starts an
 * https or wss URI with the host (which the signage.host system property can override), the v9
 * segment and the usn and token parameters, and each method then adds its own path and query. The
 * update and public build URIs are assembled directly and carry fewer credentials. The config_me
 * socket URI is built once in the static initializer and returned unchanged afterwards.
 */
package com.bravaro.dev.android.util;

import android.net.Uri;

import com.bravaro.dev.android.BuildConfig;
import com.bravaro.dev.android.Preference;
import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.service.SyncService;

import java.util.Locale;

public class RestURL {
    /**
     * Every URI in this class that targets the signage host starts its path with this segment.
     */
    static final String URI_VERSION = "v9";
    static final String MEDIA_VERSION = "M3";
    static final String SCHEMA = "https";
    private static final String WS_SCHEMA = "wss";
    public static final String HOST = "signage-api.example";
    /**
     * Built once when the class is initialised, so its usn is the value Preference held at that
     * moment.
     */
    private static final Uri CONFIG_ME;

    private static final String DISPLAYS = "displays";
    private static final String MEDIA_META_URI = "media_info";
    private static final String DOWNLOAD_URL = "media";

    private static final String DOWNLOAD_PATH = "swbuild";
    private static final String LOG_UPLOAD_PATH = "uploadlog";
    private static final String ZM_DEBUG_UPLOAD_PATH = "zm_debug_upload";
    private static final String SNAP_UPLOAD_PATH = "upload_snap";
    private static final String UPDATE_INFO = "update_info";
    private static final String LOGO_URI = "current_logo";
    private static final String RSS_LOGO_URI = "rss_logo";
    private static final String EXTRA_INFO = "extra_info";
    private static final String AGENT_PROFILE = "agent_profile";
    /**
     * This value contains a slash, so it is appended with appendEncodedPath to stay two path
     * segments; appendPath would encode the slash inside one segment. VERSION_CHECK_PATH is
     * handled the same way.
     */
    private static final String HTML_APP_DATA = "app/html";
    private static final String ERROR_PATH = "error";
    private static final String CHECKSUM_PATH = "swbuild_checksum";
    private static final String VERSION_CHECK_PATH = DOWNLOAD_PATH + "/new";
    private static final String DISPLAY_SETTINGS = "display_settings";
    public static final String TOKEN = "token";
    private static final String FEED_TOKEN_URI = "feed_token";
    private static final String FEEDS_TOKEN_EXPIRED_PATH = "tokenExpired";
    private static final String PRESENT = "present";
    private static final String ZM_SHELL = "zm_shell";
    private static final String DISPLAY_EVENTS = "disp_events";

    static {
        // getBase supplies https plus usn and token. The scheme then switches to wss, and
        // clearQuery drops both parameters before type, bv and usn are added, so this URI carries
        // no token.
        CONFIG_ME =
                getBase(HOST).scheme(WS_SCHEMA).appendPath("config_me")
                        .clearQuery()
                        .appendQueryParameter("type", ZMUtil.getCPUArch())
                        .appendQueryParameter("bv", BuildConfig.VERSION_NAME)
                        .appendQueryParameter("usn", Preference.getInstance().getUSN())
                        .build();
    }

    private static Uri.Builder getBase(String scheme, String defaultScheme, String url) {
        // Only this prefix check against HOST picks the branch, lowercased with Locale.ENGLISH.
        // The authority written into the URI comes from signage.host when that property is set.
        // Every caller in this class passes HOST.
        if (url.toLowerCase(Locale.ENGLISH).startsWith(HOST)) {
            return new Uri.Builder()
                    .scheme(scheme)
                    .encodedAuthority(System.getProperty("signage.host", HOST))
                    .appendPath(URI_VERSION)
                    .appendQueryParameter("usn", Preference.getInstance().getUSN())
                    .appendQueryParameter("token", Preference.getInstance().getToken());
        }
        // Any other url gets only defaultScheme and the url as its authority, with no version
        // segment, usn or token.
        return new Uri.Builder().scheme(defaultScheme).authority(url);
    }

    private static Uri.Builder getBase(String url) {
        // REST calls use https, and plain http for hosts that are not the signage host.
        return getBase(SCHEMA, "http", url);
    }

    /**
     * Carries the token but not usn.
     */
    static Uri getUpdateUri() {
        return new Uri.Builder().scheme(SCHEMA).encodedAuthority(System.getProperty("signage.host", HOST)).appendPath(URI_VERSION)
                .appendPath(UPDATE_INFO).appendQueryParameter("token", Preference.getInstance().getToken())
                .build();
    }

    public static Uri displays() {
        // Query parameters keep their append order, so this gives path /v9/displays with usn,
        // token and then mediaVersion=M3.
        return getBase(HOST).appendPath(DISPLAYS)
                .appendQueryParameter("mediaVersion", MEDIA_VERSION).build();
    }

    public static Uri mediaMetaData() {
        return getBase(HOST).appendPath(MEDIA_META_URI)
                .appendQueryParameter("mediaVersion", MEDIA_VERSION).build();
    }

    public static Uri logo() {
        return getBase(HOST).appendPath(LOGO_URI).build();
    }

    public static Uri feedToken(FeedsHandler.FeedType feedType, long feedId) {
        // Locale.ENGLISH keeps the lowercased enum name the same whatever the device locale.
        return getBase(HOST).appendPath(FEED_TOKEN_URI)
                .appendQueryParameter("type", feedType.name().toLowerCase(Locale.ENGLISH))
                .appendQueryParameter("feedId", Long.toString(feedId))
                .build();
    }

    public static Uri mediaFile(SyncService.FilePointer pointer) {
        return getBase(HOST).appendPath(DOWNLOAD_URL).appendPath(pointer.getId())
                .build();
    }

    public static Uri logUpload() {
        return getBase(HOST).appendPath(LOG_UPLOAD_PATH).build();
    }

    public static Uri zmDebugUpload(boolean freeze, String extra) {
        Uri.Builder builder = getBase(HOST).appendPath(ZM_DEBUG_UPLOAD_PATH)
                .appendQueryParameter("freeze", Boolean.toString(freeze));
        // freeze is always sent; extra is left out when it is null or empty.
        if (extra != null && extra.length() > 0) {
            builder.appendQueryParameter("extra", extra);
        }
        return builder.build();
    }

    public static Uri snapUpload(String snapKey, boolean video) {
        // video is written as the literal "true" or "false".
        return getBase(HOST).appendPath(SNAP_UPLOAD_PATH)
                .appendQueryParameter("sid", snapKey)
                .appendQueryParameter("video", video ? "true" : "false")
                .build();
    }

    static Uri tokenExpired(FeedsHandler.FeedType feedType, long feedId) {
        return getBase(HOST).appendPath(FEEDS_TOKEN_EXPIRED_PATH)
                .appendQueryParameter("type", feedType.name().toLowerCase(Locale.ENGLISH))
                .appendQueryParameter("feedId", Long.toString(feedId))
                .build();
    }

    public static Uri getWsDispEvents() {
        // Uses the same v9 path, usn and token as the REST calls, but over wss.
        return getBase(WS_SCHEMA, "ws", HOST).appendPath(DISPLAY_EVENTS)
                .build();
    }

    public static Uri getShell(String id) {
        return getBase(WS_SCHEMA, "ws", HOST).appendPath(ZM_SHELL)
                .appendQueryParameter("sid", id)
                .build();
    }

    public static Uri configMe() {
        // Each call returns the same prebuilt instance.
        return CONFIG_ME;
    }

    public static Uri getRssLogo(FeedsHandler.FeedInfo feedInfo) {
        return getBase(HOST).appendPath(RSS_LOGO_URI)
                .appendPath(Long.toString(feedInfo.feedId)).build();
    }

    public static Uri getExtraInfo() {
        return getBase(HOST).appendPath(EXTRA_INFO)
                .build();
    }

    public static Uri getAgentProfile(long version) {
        return getBase(HOST).appendPath(AGENT_PROFILE)
                .appendQueryParameter("ver", Long.toString(version)).build();
    }

    public static Uri getHTMLAppData(String fileID) {
        // getBase has already set v9, so the path reads v9/app/html/ followed by the encoded file
        // id.
        return getBase(HOST).appendEncodedPath(HTML_APP_DATA)
                .appendPath(fileID).build();
    }

    public static Uri getError() {
        return getBase(HOST).appendPath(ERROR_PATH).build();
    }

    public static Uri getDownloadUri() {
        // Here present is the running build's version name, whereas getChecksumUri passes the
        // caller's version.
        return getBase(HOST).appendPath(DOWNLOAD_PATH).appendQueryParameter(PRESENT, BuildConfig.VERSION_NAME).build();
    }

    public static Uri getChecksumUri(String version) {
        return getBase(HOST).appendPath(CHECKSUM_PATH).appendQueryParameter(PRESENT, version).build();
    }

    public static Uri getDisplaySettingsChange() {
        return getBase(HOST).appendPath(DISPLAY_SETTINGS).build();
    }

    static Uri publicAgentBuildPath() {
        // Carries no usn or token, and adds alt=file next to the CPU type; publicAgentBuildVersion
        // sends only the type.
        return new Uri.Builder().scheme(SCHEMA).encodedAuthority(System.getProperty("signage.host", HOST)).appendPath(URI_VERSION)
                .appendPath("build")
                .appendQueryParameter("type", ZMUtil.getCPUArch())
                .appendQueryParameter("alt", "file")
                .build();
    }

    public static Uri publicAgentBuildVersion() {
        return new Uri.Builder().scheme(SCHEMA).encodedAuthority(System.getProperty("signage.host", HOST)).appendPath(URI_VERSION)
                .appendPath("build")
                .appendQueryParameter("type", ZMUtil.getCPUArch()).build();
    }

    public static Uri hasNewBuild() {
        // VERSION_CHECK_PATH is appended encoded so it forms two segments, swbuild and new.
        return getBase(HOST).appendEncodedPath(VERSION_CHECK_PATH).appendQueryParameter(PRESENT, BuildConfig.VERSION_NAME).build();
    }
}
