/*
 * Turns JSON descriptions of playlists, schedules, media items, screen layouts and campaign
 * entries into value objects whose fields are all final. Each constructor reads required keys with
 * get calls, which throw JSONException when a key is missing, and reads optional keys with opt or
 * has checks and fixed defaults. A Playlist builds its optional PlaylistSchedule first and then
 * its PlaylistMediaInfo entries. A LayoutMeta builds each Layout and then finds that layout's
 * media under a top-level key equal to the layout's name. A Media can also be built from a
 * VASTMedia, whose type string is mapped to a MediaType. When a playlist has no explicit id, its
 * id comes from static state shared by every Playlist instance.
 */
package com.bravaro.dev.android.media;

import android.util.SparseArray;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.MediaEndListener;
import com.bravaro.dev.android.insync.TimeKeeper;
import com.bravaro.dev.android.util.ObjectHelper;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only nested types and has no state of its own.
 */
public class Structure {

    /**
     * Parsed from a schedule's upper-cased "type" value; a Playlist treats DEFAULT the same as
     * having no schedule and repeats.
     */
    public enum ScheduleType {
        DEFAULT,
        ONCE,
        DAILY,
        WEEKLY,
        MONTHLY,
        YEARLY
    }

    /**
     * Only stores the schedule values; none of them is range-checked or cross-checked here.
     */
    public static class PlaylistSchedule {
        private final ScheduleType type;
        private final long fstart;
        private final long fstop;
        private final long until;
        private final int days;
        private final boolean allAtOnce;
        private final int count;
        private final int repeatEvery;
        public PlaylistSchedule(JSONObject jObj) throws JSONException {
            // "type" is required and is upper-cased with Locale.ENGLISH, so "daily" becomes DAILY
            // whatever the device locale is. A name that matches no constant makes valueOf throw
            // IllegalArgumentException, not JSONException.
            this.type = ScheduleType.valueOf(jObj.getString("type").toUpperCase(Locale.ENGLISH));
            this.fstart = jObj.optLong("fstart", 0);
            this.fstop = jObj.optLong("fstop", 0);
            // An absent "until" becomes -1, which keeps it apart from the 0 that fstart and fstop
            // get when they are absent.
            this.until = jObj.optLong("until", -1);
            this.days = jObj.optInt("days", 0);
            this.allAtOnce = jObj.optBoolean("all_at_once", false);
            // count and repeat_every default to 1 rather than 0.
            this.count = jObj.optInt("count", 1);
            this.repeatEvery = jObj.optInt("repeat_every", 1);
        }

        public ScheduleType getType() {
            return type;
        }

        public long getFStart() {
            return fstart;
        }

        public long getFStop() {
            return fstop;
        }

        public long getUntil() {
            return until;
        }

        public int getDays() {
            return days;
        }

        public boolean isAllAtOnce() {
            return allAtOnce;
        }

        public int count() {
            return count;
        }

        public int getRepeatEvery() {
            return repeatEvery;
        }
    }

    /**
     * One entry of a playlist's plm_list, ordered by play_order when sorted.
     */
    public static class PlaylistMediaInfo implements Comparable<PlaylistMediaInfo> {
        private final int play_order;
        private final int duration;
        private final String media;
        private final int freq;
        /**
         * Private, so within this file only Playlist creates these. play_order, duration and media
         * are required; freq defaults to 0.
         */
        private PlaylistMediaInfo(JSONObject jsonObject) throws JSONException {
            this.play_order = jsonObject.getInt("play_order");
            this.duration = jsonObject.getInt("duration");
            this.media = jsonObject.getString("media");
            this.freq = jsonObject.optInt("freq", 0);
        }

        public int getPlay_order() {
            return play_order;
        }

        public int getDuration() {
            return duration;
        }

        public String getMediaId() {
            return media;
        }

        public int getFreq() {
            return freq;
        }

        @Override
        public int compareTo(PlaylistMediaInfo o) {
            // Integer.compare avoids the overflow a subtraction could hit. For example, play_order
            // 2 against 5 gives a negative result, so 2 sorts first.
            return Integer.compare(getPlay_order(), o.play_order);
        }
    }

