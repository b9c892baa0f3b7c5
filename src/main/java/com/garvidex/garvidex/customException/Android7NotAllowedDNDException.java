/*
 * Checked exception carrying a fixed message about notification access not being granted.
 */
package com.garvidex.garvidex.customException;

public class Android7NotAllowedDNDException extends Exception {

    public Android7NotAllowedDNDException() {
        super("Access notifications not granted");
    }

}
