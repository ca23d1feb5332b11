package com.calvodex.eum.framework.DeclarativeDC.integrity;

import java.io.IOException;

/**
 * Thrown when a data collection XML fails its checksum integrity check and must
 * therefore not be loaded, or when the checksum cannot be verified at all
 * (missing/invalid validator).
 */
public class TemplateIntegrityException extends IOException {

	private static final long serialVersionUID = 1L;

	public TemplateIntegrityException(String message) {
		super(message);
	}

	/**
	 * Carries the underlying reflection or lookup failure as the cause, so it still appears in the
	 * logged stack trace.
	 */
	public TemplateIntegrityException(String message, Throwable cause) {
		super(message, cause);
	}
}
