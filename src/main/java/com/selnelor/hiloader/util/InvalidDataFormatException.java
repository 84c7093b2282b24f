package com.selnelor.hiloader.util;

/**
 * Thrown to indicate that an format of some data is incorrect.
 */
public class InvalidDataFormatException extends Exception {

    /**
     * Constructs a <code>InvalidDataFormatException</code> with the specified
     * detail message.
     * 
     * @param message
     *            the detail message
     */
    public InvalidDataFormatException(String message) {
        // The message is the only detail carried; IniFileParser builds it from Messages, often
        // naming the offending key.
        super(message);
    }

}
