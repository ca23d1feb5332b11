/*
 * Holds the JMX object names and attribute-name lists that the Jetty collector reads, with type
 * lists that match their attribute lists index by index. The static block builds the object names
 * once, at class load; if one fails to parse, the error is printed and that name and every name
 * after it stay null.
 */
package com.calvodex.eum.jetty.datacollection;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JettyASConstants {

	/**
	 * These are set only in the static block; the collector adds ",*" to the first three to make
	 * query patterns.
	 */
	public static ObjectName jetty_THREADPOOL_ONAME = null;
	public static ObjectName jetty_SESSION_ONAME = null;
	public static ObjectName jetty_MEMORY_ONAME = null;
	public static ObjectName jetty_SERVER_ONAME = null;
	
	public static final String[] THREADPOOL_ATTRS = { "name", "threads", "idleThreads", "maxThreads", "lowOnThreads",
		    "state", "busyThreads", "queueSize" };
	
	/**
	 * Jetty 8 exposes separate lifecycle booleans in place of one state string, and the collector
	 * merges them into "state" before output.
	 */
	public static final String[] THREADPOOL_ATTRS_JETTY8 = { "name", "threads", "idleThreads", "maxThreads", "lowOnThreads",
		    "stopped", "failed", "starting", "started", "stopping", "running","busyThreads", "queueSize" };
	
	public static final String[] THREADPOOL_ATTRSTYPES = { "STRING", "INT", "INT", "INT", "BOOLEAN", "STRING", "INT",
		    "INT" };

	public static final String[] SESSION_ATTRS = { "sessions", "state" };
	
	public static final String[] SESSION_ATTRS_JETTY8 = { "sessions", "stopped", "failed", "starting", "started", "stopping", "running" };
	
	public static final String[] SESSION_ATTRSTYPES = { "INT", "STRING" };

	public static final String[] MEMORY_ATTRS = { "Name", "Usage" };

	/**
	 * The order sets precedence: the first flag found true wins, so "started" beats "running".
	 */
	public static final String[] JETTY_STATES = { "starting", "started", "running", "stopping", "stopped", "failed" };

	public static final String[] JETTY_SERVER_ATTRS = { "version" };
	public static final String[] JETTY_SERVER_ATTRSTYPES = { "STRING"};
	
	static {
	try {
	    jetty_THREADPOOL_ONAME = new ObjectName("org.eclipse.jetty.util.thread:type=queuedthreadpool");
	    jetty_SESSION_ONAME = new ObjectName("org.eclipse.jetty.server.session:type=hashsessionmanager");
	    jetty_MEMORY_ONAME = new ObjectName("java.lang:type=MemoryPool");
	    jetty_SERVER_ONAME = new ObjectName("org.eclipse.jetty.server:type=server,id=0");
	} catch (MalformedObjectNameException e) {
	    e.printStackTrace();
	} catch (NullPointerException e) {
	    e.printStackTrace();
	}
    }	
	
}
