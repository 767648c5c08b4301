package com.bravaro.dev.android.util;

import java.util.Calendar;
import java.util.TimeZone;

public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * The last millisecond of today (23:59:59.999) in the given zone, as epoch ms.
     */
    public static long getTodayEndTime(TimeZone timeZone) {
        Calendar c = Calendar.getInstance(timeZone);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }
}
