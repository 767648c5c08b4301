/*
 * Holds the settings of the running display, such as orientation, channel, versions, logo,
 * timezone, volume, tags and power schedule. They are parsed once from a metadata JSON object and
 * then changed field by field through the update methods. The shared instance comes from
 * getDisplay, which builds it from ZMUtil.getMediaMetaData the first time it is called; the public
 * constructor builds a separate instance from any given object. Every field except name is
 * volatile, so a write made on one thread is visible to readers on others, but methods that set
 * several fields write them one at a time.
 */
package com.bravaro.dev.android.media;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.util.TransitionType;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Display {
    private String          name;
    private volatile long   announcement, channelId, version, mediaVersion;
    private volatile String channelName;
    private volatile byte   orientation;
    private volatile int    logoSize;
    private volatile String  logo;
    private volatile LogoPosition lp;
    private volatile TransitionType transitionType;
    private volatile String timezone;
    private volatile TimeZone tz;
    private volatile double latitude, longitude;
    private volatile boolean dbk;
    private volatile JSONArray tags, psArr;
    private volatile int volume;
    private volatile JSONObject customVar;
    private volatile boolean inSync;
    private volatile boolean showWelAnim;
    private volatile String language;
    private volatile Long logoFileSize;
    private volatile boolean dualLogo;

    public Display(JSONObject metaData) throws JSONException {
        initFromJson(metaData);
    }

    /**
     * The keys orientation, transition, version, name, channel_id, channel_name and media_version
     * are required: their get calls throw JSONException when one is absent, and the constructor
     * passes it on. Every other key falls back to a default.
     */
    private void initFromJson(JSONObject metaData) throws JSONException {
        // The int is narrowed to a byte, so only values from -128 to 127 survive unchanged; 270,
        // for example, is stored as 14.
        orientation = (byte) metaData.getInt("orientation");
        transitionType = TransitionType.valueOf(metaData.getString("transition"));
        announcement = metaData.optLong("announcement", 0);
        version = metaData.getLong("version");
        latitude = metaData.optDouble("latitude", 0);
        longitude = metaData.optDouble("longitude", 0);
        name = metaData.getString("name");
        channelId = metaData.getLong("channel_id");
        channelName = metaData.getString("channel_name");
        mediaVersion = metaData.getLong("media_version");
        volume = metaData.optInt("volume", 10);
        inSync = metaData.optBoolean("in_sync", false);
        showWelAnim = metaData.optBoolean("show_wel_anim", false);
        dbk = metaData.optBoolean("dbk", false);
        JSONArray ta = metaData.optJSONArray("tags");
        // Missing tags or customVar become empty containers so their getters never return null;
        // power_schedule has no such fallback and may stay null.
        tags = ta == null? new JSONArray() : ta;

        psArr = metaData.optJSONArray("power_schedule");
        JSONObject cv = metaData.optJSONObject("customVar");
        customVar = cv == null? new JSONObject() : cv;

        // The string is a zone ID followed by a space and a label, as in the default. It must be
        // assigned before computeTz runs, because computeTz reads this field through getTimezone.
        timezone = metaData.optString("timezone", "Asia/Calcutta UTC+05:30");
        tz = computeTz(timezone);
        language = metaData.optString("language", "English");
        // Logo settings come from a nested "logo" object when there is one, otherwise from logo_*
        // keys on the top-level object itself.
        JSONObject logoMeta = metaData.optJSONObject("logo");
        if(logoMeta == null)
            logoMeta = metaData;

        logo = logoMeta.optString("logo_id", null);
        logoSize = logoMeta.optInt("logo_size", 80);
        dualLogo = logoMeta.optBoolean("logo_dualLogo",false);
        // An unknown position name makes LogoPosition.valueOf throw IllegalArgumentException,
        // which is not a JSONException.
        lp = LogoPosition.valueOf(logoMeta.optString("logo_position", LogoPosition.BOTTOM_RIGHT.name()));
        // Null means the key was absent, which keeps "no size given" distinct from a size of 0.
        logoFileSize = logoMeta.has("logo_file_size")? Long.valueOf(logoMeta.optLong("logo_file_size")): null;
    }

    /**
     * On any failure the error is reported through ZMUtil.sendCriticalError and rethrown as
     * ZMRuntimeException, so a half-built shared instance is never returned.
     */
    private Display() {
        try {
            initFromJson(ZMUtil.getMediaMetaData());
        } catch (Exception ex) {
            ZMUtil.sendCriticalError(ex);
            throw new ExceptionSuit.ZMRuntimeException("FATAL unable to instantiate Display", ex);
        }
    }

    /**
     * The JVM initializes the holder class on the first getDisplay call only, which gives lazy,
     * thread-safe creation without locking. If construction throws there, later calls fail with
     * NoClassDefFoundError instead of trying again.
     */
    private static final class RunningDisplayHolder {
        private static final Display INSTANCE = new Display();
    }

    public static Display getDisplay() {
        return RunningDisplayHolder.INSTANCE;
    }

    public boolean isBackDisabled() {
        return dbk;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isInSync() {
        return inSync;
    }

    public long getVersion() {
        return version;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getChannelName() {
        return channelName;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    public long getMediaVersion() {
        return mediaVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    /**
     * Falls back to "English" when updateLanguage was given null.
     */
    public String getLanguage() { return language == null? "English": language; }

    /**
     * Takes the text before the first space as the zone ID, so "Asia/Calcutta UTC+05:30" gives
     * "Asia/Calcutta". The space index comes from the argument but the substring from the field,
     * so both must hold the same string; both callers ensure this by assigning the field first.
     * With no space, indexOf returns -1 and substring throws, and an unrecognized ID makes
     * TimeZone.getTimeZone return GMT.
     */
    private TimeZone computeTz(String timeZoneInfo) {
        //"Asia/Calcutta UTC+05:30"
        return TimeZone.getTimeZone(getTimezone().substring(0, timeZoneInfo.indexOf(' ')));
    }

    public TimeZone getTz() {
        return tz;
    }

    public JSONArray getTags() {
        return tags;
    }

    public LogoPosition getLp() {
        return lp;
    }

    public int getLogoSize() {
        return logoSize;
    }

    public boolean getDualLogo() {
        return dualLogo;
    }

    /**
     * Treats an empty id the same as no logo, so callers only need a null check.
     */
    public String getLogoId() {
        return logo != null && !logo.isEmpty()? logo: null;
    }

    public TransitionType getTransitionType() {
        return transitionType;
    }

    public long getAnnouncementVersion() {
        return announcement;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean showWelAnim() {
        return showWelAnim;
    }

    public Long getLogoFileSize() {
        return logoFileSize;
    }

    public void updateName(String name) {
        this.name = name;
    }

    public void updateTags(JSONArray tags) {
        // Null becomes an empty array, as at initialization.
        this.tags = tags == null? new JSONArray(): tags;
    }

    public void updateCustomVar(JSONObject cv) {
        customVar = cv == null? new JSONObject(): cv;
    }

    public void updateOrientation(int orientation) {
        this.orientation = (byte) orientation;
    }

    /**
     * The field is set before tz because computeTz reads the field.
     */
    public void updateTimezone(String timezone) {
        this.timezone = timezone;
        tz = computeTz(this.timezone);
    }

    public void updateLanguage(String language) {
        this.language = language;
    }

    /**
     * No argument is normalized here: an empty logoId is still hidden by getLogoId, but a null lp
     * or logoFileSize is stored as given.
     */
    public void updateLogo(String logoId, LogoPosition lp, int logoSize, boolean dualLogo, Long logoFileSize) {
        this.logo = logoId;
        this.lp = lp;
        this.logoSize = logoSize;
        this.dualLogo = dualLogo;
        this.logoFileSize = logoFileSize;
    }

    public void updateDisplayVersionChannel(long mediaVersion, long channelId, String channelName) {
        this.mediaVersion = mediaVersion;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public void updateTransition(TransitionType transitionType) {
        this.transitionType = transitionType;
    }

    public void updatePowerSchedule(JSONArray psArr) {
        // Unlike tags and custom variables, null is stored as given, so getPowerSchedule may
        // return null.
        this.psArr = psArr;
    }

    public void updateVolume(int volume) {
        this.volume = volume;
    }

    public void updateInSync(boolean inSync) {
        this.inSync = inSync;
    }

    public void updateDisableBack(boolean dbk) {
        this.dbk = dbk;
    }

    public void updateLatLon(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }

    public void updateShowWelAnim(boolean showWelAnim) { this.showWelAnim = showWelAnim; }

    /**
     * Returns the version held before the call so the caller can compare old and new; the
     * announcement version is replaced along with it.
     */
    public long updateVersion(long version, long announcement) {
        long oldVersion = this.version;
        this.version      = version;
        this.announcement = announcement;
        return oldVersion;
    }

    public JSONObject getCustomVar() {
        return customVar;
    }

    public JSONArray getPowerSchedule() {
        return psArr;
    }

    public enum LogoPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    @Override
    public String toString() {
        return "Display{" +
                ", version=" + version +
                ", name='" + name + '\'' +
                ", mediaVersion=" + mediaVersion +
                ", channelId=" + channelId +
                ", channelName='" + channelName + '\'' +
                ", orientation=" + orientation +
                ", logo='" + logo + '\'' +
                ", transitionType=" + transitionType +
                ", announcement=" + announcement +
                ", timezone=" + timezone +
                ", dbk=" +  dbk +
                ", inSync=" +  inSync +
                ", tags=" + tags +
                ", language=" + language +
                '}';
    }
}
