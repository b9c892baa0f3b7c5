/*
 * Checked exception for an invalid end value, carrying the caller-supplied message.
 */
package com.garvidex.garvidex.customException;

public class DtEndNotValidException extends Exception {

    public DtEndNotValidException(String message) {
        super(message);
    }

}
