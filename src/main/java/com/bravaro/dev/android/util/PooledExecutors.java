/*
 * Holds the app's shared threads, all created once when the class loads: a three-thread scheduled
 * pool, a main-thread Handler and a Handler on a dedicated background HandlerThread. Work is
 * scheduled as ZMFutureTask, which wraps a Runnable and stores its delay in milliseconds. While
 * running, each task sits in a static queue, and afterwards it logs its run time and scheduling
 * lag. Each schedule call first checks how many pool threads are busy and, above two, logs the
 * tasks currently running.
 */
package com.bravaro.dev.android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.bravaro.dev.android.LogHandler;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PooledExecutors {
  private static final String TAG = PooledExecutors.class.getName();
  public static final ScheduledThreadPoolExecutor EXECUTOR;
  private static final Handler S_HANDLER;
  private static final HandlerThread HT;
  private static final Handler NON_UI_HANDLER;

  static {
    // Core size 3; the second static block also sets the maximum to 3 and the keep-alive to 5
    // seconds.
    EXECUTOR = new ScheduledThreadPoolExecutor(3, new NamedThreadFactory("ZM-pool"));
    S_HANDLER = new Handler(Looper.getMainLooper());

    HT = new HandlerThread("Non-UI-Thread");
    // Started before getLooper, which returns null for a thread that is not alive.
    HT.start();

    NON_UI_HANDLER = new Handler(HT.getLooper());
  }

  static {
    EXECUTOR.setMaximumPoolSize(3);
    EXECUTOR.setKeepAliveTime(5, TimeUnit.SECONDS);
  }

  private static void checkStats() {
    // If over 2 threads are still active, something is off, log a warning.
    ScheduledThreadPoolExecutor executor = EXECUTOR;
    int activeCount = executor.getActiveCount();
    // With three pool threads, more than two active means all are busy, so new tasks wait in the
    // queue.
    if (activeCount > 2) {
      LogHandler.e(TAG, "schedule", "Exhausting active threads " +
                                        activeCount + " queue size " + executor.getQueue().size());
      ZMFutureTask.logRunning();
    }
  }

  /**
   * Schedules the task once after its delay.
   *
   * @param task Task to be scheduled.
   * @see ScheduledThreadPoolExecutor#schedule(java.lang.Runnable, long, java.util.concurrent.TimeUnit)
   */
  public static ScheduledFuture<?> schedule(ZMFutureTask task) {
    checkStats();
    return EXECUTOR.schedule(task, task.delayInMs, TimeUnit.MILLISECONDS);
  }

  /**
   * @param task         Task to be scheduled.
   * @param initialDelay Initial delay to run the task.
   * @see ScheduledThreadPoolExecutor#scheduleWithFixedDelay(java.lang.Runnable, long, long, java.util.concurrent.TimeUnit)
   */
  public static ScheduledFuture<?> scheduleWithFixedDelay(ZMFutureTask task, long initialDelay) {
    checkStats();
    // The gap between runs is the task's own delayInMs, counted from the end of one run to the
    // start of the next; initialDelay is in milliseconds too.
    return EXECUTOR.scheduleWithFixedDelay(task, initialDelay, task.delayInMs, TimeUnit.MILLISECONDS);
  }

  /**
   * @return handler which can be used to execute Runnable on UI thread.
   */
  public static Handler getUIHandler() {
    return S_HANDLER;
  }

  /**
   * @return handler to run task on non-UI thread.
   */
  public static Handler getNonUiHandler() {
    return NON_UI_HANDLER;
  }

  /**
   * Runs the Runnable in UI thread.
   *
   * @param r Runnable.
   */
  public static void runInUIThread(Runnable r) {
    // Already on the main thread, r runs before this call returns; otherwise it is queued and runs
    // later.
    if (Thread.currentThread() == S_HANDLER.getLooper().getThread()) {
      r.run();
      return;
    }

    getUIHandler().post(r);
  }

  private static class NamedThreadFactory implements ThreadFactory {
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    NamedThreadFactory(String name) {
      SecurityManager s = System.getSecurityManager();
      group = (null != s) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
      namePrefix = name + "-" + "thread" + "-";
    }

    @Override
    public Thread newThread(Runnable runnable) {
      // Threads are named "ZM-pool-thread-1", "-2" and so on; a stack size of 0 means the platform
      // default.
      Thread t = new Thread(group, runnable, namePrefix + threadNumber.getAndIncrement(), 0L);

      // New threads inherit daemon status and priority from the creating thread, so both are reset
      // to non-daemon and normal priority.
      if (t.isDaemon()) {
        t.setDaemon(false);
      }

      if (t.getPriority() != Thread.NORM_PRIORITY) {
        t.setPriority(Thread.NORM_PRIORITY);
      }

      return t;
    }
  }

  public static void remove(ZMFutureTask task) {
    EXECUTOR.remove(task);
  }

  public static final class ZMFutureTask implements Runnable {
    private static final String TAG = "com.bravaro.dev.android.util.PooledExecutors.ZMFutureTask";
    /**
     * Tasks currently inside run on any thread; logRunning reads it.
     */
    private static final ConcurrentLinkedQueue<ZMFutureTask> RUNNING = new ConcurrentLinkedQueue<>();
    private final String name;
    private final boolean logOnDelay;
    private final long delayInMs;
    private final Runnable r;
    private long start;
    /**
     * Construction time, reset after each run, so the next run's expected start is created plus
     * delayInMs.
     */
    private long created;

    public ZMFutureTask(String taskName, long delay, boolean logOnDelay, TimeUnit timeUnit, Runnable task) {
      this.name = taskName;
      this.created = System.nanoTime();
      this.delayInMs = timeUnit.toMillis(delay);
      this.logOnDelay = logOnDelay;
      this.r = task;
    }

    public ZMFutureTask(String taskName, long delay, TimeUnit timeUnit, Runnable runnable) {
      this(taskName, delay, false, timeUnit, runnable);
    }

    @Override
    public void run() {
      ZMFutureTask.RUNNING.add(this);
      this.start = System.nanoTime();

      try {
        r.run();
      } finally {
        ZMFutureTask.RUNNING.remove(this);
        logDuration();
        // Resetting here measures the next scheduling lag from the end of this run, which matches
        // fixed-delay spacing.
        this.created = System.nanoTime();
      }
    }

    static void logRunning() {
      StringBuilder b = new StringBuilder("\n");
      long current = System.nanoTime();

      for (ZMFutureTask f : RUNNING) {
        b.append(String.format("Task %s runTime %s created %s ago", f.name, ZMUtil.nanoToSec(current, f.start), ZMUtil.nanoToSec(current, f.created)))
            .append('\n');
      }

      LogHandler.e(TAG, "logRunning", b.toString());
    }

    private void logDuration() {
      long current = System.nanoTime();
      long diff = current - start;
      // Scheduling lag is the actual start minus the expected start, e.g. created at 0 s with a
      // 2000 ms delay and started at 2.5 s gives 0.5 s.
      long delay = this.start - (this.created + TimeUnit.MILLISECONDS.toNanos(this.delayInMs));
      long oneSecond = TimeUnit.SECONDS.toNanos(1);

      // With logOnDelay set, runs under one second that also started less than one second late are
      // not logged; without it, every run is logged.
      if (logOnDelay && diff < oneSecond && delay < oneSecond) {
        return;
      }

      // The lag is cut to whole seconds, so any lag under one second shows as 0.
      LogHandler.i(TAG, "logDuration", String.format("Task %s took %s current %s created %s delay %ss schDelay %ss", name, ZMUtil.nanoToSec(current, start), current, created, delayInMs / 1000, TimeUnit.NANOSECONDS.toSeconds(delay)));
    }
  }
}