    public static class Playlist {
        /**
         * Shared by all playlists: maps a name's hash to the first name that produced it. Nothing
         * here ever removes an entry.
         */
        private static final SparseArray<String> nameKeys = new SparseArray<>(10);
        /**
         * Counter shared by getPlId, when two names collide, and by getUid, for scheduled
         * playlists. Each call takes the next value, starting at 1.
         */
        private static long UID_GEN = 1;
        private final String name;
        private final boolean repeat;
        private final boolean mute;
        private final int duration;
        private final long version;
        private final List<PlaylistMediaInfo> plmList = new ArrayList<>();
        private final boolean stretch;
        private final boolean shuffle;
        private final long plId;
        private final int playOrder;
        private final PlaylistSchedule plSch;
        private final long uid;
        private final int tickerSize;
        // ticker at the top rather than the bottom default.
        private final boolean ttop;
        public Playlist(JSONObject plObj) throws JSONException {
            this.name = plObj.getString("name");
            // The order of these assignments matters: getPlId reads name, getUid reads plSch and
            // plId, repeat reads plSch, and the playOrder default reads uid.
            this.plId = getPlId(plObj);
            this.stretch = plObj.optBoolean("stretch", false);
            this.shuffle = plObj.optBoolean("shuffle", false);
            this.duration = plObj.optInt("duration", 0);
            this.version = plObj.optLong("version", 0L);
            this.plSch = _getPlSch(plObj);
            this.uid = getUid(plObj);
            this.tickerSize = plObj.optInt("tsize", 10);
            // Repeats unless a non-DEFAULT schedule is present; for example, an n_schedule with
            // type "once" gives false.
            this.repeat = plSch == null || plSch.type == ScheduleType.DEFAULT;
            // Without play_order the uid is used, cast to int, so only its low 32 bits are kept.
            this.playOrder = plObj.optInt("play_order", (int)uid);
            this.mute = plObj.optBoolean("mute", false);
            this.ttop = plObj.optBoolean("ttop", false);
            // plm_list is required here; getJSONArray throws when it is missing.
            addPLMList(plObj.getJSONArray("plm_list"));
        }

        /**
         * isNull is true both for a missing key and for JSON null. The id then comes from the
         * name's hash. The first playlist with a given hash records its name; a later playlist
         * with the same name gets the same id. A different name with the same hash gets the next
         * counter value instead, for example 1.
         */
        private long getPlId(JSONObject plObj) throws JSONException {
            if (plObj.isNull("pl_id")) {
                long id1 = Math.abs(name.hashCode());
                String n = nameKeys.get((int)id1);
                if (n == null) {
                    nameKeys.put((int)id1, name);
                } else if (!n.equals(name)) {
                    id1 = UID_GEN++;
                }
                return id1;
            } else {
                return plObj.getLong("pl_id");
            }
        }

        /**
         * Without an explicit uid, an unscheduled playlist reuses plId. A scheduled one takes a
         * fresh counter value, so two parses of the same scheduled playlist are never equal under
         * equals.
         */
        private long getUid(JSONObject plObj) throws JSONException {
            if (plObj.isNull("uid")) {
                if (plSch == null) {
                    return plId;
                } else {
                    return UID_GEN++;
                }
            } else {
                return plObj.getLong("uid");
            }
        }

        /**
         * Returns null when n_schedule is absent or JSON null; otherwise its "type" must be
         * present.
         */
        private PlaylistSchedule _getPlSch(JSONObject plObj) throws JSONException {
            if (plObj.isNull("n_schedule")) {
                return null;
            }
            JSONObject schObj = plObj.getJSONObject("n_schedule");
            return new PlaylistSchedule(schObj);
        }

        /**
         * Entries are appended in array order and are not sorted here.
         */
        private void addPLMList(JSONArray plmList) throws JSONException {
            if (plmList == null || plmList.length() == 0) {
                return;
            }
            for (int i=0;i<plmList.length();i++) {
                this.plmList.add(new PlaylistMediaInfo(plmList.getJSONObject(i)));
            }
        }

        public long getPlId() {
            return plId;
        }

        public boolean isTickerOnTop() {
            return ttop;
        }

        public int getTickerSizeInPercentage() {
            return tickerSize;
        }

        public long getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        public boolean isRepeat() {
            return repeat;
        }

        public boolean isMute() {
            return mute;
        }

        public int getDuration() {
            return duration;
        }

        public long getVersion() {
            return version;
        }

