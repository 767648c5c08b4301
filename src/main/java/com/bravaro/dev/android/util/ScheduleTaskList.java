package com.bravaro.dev.android.util;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Schedule tasks kept in the order of their next fire time.
 *
 * @param <T> the scheduled task
 */
public class ScheduleTaskList<T> {
    private final PriorityQueue<ScheduleTask<T>> tasks = new PriorityQueue<>();

    public synchronized void addScheduleTask(ScheduleTask<T> task) {
        tasks.add(task);
    }

    public synchronized boolean isEmpty() {
        return tasks.isEmpty();
    }

    /**
     * The tasks that are due now, without handing them out.
     */
    public synchronized List<T> peekTasksIfTime() {
        long now = System.currentTimeMillis();
        List<T> due = new ArrayList<>();
        for (ScheduleTask<T> task : tasks) {
            if (task.getFireTimeInMillis() <= now) {
                due.add(task.peekTask());
            }
        }
        return due;
    }

    /**
     * Hands out every task that is due now with its window. Each one moves on to its next window
     * and is put back in order; a task is handed out at most once per call. Never null.
     */
    public synchronized List<ZMIOUtil.Tuple3<T, Long, Long>> getTasksIfTime() {
        long now = System.currentTimeMillis();
        List<ZMIOUtil.Tuple3<T, Long, Long>> due = new ArrayList<>();
        List<ScheduleTask<T>> fired = new ArrayList<>();
        while (!tasks.isEmpty() && tasks.peek().getFireTimeInMillis() <= now) {
            ScheduleTask<T> task = tasks.poll();
            ZMIOUtil.Tuple3<T, Long, Long> tuple = task.getTaskIfTime();
            if (tuple != null) {
                due.add(tuple);
            }
            fired.add(task);
        }
        tasks.addAll(fired);
        return due;
    }

    /**
     * Epoch ms of the earliest next fire time, or -1 with no task.
     */
    public synchronized long getNextFireTime() {
        ScheduleTask<T> first = tasks.peek();
        return first == null ? -1 : first.getFireTimeInMillis();
    }
}
