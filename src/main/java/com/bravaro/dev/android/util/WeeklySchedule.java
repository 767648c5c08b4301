package com.bravaro.dev.android.util;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scheduler which runs/returns a task once per week at a specified time every week.
 * The schedule have 2 layers of information:
 * <ul>
 *     <li>The scheduled task itself</li>
 *     <li>The specified time</li>
 * </ul>
 * The class takes care of the calculations based on the timezone, and by extension, Daylight Saving Time (DST, for short)
 * <p>
 *     <b>NOTE: </b>The class is not synchronized
 * </p>
 * @param <T> The scheduled task 
 */
public class WeeklySchedule<T> implements ScheduleTask<T> {
    /**
     * A nested object which represents the time when the task should be run/executed.
     */
    static class SETime {
        /**
         * Calendar day of week, SUNDAY (1) to SATURDAY (7). The slot starts at sh:sm and ends at
         * eh:em on the same date.
         */
        final int day;
        int sh, sm;// start hour & minute
        int eh, em;// end hour & minute

        /**
         * Constructor: Constructs a time object with default hour, minute AND day
         * @param day refer {@link Calendar#SUNDAY} to {@link Calendar#SATURDAY}
         */
        SETime(int day) {
            // Start stays at 00:00 from the int defaults and end is 23:59, so a day given no times
            // covers the whole day.
            this.day = day;
            eh = 23;
            em = 59;
        }

        /**
         * Update state time based on specified json
         * @param obj time value (sh,sm,eh,em) overrides existing state values
         */
        void updateTime(JSONObject obj) throws JSONException {
            // Keys missing from obj keep their current value, so several entries naming the same
            // day merge field by field.
            sh = obj.has("sh") ? obj.getInt("sh") : sh;
            sm = obj.has("sm") ? obj.getInt("sm") : sm;
            eh = obj.has("eh") ? obj.getInt("eh") : eh;
            em = obj.has("em") ? obj.getInt("em") : em;
        }
    }

    private final boolean init;
    private final SETime[] seTimes;
    private final TimeZone timeZone;
    private final T task;
    private Calendar calendar;
    private long absEnd;

    private WeeklySchedule(Builder<T> builder) {
        seTimes = builder.seTimes;
        timeZone = builder.timeZone;
        task = builder.task;
        // init is still false during this first calculation
        calendar = getNextTime(getCurrentTime());
        init = true;
    }

    SETime[] getSeTimes() {
        return seTimes;
    }
    
    /**
     * API to get the current system time
     */
    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private boolean hasTimePassed(Calendar calendar, long currentTime, long dayLightOffset) {
        // Before init, a slot counts as passed only once its end is reached; afterwards, once its
        // start is. Example: slot 09:00-17:00, built at 10:00. 09:00 plus 8 hours is 17:00, so it
        // has not passed and today's 09:00 is kept. The first getTaskIfTime call then fires at
        // once.
        return init ? calendar.getTimeInMillis() <= currentTime : calendar.getTimeInMillis() + dayLightOffset <= currentTime;
    }

    /**
     * Library API: Get the day time in milliseconds based on the defined time.
     * 
     * @param currentTime the millisecond value.
     */
    Calendar getNextTime(long currentTime) {
        // 1) Get the "Setup Time" for the current day and if it's past, proceed to step 2,
        // 2) Get the "Setup Time" for the "upcoming" day and return the corresponding time in calendar

        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(currentTime);

        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        // Attempt to find a "Setup time" for the current day and if it is not available,
        // Trying to find the next "Setup Time" in the upcoming day-s
        SETime seTime = getSETimeOnOrAfterDay(currentDay);
        // absEnd is the end of the chosen slot. absEnd minus the start is the slot length handed
        // to hasTimePassed.
        absEnd = updateCalendarBasedOn(calendar, seTime, getDayDiff(currentDay, seTime.day));
        if (hasTimePassed(calendar, currentTime, absEnd - calendar.getTimeInMillis())) {
            // Wraps SATURDAY (7) round to SUNDAY (1).
            int dayAfter = currentDay == Calendar.SATURDAY ? Calendar.SUNDAY : currentDay + 1;
            seTime = getSETimeOnOrAfterDay(dayAfter);
            int diff = getDayDiff(currentDay, seTime.day);
            // A zero difference means the only slot found is on today's weekday, so the next one
            // is a week later. Example: with only Monday configured and Monday's start already
            // passed, the next slot is 7 days ahead.
            absEnd = updateCalendarBasedOn(calendar, seTime, diff != 0 ? diff : 7);
        }

        return calendar;
    }

    /**
     * Hour and minute are set in timeZone before the days are added, so the wall-clock time holds
     * across a DST change.
     */
    private long updateCalendarBasedOn(Calendar calendar, SETime seTime, int diff) {
        calendar.set(Calendar.HOUR_OF_DAY, seTime.sh);
        calendar.set(Calendar.MINUTE, seTime.sm);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_WEEK, diff);

