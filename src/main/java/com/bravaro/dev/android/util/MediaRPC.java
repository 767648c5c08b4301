/*
 * Callback contract for applying remote changes to the media player. It has one handler per
 * setting, such as tags, power schedule, time zone, volume, orientation and logo, plus sync with a
 * Display and interrupt requests carried as JSON. It extends ViewMonitor, so implementers also
 * provide that interface's methods.
 */
package com.bravaro.dev.android.util;

import com.bravaro.dev.android.media.Display;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MediaRPC extends ViewMonitor {

  void onReqInterrupt(JSONObject obj);

  void sync(Display display);

  void updateCustomVar(final JSONObject customVar);

  void updateInSync(boolean inSync);

  void updateTags(final JSONArray tags);

  void updatePowerSchedule(JSONArray powerSchedule);

  void updateTimeZone(String timeZone);

  void updateTransitionChange(TransitionType transitionType);

  void updateLanguage(String language);

  void updateVolumeChange(int vol);

  void updateNameChange(String name);

  void updateLatLon(double lat, double lon);

  void updateDisableBack(boolean disableBack);

  void updateOrientation(int orientation);

  void updateShowWelAnim(boolean showWelAnim);

  /**
   * Handler to update Logo Change content.
   */
  void updateLogoChange(String uri, Display.LogoPosition logoPosition, final int width, final boolean displayText, final Long duration);

}
