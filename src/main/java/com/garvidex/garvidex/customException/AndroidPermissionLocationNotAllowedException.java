/*
 * Checked exception with a fixed message, used when location access permission is not enabled.
 */
package com.garvidex.garvidex.customException;

public class AndroidPermissionLocationNotAllowedException extends Exception {

    public AndroidPermissionLocationNotAllowedException() {
        super("Permessi accesso localizzazione, non abilitati");
    }

}