        // The end is built on the already shifted date, so start and end fall on the same day.
        Calendar endAt = Calendar.getInstance(timeZone);
        endAt.setTimeInMillis(calendar.getTimeInMillis());
        endAt.set(Calendar.HOUR_OF_DAY, seTime.eh);
        endAt.set(Calendar.MINUTE, seTime.em);
        endAt.set(Calendar.SECOND, 0);
        endAt.set(Calendar.MILLISECOND, 0);
        return endAt.getTimeInMillis();
    }

    /**
     * Takes a Calendar day (1-7) and scans all seven slots from that day onward, wrapping past
     * Saturday to Sunday. Returns the first configured slot, or a whole-day default when none is
     * configured.
     */
    private SETime getSETimeOnOrAfterDay(int currentDay) {
        currentDay--;// index from zero
        SETime time = null;
        for (int i = 0; i < 7; i++) {
            time = seTimes[currentDay++];
            if (time != null) break;
            currentDay %= 7;
        }

        // no day has a time slot configured
        return time != null ? time : new SETime(currentDay);
    }

    private boolean canFire() {
        return calendar.getTimeInMillis() <= getCurrentTime();
    }

    @Override
    public long getFireTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    long getAbsEnd() {
        return absEnd;
    }

    /**
     * Get the task, if the time fulfills, or null if it it hasn't yet.
     *
     * @return the task, if fired, Otherwise null
     */
    @Override
    public ZMIOUtil.Tuple3<T, Long, Long> getTaskIfTime() {
        // Fire and end times are read before getNextTime, which overwrites both calendar and
        // absEnd.
        if (canFire()) {
            long fireAt = getFireTimeInMillis();
            long endAt = getAbsEnd();
            // init is now true, so the next slot is the first whose start is after now; a slot
            // still running is skipped.
            calendar = getNextTime(getCurrentTime());
            return new ZMIOUtil.Tuple3<>(task, fireAt, endAt);
        }
        return null;
    }

    /**
     * Can be used to query what is next task
     * @return scheduled task
     */
    @Override
    public T peekTask() {
        return task;
    }

    /**
     * Compare this schedule with the one given and return the result.
     * 
     * @param another the other schedule to be compared to.
     */
    @Override
    public int compareTo(ScheduleTask<T> another) {
        long rhsms = another.getFireTimeInMillis();
        long lhsms = getFireTimeInMillis();
        // Orders by ascending fire time. Comparing instead of subtracting avoids long overflow.
        return rhsms == lhsms ? 0 : lhsms < rhsms ? -1 : 1;
    }

    private int getDayDiff(int currentDay, int upcomingDay) {
        // Days forward to the next occurrence, 0 to 6. Example: Friday (6) to Monday (2) gives (7
        // - 6) + 2 = 3.
        return currentDay <= upcomingDay ? upcomingDay - currentDay : (7 - currentDay) + upcomingDay;
    }

    /**
     * Builder for the {@link WeeklySchedule}
     * <pre>{@code
     *     final WeeklySchedule.Builder<String> builder = new WeeklySchedule.Builder<>
     *      ("run", jsonArray, TimeZone.getDefault());// 1 time operation
     *     builder.build();
     * }</pre>
     * @param <T> Type of the task
     */
    public static final class Builder<T> implements ScheduleTask.Builder<T> {
        private final SETime[] seTimes;
        private final T task;
        private final TimeZone timeZone;

        /**
         * Constructs a schedule builder
         * @param task The task to be run
         * @param jsbody The specified time array
         * @param timeZone The timezone to be used for next build
         * @throws JSONException On all bad(cruel) json error(s)
         */
        public Builder(T task, JSONArray jsbody, TimeZone timeZone) throws JSONException {
            this.seTimes = unfoldTime(jsbody);
            this.timeZone = timeZone;
            this.task = task;
        }

        private SETime[] unfoldTime(JSONArray obj) throws JSONException {
            SETime[] local = new SETime[7];

            for (int i = 0; i < obj.length(); ++i) {
                JSONObject sub = obj.getJSONObject(i);
                // Only the first key of each object is read. It is a decimal day bitmask, with bit
                // 0 for Sunday through bit 6 for Saturday. Example: "65" is 0x41, which means
                // Sunday and Saturday.
                int dayMask = Integer.parseInt(sub.keys().next());

                for (int j = 0; j < Calendar.SATURDAY; ++j) {
                    // Equals 1 << j: 0x01, 0x02, 0x04 ... 0x40.
                    int dayBit = j == 0 ? 0x01 : 0x02 << (j - 1);
                    if ((dayMask & dayBit) > 0) {
                        JSONObject cntObj = sub.getJSONObject(Integer.toString(dayMask));
                        SETime temp = local[j];
                        // Days named again by later entries reuse the same SETime, so later values
                        // override earlier ones.
                        temp = temp != null ? temp : new SETime(j + 1);
                        local[j] = temp;
                        temp.updateTime(cntObj);
                    }
                }
            }
            return local;
        }

        /**
         * Create an instance of the schedule based on the provided props despite all validation error
         *
         * @return the {@link WeeklySchedule} object.
         */
        @Override
        public WeeklySchedule<T> build() {
            return new WeeklySchedule<>(this);
        }
    }
}
