// Stand-in for the outside "adventnet" scheduler library (not available from any registry):
// a named scheduler with a fixed thread pool that runs a task once at a given wall-clock time.
package com.adventnet.management.scheduler;

import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Scheduler {

    private static final Hashtable<String, Scheduler> SCHEDULERS = new Hashtable<String, Scheduler>();

    private final String name;
    private final int threads;
    private ScheduledExecutorService executor;

    private Scheduler(String name, int threads) {
        this.name = name;
        this.threads = threads < 1 ? 1 : threads;
    }

    /** Returns the scheduler of that name, creating it on first use. */
    public static synchronized Scheduler createScheduler(String name, int threads) {
        Scheduler s = SCHEDULERS.get(name);
        if (s == null) {
            s = new Scheduler(name, threads);
            SCHEDULERS.put(name, s);
        }
        return s;
    }

    public synchronized void start() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(threads, r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            });
        }
    }

    /** Runs the task once at the given time (milliseconds since the epoch). */
    public synchronized void scheduleTask(Runnable task, long atTimeMillis) {
        if (executor == null) {
            start();
        }
        long delay = Math.max(0, atTimeMillis - System.currentTimeMillis());
        executor.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
