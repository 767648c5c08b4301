/*
 * Keeps a configuration profile in private SharedPreferences and exposes each setting through a
 * typed getter with a built-in default. updateAgentProfile takes a JSONObject, maps each JSON key
 * case-insensitively to a ProfileKey constant, and writes it as a boolean, long or int according
 * to a switch. Getters read back through getAsBoolean, getAsLong or getAsInt under the same enum
 * name. Readers and writer agree only through ProfileKey.name(), so each key is written with the
 * same type its getter reads.
 */
package com.bravaro.dev.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AgentProfile {
  private static final String TAG = AgentProfile.class.getName();
  private static final String AGENT_PROFILE = "agent_profile";

  /**
   * Null when getSharedPreferences threw in the constructor; the getAs helpers then return their
   * defaults.
   */
  private final SharedPreferences sp;

  /**
   * Runs once, when InstanceHolder is first initialised; a failure to obtain the context or
   * preferences is logged rather than thrown, so every getter still returns its default.
   */
  private AgentProfile() {
    SharedPreferences tempSP = null;
    try {
      tempSP =
          ContextHolder.getInstance().getContext().getSharedPreferences(AGENT_PROFILE, Context.MODE_PRIVATE);
    } catch (Exception e) {
      LogHandler.e(TAG, "AgentProfile", "Exception while creating sp", e);
    }
    sp = tempSP;
  }

  public static AgentProfile getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * When the key was never written, or the profile was cleared, SharedPreferences returns
   * defValue, so each getter's literal is the effective value until the profile supplies one.
   */
  private boolean getAsBoolean(String key, boolean defValue) {
    if (sp == null) {
      return defValue;
    }
    return sp.getBoolean(key, defValue);
  }

  private long getAsLong(String key, long defValue) {
    if (sp == null) {
      return defValue;
    }
    return sp.getLong(key, defValue);
  }

  private int getAsInt(String key, int defValue) {
    if (sp == null) {
      return defValue;
    }
    return sp.getInt(key, defValue);
  }

  public boolean needWatchdog() {
    return getAsBoolean(ProfileKey.NEED_WATCHDOG.name(), true);
  }

  public boolean playFromWhereItLeft() {
    return getAsBoolean(ProfileKey.PLAY_FROM_WHERE_IT_LEFT.name(), true);
  }

  public boolean canInstallerStartAgent() {
    return getAsBoolean(ProfileKey.INSTALLER_START_AGENT.name(), true);
  }

  public boolean useSystemDnsAsFallback() {
      return getAsBoolean(ProfileKey.SYSTEM_DNS_AS_FALLBACK.name(), true);
  }

  public boolean needPasscode() {
    return getAsBoolean(ProfileKey.NEED_PASSCODE.name(), true);
  }

  /**
   * The default is 15000 ms, so the watchdog interval is 15 seconds.
   */
  public long watchdogIntervalInMs() {
    return getAsLong(ProfileKey.WATCHDOG_INTERVAL.name(), 15000L);
  }

  public boolean needGpsLocation() {
    return getAsBoolean(ProfileKey.NEED_GPS_LOCATION.name(), true);
  }

  public long gpsLocationIntervalInMs() {
    return getAsLong(ProfileKey.GPS_LOCATION_INTERVAL.name(), 10000L);
  }

  public int getGPSMinDistanceChange() {
    return getAsInt(ProfileKey.GPS_MIN_DISTANCE_CHANGE.name(), 10);
  }

  public boolean webViewNoCache() {
    return getAsBoolean(ProfileKey.WEB_VIEW_NO_CACHE.name(), false);
  }

  public boolean clearResOnPause() {
    return getAsBoolean(ProfileKey.CLEAR_RESOURCE_ON_PAUSE.name(), false);
  }

  public long autoRebootInMs() {
    // The default is 12 * 60 * 60 * 1000 = 43,200,000 ms, which is 12 hours; the trailing L keeps
    // the multiplication in long.
    return getAsLong(ProfileKey.AUTO_REBOOT_TIME.name(), 12 * 60 * 60 * 1000L);
  }

  public int autoRebootHour() {
    return getAsInt(ProfileKey.AUTO_REBOOT_HOUR.name(), 23);
  }

  public long getVersion() {
    return getAsLong(ProfileKey.VERSION.name(), 0L);
  }

  public long autoRestartSkipTime() {
    return getAsLong(ProfileKey.AUTO_RESTART_SKIP_TIME.name(), TimeUnit.MINUTES.toMillis(15));
  }

  public int getMaxFreezeRestartCount() {
    return getAsInt(ProfileKey.MAX_FREEZE_RESTART_COUNT.name(), 3);
  }

  public int getMaxGracefullyUpdateWaitDays() {
    return getAsInt(ProfileKey.MAX_GRACEFUL_UPDATE_WAIT_DAYS.name(), 20);
  }

  public long playStoreAutoUpdateWaitTime() {
    return getAsLong(ProfileKey.PLAY_STORE_AUTO_UPDATE_WAIT_TIME.name(), TimeUnit.MINUTES.toMillis(5));
  }

  public boolean useGeckoWebView() {
    return getAsBoolean(ProfileKey.USE_GECKO_WEV_VIEW.name(), false);
  }

  public int getAnnRestartCountInADay() {
    return getAsInt(ProfileKey.ANN_RES_COUNT_IN_DAY.name(), 10);
  }

  public long getMaxCacheSize() {
    // The default is 10 * 1024 * 1024 * 1024 = 10,737,418,240 bytes (10 GiB). Starting with 10L
    // makes the whole product long, since the value exceeds the int range.
    return getAsLong(ProfileKey.MAX_CACHE_SIZE.name(), 10L * 1024 * 1024 * 1024);
  }

  public int getMediaMaxCacheFiles() {
    return getAsInt(ProfileKey.MEDIA_MAX_CACHE_FILES.name(), 150);
  }

  public int getSSPMaxCacheFiles() {
    return getAsInt(ProfileKey.SSP_MAX_CACHE_FILES.name(), 150);
  }

  public long getSSPCacheMinStorage() {
    // The default is 200 * 1024 * 1024 = 209,715,200 bytes (200 MiB).
    return getAsLong(ProfileKey.SSP_CACHE_MIN_STORAGE.name(), 200L * 1024 * 1024);
  }

  public long getMediaCacheMinStorage() {
    return getAsLong(ProfileKey.MEDIA_CACHE_MIN_STORAGE.name(), 0L);
  }

  public long getSSPExpiryTime() {
    // The default is 86,400,000 ms, which is 24 hours.
    return getAsLong(ProfileKey.SSP_FILE_EXPIRY_TIME.name(), 24 * 60 * 60 * 1000L);
  }

  public long getMediaExpiryTime() {
    // 240 * 60 * 60 = 864,000 is computed as an int, and multiplying by 1000L gives 864,000,000
    // ms, which is 10 days.
    return getAsLong(ProfileKey.MEDIA_FILE_EXPIRY_TIME.name(), 240 * 60 * 60 * 1000L);
  }

  public int getCachePercentage() {
    return getAsInt(ProfileKey.CACHE_PERCENTAGE.name(), 20);
  }


  public boolean canMonitorHDMIStatus() {
    return getAsBoolean(ProfileKey.CAN_MONITOR_HDMI_STATUS.name(), true);
  }

  public boolean fairShuffle() {
    return getAsBoolean(ProfileKey.FARE_SHUFFLE.name(), false);
  }

  public boolean consistentStorage() {
    return getAsBoolean(ProfileKey.CONSISTENT_STORAGE.name(), false);
  }

  public boolean needVideoFrame() {
    return getAsBoolean(ProfileKey.VIDEO_NEED_FRAME.name(), true);
  }

  public boolean needAdaptiveStretch() {
    return getAsBoolean(ProfileKey.NEED_ADAPTIVE_STRETCH.name(), true);
  }

  public boolean needMaintenanceReboot() {
    return getAsBoolean(ProfileKey.MAINTENANCE_REBOOT.name(), true);
  }

  public int getHTMLAppForceRejectTimeInSec() {
    return getAsInt(ProfileKey.HTML_APP_FORCE_REJECT_TIME_IN_SEC.name(), 20);
  }

  public long getVASTCacheInterval() {
    return getAsLong(ProfileKey.VAST_CACHE_INTERVAL.name(), TimeUnit.MINUTES.toMillis(3));
  }

  public long getVASTPrefetchTime() {
    return getAsLong(ProfileKey.VAST_PREFETCH_TIME.name(), 10 * 1000L);
  }

  public int getInSyncPrepareDelay() {
    return getAsInt(ProfileKey.IN_SYNC_MIN_PREP_DELAY.name(), 1500);
  }

  public int getAvgPreToPlayTime() {
    return getAsInt(ProfileKey.AVERAGE_PREPARE_TO_PLAY_TIME.name(), 45);
  }

  public int getAvgVideoPreToPlayTime() {
    return getAsInt(ProfileKey.AVERAGE_VIDEO_PREPARE_TO_PLAY_TIME.name(), 350);
  }

  public int getSonyModelDelay() {
    return getAsInt(ProfileKey.SONY_MEDIA_REDUCE_DELAY.name(), 170);
  }

  public int getForceArchiveTime() {
    return getAsInt(ProfileKey.LOG_FORCE_ARCHIVE_TIME.name(), 180);
  }

  public int getMediaFirstFrameTransitionDelay() {
    return getAsInt(ProfileKey.MEDIA_FIRST_FRAME_TRANSITION_DELAY.name(), 800);
  }

  public int getMediaLastFrameTransitionDelay() {
    return getAsInt(ProfileKey.MEDIA_LAST_FRAME_TRANSITION_DELAY.name(), 500);
  }

  public boolean prioritiseSurView() {
    return getAsBoolean(ProfileKey.PRIORITISE_SURFACE_VIEW.name(), false);
  }

  public int getImageDownscaleFactor() {
    return getAsInt(ProfileKey.IMAGE_DOWNSCALE_FACTOR.name(), 2);
  }

  public int getMaxImageResolution() {
    // The default is 4096 * 3600 = 14,745,600, which still fits in an int.
    return getAsInt(ProfileKey.MAX_IMAGE_RESOLUTION.name(), 4096 * 3600);
  }

  public boolean getDesktopWebViewEnabled() {
      return getAsBoolean(ProfileKey.DESKTOP_WEB_VIEW.name(), true);
  }

  /**
   * Turns a JSON key such as "need_watchdog" into NEED_WATCHDOG. Locale.ENGLISH keeps the
   * upper-casing independent of the device locale. valueOf throws for names outside the enum; that
   * is caught here and turned into null, so the caller skips the key instead of aborting the
   * update.
   */
  private ProfileKey asProfileKey(String key) {
    try {
      return ProfileKey.valueOf(key.toUpperCase(Locale.ENGLISH));
    } catch (Exception e) {
      LogHandler.e(TAG, "asProfileKey", "Unhandled key " + key);
      return null;
    }
  }

  public boolean getLastFrameFromServer() {
    return getAsBoolean(ProfileKey.GET_LAST_FRAME_FROM_SERVER.name(), true);
  }

  public boolean getFirstFrameFromServer() {
    return getAsBoolean(ProfileKey.GET_FIRST_FRAME_FROM_SERVER.name(), false);
  }

  /**
   * Zero matches getVersion's default, so afterwards the profile reports the same version as one
   * that was never set.
   */
  void resetVersion() {
    sp.edit().putLong(ProfileKey.VERSION.name(), 0L).apply();
  }

  public void updateAgentProfile(JSONObject json) {
    Iterator<String> keys = json.keys();
    SharedPreferences.Editor editor = sp.edit();
    // SharedPreferences applies clear() before the puts queued on the same editor. Any key absent
    // from this JSON therefore falls back to its getter default once the edit is applied.
    editor.clear();
    // Read before apply, so it still sees the stored version; it is used only in the log line
    // below.
    long oldVersion = getVersion();
    try {
      while (keys.hasNext()) {
        String profileKeyStr = keys.next();
        ProfileKey key = asProfileKey(profileKeyStr);
        if (key == null) {
          LogHandler.e(TAG, "updateAgentProfile", "Unknown key " + profileKeyStr);
          continue;
        }
        switch (key) {
          case CAN_MONITOR_HDMI_STATUS:
          case DESKTOP_WEB_VIEW:
          case FARE_SHUFFLE:
          case CONSISTENT_STORAGE:
          case VIDEO_NEED_FRAME:
          case NEED_ADAPTIVE_STRETCH:
          case NEED_PASSCODE:
          case NEED_WATCHDOG:
          case WEB_VIEW_NO_CACHE:
          case INSTALLER_START_AGENT:
          case USE_GECKO_WEV_VIEW:
          case CLEAR_RESOURCE_ON_PAUSE:
          case PLAY_FROM_WHERE_IT_LEFT:
          case MAINTENANCE_REBOOT:
          case PRIORITISE_SURFACE_VIEW:
          case GET_LAST_FRAME_FROM_SERVER:
          case GET_FIRST_FRAME_FROM_SERVER:
          case SYSTEM_DNS_AS_FALLBACK:
          case NEED_GPS_LOCATION:
            // getBoolean throws JSONException when the value can't be read as a boolean. The jump
            // to the catch block skips apply, so none of this update, including the clear, takes
            // effect.
            editor.putBoolean(key.name(), json.getBoolean(profileKeyStr));
            break;
          case VERSION:
          case MAX_CACHE_SIZE:
          case MEDIA_CACHE_MIN_STORAGE:
          case MEDIA_FILE_EXPIRY_TIME:
          case SSP_CACHE_MIN_STORAGE:
          case SSP_FILE_EXPIRY_TIME:
          case AUTO_REBOOT_TIME:
          case WATCHDOG_INTERVAL:
          case GPS_LOCATION_INTERVAL:
          case AUTO_RESTART_SKIP_TIME:
          case PLAY_STORE_AUTO_UPDATE_WAIT_TIME:
          case VAST_CACHE_INTERVAL:
          case VAST_PREFETCH_TIME:
            // A value that can't be read as a number throws here and, as with the booleans,
            // discards the whole update.
            editor.putLong(key.name(), json.getLong(profileKeyStr));
            break;
          case CACHE_PERCENTAGE:
          case MEDIA_MAX_CACHE_FILES:
          case ANN_RES_COUNT_IN_DAY:
          case MAX_GRACEFUL_UPDATE_WAIT_DAYS:
          case MAX_FREEZE_RESTART_COUNT:
          case GPS_MIN_DISTANCE_CHANGE:
          case AUTO_REBOOT_HOUR:
          case SSP_MAX_CACHE_FILES:
          case HTML_APP_FORCE_REJECT_TIME_IN_SEC:
          case IN_SYNC_MIN_PREP_DELAY:
          case AVERAGE_PREPARE_TO_PLAY_TIME:
          case AVERAGE_VIDEO_PREPARE_TO_PLAY_TIME:
          case SONY_MEDIA_REDUCE_DELAY:
          case LOG_FORCE_ARCHIVE_TIME:
          case MEDIA_FIRST_FRAME_TRANSITION_DELAY:
          case MEDIA_LAST_FRAME_TRANSITION_DELAY:
          case IMAGE_DOWNSCALE_FACTOR:
          case MAX_IMAGE_RESOLUTION:
            // These keys are stored as int, so the matching getters must use getAsInt; reading
            // them with getLong would fail on the stored type.
            editor.putInt(key.name(), json.getInt(profileKeyStr));
            break;
          default:
            LogHandler.e(TAG, "updateAgentProfile", "Unhandled key " + key);
        }
      }
      // apply updates the in-memory preferences at once and writes to disk in the background, so
      // the getters see the new values as soon as it returns.
      editor.apply();
      // The version is read from the JSON under its lower-case key. If that key is missing,
      // getLong throws into the catch block after the profile has already been applied, so the
      // update is kept but logged as an exception.
      LogHandler.i(TAG, "updateAgentProfile", "Update AgentProfile from old " + oldVersion + " new " + json.getLong(ProfileKey.VERSION.name().toLowerCase(Locale.ENGLISH)));
    } catch (Exception e) {
      LogHandler.e(TAG, "updateAgentProfile", "Exception while trying to update", e);
    }
  }

  /**
   * The constant names serve as both the stored preference keys and, case-insensitively, the JSON
   * keys. Renaming a constant leaves the previously stored value unread, and its getter falls back
   * to the default.
   */
  enum ProfileKey {
    VERSION,
    NEED_WATCHDOG,
    INSTALLER_START_AGENT,
    NEED_PASSCODE,
    WATCHDOG_INTERVAL,
    WEB_VIEW_NO_CACHE,
    MAX_FREEZE_RESTART_COUNT,
    AUTO_REBOOT_TIME,
    AUTO_REBOOT_HOUR,
    AUTO_RESTART_SKIP_TIME,
    NEED_GPS_LOCATION,
    GPS_LOCATION_INTERVAL,
    GPS_MIN_DISTANCE_CHANGE,
    PLAY_STORE_AUTO_UPDATE_WAIT_TIME,
    MAX_GRACEFUL_UPDATE_WAIT_DAYS,
    USE_GECKO_WEV_VIEW,
    ANN_RES_COUNT_IN_DAY,
    PLAY_FROM_WHERE_IT_LEFT,
    CLEAR_RESOURCE_ON_PAUSE,
    CACHE_PERCENTAGE,
    MAX_CACHE_SIZE,
    MEDIA_MAX_CACHE_FILES,
    MEDIA_CACHE_MIN_STORAGE,
    MEDIA_FILE_EXPIRY_TIME,
    SSP_CACHE_MIN_STORAGE,
    SSP_FILE_EXPIRY_TIME,
    SSP_MAX_CACHE_FILES,
    CAN_MONITOR_HDMI_STATUS,
    FARE_SHUFFLE,
    CONSISTENT_STORAGE,
    VIDEO_NEED_FRAME,
    NEED_ADAPTIVE_STRETCH,
    HTML_APP_FORCE_REJECT_TIME_IN_SEC,
    VAST_CACHE_INTERVAL,
    VAST_PREFETCH_TIME,
    AVERAGE_PREPARE_TO_PLAY_TIME,
    AVERAGE_VIDEO_PREPARE_TO_PLAY_TIME,
    IN_SYNC_MIN_PREP_DELAY,
    MAINTENANCE_REBOOT,
    MEDIA_FIRST_FRAME_TRANSITION_DELAY,
    MEDIA_LAST_FRAME_TRANSITION_DELAY,
    SONY_MEDIA_REDUCE_DELAY,
    LOG_FORCE_ARCHIVE_TIME,
    PRIORITISE_SURFACE_VIEW,
    GET_LAST_FRAME_FROM_SERVER,
    GET_FIRST_FRAME_FROM_SERVER,
    SYSTEM_DNS_AS_FALLBACK,
    IMAGE_DOWNSCALE_FACTOR,
    MAX_IMAGE_RESOLUTION,
    DESKTOP_WEB_VIEW;
  }

  /**
   * The JVM initialises this holder on the first getInstance call, and only once across threads,
   * so a single AgentProfile is built without explicit locking.
   */
  private static final class InstanceHolder {
    private static final AgentProfile INSTANCE = new AgentProfile();
  }
}
