/*
 * Contract a scheduled task exposes so its run can be timed out, stopped and its thread
 * interrupted.
 */
package com.calvodex.eum.agent.schedulingframework;

public interface SchedulerInterface {
    long getStartTime();

    long getEndTime();

    long getTimeout();

    boolean isCompleted();

    int getStatus();

    void shutDown();

    Thread getRunningThread();
}
