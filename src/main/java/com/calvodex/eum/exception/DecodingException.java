package com.calvodex.eum.exception;

/**
 * Thrown when encoded text (Base64 key material and the like) cannot be decoded.
 */
public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }
}
