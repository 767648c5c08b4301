/*
 * Shared volume and serial number handling for device controllers. Volume is exposed on an app
 * scale of 0 to 10 and converted to and from the STREAM_MUSIC range with rounding. Serial numbers
 * are read from system properties only on rooted devices.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;
import android.media.AudioManager;

import com.bravaro.dev.android.DomainEvent;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.Locale;

public abstract class BaseCmdCtrl implements CmdCtrl {
    /**
     * App-facing volume scale is 0 to this value, whatever the device's stream maximum.
     */
    private static final int APP_MAX_VOL_LEVEL = 10;

    public BaseCmdCtrl() {
    }

    @Override
    public int getVolume(Context cxt) {
        AudioManager audioMan = (AudioManager) cxt.getSystemService(Context.AUDIO_SERVICE);
        // Rounded both ways, so a level that was set reads back the same: with a stream max of 15,
        // level 7 is stream volume 11, which shows as 7.
        double visibleRatio = (double) APP_MAX_VOL_LEVEL / audioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return (int) Math.round(audioMan.getStreamVolume(AudioManager.STREAM_MUSIC) * visibleRatio);
    }

    @Override
    public void setVolume(Context cxt, int level) {
        AudioManager audioMan = (AudioManager) cxt.getSystemService(Context.AUDIO_SERVICE);
        double visibleRatio = (double) audioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / (double) APP_MAX_VOL_LEVEL;
        // With a stream max of 15, level 7 gives 10.5, rounded to 11.
        int vol = (int) Math.round(level * visibleRatio);
        try {
            audioMan.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (SecurityException e) {
            String msg = e.getMessage();
            // A DND-related message is replaced by a readable one before logging; the exception is
            // rethrown unchanged.
            if (msg != null && msg.toLowerCase(Locale.ENGLISH).contains("dnd"))
                msg = "Display is in DND mode";

            LogHandler.logDE(DomainEvent.D_VOLUME_CHANGE_ERROR, ZMUtil.getJson("error", msg));
            throw e;
        }
    }

    @Override
    public String getSerialNumber() {
        // Devices that are not rooted report no serial here.
        if (!isRooted())
            return null;

        String sno = ZMUtil.getSystemProperty("ro.serialno");

        // Each property is tried only when the previous one is null or empty; the result can still
        // be null or empty.
        if (sno == null || sno.isEmpty())
            sno = ZMUtil.getSystemProperty("ro.boot.serialno");

        if (sno == null || sno.isEmpty())
            sno = ZMUtil.getSystemProperty("ro.serialnumber");

        return sno;
    }
}
