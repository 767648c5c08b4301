package com.bravaro.dev.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.media.Structure;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The time-rule engines, the ordered task list, the seeded shuffle and the power schedule. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleEnginesTest {
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private static long at(TimeZone tz, int y, int month, int d, int h, int m) {
        Calendar c = Calendar.getInstance(tz);
        c.clear();
        c.set(y, month - 1, d, h, m);
        return c.getTimeInMillis();
    }

    /** A zone in which the wall clock now reads about 12:00, so "today" tests never cross midnight. */
    private static TimeZone noonZone() {
        long msOfDay = System.currentTimeMillis() % TimeUnit.DAYS.toMillis(1);
        return new SimpleTimeZone((int) (12 * HOUR - msOfDay), "Noon");
    }

    private static long today(TimeZone tz, int dayOffset, int h) {
        Calendar c = Calendar.getInstance(tz);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return c.getTimeInMillis();
    }

    private static CalendarSchedule calendar(String sch, TimeZone tz) throws Exception {
        Structure.Playlist pl = new Structure.Playlist(new JSONObject(
                "{\"name\":\"Sch\",\"pl_id\":5,\"plm_list\":[],\"n_schedule\":" + sch + "}"));
        return new CalendarSchedule.Builder(pl, pl.getPlSch(), tz).build();
    }

    @Test
    public void cronTaskFindsTheNextDailyWeeklyAndMonthlyTimeAndRejectsUnknownMixes() {
        TimeZone noon = noonZone();
        // "hour(9).minute(0)" gives the next 09:00, which at noon is tomorrow's
        assertEquals(today(noon, 1, 9), new CronTask.Builder<>("x").hour(9).minute(0).timeZone(noon).build()
                .getFireTimeInMillis());
        // an occurrence still inside its duration fires at once with its own window, once
        CronTask<String> running = new CronTask.Builder<>("x").hour(11).minute(0).durationInMin(120)
                .timeZone(noon).build();
        ZMIOUtil.Tuple3<String, Long, Long> fired = running.getTaskIfTime();
        assertEquals(today(noon, 0, 11), (long) fired.t2);
        assertEquals(today(noon, 0, 13), (long) fired.t3);
        assertNull(running.getTaskIfTime());
        assertEquals(today(noon, 1, 11), running.getFireTimeInMillis());

        // weekly keeps 09:00 across the spring DST change (2027-03-28)
        CronTask<String> monday = new CronTask.Builder<>("x").dow(Calendar.MONDAY).hour(9).minute(0)
                .timeZone(BERLIN).build();
        assertEquals(at(BERLIN, 2027, 3, 29, 9, 0),
                monday.getNextTime(at(BERLIN, 2027, 3, 22, 10, 0)).getTimeInMillis());
        // dom 31 fires on the last day of a shorter month, then on the 31st again
        CronTask<String> last = new CronTask.Builder<>("x").dom(31).hour(9).minute(0).timeZone(BERLIN).build();
        assertEquals(at(BERLIN, 2027, 6, 30, 9, 0), last.getNextTime(at(BERLIN, 2027, 6, 15, 12, 0)).getTimeInMillis());
        assertEquals(at(BERLIN, 2027, 7, 31, 9, 0), last.getNextTime(at(BERLIN, 2027, 6, 30, 12, 0)).getTimeInMillis());

        assertThrows(ExceptionSuit.ZMRuntimeException.class, () -> new CronTask.Builder<>("x").hour(24));
        assertThrows(ExceptionSuit.ZMRuntimeException.class,
                () -> new CronTask.Builder<>("x").dow(2).dom(3).hour(9).minute(0).build());
        assertThrows(ExceptionSuit.ZMRuntimeException.class, () -> new CronTask.Builder<>("x").build());
    }

    @Test
    public void calendarScheduleWindowsFollowTheDayMaskAndKeepWallClockAcrossDst() throws Exception {
        // Monday 2027-03-22 09:00-17:00; DAILY days mask Monday (1) | Wednesday (4)
        long start = at(BERLIN, 2027, 3, 22, 9, 0), stop = at(BERLIN, 2027, 3, 22, 17, 0);
        CalendarSchedule daily = calendar("{\"type\":\"daily\",\"fstart\":" + start + ",\"fstop\":" + stop
                + ",\"days\":5}", BERLIN);
        ZMIOUtil.Tuple<Long, Long> w = daily.getNextTime(at(BERLIN, 2027, 3, 23, 12, 0));
        assertEquals(at(BERLIN, 2027, 3, 24, 9, 0), (long) w.t1);
        assertEquals(at(BERLIN, 2027, 3, 24, 17, 0), (long) w.t2);
        // a running window is kept
        assertEquals(at(BERLIN, 2027, 3, 29, 9, 0), (long) daily.getNextTime(at(BERLIN, 2027, 3, 29, 10, 0)).t1);

        // WEEKLY on fstart's weekday: from Saturday before the DST change, Monday is still 09:00
        CalendarSchedule weekly = calendar("{\"type\":\"weekly\",\"fstart\":" + start + ",\"fstop\":" + stop + "}", BERLIN);
        w = weekly.getNextTime(at(BERLIN, 2027, 3, 27, 12, 0));
        assertEquals(at(BERLIN, 2027, 3, 29, 9, 0), (long) w.t1);
        assertEquals(at(BERLIN, 2027, 3, 29, 17, 0), (long) w.t2);

        assertThrows(ExceptionSuit.ZMRuntimeException.class, () -> calendar("{\"type\":\"default\"}", BERLIN));
    }

    @Test
    public void scheduleTaskListHandsOutDueOnceWindowsInFireOrder() throws Exception {
        long now = System.currentTimeMillis();
        CalendarSchedule later = calendar("{\"type\":\"once\",\"fstart\":" + (now + 2 * HOUR) + ",\"fstop\":"
                + (now + 3 * HOUR) + "}", BERLIN);
        CalendarSchedule running = calendar("{\"type\":\"once\",\"fstart\":" + (now - HOUR) + ",\"fstop\":"
                + (now + HOUR) + "}", BERLIN);
        ScheduleTaskList<Structure.Playlist> list = new ScheduleTaskList<>();
        list.addScheduleTask(later);
        list.addScheduleTask(running);

        assertEquals(now - HOUR, list.getNextFireTime());
        assertEquals(List.of(running.peekTask()), list.peekTasksIfTime());
        assertEquals(now - HOUR, list.getNextFireTime());

        List<ZMIOUtil.Tuple3<Structure.Playlist, Long, Long>> due = list.getTasksIfTime();
        assertEquals(1, due.size());
        assertEquals(now - HOUR, (long) due.get(0).t2);
        assertEquals(now + HOUR, (long) due.get(0).t3);
        // the handed-out ONCE window is gone for a year; the later one is next
        assertEquals(now + 2 * HOUR, list.getNextFireTime());
        assertTrue(list.getTasksIfTime().isEmpty());
        assertTrue(list.peekTasksIfTime().isEmpty());
        assertTrue(running.getFireTimeInMillis() > now + TimeUnit.DAYS.toMillis(364));
    }

    @Test
    public void weeklyScheduleFiresARunningSlotOnceThenTheNextSlot() throws Exception {
        // day bitmask with Sunday as bit 0: Monday 09:00-17:00 and Wednesday 10:00-12:00
        JSONArray slots = new JSONArray("[{\"2\":{\"sh\":9,\"sm\":0,\"eh\":17,\"em\":0}},"
                + "{\"8\":{\"sh\":10,\"sm\":0,\"eh\":12,\"em\":0}}]");
        WeeklySchedule<String> week = new WeeklySchedule.Builder<>("w", slots, BERLIN).build();
        assertEquals(at(BERLIN, 2027, 3, 24, 10, 0), week.getNextTime(at(BERLIN, 2027, 3, 22, 10, 0)).getTimeInMillis());
        assertEquals(at(BERLIN, 2027, 3, 24, 12, 0), week.getAbsEnd());
        // past Wednesday's slot it wraps to Monday, at 09:00 after the DST change
        assertEquals(at(BERLIN, 2027, 3, 29, 9, 0), week.getNextTime(at(BERLIN, 2027, 3, 24, 13, 0)).getTimeInMillis());

        TimeZone noon = noonZone();
        int bit = 1 << (Calendar.getInstance(noon).get(Calendar.DAY_OF_WEEK) - 1);
        WeeklySchedule<String> now = new WeeklySchedule.Builder<>("w", new JSONArray("[{\"" + bit
                + "\":{\"sh\":11,\"sm\":0,\"eh\":13,\"em\":0}}]"), noon).build();
        ZMIOUtil.Tuple3<String, Long, Long> fired = now.getTaskIfTime();
        assertEquals(today(noon, 0, 11), (long) fired.t2);
        assertEquals(today(noon, 0, 13), (long) fired.t3);
        assertEquals(today(noon, 7, 11), now.getFireTimeInMillis());
    }

    @Test
    public void seedShufflerIsFixedByTheSeedAndSpreadsKinds() throws Exception {
        JSONArray plm = new JSONArray();
        Map<String, Structure.Media> media = new HashMap<>();
        for (int i = 0; i < 8; i++) {
            plm.put(new JSONObject().put("play_order", i).put("duration", 10).put("media", "m" + i));
            media.put("m" + i, new Structure.Media(new JSONObject().put("id", "m" + i).put("name", "m" + i)
                    .put("type", i < 4 ? "IMAGE" : "VIDEO").put("resource", new JSONObject())));
        }
        List<Structure.PlaylistMediaInfo> list = new Structure.Playlist(new JSONObject().put("name", "S")
                .put("plm_list", plm)).getPlaylistMediaInfo();
        List<Structure.PlaylistMediaInfo> before = new ArrayList<>(list);

        List<Structure.PlaylistMediaInfo> a = new SeedShuffler(list, 0.42, media).shuffle(false);
        assertEquals(a, new SeedShuffler(list, 0.42, media).shuffle(false));
        assertNotEquals(a, new SeedShuffler(list, 0.77, media).shuffle(false));
        assertEquals(before, list);

        List<Structure.PlaylistMediaInfo> fair = new SeedShuffler(list, 0.42, media).shuffle(true);
        assertEquals(8, fair.size());
        for (int i = 1; i < fair.size(); i++) {
            assertNotEquals(media.get(fair.get(i - 1).getMediaId()).getType(), media.get(fair.get(i).getMediaId()).getType());
        }
    }

    @Test
    public void powerScheduleCrossesTheWeekBoundaryAndRejectsHalfSchedules() throws Exception {
        // DB day mask: Monday bit 0 .. Saturday bit 5, Sunday bit 6. Off Saturday 22:00, on Sunday 06:00.
        PowerSchedule ps = PowerSchedule.create(new JSONArray("[{\"32\":{\"eh\":22,\"em\":0}},"
                + "{\"64\":{\"sh\":6,\"sm\":0}}]"), BERLIN);
        // 2027-04-02 is a Friday: on, so next off Saturday 22:00 and on Sunday 06:00
        ZMIOUtil.Tuple<Long, Long> offOn = ps.getNextOffOn(at(BERLIN, 2027, 4, 2, 12, 0));
        assertEquals(at(BERLIN, 2027, 4, 3, 22, 0), (long) offOn.t1);
        assertEquals(at(BERLIN, 2027, 4, 4, 6, 0), (long) offOn.t2);
        // Saturday 23:00 and Sunday 03:00 are off: the off that began it and Sunday's on
        for (long t : new long[]{at(BERLIN, 2027, 4, 3, 23, 0), at(BERLIN, 2027, 4, 4, 3, 0)}) {
            offOn = ps.getNextOffOn(t);
            assertEquals(at(BERLIN, 2027, 4, 3, 22, 0), (long) offOn.t1);
            assertEquals(at(BERLIN, 2027, 4, 4, 6, 0), (long) offOn.t2);
        }
        // 2027-03-26 is a Friday; clocks go forward early Sunday: on stays 06:00 wall clock
        offOn = ps.getNextOffOn(at(BERLIN, 2027, 3, 26, 12, 0));
        assertEquals(at(BERLIN, 2027, 3, 27, 22, 0), (long) offOn.t1);
        assertEquals(at(BERLIN, 2027, 3, 28, 6, 0), (long) offOn.t2);

        assertNull(PowerSchedule.create(new JSONArray("[{\"64\":{\"sh\":6,\"sm\":0}}]"), BERLIN));
        assertNull(PowerSchedule.create(new JSONArray("[{\"3\":{\"sh\":6,\"sm\":0}}]"), BERLIN));
    }
}
