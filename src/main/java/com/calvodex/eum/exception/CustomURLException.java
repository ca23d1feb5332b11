package com.calvodex.eum.exception;

/**
 * Thrown by the HTTP engine when a request fails for a reason of the URL configuration or of the
 * exchange that the collector reports with its own error code (the message names the reason).
 */
public class CustomURLException extends Exception {

    public CustomURLException(String message) {
        super(message);
    }
}
