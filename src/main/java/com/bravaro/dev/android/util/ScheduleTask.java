package com.bravaro.dev.android.util;

import androidx.annotation.Nullable;

/**
 * A task that comes due at times. Tasks order by their next fire time.
 *
 * @param <T> the scheduled task
 */
public interface ScheduleTask<T> extends Comparable<ScheduleTask<T>> {

    /**
     * Epoch ms when the task is next due.
     */
    long getFireTimeInMillis();

    /**
     * If the task is due, hands it out with the start and end of its window (epoch ms) and moves
     * on to the next window; otherwise null.
     */
    @Nullable
    ZMIOUtil.Tuple3<T, Long, Long> getTaskIfTime();

    /**
     * The task, without changing the schedule.
     */
    T peekTask();

    interface Builder<T> {
        ScheduleTask<T> build();
    }
}
