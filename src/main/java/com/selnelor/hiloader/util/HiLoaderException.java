package com.selnelor.hiloader.util;

/**
 * Defines an exception occurring on HiLoader
 */
public class HiLoaderException extends Exception {
    /**
     * Creates a new <code>HiLoaderException</code> instance
     * @param message Defines the error message of the exception
     */
    public HiLoaderException(String message) {
        // The message passes unchanged to Exception and is returned by getMessage.
        super(message);
    }
}