        /**
         * Returns the internal list itself, so a caller that sorts or changes it changes this
         * playlist.
         */
        public List<PlaylistMediaInfo> getPlaylistMediaInfo() {
            return plmList;
        }

        public boolean isStretch() {
            return stretch;
        }

        public boolean isShuffle() {
            return shuffle;
        }

        /**
         * Matches the name against "announcement", ignoring case.
         */
        public boolean isAnnouncement() {
            return getName().equalsIgnoreCase("announcement");
        }

        public int getPlayOrder() {
            return playOrder;
        }

        public PlaylistSchedule getPlSch() {
            return plSch;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Playlist playlist = (Playlist) o;
            // Identity depends only on plId and uid; name, media and flags are ignored.
            return plId == playlist.plId && uid == playlist.uid;
        }

        @Override
        public int hashCode() {
            return Objects.hash(plId, uid);
        }
    }

    /**
     * A playable item. When built from JSON, its start and end times limit when canPlay allows it.
     */
    public static class Media {

        private final String name;
        private final String id;
        private final MediaType type;
        private final JSONObject resource;
        private final JSONArray tags;
        private final boolean cfa;
        private final boolean interruptMedia;
        private final long start;
        private final long end;
        private final boolean isVast;

        public Media(JSONObject mObj) throws JSONException {
            this.name = mObj.getString("name");
            this.id = mObj.getString("id");
            // The type is upper-cased with Locale.ENGLISH; an unknown name throws
            // IllegalArgumentException.
            this.type = MediaType.valueOf(mObj.getString("type").toUpperCase(Locale.ENGLISH));
            this.resource = mObj.getJSONObject("resource");
            JSONArray tags = mObj.optJSONArray("tags");
            // A missing tags array becomes an empty one here, whereas the VAST constructor leaves
            // tags null.
            this.tags = tags == null ? new JSONArray() : tags;
            this.cfa = mObj.optBoolean("cfa", false);
            this.interruptMedia = mObj.optBoolean("interrupt_media", false);
            // A start or end of 0 means that bound is not set, as canStart and shouldEnd check.
            this.start = mObj.optLong("start", 0);
            this.end = mObj.optLong("end", 0);
            this.isVast = false;
        }

