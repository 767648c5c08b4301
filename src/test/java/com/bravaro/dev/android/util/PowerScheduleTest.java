package com.bravaro.dev.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.PowerManager;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.media.Display;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A weekly power schedule turns the screen off at its OFF time through the device's CmdCtrl. */
@RunWith(RobolectricTestRunner.class)
public class PowerScheduleTest {
    /** An event every day of the week ("127"), minutes from now in tz: on (sh/sm) or off (eh/em). */
    private static JSONObject everyDay(TimeZone tz, int minutes, boolean on) throws Exception {
        Calendar c = Calendar.getInstance(tz);
        c.add(Calendar.MINUTE, minutes);
        JSONObject time = new JSONObject().put(on ? "sh" : "eh", c.get(Calendar.HOUR_OF_DAY))
                .put(on ? "sm" : "em", c.get(Calendar.MINUTE));
        return new JSONObject().put("127", time);
    }

    private static void drainNonUiThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        PooledExecutors.getNonUiHandler().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void turnsTheScreenOffAtItsTimeInTheDisplayTimezone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.getInstance().setContext(app);
        TimeZone tz = TimeZone.getTimeZone("Asia/Kathmandu");
        JSONObject meta = new JSONObject(FileUtils.readFileToString(new File("stubs/server/example/displays.json"),
                StandardCharsets.UTF_8));
        meta.put("timezone", "Asia/Kathmandu UTC+05:45");
        meta.put("power_schedule", new JSONArray().put(everyDay(tz, 2, false)).put(everyDay(tz, 10, true)));
        Display display = new Display(meta);
        PowerManager pm = (PowerManager) app.getSystemService(Application.POWER_SERVICE);
        File suLog = new File(System.getenv("SU_LOG"));

        // A device that cannot keep a schedule (TPV) is left alone.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "TPV");
        PowerScheduleHandler.getInstance().init(display, pm);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        PowerScheduleHandler.getInstance().init(display, pm);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        drainNonUiThread();
        long mark = suLog.length();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(110));
        drainNonUiThread();
        assertEquals(false, PowerScheduleHandler.getInstance().isInOffState());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        drainNonUiThread();
        assertTrue(PowerScheduleHandler.getInstance().isInOffState());
        String su = FileUtils.readFileToString(suLog, StandardCharsets.UTF_8).substring((int) mark);
        assertEquals("input keyevent KEYCODE_POWER\n", su);
    }
}
