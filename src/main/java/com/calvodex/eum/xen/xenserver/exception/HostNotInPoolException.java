package com.calvodex.eum.xen.xenserver.exception;

/**
 * Thrown when a XenServer host is not under a resource pool, so no connection
 * object can be created for it.
 */
public class HostNotInPoolException extends Exception {

	/**
	 * Fixed serial version; the class adds no state beyond the inherited message.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new <code>Exception</code> with a fixed detail message.
	 */
	public HostNotInPoolException() {
		super("XenServer Host is not under Resource Pool. Connection object cannot be created.");
	}
}