        /**
         * The VAST id also serves as the name, and the resource holds only the url. isVast makes
         * getUri return that url even when getType gives a persistable IMAGE or VIDEO.
         */
        public Media(VASTMedia vastMedia) throws JSONException {
            this.name = vastMedia.id;
            this.id = vastMedia.id;
            this.type = vastMedia.getType();
            this.resource = new JSONObject().put("url", vastMedia.url);
            this.tags = null;
            this.cfa = false;
            this.interruptMedia = false;
            this.start = 0;
            this.end = 0;
            this.isVast = true;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public MediaType getType() {
            return type;
        }

        public JSONObject getResource() {
            return resource;
        }

        public JSONArray getTags() {
            return tags;
        }

        public boolean isPersistable() {
            return getType().isPersistable();
        }

        public boolean needCFA() {
            return cfa;
        }

        public boolean isInterruptMedia() {
            return interruptMedia;
        }

        private boolean canStart() {
            return start == 0 || start <= TimeKeeper.currentTimeMillis();
        }

        /**
         * Example: with start 1000 and end 5000, a time of 3000 from TimeKeeper allows play. At
         * 5000 it does not, because end <= now counts as ended.
         */
        public boolean canPlay() {
            return canStart() && !shouldEnd();
        }

        public long getStartAt() {
            return start;
        }

        public long getEndAt() {
            return end;
        }

        private boolean shouldEnd() {
            return end > 0 && end <= TimeKeeper.currentTimeMillis();
        }

        /**
         * Persistable JSON media resolve to a local path through ZMUtil. Everything else, and all
         * VAST media, use resource.url. A missing url is rethrown as ZMRuntimeException.
         */
        public String getUri() {
            try {
                if (isPersistable() && !isVast) {
                    return ZMUtil.getMediaPath(this);
                }
                return getResource().getString("url");
            } catch (JSONException e) {
                throw new ExceptionSuit.ZMRuntimeException("Unable to get media path for " + this, e);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Media media = (Media)o;

            // Equality uses only id; the getClass check keeps a Media and an LMedia with the same
            // id unequal.
            return Objects.equals(id, media.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }

        @Override
        public String toString() {
            // start, end and isVast are not shown.
            return "Media{" +
                    "name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    ", type=" + type +
                    ", cfa=" + cfa +
                    ", tags=" + tags +
                    ", interruptMedia=" + interruptMedia +
                    ", resource=" + resource +
                    '}';
        }
    }

    /**
     * The flag decides whether getUri asks ZMUtil for a local path (true) or returns the resource
     * url (false).
     */
    public enum MediaType {
        IMAGE_URL(false),
        IMAGE(true),
        VIDEO(true),
        EURL(false),
        PDF(true),
        ZTEMPLATE(false),
        CAMPAIGN(false),
        FEEDS(false),
        HTML(true),
        STREAM(false),
        YOUTUBE(false),
        LIVE_TV(false),
        TICKER(true),
        HTML_APP(true),
        VAST(false)
        ;

        private final boolean isPersistable;
        MediaType(boolean isPersistable) {
            this.isPersistable = isPersistable;
        }

        public boolean isPersistable() {
            return isPersistable;
        }
    }

    /**
     * Value class whose equality, hash and text form all cover the same eleven fields, including
     * the end listener.
     */
    public static final class VASTMedia {
        private final int width;
        private final int height;
        private final String delivery;
        private final String id;
        private final String type;
        private final int duration;
        private final String codec;
        private final String url;
        private final String adServingId;
        private final String adId;
        private final MediaEndListener vastMediaEndListener;

        public VASTMedia(int width, int height, String delivery, String id, String type, int duration, String codec, String url, String adServingId, String adId, MediaEndListener listener) {
            this.width = width;
            this.height = height;
            this.delivery = delivery;
            this.id = id;
            this.type = type;
            this.duration = duration;
            this.codec = codec;
            this.url = url;
            this.adServingId = adServingId;
            this.adId = adId;
            this.vastMediaEndListener = listener;
        }

        public String adId() {
            return adId;
        }

        public String adServingId() {
            return adServingId;
        }

        public String codec() {
            return codec;
        }

        public String delivery() {
            return delivery;
        }

        public int duration() {
            return duration;
        }

        @Override
        public final boolean equals(Object o) {
            return this.recordEquals(o);
        }

        @Override
        public final int hashCode() {
            // Hashes the same fields that recordEquals compares, so equal objects share a hash.
            return ObjectHelper.hash(this.width, this.height, this.duration, this.delivery, this.id, this.type, this.codec, this.url, this.adServingId, this.adId, this.vastMediaEndListener);
        }

        public int height() {
            return height;
        }

        public String id() {
            return id;
        }

        @Override
        public final String toString() {
            // The semicolon-separated names must stay in the same order as the array from
            // recordFieldsAsObjects.
            return ObjectHelper.format(this.recordFieldsAsObjects(), VASTMedia.class, "width;height;delivery;id;type;duration;codec;url;adServingId;adId;vastMediaEndListener");
        }

        public String type() {
            return type;
        }

        public String url() {
            return url;
        }

        public MediaEndListener vastMediaEndListener() {
            return vastMediaEndListener;
        }

        public int width() {
            return width;
        }

        /**
         * A cached image ("image/png") maps to IMAGE, a type starting with "image/stream" maps to
         * IMAGE_URL, and exactly "video" maps to VIDEO. Anything else plays as STREAM.
         */
        MediaType getType() {
            // A null type throws NullPointerException here. Because "video" must match exactly,
            // "video/mp4" falls through to STREAM.
            if (type.startsWith("image/") && !type.startsWith("image/stream")) {
                return MediaType.IMAGE;
            } else if (type.startsWith("image/stream")) {
                return MediaType.IMAGE_URL;
            } else if (type.equals("video")) {
                return MediaType.VIDEO;
            }
            return MediaType.STREAM;
        }

        private boolean recordEquals(Object object) {
            // Since the class is final, the instanceof check cannot accept a subclass.
            if (object instanceof VASTMedia) {
                VASTMedia vastMedia = (VASTMedia)object;
                return this.width == vastMedia.width && this.height == vastMedia.height && this.duration == vastMedia.duration && Objects.equals(this.delivery, vastMedia.delivery) && Objects.equals(this.id, vastMedia.id) && Objects.equals(this.type, vastMedia.type) && Objects.equals(this.codec, vastMedia.codec) && Objects.equals(this.url, vastMedia.url) && Objects.equals(this.adServingId, vastMedia.adServingId) && Objects.equals(this.adId, vastMedia.adId) && Objects.equals(this.vastMediaEndListener, vastMedia.vastMediaEndListener);
            } else {
                return false;
            }
        }

        private Object[] recordFieldsAsObjects() {
            return new Object[]{this.width, this.height, this.delivery, this.id, this.type, this.duration, this.codec, this.url, this.adServingId, this.adId, this.vastMediaEndListener};
        }
    }

    /**
     * Indexes layouts by name, together with the media list of each layout.
     */
    public static class LayoutMeta {
        private final Map<String, Layout> layoutMap = new HashMap<>();
        private final Map<String, LMedia[]> lmMap = new HashMap<>();
        private final int width;
        private final int height;
        private final Layout[] lArr;
        /**
         * width, height and layouts are required. For a layout named "main", lObj must also hold a
         * "main" object with a media_list array, or JSONException is thrown.
         */
        public LayoutMeta(JSONObject lObj) throws JSONException {
            this.width = lObj.getInt("width");
            this.height = lObj.getInt("height");
            JSONArray layoutArr = lObj.getJSONArray("layouts");
            // Keeps layouts in JSON order. A duplicate name overwrites the map entries, while both
            // copies stay in this array.
            lArr = new Layout[layoutArr.length()];
            for (int i=0;i<layoutArr.length();i++) {
                JSONObject oo = layoutArr.getJSONObject(i);
                Layout layout = new Layout(oo);
                JSONArray ja = lObj.getJSONObject(layout.name).getJSONArray("media_list");
                LMedia[] mArr = new LMedia[ja.length()];
                for (int mi=0;mi<mArr.length;mi++) {
                    mArr[mi] = new LMedia(ja.getJSONObject(mi));
                }
                lmMap.put(layout.name, mArr);
                layoutMap.put(layout.name, layout);
                lArr[i] = layout;
            }
        }

        public Layout[] getLayouts() {
            return lArr;
        }

        public Layout getLayout(String name) {
            return layoutMap.get(name);
        }

        /**
         * Returns null for a name that no layout declared.
         */
        public LMedia[] getMedias(String layoutName) {
            return lmMap.get(layoutName);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Screen region in the coordinates read from JSON. The three flags are false when their key is
     * absent.
     */
    public static class Layout {
        public final String name;
        public final int top;
        public final int left;
        public final int width;
        public final int height;
        public final boolean mStretch;
        public final boolean isOverlay;
        public final boolean mute;
        private Layout(JSONObject layoutObj) throws JSONException {
            this.name = layoutObj.getString("name");
            this.top = layoutObj.getInt("top");
            this.left = layoutObj.getInt("left");
            this.width = layoutObj.getInt("width");
            this.height = layoutObj.getInt("height");
            // has is checked before getBoolean, so only a key that is present and not boolean
            // throws.
            this.mStretch = layoutObj.has("mstretch") && layoutObj.getBoolean("mstretch");
            this.isOverlay = layoutObj.has("overlay") && layoutObj.getBoolean("overlay");
            this.mute = layoutObj.has("mute") && layoutObj.getBoolean("mute");
        }
    }

    /**
     * Media that adds a required play_order and duration, both read from the same JSON object as
     * the base fields. Sorting uses playOrder, while equality still uses only the inherited id.
     */
    public static class LMedia extends Media implements Comparable<LMedia> {
        private final int playOrder;
        private final int duration;
        /**
         * The super call first requires every key that Media needs.
         */
        private LMedia(JSONObject basicMetaObj) throws JSONException {
            super(basicMetaObj);
            this.playOrder = basicMetaObj.getInt("play_order");
            this.duration = basicMetaObj.getInt("duration");
        }

        public int getDuration() {
            return duration;
        }

        @Override
        public int compareTo(LMedia o) {
            return Integer.compare(playOrder, o.playOrder);
        }
    }

    public static class CampaignMedia {
        public final int playOrder;
        private final String id;
        /**
         * Both id and play_order are required.
         */
        public CampaignMedia(JSONObject basicMetaObj) throws JSONException {
            this.id = basicMetaObj.getString("id");
            this.playOrder = basicMetaObj.getInt("play_order");
        }

        public String getId() {
            return id;
        }
    }
}
