/*
 * Checked exception for a failed record insert, with a default message or a caller-supplied one.
 */
package com.garvidex.garvidex.customException;

public class InsertNewPlaceException extends Exception {

    public InsertNewPlaceException() {
        super("Error while inserting a new record");
    }

    public InsertNewPlaceException(String message) {
        super(message);
    }

}
