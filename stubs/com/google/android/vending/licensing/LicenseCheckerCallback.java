/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), whose licence server
 * can't be reached here. The three answers of a licence check, as utility/LicenseGate takes them.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    /** The app is licensed. */
    void allow();

    /**
     * The app is not licensed.
     *
     * @param reason Policy.NOT_LICENSED, or Policy.RETRY when the server could not be asked
     */
    void dontAllow(int reason);

    /** The check itself could not be made. */
    void applicationError(int errorCode);
}
