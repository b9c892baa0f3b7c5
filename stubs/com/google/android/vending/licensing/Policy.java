/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), whose licence server
 * can't be reached here. The reasons a check refuses with.
 */
package com.google.android.vending.licensing;

public interface Policy {

    /** The server says the app is not licensed to this user. */
    int NOT_LICENSED = 1;

    /** The server could not be asked; the check may be retried. */
    int RETRY = 2;
}
