package com.calvodex.eum.agent.startup;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;

/**
 * Default handler of uncaught exceptions. OutOfMemoryErrors are counted: when
 * Constants.getOomeCount() of them fall within Constants.getOomeDuration() minutes, the agent
 * exits with Constants.OOM_EXIT_CODE so that its wrapper starts it afresh.
 */
public class OOMExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final ArrayList<Long> oomTimes = new ArrayList<Long>();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        EUMLog.log("AGENT", "[ OOMExceptionHandler ] Uncaught exception in thread " + t.getName() + " : " + e);
        e.printStackTrace();
        if (!(e instanceof OutOfMemoryError)) {
            return;
        }
        long now = System.currentTimeMillis();
        long window = Constants.getOomeDuration() * 60L * 1000L;
        int count;
        synchronized (oomTimes) {
            oomTimes.add(now);
            oomTimes.removeIf(time -> now - time > window);
            count = oomTimes.size();
        }
        if (count >= Constants.getOomeCount()) {
            EUMLog.log("AGENT", "[ OOMExceptionHandler ] " + count + " OutOfMemoryErrors within " + Constants.getOomeDuration()
                    + " minutes. Exiting with code " + Constants.OOM_EXIT_CODE);
            System.exit(Constants.OOM_EXIT_CODE);
        }
    }
}
