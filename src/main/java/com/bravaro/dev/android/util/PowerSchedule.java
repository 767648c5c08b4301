/*
 * Turns a weekly power schedule given as JSON into a sorted list of on and off events, each keyed
 * by its minute of the week, and works out when the display should next go off and come back on.
 * create parses and validates the input through unfoldTime and transformKey, and returns null
 * rather than throwing when the input is bad. getNextOffOn maps the current time to a minute of
 * the week in the schedule's time zone and uses getPreviousIndex to find the latest event at or
 * before it. It then measures the distance to neighbouring events with getMinutesPassed, wrapping
 * across the end of the week. addWallClockMinutes applies those minute offsets to wall-clock time.
 */
package com.bravaro.dev.android.util;

import android.text.format.DateUtils;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerSchedule {
    private static final String TAG = PowerSchedule.class.getCanonicalName();
    private final TimeZone timeZone;

    // keys of PowerSchedule must be sorted.
    private final List<PSEvent> pwList;

    /**
     * Minute-of-week values run from 0, which is Sunday 00:00, up to 10079, the last minute below
     * MINUTES_IN_WEEK.
     */
    private final static int MINUTES_IN_DAY = 60 * 24;
    private final static int MINUTES_IN_WEEK = 7 * MINUTES_IN_DAY;

    private PowerSchedule(TimeZone timeZone, List<PSEvent> pwList) {
        this.timeZone = timeZone;
        this.pwList = pwList;
    }

    public ZMIOUtil.Tuple<Long, Long> getNextOffOn() {
        return getNextOffOn(System.currentTimeMillis());
    }

    /**
     * Returns (off, on) as epoch millis. In an on period, off is the coming off time and on is the
     * on time after it. In an off period, off is the off event that has already passed and on is
     * the next on time.
     */
    ZMIOUtil.Tuple<Long, Long> getNextOffOn(final long currentTime) {
        // Truncates to the start of the minute, so 12:34:56.789 becomes 12:34:00.000 and the
        // whole-minute offsets land exactly on the minute.
        long alignedToStartOfMinutes = currentTime - (currentTime % DateUtils.MINUTE_IN_MILLIS);
        final Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(alignedToStartOfMinutes);

        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 1 makes Sunday day 0, as in
        // PSEvent. Monday 09:30 gives 1*1440 + 570 = 2010.
        int currentTimeInMinutesOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) - 1) *MINUTES_IN_DAY +
                (calendar.get(Calendar.HOUR_OF_DAY) * 60 +
                        calendar.get(Calendar.MINUTE));

        PSEvent eventBefore = getPrevPowerEvent(currentTimeInMinutesOfWeek);

        // The off time is the event after now. The following on time comes from a second search
        // that starts at that off event's own minute: getPreviousIndex lands exactly on the off
        // event, and the next index is the on event.
        if (eventBefore.isOn) {
            final ZMIOUtil.Tuple<Integer, Integer> nextOffTime = getMinutesPassed(currentTimeInMinutesOfWeek, false );
            final ZMIOUtil.Tuple<Integer, Integer> nextOnTime = getMinutesPassed(nextOffTime.t2, false);

            long nextOffInMillis = addWallClockMinutes(alignedToStartOfMinutes, nextOffTime.t1);
            long nextOnInMillis = addWallClockMinutes(nextOffInMillis, nextOnTime.t1);

            return new ZMIOUtil.Tuple<>(nextOffInMillis, nextOnInMillis);
        } else {
            // goPrev measures back to the off event that began the current off period, so the
            // returned off time is in the current minute or earlier.
            final ZMIOUtil.Tuple<Integer, Integer> nextOffTime = getMinutesPassed(currentTimeInMinutesOfWeek, true );
            final ZMIOUtil.Tuple<Integer, Integer> nextOnTime = getMinutesPassed(currentTimeInMinutesOfWeek, false);

            long prevOffInMillis = addWallClockMinutes(alignedToStartOfMinutes, -nextOffTime.t1);
            long nextOnInMillis = addWallClockMinutes(alignedToStartOfMinutes, nextOnTime.t1);

            return new ZMIOUtil.Tuple<> (prevOffInMillis, nextOnInMillis);
        }
    }

    // Moves the wall-clock time in timeZone by the given minutes, so a DST change in between is
    // taken into account.
    private long addWallClockMinutes(long baseMillis, int minutes) {
        final Calendar cal = Calendar.getInstance(timeZone);
        cal.setTimeInMillis(baseMillis);
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + minutes);
        return cal.getTimeInMillis();
    }

    /**
     * Finds the last event at or before the given minute. On an exact match binarySearch returns
     * that index; otherwise it returns -(insertion point) - 1, and negating that and subtracting 2
     * gives insertion point - 1. With events at 600 and 1200, minute 900 returns -2, which becomes
     * 0, the event at 600. Minute 300 returns -1, which becomes -1 and wraps to the last event of
     * the previous week.
     */
    private int getPreviousIndex(int currentTimeInMinutesOfWeek) {
        int index = Collections.binarySearch(pwList, new PSEvent(currentTimeInMinutesOfWeek, true));
        if (index < 0 ) {
            // Nothing found , so going back to one step.
            index = index * -1 - 2;
            // Okay, setting index to last when index < 0.
            if (index < 0 )
                index = pwList.size() -1;
        }
        return index;
    }


    // Given current time, this function will give you difference between next and previous time.
    // if goPrev then return difference between previousEvent and Current Time.
    // It depends on caller function and its estimation of current time.
    // Sorta magic...
    private ZMIOUtil.Tuple<Integer, Integer> getMinutesPassed(int currentTimeInMinutesOfWeek, boolean goPrev) {
        // The result's t1 is the distance in minutes and t2 is the chosen event's minute of the
        // week. When goPrev is false, the index moves one step forward and wraps from the last
        // event to the first.
        int index = getPreviousIndex(currentTimeInMinutesOfWeek);
        if (!goPrev) {
            index = (index + 1)% pwList.size();
        }

        int nextEventInMinutes = pwList.get(index).minuteOfWeek;
        // A previous event later in the week than now belongs to last week. For minute 100 and an
        // event at 9000 this gives 100 + (10080 - 9000) = 1180.
        if (goPrev && nextEventInMinutes > currentTimeInMinutesOfWeek) {
            return new ZMIOUtil.Tuple<>(currentTimeInMinutesOfWeek + (MINUTES_IN_WEEK - nextEventInMinutes), nextEventInMinutes);
        } else if (!goPrev && nextEventInMinutes < currentTimeInMinutesOfWeek) {
            return  new ZMIOUtil.Tuple<>(MINUTES_IN_WEEK - currentTimeInMinutesOfWeek + nextEventInMinutes, nextEventInMinutes) ;
        } else {
            int delta =  Math.abs(nextEventInMinutes - currentTimeInMinutesOfWeek);
            return new ZMIOUtil.Tuple<>(delta, nextEventInMinutes);
        }
    }

    private PSEvent getPrevPowerEvent(int currentTimeInMinutesOfWeek) {
        int index = getPreviousIndex(currentTimeInMinutesOfWeek);
        return pwList.get(index);
    }

    /**
     * Returns null for null input and for any parse or validation failure, logging the exception
     * instead of throwing it.
     */
    public static PowerSchedule create(JSONArray powerScheduleInput, TimeZone timeZone) {
        try {
            if (powerScheduleInput == null)
                return null;

            List<PSEvent> pwList = unfoldTime(powerScheduleInput);
            return new PowerSchedule(timeZone, pwList);
        } catch (Exception e) {
            LogHandler.e(TAG, "create", "Exception while trying to create PowerSchedule for " + powerScheduleInput, e);
            return null;
        }
    }

    private static List<PSEvent> unfoldTime(JSONArray powerScheduleInput) throws JSONException {
        List<PSEvent> powerEvents = new ArrayList<>();
        for(int i = 0; i< powerScheduleInput.length(); i++) {
            // Each element is an object whose single key is a decimal day mask in DB layout and
            // whose value holds the times.
            JSONObject jsonObject = powerScheduleInput.getJSONObject(i);
            // Below iterator will have only one key;
            int originalKey = Integer.parseInt(jsonObject.keys().next());
            // A mask of 0 selects no day.
            if (originalKey == 0)
                continue;
            int key = transformKey(originalKey);

            for(int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
                // This equals 1 << dayOfWeek, so bit d of the transformed key selects day d, with
                // Sunday at 0.
                int mask = (dayOfWeek == 0) ? 1 : 2 << (dayOfWeek - 1);
                if ((key & mask) > 0) {
                    JSONObject obj = jsonObject.getJSONObject(Integer.toString(originalKey));
                    // One event is added for each selected day, so a mask covering five days
                    // yields five events at the same time of day.
                    powerEvents.add(new PSEvent(dayOfWeek, obj));
                }
            }

        }

        Collections.sort(powerEvents);

        // The list must hold at least one on event and one off event.
        if (powerEvents.size() < 2) {
            throw new ExceptionSuit.ZMRuntimeException("Invalid power schedule. Need both on and off");
        }

        // Only neighbours in sorted order are compared. Two events of the same kind in a row, or
        // two at the same minute, throw here, and create turns that into a null result.
        for(int i = 1; i< powerEvents.size(); i++) {
            if (powerEvents.get(i-1).isOn == powerEvents.get(i).isOn){
                throw new ExceptionSuit.ZMRuntimeException("Invalid power schedule. Consecutive on and off at index " + i + " for " + powerEvents);
            }

            if (powerEvents.get(i-1).minuteOfWeek == powerEvents.get(i).minuteOfWeek){
                    throw new ExceptionSuit.ZMRuntimeException("Invalid power schedule. Consecutive on and off same value " + i + " for " + powerEvents);
            }
        }

        return powerEvents;
    }

    /**
     * compareTo orders by minute only, so the probe built in getPreviousIndex matches any event at
     * that minute whatever its isOn.
     */
    private static class PSEvent implements Comparable<PSEvent> {
        private final int minuteOfWeek;
        private final boolean isOn;

        private PSEvent(int dayOfWeek, JSONObject obj) throws JSONException {
            // An object with "sh" is an on event read from sh and sm. Any other object is an off
            // event read from eh and em, and getInt throws if those keys are absent.
            this.isOn = obj.has("sh");
            int hoursInMin = obj.getInt(isOn ? "sh" : "eh") * 60;
            int minutes = obj.getInt(isOn ? "sm" : "em");
            int minutesInDay = (dayOfWeek * MINUTES_IN_DAY);
            // Day 1 with sh 9 and sm 30 gives 1440 + 540 + 30 = 2010.
            this.minuteOfWeek = minutesInDay + hoursInMin + minutes;
        }

        private PSEvent(int minuteOfWeek, boolean isOn) {
            this.minuteOfWeek = minuteOfWeek;
            this.isOn = isOn;
        }

        @Override
        public int compareTo(PSEvent powerEvent) {
            return Integer.compare(minuteOfWeek, powerEvent.minuteOfWeek);
        }

        @Override
        public String toString() {
            return "{ mow: " + minuteOfWeek + ", isOn: " + isOn + " }";
        }
    }


    // Converts from DB format to the format used here.
    // in DB, Monday mask is 0 and sunday is 6
    //      5 4 3 2 1 0 6
    //      S F T W T M S
    // But here its easy to read when
    //      6 5 4 3 2 1 0
    //      S F T W T M S
    private static int transformKey(int key) {
        // Bits 0-5 (Monday to Saturday) shift up to bits 1-6, bit 6 (Sunday) moves to bit 0, and
        // higher bits are dropped. For example, 0b1000001 (Monday and Sunday) gives 0b10 | 1 =
        // 0b11, which is days 0 and 1.
        int val = (key & 0b111111) << 1;
        boolean isMissingDay = ((key & 0b1000000) > 0);
        if (isMissingDay) {
            val = val | 1;
        }
        return val;
    }
}
