/*
 * Keeps the agent's persisted settings and daily counters in one private SharedPreferences file,
 * reached through a lazily created singleton. Plain getters and setters each read or write one
 * key, some through commit, which finishes the write before returning, and others through apply.
 * Several values are JSON text: per-day freeze-restart counts, per-day app-start and sent-report
 * counters, and player and VAST state. A fixed epoch-millisecond cutoff switches freeze-restart
 * limiting from a one-shot flag to a per-day count, and it also gates the daily counters and the
 * installer beep. migrateOnce copies older values from Preference, and performAgentUpdateCheck
 * reacts to a change of BuildConfig.VERSION_NAME.
 */
package com.bravaro.dev.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.util.TimeUtil;


import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentPref {

    /**
     * Returns the single instance held by InstanceHolder; the first call builds it, so
     * ContextHolder must already hold a context by then.
     */
    public static AgentPref getInstance() {
        return AgentPref.InstanceHolder.INSTANCE;
    }

    private static final String TAG = AgentPref.class.getName();

    private static final String SHARED_PREF_NAME = "agent_preference";

    /*
     * Pref keys
     * */

    private static final String BUILD_VERSION = "build_version";

    private static final String DISPLAY_ORIENTATION = "display_orientation";
    private static final String NEW_DEVICE = "new_device";
    private static final String ANNOUNCEMENT = "announcement";
    private static final String EXTRA_INFO = "extra_info";
    private static final String REBOOT_REQ_ID = "reboot_req_id";
    private static final String APP_RESTART_SKIP_TIME = "app_restart_skip_time";
    private static final String ARCH = "arch";
    /**
     * Holds a JSON object that maps a day-end time string to that day's freeze-restart count, such
     * as {"<end>":2}.
     */
    private static final String FR_DATA = "fr_data";
    private static final String RESTARTED_ON_FREEZE = "restarted_on_freeze";
    private static final String LAST_INSTALLER_BEEP = "last_installer_beep";
    private static final String PLAYER_STATE = "player_state";
    private static final String VAST_STATE = "vast_state";
    private static final String PLAY_STORE_UPDATE_AVAIL_FROM_VERSION = "play_store_update_avil_from_version";
    private static final String SONY_BRAVIA_PROFESSIONAL_DISPLAY = "sony_bravia_professional_display";
    private static final String CACHE_ALLOCATED = "cache_allocated";
    /**
     * Holds a JSON object keyed by the getToday string, where each value maps counter names to
     * counts.
     */
    private static final String TODAY_APP_STATS = "today_app_stats";
    private static final String FB_MACHINE_ID = "fb_machine_id";
    private static final String HAS_OVERLAY_PERMISSION = "has_overlay_permission";
    private static final String NEXT_AGENT_BUILD = "next_agent_build";
    private static final String LAST_AGENT_BUILD_CHECK = "last_agent_build_check";

    private static final String SENT_CRASH_REPORT_COUNT = "sent_crash_error_count";
    private static final String SENT_CRITICAL_ERROR_COUNT = "sent_critical_error_count";
    private static final String APP_START_COUNT = "app_start_count";

    /**
     * Stored orientation value that means no rotation; isRotateDisplay treats any other stored int
     * as rotated.
     */
    private static final int ORIENTATION_LANDSCAPE = 0;

    /**
     * Null when the preferences lookup threw in the constructor.
     */
    private final SharedPreferences sp;

    /**
     * Records in memory that the RESTARTED_ON_FREEZE flag was consumed, so
     * canRestartOnFreezeViaCount keeps returning false until the process ends.
     */
    private boolean restartedOnFreeze = false;

    /**
     * Looks up the preferences file through ContextHolder. A RuntimeException is logged rather
     * than rethrown, which leaves sp null.
     */
    private AgentPref() {
        SharedPreferences sp = null;

        try {
            sp = ContextHolder.getInstance().getContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        } catch (RuntimeException e) {
            LogHandler.e(TAG, "<init>", "!!! Critical !!!", e);
        }

        this.sp = sp;
    }


    /**
     * The JVM initializes this holder class only on its first access, so the instance is built
     * once, on the first getInstance call.
     */
    private static final class InstanceHolder {
        private static final AgentPref INSTANCE = new AgentPref();
    }

    /**
     * Copies the values kept in Preference over to AgentPref.
     */

    @SuppressLint("ApplySharedPref")
    public void migrateOnce() {
        // Copies from Preference only the values that differ from their defaults, so a default
        // stays absent here and the getter's own default applies. Orientation is the exception: it
        // is always written, through setOrientation's own synchronous commit, before the batched
        // editor is applied at the end.
        Preference lpref = Preference.getInstance();

        SharedPreferences.Editor editor = this.sp.edit();

        setOrientation(lpref.getInt(getOrientationKey(), ORIENTATION_LANDSCAPE));

        if (!lpref.getBoolean(NEW_DEVICE, true)) {
            editor.putBoolean(NEW_DEVICE, false);
        }

        long lastAnnouncement = lpref.getLong(ANNOUNCEMENT, 0);
        if (lastAnnouncement > 0) {
            editor.putLong(ANNOUNCEMENT, lastAnnouncement);
        }

        String extraInfo = lpref.getString(EXTRA_INFO, null);
        if (extraInfo != null) {
            editor.putString(EXTRA_INFO, extraInfo);
        }

        long restartSkipTime = lpref.getLong(APP_RESTART_SKIP_TIME, 0);
        if (restartSkipTime > 0) {
            editor.putLong(APP_RESTART_SKIP_TIME, restartSkipTime);
        }

        String arch = lpref.getString(ARCH, null);
        if (arch != null) {
            editor.putString(ARCH, arch);
        }

        String frData = lpref.getString(FR_DATA, null);
        if (frData != null) {
            editor.putString(FR_DATA, frData);
        }

        boolean reboot = lpref.getBoolean(RESTARTED_ON_FREEZE, false);
        if (reboot) {
            editor.putBoolean(RESTARTED_ON_FREEZE, true);
        }

        long lastBeep = lpref.getLong(LAST_INSTALLER_BEEP, 0);
        if (lastBeep > 0) {
            editor.putLong(LAST_INSTALLER_BEEP, lastBeep);
        }

        editor.apply();
    }

    public boolean isRotateDisplay() {
        // Any stored value other than ORIENTATION_LANDSCAPE counts as rotated, and a missing key
        // reads as landscape.
        return sp.getInt(DISPLAY_ORIENTATION, ORIENTATION_LANDSCAPE) != ORIENTATION_LANDSCAPE;
    }

    public String getFBMachineId() {
        return sp.getString(FB_MACHINE_ID, null);
    }

    public void setFBMachineId(String machineId) {
        sp.edit()
                .putString(FB_MACHINE_ID, machineId)
                .apply();
    }

    /**
     * Records the running build's version name with commit, so it is on disk before
     * checkBuildVersionAndUpdateVal returns.
     */
    private void setBuildVersion() {
        SharedPreferences.Editor editor = this.sp.edit();

        editor.putString(BUILD_VERSION, BuildConfig.VERSION_NAME);
        editor.commit();
    }

    private String getLastBuildVersion() {
        return sp.getString(BUILD_VERSION, null);
    }

    public String getOrientationKey() {
        return DISPLAY_ORIENTATION;
    }

    public int getOrientation() {
        return sp.getInt(DISPLAY_ORIENTATION, ORIENTATION_LANDSCAPE);
    }

    public void setOrientation(int id) {
        SharedPreferences.Editor editor = this.sp.edit();
        editor.putInt(DISPLAY_ORIENTATION, id);
        editor.commit();
    }

    boolean isFirstTimeMedia() {
        // Reads true until clearFirstTimeMedia stores false, including when the key is missing.
        return sp.getBoolean(NEW_DEVICE, true);
    }

    void clearFirstTimeMedia() {
        // Checks first, so the synchronous commit is skipped once the flag is already false.
        if (isFirstTimeMedia()) {
            SharedPreferences.Editor editor = this.sp.edit();
            editor.putBoolean(NEW_DEVICE, false);
            editor.commit();
        }
    }

    /**
     * announcement related methods
     */

    public long getAnnouncementVersion() {
        return sp.getLong(ANNOUNCEMENT, 0);
    }

    public void setAnnouncement(long val) {
        SharedPreferences.Editor editor = this.sp.edit();
        editor.putLong(ANNOUNCEMENT, val);
        editor.commit();
    }

    public String getExtraInfo() {
        return sp.getString(EXTRA_INFO, null);
    }

    public void setExtraInfo(JSONObject extraInfo) {
        SharedPreferences.Editor editor = this.sp.edit();
        // Stores the JSON text; getExtraInfo returns that string rather than a parsed object.
        editor.putString(EXTRA_INFO, extraInfo.toString());
        editor.apply();
    }

    @SuppressLint("ApplySharedPref")
    public void rebootReqId(String reqId) {
        // commit writes before returning, so the id is on disk when the call ends.
        sp.edit().putString(REBOOT_REQ_ID, reqId).commit();
    }

    public String getAndClearLastRebootReq() {
        // Returns the id once and then removes it, so a second call returns null until rebootReqId
        // stores another.
        String reqId = sp.getString(REBOOT_REQ_ID, null);
        if (reqId != null) {
            sp.edit().remove(REBOOT_REQ_ID).apply();
        }
        return reqId;
    }

    @SuppressLint("ApplySharedPref")
    public void appRestartSkipTime(long restartTime) {
        sp.edit().putLong(APP_RESTART_SKIP_TIME, restartTime).commit();
    }

    void removeAppRestartSkipTime() {
        // Removes the key only when a positive time is stored, which avoids a synchronous commit
        // when nothing is set.
        if (sp.getLong(APP_RESTART_SKIP_TIME, 0) > 0) {
            sp.edit().remove(APP_RESTART_SKIP_TIME).commit();
        }
    }

    public long appRestartSkipTime() {
        return sp.getLong(APP_RESTART_SKIP_TIME, 0);
    }

    public String getArch() {
        return sp.getString(ARCH, null);
    }

    public void setArch(String arch) {
        sp.edit().putString(ARCH, arch).apply();
    }

    private long getTodayEndTime() {
        TimeZone tz = null;
        // Uses the display's time zone. Any Throwable there is logged and replaced by a fixed zone
        // ID, so a day key can still be built.
        try {
            tz = Display.getDisplay().getTz();
        } catch (Throwable e) {
            LogHandler.e(TAG, "getTodayEndTime", "Exception while getting timeZone", e);
            tz = TimeZone.getTimeZone("Asia/Kolkata");
        }
        return TimeUtil.getTodayEndTime(tz);
    }

    private boolean canRestartOnFreezeViaTime() {
        // Missing data reads as "{}", so a fresh device has no entry for today and may restart.
        // The key is the day's end time in the chosen zone, so the count starts over when that
        // value changes. With a maximum of 3, a missing entry or a count from 1 to 3 allows a
        // restart and 4 blocks it. Text that fails to parse blocks it.
        String frData = sp.getString(FR_DATA, "{}");

        try {
            JSONObject obj = new JSONObject(frData);
            String todayKey = Long.toString(getTodayEndTime());
            return !obj.has(todayKey) || obj.getInt(todayKey) <= AgentProfile.getInstance().getMaxFreezeRestartCount();
        } catch (JSONException e) {
            LogHandler.e(TAG, "canRestartOnFreezeViaTime", "Parse Exception " + frData, e);
            return false;
        }
    }

    private void updateFreezeRestartCount() {
        // Adds one to today's stored count, starting at 1 when there is no entry. The new object
        // holds only today's key, so each write drops entries for earlier days: {"A":5,"B":2} with
        // today B becomes {"B":3}. When parsing fails, nothing is written.
        String frData = sp.getString(FR_DATA, "{}");
        String todayKey = Long.toString(getTodayEndTime());
        int todayRestart = 1;

        try {
            JSONObject obj = new JSONObject(frData);
            if (obj.has(todayKey)) {
                todayRestart += obj.getInt(todayKey);
            }

            JSONObject newVal = new JSONObject();

            newVal.put(todayKey, todayRestart);
            sp.edit().putString(FR_DATA, newVal.toString()).commit();

            LogHandler.e(TAG, "updateFreezeRestartCount", "Today restarts " + todayRestart);

        } catch (JSONException e) {
            LogHandler.e(TAG, "updateFreezeRestartCount", "Parse Exception " + frData, e);
        }
    }

    private boolean canRestartOnFreezeViaCount() {
        // The in-memory flag is checked first, so only the first call in a process can read the
        // stored flag.
        if (restartedOnFreeze) {
            return false;
        }

        // A stored true, set by setFreezeRestart, is consumed: it is reset to false on disk,
        // remembered in memory, and the call returns false. After one flagged restart, every call
        // in the next process refuses, and a later process may restart again.
        boolean reboot = sp.getBoolean(RESTARTED_ON_FREEZE, false);

        if (reboot) {
            restartedOnFreeze = true;
            sp.edit().putBoolean(RESTARTED_ON_FREEZE, false).commit();
        }

        return !reboot;
    }

    /**
     * The new logic applies from epoch millis 1777721589092 (02 May) onward.
     */

    public boolean canRestartOnFreeze() {
        // Uses the same cutoff as setFreezeRestart, so the check and its matching record follow
        // the same scheme.
        if (System.currentTimeMillis() > 1777721589092L) {
            return canRestartOnFreezeViaTime();
        }

        return canRestartOnFreezeViaCount();
    }

    @SuppressLint("ApplySharedPref")
    public void setFreezeRestart() {
        // After the cutoff, today's count in FR_DATA grows by one. Before it, the one-shot
        // RESTARTED_ON_FREEZE flag is committed for canRestartOnFreezeViaCount to consume.
        if (System.currentTimeMillis() > 1777721589092L) {
            updateFreezeRestartCount();
        } else {
            sp.edit().putBoolean(RESTARTED_ON_FREEZE, true).commit();
        }
    }

    public long getLastInstallerBeep() {
        return sp.getLong(LAST_INSTALLER_BEEP, 0);
    }

    public void setLastInstallerBeep() {
        // Writes only after the cutoff and only when more than three hours have passed since the
        // stored beep. With a beep stored at T, a call at T plus two hours writes nothing, while a
        // call at T plus three hours and one millisecond stores the new time. A missing value
        // reads as 0, so the first call after the cutoff writes.
        long now = System.currentTimeMillis();
        if (now >= 1777721589092L && now > getLastInstallerBeep() + TimeUnit.HOURS.toMillis(3)) {
            sp.edit().putLong(LAST_INSTALLER_BEEP, now).apply();
        }
    }

    /**
     * Player State start
     */

    public JSONObject getPlayerState() {
        // When playFromWhereItLeft is off, the stored value is ignored and an empty object is
        // returned. If the stored text fails to parse, the error is logged, and an empty object is
        // passed to updatePlayerState and returned.
        try {
            String state = "{}";
            if (AgentProfile.getInstance().playFromWhereItLeft()) {
                state = sp.getString(PLAYER_STATE, "{}");
            }
            return new JSONObject(state);
        } catch (Exception e) {
            LogHandler.e(TAG, "getPlayerState", "Exception getting PlayerState", e);
        }

        JSONObject st = new JSONObject();
        updatePlayerState(st);

        return st;
    }

    public JSONObject getVASTState() {
        // Follows the same flow as getPlayerState, except that updateVASTState writes whether or
        // not playFromWhereItLeft is on.
        try {
            String state = "{}";
            if (AgentProfile.getInstance().playFromWhereItLeft()) {
                state = sp.getString(VAST_STATE, "{}");
            }
            return new JSONObject(state);
        } catch (Exception e) {
            LogHandler.e(TAG, "getVASTState", "Exception getting PlayerState", e);
        }

        JSONObject st = new JSONObject();
        updateVASTState(st);

        return st;
    }

    public void updateVASTState(JSONObject state) {
        sp.edit().putString(VAST_STATE, state.toString()).apply();
    }

    /**
     * We earlier don't add a seed to slots.
     */

    public void doPlayerStateMig() {
        // Expects each value to be a plain int count and replaces it with an object holding that
        // count and a random seed in [0,1), so {"s1":4} becomes {"s1":{"count":4,"seed":0.37}}.
        // getInt throws when a value is not numeric, such as one already converted, and the catch
        // then stores an empty state.
        JSONObject state = getPlayerState();
        try {
            // If we can parse count directly it means that it is the older version

            Iterator<String> keys = state.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                int count = state.getInt(key);

                JSONObject entry = new JSONObject();

                entry
                        .put("count", count)
                        .put("seed", Math.random());

                state.put(key, entry);
            }

            LogHandler.i(TAG, "doPlayerStateMig", "Updated state " + state);
            updatePlayerState(state);

        } catch (Exception e) {
            LogHandler.e(TAG, "doPlayerStateMig", "Exception while migrating state " + state, e);
            updatePlayerState(new JSONObject());
        }
    }

    public void updatePlayerState(JSONObject state) {
        // Writes nothing while playFromWhereItLeft is off, so the last stored state is left as it
        // was.
        if (AgentProfile.getInstance().playFromWhereItLeft()) {
            sp.edit().putString(PLAYER_STATE, state.toString()).apply();
        }
    }

    public boolean hasPlayStoreUpdate() {
        // True only while the stored marker equals the running version; performAgentUpdateCheck
        // removes a marker left by another version.
        String v = sp.getString(PLAY_STORE_UPDATE_AVAIL_FROM_VERSION, null);
        return v != null && v.equals(BuildConfig.VERSION_NAME);
    }

    public void setHasPlayStoreUpdate() {
        sp.edit().putString(PLAY_STORE_UPDATE_AVAIL_FROM_VERSION, BuildConfig.VERSION_NAME).apply();
    }

    private void checkBuildVersionAndUpdateVal() {
        // A null stored version, as on first run, also counts as a mismatch. setBuildVersion runs
        // last, so if clearing the cache or resetting the profile throws, the stored version stays
        // old and the next call repeats the work.
        boolean mismatch = !BuildConfig.VERSION_NAME.equals(getLastBuildVersion());

        if (!mismatch) {
            return;
        }

        /*
         * If we reach here, that means that there was an inconsistency with the build version.
         * We now have to check what actions to perform. For now, we will clear all the cache
         * Image and Video library.
         */

        StoragePaths.clearDir(StoragePaths.videoImageCache());

        /*
         * The appId, appVersion might differ in the next build. So better reset it.
         */

        AgentProfile.getInstance().resetVersion();

        /*
         * Lastly, set the build version to the current version.
         */

        setBuildVersion();
    }

    /**
     * performAgentUpdateCheck
     * <p>
     * For handling cases with build upgrade specific logic, below is the place to go.
     */

    public void performAgentUpdateCheck() {
        // Runs before the build check and removes a marker from a different version, so
        // hasPlayStoreUpdate stops reporting it after an upgrade.
        String val = sp.getString(PLAY_STORE_UPDATE_AVAIL_FROM_VERSION, null);
        if (val != null && !val.equals(BuildConfig.VERSION_NAME)) {
            sp.edit().remove(PLAY_STORE_UPDATE_AVAIL_FROM_VERSION).apply();
        }

        checkBuildVersionAndUpdateVal();
    }

    public boolean isDisplaySonyProfessional() {
        return sp.getBoolean(SONY_BRAVIA_PROFESSIONAL_DISPLAY, false);
    }

    public void setSonyProfessionalDisplay(boolean professionalDisplay) {
        sp.edit().putBoolean(SONY_BRAVIA_PROFESSIONAL_DISPLAY, professionalDisplay).apply();
    }

    public void setCacheAllocation(long allocation) {
        sp.edit().putLong(CACHE_ALLOCATED, allocation).apply();
    }

    public void setHasDisplayOverOtherAppPer(boolean hasPer) {
        sp.edit().putBoolean(HAS_OVERLAY_PERMISSION, hasPer).apply();
    }

    public boolean hasDisplayOverOtherAppPer() {
        return sp.getBoolean(HAS_OVERLAY_PERMISSION, false);
    }

    public String getNextAgentBuild() {
        // Returns the running version when nothing has been stored.
        return sp.getString(NEXT_AGENT_BUILD, BuildConfig.VERSION_NAME);
    }

    public long getLastAgentBuildCheck() {
        // -1 means no check has been recorded. setNextAgentBuild stores
        // SystemClock.elapsedRealtime, which counts from boot rather than wall-clock time.
        return sp.getLong(LAST_AGENT_BUILD_CHECK, -1);
    }

    public void setNextAgentBuild(String build) {
        // Stores the build and the check time in one apply, so both keys change together.
        sp.edit()
                .putString(NEXT_AGENT_BUILD, build)
                .putLong(LAST_AGENT_BUILD_CHECK, SystemClock.elapsedRealtime())
                .apply();
    }

    public void clearNextAgentBuild() {
        if (sp.getLong(LAST_AGENT_BUILD_CHECK, 0) < SystemClock.elapsedRealtime()) {
            return;
        }

        sp.edit()
                .putString(NEXT_AGENT_BUILD, BuildConfig.VERSION_NAME)
                .putLong(LAST_AGENT_BUILD_CHECK, -1)
                .apply();
    }

    public long getCacheAllocation() {
        return sp.getLong(CACHE_ALLOCATED, 0);
    }

    /*
     * Today App stats
     * */

    private void setAppStats(JSONObject jsonObject) {
        // commit writes synchronously, so a count incremented here is on disk before
        // incTodayJsonKey returns it.
        sp.edit().putString(TODAY_APP_STATS, jsonObject.toString()).commit();
    }

    private JSONObject getAppStats(String today, String key, int dfltVal) throws JSONException {
        // Builds a copy that holds only today's entry and inserts dfltVal for key when it is
        // missing. Today's other counters are kept but earlier days are left out, so a later
        // setAppStats drops them. For example, {"x":{"a":1},"t":{"b":2}} with today t and key a
        // gives {"t":{"b":2,"a":0}}.
        JSONObject json = new JSONObject(sp.getString(TODAY_APP_STATS, "{}"));
        JSONObject todayJSON;

        if (json.has(today)) {
            todayJSON = json.getJSONObject(today);
        } else {
            todayJSON = new JSONObject();
        }

        if (!todayJSON.has(key)) {
            todayJSON.put(key, dfltVal);
        }

        json = new JSONObject();
        return json.put(today, todayJSON);
    }

    private String getToday() {
        // Uses the default time zone and the zero-based Calendar.MONTH, so January puts 0 in the
        // middle part of the key.
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /*
     * App Start Events
     * */

    public int incAndGetTodayAppStartCount() {
        // Before the cutoff nothing is counted and 0 is returned, and a JSON failure is logged and
        // returns 1. With a stored count of 4 for today, the call returns 5.
        try {
            long evtStatsTime = 1777721589092L;
            if (System.currentTimeMillis() > evtStatsTime) {
                return incTodayJsonKey(APP_START_COUNT);
            }
        } catch (JSONException e) {
            LogHandler.e(TAG, "incAndGetTodayAppStartCount", "Exception while incrementing app start count", e);
            return 1;
        }

        return 0;
    }

    public boolean canSendCriticalErr() {
        long evtStatsTime = 1777721589092L;
        if (System.currentTimeMillis() > evtStatsTime) {
            // Allows a send while today's count is below 2, so counts of 0 and 1 permit one and
            // two recorded sends block the rest of the day. Before the cutoff it returns false.
            return getTodayCountFor(SENT_CRITICAL_ERROR_COUNT, 0) < 2;
        }

        return false;
    }

    public boolean canSendCrashReport() {
        long evtStatsTime = 1777721589092L;
        if (System.currentTimeMillis() > evtStatsTime) {
            // Applies the same rule as canSendCriticalErr, but counts crash reports.
            return getTodayCountFor(SENT_CRASH_REPORT_COUNT, 0) < 2;
        }

        return false;
    }

    private int getTodayCountFor(String key, int dfltVal) {
        // Any exception, including stored text that does not parse, is logged and yields dfltVal.
        // Because getAppStats inserts the default when the key is missing, the has check normally
        // succeeds.
        try {
            String today = getToday();

            JSONObject keyObj = getAppStats(today, key, dfltVal);
            JSONObject todayObj = keyObj.getJSONObject(today);

            if (todayObj.has(key)) {
                return todayObj.getInt(key);
            }
        } catch (Exception e) {
            LogHandler.e(TAG, "getTodayCountFor", "Exception while getting today key stat for " + key, e);
        }

        return dfltVal;
    }

    private int incTodayJsonKey(String type) throws JSONException {
        // Reads today's value, adds one and saves the whole stats object:
        // {"t":{"app_start_count":4}} becomes {"t":{"app_start_count":5}} and 5 is returned. A
        // JSONException from stored text that does not parse reaches the caller.
        String today = getToday();
        JSONObject keyObj = getAppStats(today, type, 0);
        JSONObject todayObj = keyObj.getJSONObject(today);
        int val = todayObj.getInt(type);

        val += 1;

        todayObj.put(type, val);
        setAppStats(keyObj);

        return val;
    }

    /*
     * Increment today's count of sent reports of the given type.
     * */

    public void incCrashRepCount() throws JSONException {
        // Raises the crash-report count that canSendCrashReport compares against 2; a
        // JSONException reaches the caller.
        incTodayJsonKey(SENT_CRASH_REPORT_COUNT);
    }

    public void incCriErrCount() throws JSONException {
        // Raises the critical-error count that canSendCriticalErr compares against 2; a
        // JSONException reaches the caller.
        incTodayJsonKey(SENT_CRITICAL_ERROR_COUNT);
    }
}
