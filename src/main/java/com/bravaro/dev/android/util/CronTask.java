/*
 * Cron-like schedule for a generic task: the builder fields that are set (the others stay -1)
 * choose one of six repeat kinds, and the next fire time is kept in a Calendar in the chosen zone.
 * The constructor computes the first time. Once that time is reached, getTaskIfTime returns the
 * task with its start and optional end and recomputes from the current clock, so missed periods
 * are skipped, not replayed. Each kind builds a candidate in the current hour, day, week, month or
 * year and moves it one period ahead when it has passed.
 */
package com.bravaro.dev.android.util;

import com.bravaro.dev.android.ExceptionSuit;


import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CronTask<T> implements ScheduleTask<T> {

    enum CronType {
        ELAPSED_MINUTE, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY
    }
    private final int month; // 0 - 11
    private final int dom; // 1 - 31
    private final int dow; // 1 (sunday) - 7
    private final int hour; // 0 - 23
    private final int minute; // 0 - 59
    private final int elapsedMinute;
    private final int durationInMin;
    private final T task;
    private final TimeZone timeZone;
    final CronType cronType;
    private Calendar calendar;
    /**
     * False while the constructor computes the first time; hasTimePassed then keeps an occurrence
     * whose duration is still running, so that occurrence fires at once.
     */
    private boolean inited;

    private CronTask(Builder<T> builder){
        this.month = builder.month;
        this.dom = builder.dom;
        this.dow = builder.dow;
        this.hour = builder.hour;
        this.minute = builder.minute;
        this.elapsedMinute = builder.elapsedMinute;
        this.task = builder.task;
        this.timeZone = builder.timeZone;
        this.durationInMin = builder.durationInMin;
        this.cronType = getCronType();
        this.calendar = getNextTime(getCurrentTime());
        this.inited = true;
    }

    public int getMonth() {
        return month;
    }

    public int getDom() {
        return dom;
    }

    public int getDow() {
        return dow;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getElapsedMinute() {
        return elapsedMinute;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public static final class Builder<T> implements ScheduleTask.Builder<T> {
        private int month; // 0 - 11
        private int dom; // 1 - 31
        private int dow; // 1 (sunday) - 7
        private int hour; // 0 - 23
        private int minute; // 0 - 59
        private int elapsedMinute;
        private int durationInMin = 0;
        private final T task;
        private TimeZone timeZone;

        /**
         * Every field starts at -1 (unset), and the zone is Asia/Kolkata unless timeZone() is
         * called.
         */
        public Builder(T task) {
            this.task = task;
            this.minute = -1;
            this.hour = -1;
            this.dow = -1;
            this.dom = -1;
            this.month = -1;
            this.elapsedMinute = -1;
            this.timeZone = TimeZone.getTimeZone("Asia/Kolkata");
        }

        /**
         * -1 always passes, so a field can be set back to unset.
         */
        private void validateRange(int val, int min, int max, String str) {
            if(val != -1 && (val < min || val > max)) {
                String out = String.format(str+" expected value [%d - %d] got %d", min, max, val);
                throw new ExceptionSuit.ZMRuntimeException(out);
            }
        }
        public Builder<T> month(int month) {
            validateRange(month, 0, 11, "month");
            this.month = month;
            return this;
        }

        public Builder<T> dom(int dom) {
            validateRange(dom, 1, 31, "dom");
            this.dom = dom;
            return this;
        }

        public Builder<T> dow(int dow) {
            validateRange(dow, 1, 7, "dow");
            this.dow = dow;
            return this;
        }

        public Builder<T> hour(int hour) {
            validateRange(hour, 0, 23, "hour");
            this.hour = hour;
            return this;
        }

        public Builder<T> minute(int minute) {
            validateRange(minute, 0, 59, "minute");
            this.minute = minute;
            return this;
        }

        public Builder<T> timeZone(TimeZone timeZone) {
            this.timeZone = timeZone;
            return this;
        }

        public Builder<T> elapsedMinute(int minute) {
            validateRange(minute, 1, 59, "elapsed_minute");
            this.elapsedMinute = minute;
            return this;
        }

        public Builder<T> durationInMin(int durationInMin) {
            // Negative durations become 0, which getAbsoluteEnd reports as no end (-1).
            this.durationInMin = durationInMin < 0 ? 0 : durationInMin;
            return this;
        }
        @Override
        public CronTask<T> build() {
            // Clamps dom to the month's length for yearly schedules: February (1) takes at most
            // 28, and 31 becomes 30 for April, June, September and November (3, 5, 8, 10).
            // Example: month 1 with dom 30 becomes 28.
            if(this.month != -1) {
                if(this.dom > 28) {
                    if (this.month == 1)
                        this.dom = 28;
                    else if (this.dom == 31) {
                        if ((this.month < 7 && this.month % 2 != 0) || (this.month >= 7 && this.month % 2 == 0))
                            this.dom = 30;
                    }
                }
            }
            return new CronTask<T>(this);
        }
    }

    /**
     * Orders by pending fire time, earliest first; equal times compare as 0.
     */
    @Override
    public int compareTo(ScheduleTask<T> o) {
        long oft = o.getFireTimeInMillis();
        long mft = this.getFireTimeInMillis();
        if(oft == mft) return 0;
        return mft < oft ? -1 : 1;
    }

    @Override
    public long getFireTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    private CronType getCronType() {
        // Only the exact field sets listed pick a kind, and any other combination throws.
        // elapsedMinute is checked only for ELAPSED_MINUTE, so it is ignored once minute is set.
        if(elapsedMinute != -1 && minute == -1 && hour == -1 && dow == -1 && dom == -1 && month == -1) {
            return CronType.ELAPSED_MINUTE;
        }
        if(minute != -1 && hour == -1 && dow == -1 && dom == -1 && month == -1) // Task run every _ minute
            return CronType.HOURLY;
        if(minute != -1 && hour != -1 && dow == -1 && dom == -1 && month == -1)  // replicate daily
            return CronType.DAILY;
        if(minute != -1 && hour != -1 && dow != -1 && dom == -1 && month == -1)  // replicate every dow
            return CronType.WEEKLY;
        if(minute != -1 && hour != -1 && dom != -1 && dow == -1 && month == -1)  // replicate monthly
            return CronType.MONTHLY;
        if(minute != -1 && hour != -1 && dom != -1 && month != -1 && dow == -1)  // replicate yearly
            return CronType.YEARLY;
        throw new ExceptionSuit.ZMRuntimeException("The given values doesn't belong to any known CronType " + this);
    }

    /**
     * After construction, a candidate at or before curTime counts as passed. During the first
     * computation the duration is added, so a run still in progress is kept: daily at 10:00 for 30
     * minutes, built at 10:10, fires for 10:00 rather than tomorrow.
     */
    private boolean hasTimePassed(Calendar calendar, long curTime) {
        if(this.inited) {
            return calendar.getTimeInMillis() <= curTime;
        } else {
            return (calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(durationInMin)) <= curTime;
        }
    }
    /**
     * Example: minute 30, now 10:45: 10:30 has passed, so the result is 11:30.
     */
    private void setNextHour(Calendar calendar, long curTime) {
        calendar.set(Calendar.MINUTE, this.minute);
        addCalendarFieldIfTimePassed(calendar, Calendar.HOUR_OF_DAY, 1, curTime);
    }

    private void setNextDay(Calendar calendar, long curTime) {
        calendar.set(Calendar.MINUTE, this.minute);
        calendar.set(Calendar.HOUR_OF_DAY, this.hour);
        addCalendarFieldIfTimePassed(calendar, Calendar.DAY_OF_MONTH, 1, curTime);
    }

    /**
     * DAY_OF_WEEK is set within the Calendar's current week, which may lie before today; if it has
     * passed, 7 days are added.
     */
    private void setNextWeek(Calendar calendar, long curTime) {
        calendar.set(Calendar.MINUTE, this.minute);
        calendar.set(Calendar.HOUR_OF_DAY, this.hour);
        calendar.set(Calendar.DAY_OF_WEEK, this.dow);
        addCalendarFieldIfTimePassed(calendar, Calendar.DAY_OF_MONTH, 7, curTime);
    }

    private boolean addCalendarFieldIfTimePassed(Calendar calendar, int field, int val, long curTime) {
        if(hasTimePassed(calendar, curTime)) {
            calendar.add(field, val);
            return true;
        }
        return false;
    }
    /**
     * For dom 31, or for 29 and 30 in February, the last day of the month is used. When that has
     * passed, one month is added: coming from February the requested dom is restored, otherwise
     * the new month's last day is taken. Example: dom 30 at 10:00, now 28 February 11:00 in a
     * common year: 28 February has passed, adding a month gives 28 March, and dom 30 then gives 30
     * March.
     */
    private void setDayOfMonth(Calendar calendar, long curTime) {
        int currentMonth = calendar.get(Calendar.MONTH);
        if(this.dom > 28 && (this.dom > 30 || currentMonth == 1)) {
            int curMonth = calendar.get(Calendar.MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
            if (addCalendarFieldIfTimePassed(calendar, Calendar.MONTH, 1, curTime)) {
                calendar.set(Calendar.DAY_OF_MONTH, curMonth == 1 ? this.dom : calendar.getActualMaximum(Calendar.DATE));
            }
        } else {
            // Adding a month keeps the day unless the next month is shorter, in which case
            // Calendar clamps it to that month's last day.
            calendar.set(Calendar.DAY_OF_MONTH, this.dom);
            addCalendarFieldIfTimePassed(calendar, Calendar.MONTH, 1, curTime);
        }
    }
    private void setNextMonth(Calendar calendar, long curTime) {
        calendar.set(Calendar.MINUTE, this.minute);
        calendar.set(Calendar.HOUR_OF_DAY, this.hour);
        setDayOfMonth(calendar, curTime);
    }

    private void setNextYear(Calendar calendar, long curTime) {
        calendar.set(Calendar.MINUTE, this.minute);
        calendar.set(Calendar.HOUR_OF_DAY, this.hour);
        // The builder has already clamped dom to the month's length, so this set does not roll
        // into the following month.
        calendar.set(Calendar.MONTH, this.month);
        calendar.set(Calendar.DAY_OF_MONTH, this.dom);
        addCalendarFieldIfTimePassed(calendar, Calendar.YEAR, 1, curTime);
    }
    private void setNextElapsedMinute(Calendar calendar, long curTime) {
        // Counts from curTime itself, which overrides the cleared seconds: now 10:15:20 with
        // elapsedMinute 5 gives 10:20:20.
        calendar.setTimeInMillis(curTime + TimeUnit.MINUTES.toMillis(elapsedMinute));
    }
    /**
     * Starts from currentTime with seconds and milliseconds cleared, then lets the kind's setter
     * place the candidate.
     */
    Calendar getNextTime(long currentTime) {
        Calendar calendar = Calendar.getInstance(this.timeZone);
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (cronType) {
            case YEARLY -> setNextYear(calendar, currentTime);
            case MONTHLY -> setNextMonth(calendar, currentTime);
            case WEEKLY -> setNextWeek(calendar, currentTime);
            case HOURLY -> setNextHour(calendar, currentTime);
            case DAILY -> setNextDay(calendar, currentTime);
            case ELAPSED_MINUTE -> setNextElapsedMinute(calendar, currentTime);
        }
        return calendar;
    }

    private boolean canFire() {
        return calendar.getTimeInMillis() <= getCurrentTime();
    }

    private long getAbsoluteEnd() {
        // -1 stands for no end when no duration was set.
        if(durationInMin == 0) return -1;
        return calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(durationInMin);
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public ZMIOUtil.Tuple3<T, Long, Long> getTaskIfTime() {
        if (canFire()) {
            long startTime = getFireTimeInMillis();
            long endTime = getAbsoluteEnd();
            // Recomputes from the clock, not from the fired time; with inited true, the just-fired
            // candidate counts as passed, so the next period is chosen.
            calendar = getNextTime(getCurrentTime());
            return new ZMIOUtil.Tuple3<>(task, startTime, endTime);
        }
        return null;
    }

    @Override
    public T peekTask() {
        return this.task;
    }

    @Override
    public String toString() {
        // The task, zone and duration are left out of the text.
        return "CronTask{" +
                "month=" + month +
                ", dom=" + dom +
                ", dow=" + dow +
                ", hour=" + hour +
                ", minute=" + minute +
                ", elapsedMinute=" + elapsedMinute +
                '}';
    }
}
