/*
 * Lifecycle contract of a server the agent starts, stops and queries.
 */
package com.calvodex.eum.agent.startup;

public interface ServerInterface {
    void startServer(String[] args) throws Exception;

    void shutDown();

    boolean isStarted();
}
