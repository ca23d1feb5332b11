package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.schedulingframework.SchedulerInterface;
import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the periodic tasks of one central server (its poll threads and its monitors). A task that
 * runs longer than its getTimeout() since its getStartTime() is told to shutDown() and its thread
 * is interrupted.
 */
public class AMScheduleManager {

    private static final int THREADS = 10;

    private final String name;
    private ScheduledExecutorService executor;
    private ScheduledExecutorService watchdog;
    private final Hashtable<SchedulerInterface, ScheduledFuture<?>> scheduled = new Hashtable<>();
    /** Tasks running now, with the time the run began; removed once its timeout is handled. */
    private final Hashtable<SchedulerInterface, Long> running = new Hashtable<>();

    public AMScheduleManager(String name) {
        this.name = name;
    }

    private synchronized ScheduledExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            AtomicInteger count = new AtomicInteger();
            executor = new ScheduledThreadPoolExecutor(THREADS, r -> new Thread(r, "AMSchedule-" + name + "-" + count.incrementAndGet()));
            watchdog = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "AMScheduleWatch-" + name);
                t.setDaemon(true);
                return t;
            });
            watchdog.scheduleWithFixedDelay(this::checkTimeouts, 1, 1, TimeUnit.SECONDS);
        }
        return executor;
    }

    /**
     * Runs the task after delay ms and then every period ms (once when period is 0 or less).
     */
    public void scheduleTask(SchedulerInterface task, long delay, long period) {
        Runnable run = () -> {
            running.put(task, System.currentTimeMillis());
            try {
                ((Runnable) task).run();
            } catch (Throwable t) {
                EUMLog.log("SCHEDULER", "[ " + name + " ] task failed : " + t);
            } finally {
                running.remove(task);
                // A timed-out run was interrupted; the pool thread must not keep the flag.
                Thread.interrupted();
            }
        };
        ScheduledFuture<?> future = period > 0
                ? getExecutor().scheduleAtFixedRate(run, delay, period, TimeUnit.MILLISECONDS)
                : getExecutor().schedule(run, delay, TimeUnit.MILLISECONDS);
        scheduled.put(task, future);
    }

    public void removeTask(SchedulerInterface task) {
        ScheduledFuture<?> future = scheduled.remove(task);
        if (future != null) {
            future.cancel(false);
        }
    }

    private void checkTimeouts() {
        long now = System.currentTimeMillis();
        for (Map.Entry<SchedulerInterface, Long> entry : new HashMap<>(running).entrySet()) {
            SchedulerInterface task = entry.getKey();
            try {
                // A start time older than the run means the task has not started its clock yet.
                long start = task.getStartTime();
                if (start >= entry.getValue() && now - start > task.getTimeout()) {
                    running.remove(task);
                    EUMLog.log("SCHEDULER", "[ " + name + " ] task timed out after " + task.getTimeout() + " ms");
                    task.shutDown();
                    Thread t = task.getRunningThread();
                    if (t != null) {
                        t.interrupt();
                    }
                }
            } catch (Exception e) {
                EUMLog.log("SCHEDULER", "[ " + name + " ] timeout check failed : " + e);
            }
        }
    }

    public synchronized void shutDownAllThreads() {
        scheduled.clear();
        running.clear();
        if (executor != null) {
            executor.shutdownNow();
            watchdog.shutdownNow();
        }
    }
}
