package com.calvodex.eum.exception;

/**
 * Thrown by the HTTP engine when the TLS handshake or the server certificate fails.
 */
public class CustomSSLException extends Exception {

    public CustomSSLException(String message) {
        super(message);
    }
}
