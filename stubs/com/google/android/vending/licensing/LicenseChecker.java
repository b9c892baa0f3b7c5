/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), whose licence server
 * can't be reached here. The stand-in is a licence server that always refuses: every check is
 * answered later on the main thread with dontAllow(Policy.NOT_LICENSED). No key is read or made,
 * and nothing passes the check.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /**
     * @param encodedPublicKey the key a server's signed answer would be verified with; a refusal
     *                         carries no signature, so it is not read
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /**
     * Asks the server, which refuses: callback.dontAllow(Policy.NOT_LICENSED) follows on the main
     * thread after the caller's current work.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }
}
