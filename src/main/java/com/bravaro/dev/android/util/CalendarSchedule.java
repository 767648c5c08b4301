/*
 * Turns a playlist schedule into a series of (start, end) time windows in a given time zone, and
 * hands the playlist out once the pending window's start is reached. The constructor computes the
 * first window from the clock. getTaskIfTime returns the window that is due, then computes the
 * following one from just past that window's end, so nextFire and nextEnd always describe the
 * pending window. Daily and weekly schedules search a seven-bit weekday mask. Monthly and yearly
 * ones move the first start into the current month or year, and once-only or expired schedules are
 * pushed 365 days out.
 */
package com.bravaro.dev.android.util;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.media.Structure;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarSchedule implements ScheduleTask<Structure.Playlist> {
    private static final String TAG = CalendarSchedule.class.getName();
    private final TimeZone timeZone;
    private final Structure.PlaylistSchedule plSch;
    private final Structure.Playlist task;
    /**
     * Start of the pending window in epoch milliseconds; it is replaced after each fire.
     */
    private long nextFire;
    /**
     * End of the pending window; for every known type its gap from nextFire equals the schedule's
     * stop minus its start.
     */
    private long nextEnd;

    public static final class Builder implements ScheduleTask.Builder<Structure.Playlist> {
        private final Structure.Playlist task;
        private final Structure.PlaylistSchedule plSch;
        private final TimeZone timeZone;

        public Builder(Structure.Playlist task, Structure.PlaylistSchedule plSch, TimeZone timeZone) {
            this.task = task;
            this.plSch = plSch;
            this.timeZone = timeZone;
            // A DEFAULT schedule would fall into getNextTime's unknown-type branch, so it is
            // rejected here, before any CalendarSchedule exists.
            if(plSch.getType() == Structure.ScheduleType.DEFAULT)
                throw new ExceptionSuit.ZMRuntimeException("Invalid schedule type DEFAULT");
        }

        @Override
        public CalendarSchedule build() {
            return new CalendarSchedule(this);
        }
    }

    private CalendarSchedule(Builder builder) {
        this.timeZone = builder.timeZone;
        this.plSch = builder.plSch;
        this.task = builder.task;
        // Seeds the pending window from the wall clock, so a window that began earlier but has not
        // ended can be returned and fires on the first poll.
        ZMIOUtil.Tuple<Long, Long> timeTuple = getNextTime(getCurrentTime());
        this.nextFire = timeTuple.t1;
        this.nextEnd = timeTuple.t2;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private int pow2(int day) {
        // Maps Calendar's DAY_OF_WEEK (1 = Sunday to 7 = Saturday) to a bit with Monday as bit 0
        // and Sunday as bit 6; for example Tuesday (3) gives 1 << 1 = 2 and Sunday gives 0x40.
        return day == 1 ? (0x40) : (1 << (day - 2));
    }

    private int getDOWAsPow(long time, TimeZone timeZone) {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTimeInMillis(time);
        return pow2(c.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Returns a new Calendar on calendar's date with the hour and minute that time has in
     * calendar's zone, with seconds and milliseconds cleared; calendar itself is left untouched.
     */
    private Calendar setHMFrom(long time, Calendar calendar) {
        Calendar c = Calendar.getInstance(calendar.getTimeZone());
        c.setTimeInMillis(time);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        c.setTimeInMillis(calendar.getTimeInMillis());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private boolean isStartAndCurrentSameDay(long start, Calendar current) {
        // Same day means within 24 hours and the same day of month; the distance check stops dates
        // a month apart from matching.
        if(Math.abs(current.getTimeInMillis() - start) <= TimeUnit.DAYS.toMillis(1)) {
            Calendar c = Calendar.getInstance(timeZone);
            c.setTimeInMillis(start);
            if(c.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH))
                return true;
        }
        return false;
    }

    /**
     * Steps backward or forward from current's weekday to the closest day whose bit is in days,
     * and returns that day at start's hour and minute. Example: days = Monday|Wednesday = 5,
     * current on Tuesday, going backward: Tuesday misses (count 1), Monday hits, so the result is
     * yesterday at start's time.
     */
    private long moveToNearest(long start, int days, Calendar current, boolean forward) {
        boolean done = false;
        // When moving forward from an occurrence on current's own day, current is moved to the
        // next midnight so today is skipped; this changes the caller's Calendar.
        if(forward && isStartAndCurrentSameDay(start, current)) {
            current.add(Calendar.HOUR_OF_DAY, 24);
            current.set(Calendar.HOUR_OF_DAY, 0);
            current.set(Calendar.MINUTE, 0);
            current.set(Calendar.SECOND, 0);
            current.set(Calendar.MILLISECOND, 0);
        }
        int currentDay = current.get(Calendar.DAY_OF_WEEK);
        int count = 0;
        // Eight steps cover all seven weekdays once; a mask with no bits set exhausts them and
        // leaves count at 8.
        while (!done && count < 8) {
            if((pow2(currentDay) & days) > 0) done = true;
            else count++;
            if(forward) {
                currentDay = currentDay == 7 ? 1 : (currentDay + 1);
            } else {
                currentDay = currentDay == 1 ? 7 : (currentDay - 1);
            }
        }
        if(count > 7) {
            LogHandler.e(TAG, "moveToNearest", "Logic wrong for start " + start + " current " + current.getTime() + " forward " + forward);
        }
        Calendar newCal = setHMFrom(start, current);
        // count is the number of days stepped over, so it is added going forward or subtracted
        // going backward from current's date.
        newCal.add(Calendar.DAY_OF_MONTH, forward ? count : -count);
        return newCal.getTimeInMillis();

    }
    /**
     * Prefers the latest matching day at or before current: if that window (start's time of day
     * plus the schedule length) has not ended, it is still running or still ahead today and is
     * returned; otherwise the search runs forward from it. Example: Monday only, 09:00 to 10:00,
     * now Monday 11:00: the forward search skips Monday, steps six days from Tuesday and returns
     * next Monday 09:00.
     */
    private ZMIOUtil.Tuple<Long, Long> getNextTime(Calendar current, int days, long start, long end) {
        long curTime = current.getTimeInMillis();
        long diff = end - start;
        long prevNearest = moveToNearest(start, days, current, false);
        long prevNearestEnd = prevNearest + diff;
        if(curTime <= prevNearestEnd) {
            return new ZMIOUtil.Tuple<>(prevNearest, prevNearestEnd);
        } else {
            long nextNearest = moveToNearest(prevNearest, days, current, true);
            return new ZMIOUtil.Tuple<>(nextNearest, nextNearest + diff);
        }
    }

    /**
     * Computes the window to use at currentTime, which may already have started; callers pass a
     * time just past the last window to get the following one.
     */
    ZMIOUtil.Tuple<Long, Long> getNextTime(long currentTime) {
        Structure.ScheduleType type = plSch.getType();
        long nStart = plSch.getFStart(); long nEnd = plSch.getFStop();
        long diff = nEnd - nStart;
        // Once the until time has passed, the window is placed 365 days after currentTime and
        // keeps the schedule's length.
        if(plSch.getUntil() > 0 && plSch.getUntil() <= currentTime) {
            long end = currentTime + TimeUnit.DAYS.toMillis(365);
            return new ZMIOUtil.Tuple<>(end, end + diff);
        }
        // A first start that is still ahead is used as given, except for DAILY, whose window comes
        // from the weekday mask and may fall on another day.
        if(nStart >= currentTime && type != Structure.ScheduleType.DAILY) {
            return new ZMIOUtil.Tuple<>(nStart, nEnd);
        }
        // A one-off window is kept until its end passes, then moved 365 days out.
        if(type == Structure.ScheduleType.ONCE) {
            if(currentTime >= nEnd) {
                nStart  = currentTime + TimeUnit.DAYS.toMillis(365);
                nEnd = nStart + diff;
            }
        } else if (type == Structure.ScheduleType.DAILY || type == Structure.ScheduleType.WEEKLY) {
            Calendar c = Calendar.getInstance(timeZone);
            c.setTimeInMillis(currentTime);
            int pow2Day = 0;
            // WEEKLY repeats only on the weekday of the first start, as a one-bit mask; DAILY uses
            // the schedule's own mask of days.
            if(type == Structure.ScheduleType.WEEKLY) {
                pow2Day = getDOWAsPow(nStart, timeZone);
            } else {
                pow2Day = plSch.getDays();
            }
            ZMIOUtil.Tuple<Long, Long> timeTuple = getNextTime(c, pow2Day, nStart, nEnd);
            nStart = timeTuple.t1;
            nEnd = timeTuple.t2;
        } else if (type == Structure.ScheduleType.MONTHLY || type == Structure.ScheduleType.YEARLY){
           Calendar cCurrent = Calendar.getInstance(timeZone);
           cCurrent.setTimeInMillis(currentTime);
           Calendar cStart = Calendar.getInstance(timeZone);
           cStart.setTimeInMillis(plSch.getFStart());
           // Moves the first start into the current month (MONTHLY only) and the current year,
           // keeping its day and time of day. Example: monthly on the 15th at 10:00 for one hour,
           // now the 20th: this month's window has ended, so one month is added.
           if(type == Structure.ScheduleType.MONTHLY) {
               cStart.set(Calendar.MONTH, cCurrent.get(Calendar.MONTH));
           }
           cStart.set(Calendar.YEAR, cCurrent.get(Calendar.YEAR));
           nStart = cStart.getTimeInMillis();
           nEnd = nStart + diff;
           // A window still running at currentTime is kept; only one that has fully ended moves
           // forward one period.
           if(nStart < currentTime && nEnd < currentTime) {
               if(type == Structure.ScheduleType.MONTHLY) {
                   cStart.add(Calendar.MONTH, 1);
               } else {
                   cStart.add(Calendar.YEAR, 1);
               }
               nStart = cStart.getTimeInMillis();
               nEnd = nStart + diff;
           }
        }
        else {
            // An unknown type gets a one-second window 365 days ahead.
            LogHandler.e(TAG, "getNextTime", "Unknown type " + type);
            long end = currentTime + TimeUnit.DAYS.toMillis(365);
            return new ZMIOUtil.Tuple<>(end, end + 1000);
        }
        return new ZMIOUtil.Tuple<>(nStart, nEnd);
    }

    private boolean canFire() {
        return nextFire <= getCurrentTime();
    }

    private long getAbsEnd() {
        return nextEnd;
    }

    @Override
    public long getFireTimeInMillis() {
        return nextFire;
    }

    @Override
    public ZMIOUtil.Tuple3<Structure.Playlist, Long, Long> getTaskIfTime() {
        // The window that is due is returned, not the next one; null means nothing is due yet.
        if (canFire()) {
            long startTime = getFireTimeInMillis();
            long absEnd = getAbsEnd();
            // Look for the next occurrence one minute past the current end,
            // so that the same occurrence is not picked again
            ZMIOUtil.Tuple<Long, Long> nextTime = getNextTime(absEnd + TimeUnit.MINUTES.toMillis(1));
            nextFire = nextTime.t1;
            nextEnd = nextTime.t2;
            return new ZMIOUtil.Tuple3<>(this.task,  startTime, absEnd);
        }
        return null;
    }

    @Override
    public Structure.Playlist peekTask() {
        return task;
    }

    /**
     * Orders by pending fire time, earliest first; equal times compare as 0.
     */
    @Override
    public int compareTo(ScheduleTask<Structure.Playlist> o) {
        long oft = o.getFireTimeInMillis();
        long mft = this.getFireTimeInMillis();
        if(oft == mft) return 0;
        return mft < oft ? -1 : 1;
    }
}
